/*
 * Keeps an EC P-256 signing key in the Android KeyStore and an installation UUID in private
 * SharedPreferences. ensureKey creates the key (or replaces it when forceNew is set) and returns
 * its public key and certificate chain, sign uses the key, and selectAlias finds a stored key
 * whose public key matches a given fingerprint. installationIdentity checks whether a key already
 * exists before it will reuse a caller-supplied legacy UUID. Every KeyStore access opens and loads
 * a fresh AndroidKeyStore instance, and ensureKey, installationIdentity and sign validate the
 * alias first.
 */
package com.zenrotec.hrms.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.spec.ECGenParameterSpec
import java.util.UUID

class AndroidDeviceKeyStore(private val context: Context) {
    fun requireSecurityAlias(alias: String) {
        // Accepts only the legacy alias or a per-user alias such as zenrotec_device_key_u42.
        // Anything else throws IllegalArgumentException.
        require(alias == LEGACY_ALIAS || userAlias.matches(alias))
    }

    /**
     * If a key already exists and forceNew is false, the challenge is ignored and the existing
     * key's chain is returned. attestationSupported is true only when the chain has more than one
     * certificate, so a lone self-signed certificate yields false.
     */
    fun ensureKey(attestationChallenge: ByteArray?, forceNew: Boolean, keyAlias: String): Map<String, Any> {
        requireSecurityAlias(keyAlias)
        val keyStore = keyStore()
        // The entry is deleted so that the check below regenerates the key, with the new challenge
        // if one is given.
        if (forceNew && keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias)
        }
        if (!keyStore.containsAlias(keyAlias)) generateKey(keyStore, keyAlias, attestationChallenge)
        // A missing chain becomes an empty list rather than an error, so attestationSupported
        // comes out false.
        val chain = keyStore.getCertificateChain(keyAlias)?.map {
            Base64.encodeToString(it.encoded, Base64.NO_WRAP)
        } ?: emptyList()
        val publicKey = keyStore.getCertificate(keyAlias)?.publicKey
            ?.let { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
            ?: throw IllegalStateException("Device public key is unavailable")
        return mapOf(
            "publicKey" to publicKey,
            "attestationChain" to chain,
            "attestationSupported" to (chain.size > 1),
        )
    }

    /**
     * A stored value that parses as a UUID always wins. Otherwise legacyUuid is adopted only if a
     * key already exists under keyAlias or the legacy alias, and a random UUID is used in every
     * other case. The result is written with commit(), so a failed write throws
     * IllegalStateException instead of returning an unsaved identity.
     */
    fun installationIdentity(legacyUuid: String?, keyAlias: String): String {
        requireSecurityAlias(keyAlias)
        val preferences = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
        // A stored value that is corrupt or non-canonical is ignored and then overwritten below.
        preferences.getString(INSTALL_UUID, null)?.takeIf(::isValidUuid)?.let { return it }
        // Preserve the identity issued by previously enrolled installations.  A
        // legacy value is not trusted for fresh installs in which neither the
        // namespaced KeyStore entry nor the preferences file exists.
        val identityKeyExisted = keyStore().let { keyStore ->
            keyStore.containsAlias(keyAlias) || keyStore.containsAlias(LEGACY_ALIAS)
        }
        // Example: on a fresh install with a legacyUuid argument but no KeyStore entries,
        // identityKeyExisted is false, so a random UUID is issued.
        val identity = legacyUuid?.takeIf { identityKeyExisted && isValidUuid(it) }
            ?: UUID.randomUUID().toString()
        check(preferences.edit().putString(INSTALL_UUID, identity).commit()) {
            "Installation identity could not be persisted"
        }
        return identity
    }

    /**
     * Unconditionally overwrites the stored UUID, takes no alias and does not touch any KeyStore
     * entry.
     */
    fun rotateInstallationIdentity(): String {
        val identity = UUID.randomUUID().toString()
        check(
            context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(INSTALL_UUID, identity)
                .commit(),
        ) {
            "New installation identity could not be persisted"
        }
        return identity
    }

