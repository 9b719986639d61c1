/*
 * Provides two test functions for the UTS layer. One returns a fixed greeting after logging. The
 * other reports whether UTSAndroid.uniActivity is available. Each has a ByJs variant that only
 * delegates to it.
 */
package uts.sdk.modules.simpleTest

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * 最简单的测试函数 - 不依赖任何Android特定类
 */
fun testHello(): String {
    console.log("UTS插件: testHello 被调用", " at uni_modules/simple-test/utssdk/app-android/index.uts:9")
    return "Hello from UTS!"
}

/**
 * 测试获取Activity上下文
 */
fun testContext(): Boolean {
    try {
        val context = UTSAndroid.uniActivity
        if (context != null) {
            console.log("UTS插件: 成功获取到Activity上下文", " at uni_modules/simple-test/utssdk/app-android/index.uts:20")
            return true
        } else {
            console.log("UTS插件: 无法获取Activity上下文", " at uni_modules/simple-test/utssdk/app-android/index.uts:23")
            return false
        }
    } catch (e: Throwable) {
        // Any Throwable raised while reading the activity is logged and turned into false, so
        // callers never receive an exception.
        console.log("UTS插件: 获取上下文失败:", e.message, " at uni_modules/simple-test/utssdk/app-android/index.uts:27")
        return false
    }
}

// JS版本的导出函数
fun testHelloByJs(): String {
    return testHello()
}

fun testContextByJs(): Boolean {
    return testContext()
}
