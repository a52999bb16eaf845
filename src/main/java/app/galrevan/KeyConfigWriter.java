/*
 * Builds a JSON object from the stored values of every non-hidden key in the typed sets, then
 * writes it to a file under the app's files directory. Each type set is read through the
 * ConfigDatabase getter of its type, and putOpt skips null, so keys with no stored value are
 * absent. A JSON error while building aborts before any file is touched; an I/O error is only
 * logged.
 */
package app.galrevan;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/**
 * Writes the current stored values of the user keys, hidden keys left out, as one JSON object
 * (key → value) to files/configs/slnksafe_configs.json, the folder FileAccessRequestReceiver serves.
 */
public class KeyConfigWriter {
    private static final String TAG = "SlnkContentProvider";
    private static final String FILE_NAME = "slnksafe_configs.json";

    /**
     * allKeys: index 0 the hidden keys, 1–4 the user keys of type String, Boolean, Integer, Long.
     * Keys that are not stored are left out.
     */
    public static void write(Context context, ConfigDatabase database, List<Set<String>> allKeys) {
        Set<String> hiddenKeys = allKeys.get(0);
        JSONObject configs = new JSONObject();
        try {
            // Index 0 holds the hidden keys and is skipped; any index beyond 4 falls to the
            // default branch and is read as Long.
            for (int type = 1; type < allKeys.size(); type++) {
                for (String key : allKeys.get(type)) {
                    if (hiddenKeys.contains(key)) {
                        continue;
                    }
                    switch (type) {
                        case 1:
                            // A key listed under two types ends up with the value from the later
                            // set, since putOpt overwrites.
                            configs.putOpt(key, database.getStoredString(key));
                            break;
                        case 2:
                            configs.putOpt(key, database.getStoredBoolean(key));
                            break;
                        case 3:
                            configs.putOpt(key, database.getStoredInt(key));
                            break;
                        default:
                            configs.putOpt(key, database.getStoredLong(key));
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "KeyConfigWriter.write: " + e.getMessage());
            return;
        }
        File configsDir = new File(context.getFilesDir(), "configs");
        // The result of mkdirs is ignored; if the folder is missing, the stream constructor throws
        // and the error is logged.
        configsDir.mkdirs();
        // FileOutputStream truncates the file, so each call replaces the previous content
        // entirely.
        try (FileOutputStream out = new FileOutputStream(new File(configsDir, FILE_NAME))) {
            out.write(configs.toString(2).getBytes(StandardCharsets.UTF_8));
            Log.d(TAG, "KeyConfigWriter.write: " + configs.length() + " keys written");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "KeyConfigWriter.write: " + e.getMessage());
        }
    }
}
