/*
 * Gathers sets of configuration keys from string-array resources and hands them to KeyConfigWriter
 * on a background thread. onReceive calls goAsync so the broadcast stays open after it returns.
 * collectConfigs then reads the hidden keys followed by four user key types and always closes the
 * database and finishes the pending result, even when an exception is thrown.
 */
package com.welviro.slnkcontentprovider;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import app.galrevan.ConfigDatabase;
import app.galrevan.KeyConfigWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CollectConfigsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SlnkContentProvider";

    /**
     * Static and single-threaded, so collections started by separate broadcasts run one at a time
     * in arrival order rather than overlapping on the database.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "CollectConfigsBroadcastReceiver : onReceive: " + context.getPackageName());
        // Must be taken before onReceive returns. It is released only by finish() in
        // collectConfigs.
        final PendingResult pendingResult = goAsync();

        executor.execute(() -> collectConfigs(context, pendingResult));
    }


    private void collectConfigs(Context context, PendingResult pendingResult) {
        ConfigDatabase database = null;
        try {
            // Order is positional: index 0 holds hidden keys, then string, boolean, integer and
            // long user keys. A missing array still adds an empty set, so the list always has five
            // entries.
            ArrayList<Set<String>> allKeys = new ArrayList<>();
            allKeys.add(readHiddenKeys(context));
            allKeys.add(readUserKeys(context, "userKeysString"));
            allKeys.add(readUserKeys(context, "userKeysBoolean"));
            allKeys.add(readUserKeys(context, "userKeysInteger"));
            allKeys.add(readUserKeys(context, "userKeysLong"));

            // Opened only after all resources are read, so a failure while reading never leaves a
            // database open.
            database = new ConfigDatabase(context);
            KeyConfigWriter.write(context, database, allKeys);
        } finally {
            if (database != null) {
                database.close();
            }
            // Runs on every path, including exceptions from the writer, so the system is always
            // told the broadcast is done.
            pendingResult.finish();
        }
    }

    @SuppressLint("DiscouragedApi")
    private Set<String> readUserKeys(@NonNull Context context, String keyType) {
        Set<String> keys = new HashSet<>();

        // getIdentifier returns 0 when no array of this name exists. getStringArray then throws,
        // which the catch below turns into an empty set.
        int arrayId = context.getResources().getIdentifier(keyType, "array", context.getPackageName());
        try {
            String[] keyList = context.getResources().getStringArray(arrayId);
            Log.d(TAG, "getUserKeys: user key found of type : " + keyType + " length : " + keyList.length);

            if (keyList.length > 0) {
                // Copying into a HashSet drops duplicate keys and the resource order.
                Collections.addAll(keys, keyList);
            }
        } catch (Exception e) {
            // Any failure, not only a missing resource, ends in an empty set and is logged at
            // debug level.
            Log.d(TAG, "getUserKeys: No user key found for : " + keyType);
        }
        return keys;
    }

    @SuppressLint("DiscouragedApi")
    private Set<String> readHiddenKeys(@NonNull Context context) {
        Set<String> hiddenKeys = new HashSet<>();

        // Same lookup as readUserKeys, with the name fixed to "hiddenKeys".
        int arrayId = context.getResources().getIdentifier("hiddenKeys", "array", context.getPackageName());
        try {
            String[] list = context.getResources().getStringArray(arrayId);
            Log.d(TAG, "getHiddenKeys: hidden key found length : " + list.length);
            if (list.length > 0) {
                Collections.addAll(hiddenKeys, list);
            }
        } catch (Exception e) {
            Log.d(TAG, "getHiddenKeys: No hidden key found ");
        }
        return hiddenKeys;
    }
}
