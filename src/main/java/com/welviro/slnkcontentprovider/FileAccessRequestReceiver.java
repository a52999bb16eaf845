/*
 * Answers a broadcast asking for one file under the app's "configs" directory. It resolves the
 * name against that directory and rejects any path that escapes it, then builds a FileProvider
 * URI. It grants the calling package read and write access to that URI and broadcasts a response
 * limited to receivers holding the named permission.
 */
package com.welviro.slnkcontentprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

public class FileAccessRequestReceiver extends BroadcastReceiver {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName = intent.getStringExtra("fileName");
        String caller = intent.getStringExtra("caller");

        Log.d(TAG, "onReceive - fileName - " + fileName + ", caller - " + caller);

        File configsDir = new File(context.getFilesDir(), "configs");
        File configFile = new File(configsDir, fileName);
        // Blocks names such as "../other" or absolute paths, which would otherwise reach files
        // outside configs.
        if (!isWithinDirectory(configsDir, configFile)) {
            Log.w(TAG, "onReceive - fileName not within configs directory - " + fileName);
            return;
        }
        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                configFile
        );
        Log.d(TAG, "onReceive - fileUri - " + fileUri + ", configFile - " + configFile + ", package - " + context.getPackageName());

        Intent responseIntent = new Intent("welviro.action.FILE_ACCESS_RESPONSE");
        responseIntent.setPackage(caller);
        responseIntent.putExtra("fileName", fileName);
        responseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        responseIntent.setDataAndType(fileUri, context.getContentResolver().getType(fileUri));
        // Grants access to the caller package directly, in addition to the flags on the response
        // intent.
        context.grantUriPermission(caller, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Only receivers holding this permission get the response, and setPackage above narrows it
        // further to caller.
        context.sendBroadcast(responseIntent, "welviro.permission.FILE_ACCESS_RESPONSE");
    }

    private static boolean isWithinDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "configs2" from passing a plain
            // prefix test. Canonical paths resolve ".." and symlinks before comparing, and an
            // IOException counts as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
