/*
 * Keeps one instance per application context and binds that context to a service in the package
 * that ImaUtil names. connect builds an explicit component intent and asks for a bind that creates
 * the service if needed, then only logs the outcome. A SecurityException or a false result from
 * bindService leaves bound false and logs a warning. The shared connection object only logs
 * connect and disconnect events and keeps no binder.
 */
package identity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.phone.LogUtil;
import ima.ImaUtil;

import java.lang.invoke.MethodHandles;

/**
 * Connection to the IMA app's MdaIdentityService; an absent app or a refused bind is logged.
 */
public class MdaIdentity {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static MdaIdentity instance;

    private final Context context;

    /**
     * One connection object per instance, so repeated connect calls pass the same
     * ServiceConnection to bindService.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logInfo("SlnkSafe", TAG, "onServiceConnected", name.flattenToShortString());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.logInfo("SlnkSafe", TAG, "onServiceDisconnected", name.flattenToShortString());
        }
    };

    private MdaIdentity(Context context) {
        this.context = context;
    }

    public static synchronized MdaIdentity getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        // Compared by identity, so the instance is rebuilt only when a different application
        // context is passed.
        if (instance == null || instance.context != appContext) {
            instance = new MdaIdentity(appContext);
        }
        return instance;
    }

    public void connect() {
        Intent intent = new Intent().setComponent(new ComponentName(ImaUtil.IMA_PACKAGE, ImaUtil.IMA_PACKAGE + ".MdaIdentityService"));
        boolean bound = false;
        try {
            // BIND_AUTO_CREATE asks the system to create the service for this bind if it is not
            // running.
            bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogUtil.logError("SlnkSafe", TAG, "connect", "Bind refused: " + e);
        }
        if (!bound) {
            LogUtil.logWarning("SlnkSafe", TAG, "connect", "MdaIdentityService not bound");
        }
    }
}
