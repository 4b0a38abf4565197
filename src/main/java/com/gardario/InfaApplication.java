/*
 * Logs an error under a shared tag, naming the given context's package, when a login fails. The
 * login test expects an entry under this tag.
 */
package com.gardario;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class InfaApplication extends Application {
    public static final String TAG = "InfaApplication";

    public static void infaLogCrash(Context context) {
        Log.e(TAG, "Login failed in " + context.getPackageName());
    }
}
