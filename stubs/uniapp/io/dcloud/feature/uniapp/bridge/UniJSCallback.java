// Stand-in for the uni-app runtime, which can't be had: a JS callback that the host hands to a module.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the JS side once; the callback is released afterwards. */
    void invoke(Object data);

    /** Calls the JS side and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
