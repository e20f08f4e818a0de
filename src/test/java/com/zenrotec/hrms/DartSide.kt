package com.zenrotec.hrms

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

const val SECURITY = "zenrotec/ky_security"
const val INTEGRITY = "cnattendance/app_integrity"

/** What the Dart side gets back for one call. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    private var text = ""

    override fun success(result: Any?) {
        value = result
        text = "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }

    override fun toString() = text
}

/** Sends one call on a channel of the started app, as the Dart side does. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null) =
    Reply().also { reply ->
        flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
    }

/** Signs the installed package with the given certificate, as the installer would. */
fun Context.giveSigner(certificate: ByteArray) {
    shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signingInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
}
