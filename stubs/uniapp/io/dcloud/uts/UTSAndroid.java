// Stand-in for the uni-app runtime, which can't be had: what UTS modules read of the host app.
package io.dcloud.uts;

import android.app.Activity;
import android.content.Context;

public class UTSAndroid {
    /** The host's current Activity, set by the host; null when there is none. */
    public static Activity uniActivity;
    /** The host's application context, set by the host. */
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }
}
