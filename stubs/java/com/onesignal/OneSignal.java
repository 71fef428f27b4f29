// Stand-in for the OneSignal push SDK: only initWithContext, which remembers the context.
// Push sign-up is not rebuilt.
package com.onesignal;

import android.content.Context;

public final class OneSignal {

    private static Context sContext;

    private OneSignal() {
    }

    public static void initWithContext(Context context) {
        sContext = context;
    }
}
