// Stand-in for the uni-app runtime, which can't be had: the base class of a native module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    /** Set by the host when it loads the module for a page. */
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() { }
}
