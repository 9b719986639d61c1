// Stand-in for the uni-app runtime, which can't be had: the app hook the host calls as the process starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
