/*
 * Collects string tags describing the active network transports and signs of a debugger, root, an
 * emulator, or injected instrumentation or hooking frameworks. Each check is independent and
 * appends at most one tag, in fixed order, and an empty list means nothing was detected.
 */
package com.zenrotec.hrms.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import java.io.File

class AndroidRuntimeRiskSignals(private val context: Context) {
    fun collect(): List<String> {
        val signals = mutableListOf<String>()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // With no ConnectivityManager or no active network the capabilities are null, and every
        // transport check below evaluates to false.
        val activeCapabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
        if (activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
            signals += "vpn_detected"
        }
        if (activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
            signals += "network_transport_wifi"
        }
        if (activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
            signals += "network_transport_cellular"
        }
        if (activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
            signals += "network_transport_ethernet"
        }
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            signals += "debugger_attached"
        }
        val suspiciousPaths = listOf("/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/adb/magisk", "/sbin/.magisk")
        // Build.TAGS may be null and is safe-called. Any single listed path existing is enough to
        // add root_detected.
        if (Build.TAGS?.contains("test-keys") == true || suspiciousPaths.any { File(it).exists() }) {
            signals += "root_detected"
        }
        val fingerprint = Build.FINGERPRINT.orEmpty().lowercase()
        val model = Build.MODEL.orEmpty().lowercase()
        val hardware = Build.HARDWARE.orEmpty().lowercase()
        val product = Build.PRODUCT.orEmpty().lowercase()
        // Hardware must equal goldfish or ranchu exactly, while the other fields are checked by
        // prefix or substring.
        if (fingerprint.startsWith("generic") || model.contains("sdk_gphone") || model.contains("emulator") || listOf("goldfish", "ranchu").contains(hardware) || product.contains("sdk_gphone")) {
            signals += "emulator_detected"
        }
        // If the maps file cannot be read, the text is empty and no instrumentation tag is added.
        val mapsText = runCatching { File("/proc/self/maps").readText().lowercase() }.getOrDefault("")
        if (listOf("frida", "xposed", "substrate", "zygisk").any(mapsText::contains)) {
            signals += "instrumentation_detected"
        }
        // A class counts only if it loads in this process. Class.forName throws for a missing
        // class, and that failure maps to false.
        if (listOf("de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS\$2", "re.frida.Server").any { className -> runCatching { Class.forName(className); true }.getOrDefault(false) }) {
            signals += "hooking_detected"
        }
        return signals
    }
}
