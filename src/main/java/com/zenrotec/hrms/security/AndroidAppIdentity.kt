/*
 * Collects identity data for the running app (package name, SHA-256 fingerprint of its first
 * signing certificate, version and device details) and checks the package name and fingerprint
 * against values fixed in the code. read() throws when no signer is available.
 * verifyInstalledPackage() goes through signingCertificateSha256(), which turns any failure into
 * null, so a failure there becomes a failed certificate check. Each call queries PackageManager
 * again, and nothing is kept between calls.
 */
package com.zenrotec.hrms.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

class AndroidAppIdentity(private val context: Context) {
    fun read(): Map<String, Any?> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Only the first of the APK content signers is hashed, so an app signed by several
        // certificates is judged by that one alone.
        val signer = packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
            ?: error("Signing certificate unavailable")
        val digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
        // Uppercase hex with two digits per byte, so the 32-byte digest becomes a 64-character
        // string.
        val signingSha256 = digest.joinToString("") { String.format("%02X", it) }
        return mapOf(
            "packageName" to context.packageName,
            "signingSha256" to signingSha256,
            "versionName" to packageInfo.versionName,
            "versionCode" to appVersionCode(packageInfo),
            "androidSdk" to Build.VERSION.SDK_INT,
            "androidVersion" to Build.VERSION.RELEASE,
            "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}".take(191),
        )
    }

    fun verifyInstalledPackage(): Map<String, Any> {
        val actualPackage = context.packageName
        val actualSigningSha256 = signingCertificateSha256()
        // The expected value is read as a comma-separated list, trimmed, with blank entries
        // dropped, so more than one fingerprint can be accepted.
        val expectedSha256Set = "6A275F4C91E2ACCF7654BA89C26514D9678FCDD1BAC30A4AD37D533CC2192AC9"
            .split(',')
            .map { value -> value.trim() }
            .filter { value -> value.isNotEmpty() }
        val expectedPackage = "com.zenrotec.hrms"
        val packageOk = actualPackage == expectedPackage
        // Matching ignores case; a null fingerprint or an empty list always fails.
        val certificateOk = actualSigningSha256 != null &&
            expectedSha256Set.isNotEmpty() &&
            expectedSha256Set.any { expected -> actualSigningSha256.equals(expected, ignoreCase = true) }
        // Either failed check marks the install as tampered.
        val tampered = !packageOk || !certificateOk
        return mapOf(
            "tampered" to tampered,
            "packageOk" to packageOk,
            "certOk" to certificateOk,
        )
    }

    private fun appVersionCode(packageInfo: PackageInfo): Long {
        return packageInfo.longVersionCode
    }

    private fun signingCertificateSha256(): String? {
        return try {
            // Same lookup as read(), but every exception is turned into null instead of being
            // thrown.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signature = packageInfo.signingInfo?.apkContentsSigners?.firstOrNull() ?: return null
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            digest.joinToString("") { byte -> "%02X".format(byte) }
        } catch (error: Exception) {
            null
        }
    }
}
