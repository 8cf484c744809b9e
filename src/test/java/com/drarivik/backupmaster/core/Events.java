package com.drarivik.backupmaster.core;

import com.drarivik.backupmaster.engine.BackupEngine2;
import com.drarivik.backupmaster.engine.ItemInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Test sink for a module's events: keeps the items it announces; hand-offs answer false. */
final class Events implements InvocationHandler {
    final List<ItemInfo> items = new ArrayList<ItemInfo>();

    BackupEngine2 engine() {
        return (BackupEngine2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BackupEngine2.class }, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onItemScanStart")) {
            items.add((ItemInfo) args[0]);
        }
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
    }
}
