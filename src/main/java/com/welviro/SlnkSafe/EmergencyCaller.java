/*
 * Places an emergency call by one of two routes, chosen by the SIP setting in AppState. With SIP
 * enabled, makeCall hands the number to the com.welviro.phone package by broadcast on a worker
 * thread, and if the speaker is wanted it follows with an audio command. Otherwise it starts a
 * tel: call activity whose intent type and audio-route extra depend on the device model. Both
 * routes return at once, and a failure is only logged.
 */
package com.welviro.SlnkSafe;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;

import app.phone.LogUtil;
import app.phone.SipCommand;
import state.AppState;

import java.lang.invoke.MethodHandles;

public class EmergencyCaller {
    public interface CallTarget {
    }

    private CallTarget callTarget;
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    public EmergencyCaller(CallTarget callTarget, String callTargetNumber) {
        this.callTarget = callTarget;
    }

    public void makeCall(final Context context, final String number, final boolean speakerOn) {
        boolean sipEnabled = AppState.getInstance().isSipEnabled();
        LogUtil.logInfo("SlnkSafe", TAG, "makeCall", "- dialNumber: " + number + ". speakerOn: " + speakerOn
                + ". sipEnabled: " + sipEnabled);
        if (sipEnabled) {
            // The broadcasts and the delay run on a new thread so that the four-second sleep never
            // blocks the caller of makeCall.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Intent outgoingCallIntent = new Intent("welviro.intent.action.NEW_OUTGOING_CALL");
                    outgoingCallIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
                    outgoingCallIntent.putExtra("welviro.intent.calltype", "welviro.extra.calltype.emergency");
                    outgoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    outgoingCallIntent.setPackage("com.welviro.phone");
                    // Only the com.welviro.phone package, and only receivers holding the
                    // CALL_CONTROL permission, get this request.
                    context.sendBroadcastAsUser(outgoingCallIntent, android.os.Process.myUserHandle(), "welviro.permission.CALL_CONTROL");
                    if (speakerOn) {
                        try {
                            // Waits four seconds after the call request before asking for speaker
                            // audio; if interrupted, the stack trace is printed and the audio
                            // command is still sent.
                            Thread.sleep(4000L);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Intent setAudioIntent = new Intent("welviro.intent.action.CALL_CONTROL");
                        setAudioIntent.putExtra("welviro.intent.extra.command", SipCommand.SIPCMD_SET_AUDIO_TERMINATION.name());
                        setAudioIntent.putExtra("welviro.intent.extra.soundTerminationRequest", 8);
                        setAudioIntent.setPackage("com.welviro.phone");
                        context.sendBroadcastAsUser(setAudioIntent, android.os.Process.myUserHandle(), "welviro.permission.CALL_CONTROL");
                    }
                }
            };

            new Thread(runnable).start();
        } else {
            String model = SystemProperties.get("ro.product.model");
            Intent callIntent;
            // An empty model, or one containing 9640 or 9653, gets ACTION_CALL_PRIVILEGED with no
            // audio-route extra; every other model gets ACTION_CALL.
            if (TextUtils.isEmpty(model) || model.contains("9640") || model.contains("9653")) {
                callIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED);
            } else {
                callIntent = new Intent(Intent.ACTION_CALL);
                String keyAudioRoute = context.getPackageName() + ".AudioRoute";
                // The extra key is the package name plus ".AudioRoute", and it carries 8 when
                // speakerOn is true and 1 when it is false.
                int audioRoute = speakerOn ? 8 : 1;
                callIntent.putExtra(keyAudioRoute, audioRoute);
            }

            callIntent.setData(Uri.fromParts("tel", number, null));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            try {
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException activityException) {
                LogUtil.logWarning("SlnkSafe", TAG, "makeCall", "No app was found to place an emergency call");
            }
        }
    }

}