    /**
     * Tries preferredAlias first, then the legacy alias. It returns the first alias whose
     * public-key fingerprint equals expectedFingerprint and whose private key can be loaded and
     * initialised for signing, or null when neither qualifies.
     */
    fun selectAlias(preferredAlias: String, expectedFingerprint: String): String? {
        val keyStore = keyStore()
        for (alias in listOf(preferredAlias, LEGACY_ALIAS)) {
            if (!keyStore.containsAlias(alias)) continue
            // Reconstruct the certificate fingerprint from the public key only.
            val certificate = keyStore.getCertificate(alias) ?: continue
            // The 32-byte digest becomes 64 uppercase hex characters with no separators, and the
            // comparison below is case-sensitive, so a lowercase expectedFingerprint never
            // matches.
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(certificate.publicKey.encoded)
                .joinToString("") { "%02X".format(it) }
            if (fingerprint != expectedFingerprint) continue
            // An unrecoverable key or a key that is not a PrivateKey skips to the next alias
            // instead of failing the whole lookup.
            val key = try { keyStore.getKey(alias, null) as? PrivateKey }
                catch (_: UnrecoverableKeyException) { null } ?: continue
            try {
                // Probe without calling update() or sign().
                Signature.getInstance("SHA256withECDSA").initSign(key)
                return alias
            } catch (_: InvalidKeyException) {
                // Try the next owned compatibility alias.
            }
        }
        return null
    }

    /**
     * Returns the ECDSA signature, which is DER-encoded for SHA256withECDSA, as Base64 without
     * line breaks. It throws IllegalStateException when no private key exists under the alias.
     */
    fun sign(payload: ByteArray, keyAlias: String): String {
        requireSecurityAlias(keyAlias)
        val key = keyStore().getKey(keyAlias, null) as? PrivateKey
            ?: throw IllegalStateException("Device key has not been created")
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        signature.update(payload)
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * Any exception in the StrongBox attempt, including StrongBox being unavailable, triggers a
     * second attempt without StrongBox. An exception from that second attempt propagates to
     * ensureKey's caller.
     */
    private fun generateKey(keyStore: KeyStore, alias: String, challenge: ByteArray?) {
        try {
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore",
            )
            generator.initialize(keySpec(alias, challenge, preferStrongBox = true))
            generator.generateKeyPair()
        } catch (_: Exception) {
            // StrongBox is optional.  Fall back to the TEE/AndroidKeyStore.
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore",
            )
            generator.initialize(keySpec(alias, challenge, preferStrongBox = false))
            generator.generateKeyPair()
        }
    }

    /**
     * The key is for signing and verification on secp256r1 with SHA-256 and needs no user
     * authentication. An attestation challenge is set only when non-null, which is what makes the
     * generated chain carry attestation.
     */
    private fun keySpec(
        alias: String,
        challenge: ByteArray?,
        preferStrongBox: Boolean,
    ): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
        if (challenge != null) builder.setAttestationChallenge(challenge)
        if (preferStrongBox) builder.setIsStrongBoxBacked(true)
        return builder.build()
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore")
        .apply { load(null) }

    /**
     * Requires the canonical round-trip form, so strings that UUID.fromString accepts but renders
     * differently, such as uppercase hex or shortened groups like 1-1-1-1-1, are rejected.
     */
    private fun isValidUuid(value: String): Boolean = try {
        UUID.fromString(value).toString() == value
    } catch (_: IllegalArgumentException) {
        false
    }

    companion object {
        private const val LEGACY_ALIAS = "zenrotec_device_key_v1"
        /**
         * The suffix after u must be one or more digits: zenrotec_device_key_u42 matches, while
         * zenrotec_device_key_u and zenrotec_device_key_u4a do not.
         */
        private val userAlias = Regex("^zenrotec_device_key_u[0-9]+$")
        private const val INSTALL_PREFS = "ky_install_identity"
        private const val INSTALL_UUID = "installation_uuid"
    }
}
