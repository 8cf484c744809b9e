package com.drarivik.backupmaster.core;

import com.drarivik.backupmaster.engine.BackupEngine2;
import com.drarivik.backupmaster.engine.ICatogoryCallback;
import com.drarivik.backupmaster.engine.ItemInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Test sink for the modules' events: keeps the scanned items and the install hand-offs. */
final class Events implements InvocationHandler {
    final List<ItemInfo> items = new ArrayList<ItemInfo>();
    final List<String> installs = new ArrayList<String>();

    BackupEngine2 engine() {
        return (BackupEngine2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BackupEngine2.class }, this);
    }

    ICatogoryCallback callback() {
        return (ICatogoryCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICatogoryCallback.class }, this);
    }

    List<Integer> ids() {
        List<Integer> ids = new ArrayList<Integer>();
        for (ItemInfo info : items) {
            ids.add(info.id);
        }
        return ids;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onItemScanStart")) {
            items.add((ItemInfo) args[0]);
        } else if (method.getName().equals("installApp")) {
            installs.add((String) args[0]);
        }
        // no screen listens: hand-offs answer false, isCancelled false
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
    }
}
