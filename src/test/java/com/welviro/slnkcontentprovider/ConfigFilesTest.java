/*
 * Exercises the configs export and file access broadcasts by sending them to the application and
 * reading the results from disk and from recorded broadcasts. Collecting is checked by polling for
 * the written JSON. File access is checked by counting FILE_ACCESS_RESPONSE broadcasts and opening
 * the returned URI through the content resolver.
 */
package com.welviro.slnkcontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import preferenceui.PreferenceHelper;

/**
 * Collecting configs writes files/configs/slnksafe_configs.json; a file access request for a file
 * there is answered with a readable FileProvider URI, one outside it is not answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void collectWritesUserKeysWithoutHiddenKeys() throws Exception {
        // Set only so the export can be shown to leave it out.
        PreferenceHelper.getInstance(app).putBoolean("sam_enabled", true);
        app.sendBroadcast(new Intent("welviro.action.COLLECT_CONFIGS"));
        // Idling delivers the broadcast to the receiver. The file itself appears later, so it is
        // polled for below.
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(app.getFilesDir(), "configs/slnksafe_configs.json");
        JSONObject configs = null;
        // The receiver writes on a thread of its own.
        for (int i = 0; i < 100 && configs == null; i++) {
            Thread.sleep(50);
            try {
                configs = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception notYet) {
            }
        }
        // None of these keys were stored by the test, so the values come from the app's defaults.
        assertEquals(45, configs.getInt("safe_tilt_angle"));
        assertTrue(configs.getBoolean("safe_sensor_monitoring"));
        assertEquals("PANIC_KEY_LONG", configs.getString("safe_panic_mode"));
        assertFalse(configs.has("sam_enabled"));
    }

    @Test
    public void fileAccessAnswersReadableUriOnlyInsideConfigs() throws Exception {
        File configs = new File(app.getFilesDir(), "configs");
        configs.mkdirs();
        // The file is written directly, so this test does not depend on the collect receiver.
        Files.write(new File(configs, "slnksafe_configs.json").toPath(), "{\"safe_tilt_angle\":45}".getBytes(StandardCharsets.UTF_8));

        request("slnksafe_configs.json");
        List<Intent> answers = answers();
        assertEquals(1, answers.size());
        // The answer goes to the package named in the request's caller extra.
        assertEquals("com.example.caller", answers.get(0).getPackage());
        // Reading the URI through the resolver only works if a registered provider serves it,
        // which proves the URI is readable and not just well formed.
        try (InputStream file = app.getContentResolver().openInputStream(answers.get(0).getData())) {
            assertEquals(45, new JSONObject(new String(file.readAllBytes(), StandardCharsets.UTF_8)).getInt("safe_tilt_angle"));
        }

        request("../x");
        // answers() returns every response recorded so far, so a count still at 1 means the path
        // leaving configs got no answer.
        assertEquals(1, answers().size());
    }

    private List<Intent> answers() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "welviro.action.FILE_ACCESS_RESPONSE".equals(intent.getAction())).collect(Collectors.toList());
    }

    private void request(String fileName) {
        app.sendBroadcast(new Intent("welviro.action.FILE_ACCESS_REQUEST")
                .putExtra("fileName", fileName).putExtra("caller", "com.example.caller"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
