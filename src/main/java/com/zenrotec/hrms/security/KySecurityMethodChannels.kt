/*
 * Binds two Flutter MethodChannels on an engine's messenger. The security channel routes method
 * names to shared helper instances that are created once per object. Any exception in that
 * handler, including a missing argument or a rejected alias, is returned to Dart as a KY_SECURITY
 * error. The integrity channel answers only verify.
 */
package com.zenrotec.hrms.security

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class KySecurityMethodChannels(context: Context) {
    private val appIdentity = AndroidAppIdentity(context)
    private val deviceKeys = AndroidDeviceKeyStore(context)
    private val riskSignals = AndroidRuntimeRiskSignals(context)
    private val leases = AndroidAuthorizationLeaseStore(context)

    fun attach(engine: FlutterEngine) {
        val messenger = engine.dartExecutor.binaryMessenger
        // Missing required arguments throw IllegalArgumentException from requireNotNull, which the
        // catch below turns into an error result carrying the given message.
        MethodChannel(messenger, SECURITY_CHANNEL).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "identity" -> result.success(appIdentity.read())
                    "ensureKey" -> {
                        val keyAlias = requireNotNull(
                            call.argument<String>("keyAlias"),
                        ) { "keyAlias is required" }
                        // This rejects a bad alias before any KeyStore work. ensureKey checks the
                        // alias again itself.
                        deviceKeys.requireSecurityAlias(keyAlias)
                        // A missing forceNew defaults to false, and a missing attestationChallenge
                        // passes null, so no attestation challenge is set on a new key.
                        result.success(
                            deviceKeys.ensureKey(
                                call.argument("attestationChallenge"),
                                call.argument("forceNew") ?: false,
                                keyAlias,
                            ),
                        )
                    }
                    "installationIdentity" -> {
                        val keyAlias = requireNotNull(
                            call.argument<String>("keyAlias"),
                        ) { "keyAlias is required" }
                        deviceKeys.requireSecurityAlias(keyAlias)
                        result.success(
                            deviceKeys.installationIdentity(
                                call.argument("legacyUuid"),
                                keyAlias,
                            ),
                        )
                    }
                    "rotateInstallationIdentity" ->
                        result.success(deviceKeys.rotateInstallationIdentity())
                    "selectKeyAlias" -> {
                        val preferredAlias = requireNotNull(
                            call.argument<String>("preferredAlias"),
                        ) { "preferredAlias is required" }
                        val fingerprint = requireNotNull(
                            call.argument<String>("publicKeyFingerprint"),
                        ) { "publicKeyFingerprint is required" }
                        // Only per-user aliases are accepted here, never the legacy alias. On
                        // failure, require throws with its default message, which becomes the
                        // error text. A null success result means no alias matched the
                        // fingerprint.
                        require(
                            preferredAlias.matches(Regex("^zenrotec_device_key_u[0-9]+$")),
                        )
                        result.success(deviceKeys.selectAlias(preferredAlias, fingerprint))
                    }
                    "sign" -> {
                    // The payload must arrive as a byte array. Any other type, or a missing value,
                    // ends in the error result.
                    val payload = requireNotNull(call.argument<ByteArray>("payload")) {
                        "payload is required"
                    }
                    val keyAlias = requireNotNull(
                        call.argument<String>("keyAlias"),
                    ) { "keyAlias is required" }
                        deviceKeys.requireSecurityAlias(keyAlias)
                        result.success(deviceKeys.sign(payload, keyAlias))
                    }
                    "storeAuthorizationLease" ->
                        result.success(
                            leases.store(
                                requireNotNull(call.argument<String>("payload")) {
                                    "payload is required"
                                },
                                requireNotNull(call.argument<String>("signature")) {
                                    "signature is required"
                                },
                                requireNotNull(call.argument<String>("keyId")) {
                                    "keyId is required"
                                },
                                requireNotNull(call.argument<Int>("leaseSeconds")) {
                                    "leaseSeconds is required"
                                },
                            ),
                        )
                    "readAuthorizationLease" -> result.success(leases.read())
                    "clearAuthorizationLease" -> {
                        // Reports true once clear returns without throwing.
                        leases.clear()
                        result.success(true)
                    }
                    "riskSignals" -> result.success(riskSignals.collect())
                    else -> result.notImplemented()
                }
            } catch (error: Exception) {
                // An exception with no message is reported with this fixed text instead of null.
                result.error("KY_SECURITY", error.message ?: "Security operation failed", null)
            }
        }
        // This handler has no catch block, so exceptions from verifyInstalledPackage are not
        // converted into KY_SECURITY errors the way they are on the security channel.
        MethodChannel(messenger, INTEGRITY_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "verify") result.success(appIdentity.verifyInstalledPackage())
            else result.notImplemented()
        }
    }

    companion object {
        private const val SECURITY_CHANNEL = "zenrotec/ky_security"
        private const val INTEGRITY_CHANNEL = "cnattendance/app_integrity"
    }
}
