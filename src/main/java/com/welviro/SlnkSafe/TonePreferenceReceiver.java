/*
 * On any broadcast, whatever its action, posts two messages with the what value 1 to the handler
 * held by AppState, one for the alarm-tone preference and one for the warning-tone preference.
 */
package com.welviro.SlnkSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.welviro.slnksafe.R;
import app.phone.LogUtil;
import state.AppState;

import java.lang.invoke.MethodHandles;

public class TonePreferenceReceiver extends BroadcastReceiver {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug("SlnkSafe", TAG, "onReceive", "Action - " + intent.getAction());

        /*
        * Pass the alarm and warning tone preference URIs to the handler
        */
        Handler handler = AppState.getInstance().getHandler();

        //Create Message for alarm tone selection preference
        Message alarmToneSelectionMsg = handler.obtainMessage(1);
        Uri settingsUri = Uri.parse("content://"+context.getApplicationContext().getPackageName()+"/string/preferences/"+context.getString(R.string.safe_alarm_tone));

        alarmToneSelectionMsg.obj = settingsUri;
        handler.sendMessage(alarmToneSelectionMsg);

        //Create Message for warning tone selection preference
        Message warningToneSelectionMsg = handler.obtainMessage(1);
        settingsUri = Uri.parse("content://"+context.getApplicationContext().getPackageName()+"/string/preferences/"+context.getString(R.string.safe_warning_tone));

        warningToneSelectionMsg.obj = settingsUri;
        handler.sendMessage(warningToneSelectionMsg);


    }
}
