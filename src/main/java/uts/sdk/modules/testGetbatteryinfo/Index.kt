/*
 * Reads the battery charge level from the system BatteryManager and returns it as a percentage
 * string. The ByJs function only delegates to it.
 */
package uts.sdk.modules.testGetbatteryinfo

import android.content.Context
import android.os.BatteryManager
import io.dcloud.uts.UTSAndroid

/**
 * 获取电池容量百分比
 */
fun getBatteryCapacity(): String {
    val context = UTSAndroid.getAppContext()
    if (context != null) {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return "${capacity}%"
    }
    // A null app context yields "0%" instead of an error.
    return "0%"
}

// JS版本的导出函数
fun getBatteryCapacityByJs(): String {
    return getBatteryCapacity()
}
