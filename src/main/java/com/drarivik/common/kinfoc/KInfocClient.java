package com.drarivik.common.kinfoc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps usage reports in a local queue: the file "kinfoc_queue" in the app's files dir, one JSON
 * line per record holding its table name, the common header, the report's fields and whether it
 * was asked to go out at once.
 */
public class KInfocClient {

    private static final String TAG = "KInfocClient";
    private static final String QUEUE_FILE = "kinfoc_queue";

    private static Context context = null;
    private static boolean debugMode = false;

    static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static File getQueueFile(Context ctx) {
        return new File(ctx.getFilesDir(), QUEUE_FILE);
    }

    /**
     * Adds one record to the queue. Returns false when reporting is not set up yet or the record
     * could not be written.
     *
     * @param data  the report's fields
     * @param table the table the record belongs to, e.g. "bm_feedback"
     * @param now   true for a record to send at once rather than with the next batch
     */
    public static synchronized boolean report(Map<String, String> data, String table, boolean now) {
        if (context == null) {
            Log.e(TAG, "report before init: " + table);
            return false;
        }
        Writer out = null;
        try {
            JSONObject record = new JSONObject();
            record.put("table", table);
            record.put("now", now);
            record.put("header", getHeader());
            record.put("data", new JSONObject(data));
            String line = record.toString();
            if (debugMode) {
                Log.d(TAG, line);
            }
            out = new OutputStreamWriter(new FileOutputStream(getQueueFile(context), true), "UTF-8");
            out.write(line + "\n");
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "report " + table, e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "report " + table, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The fields every record carries: app version, channel, system version, model and language.
     */
    private static JSONObject getHeader() throws JSONException {
        JSONObject header = new JSONObject();
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        header.put("ver", versionCode);
        header.put("channel", KInfocUtil.getChannel(context));
        header.put("osver", Build.VERSION.SDK_INT);
        header.put("model", Build.MODEL);
        header.put("lang", Locale.getDefault().toString());
        return header;
    }
}
