/*
 * Keeps one signed authorization record on the device for a limited lease. store() checks the
 * payload's EC signature with the public key chosen by keyId. It then writes payload, signature,
 * key id, lease length, elapsed realtime and boot count as JSON, AES-GCM encrypted with a key held
 * in the Android Keystore, into private SharedPreferences. read() decrypts the record, requires
 * the lease to still be running on the same boot and the signature to still verify, and wipes the
 * record otherwise. clear() removes both the record and the keystore key, so the next store()
 * generates a fresh key.
 */
package com.zenrotec.hrms.security

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidAuthorizationLeaseStore(private val context: Context) {
    fun clear() {
        // commit() writes synchronously, so the record is gone before the key deletion is
        // attempted.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit()
        try {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                deleteEntry(KEY_ALIAS)
            }
        } catch (error: Exception) {
            // Key removal is best effort; the stored record is already cleared.
        }
    }

    fun read(): Map<String, String>? {
        return try {
            val encrypted = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(ENCRYPTED_RECORD, null)
                ?: return null
            val encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT)
            // Anything shorter cannot hold the 12-byte IV plus ciphertext. Records that pass this
            // check but are still too short for the 16-byte GCM tag fail in doFinal and reach the
            // catch below.
            if (encryptedBytes.size < 13) {
                return null
            }
            // The first 12 bytes are the GCM IV, the rest is the ciphertext.
            val initializationVector = encryptedBytes.copyOfRange(0, 12)
            val encryptedPayload = encryptedBytes.copyOfRange(12, encryptedBytes.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                encryptionKey(),
                GCMParameterSpec(128, initializationVector),
            )
            val stored = JSONObject(String(cipher.doFinal(encryptedPayload), Charsets.UTF_8))
            val payload = stored.getString("payload")
            val signature = stored.getString("signature")
            val keyId = stored.getString("key_id")
            val leaseSeconds = stored.getInt("lease_seconds")
            val storedElapsedMilliseconds = stored.getLong("stored_elapsed_ms")
            // elapsedRealtime counts from boot, including sleep, and does not follow wall-clock
            // changes. It restarts at reboot, which is why the boot count must also match.
            val elapsedMilliseconds = SystemClock.elapsedRealtime()
            // Example: a lease of 300 seconds stored at 1,000,000 ms stays fresh up to an elapsed
            // time of 1,300,000 ms on the same boot. A smaller current value than the stored one
            // fails.
            val leaseIsFresh = leaseSeconds in 1..86_400 &&
                stored.getInt("boot_count") == currentBootCount() &&
                elapsedMilliseconds >= storedElapsedMilliseconds &&
                elapsedMilliseconds - storedElapsedMilliseconds <= leaseSeconds * 1_000L
            // The signature is checked again on every read, not only when storing.
            if (!leaseIsFresh || !verifySignature(payload, signature, keyId)) {
                clear()
                return null
            }
            mapOf("payload" to payload, "signature" to signature, "key_id" to keyId)
        } catch (error: Exception) {
            clear()
            null
        }
    }

    fun store(payload: String, signature: String, keyId: String, leaseSeconds: Int): Boolean {
        // A lease outside 1 to 86,400 seconds or a failed signature also wipes any record stored
        // earlier.
        if (leaseSeconds !in 1..86_400 || !verifySignature(payload, signature, keyId)) {
            clear()
            return false
        }
        val plaintext = JSONObject()
            .put("payload", payload)
            .put("signature", signature)
            .put("key_id", keyId)
            .put("lease_seconds", leaseSeconds)
            .put("stored_elapsed_ms", SystemClock.elapsedRealtime())
            .put("boot_count", currentBootCount())
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher generates a fresh one for each encryption; it is read
        // back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        // IV first, then ciphertext with tag, matching the 12-byte split in read().
        val encryptedWithInitializationVector = cipher.iv + cipher.doFinal(plaintext)
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(
                ENCRYPTED_RECORD,
                Base64.encodeToString(encryptedWithInitializationVector, Base64.NO_WRAP),
            )
            .commit()
    }

    private fun currentBootCount(): Int {
        // Falls back to -1 when the setting cannot be read.
        return Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }

    private fun encryptionKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // Reached on first use or after clear() deleted the key. Records encrypted under the old
        // key then fail to decrypt and are wiped by read().
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec
                .Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private fun verificationKey(keyId: String): PublicKey? {
        // Key ids are limited to 1 to 64 letters, digits, dots, underscores or hyphens.
        if (!Pattern.compile("^[A-Za-z0-9._-]{1,64}$").matcher(keyId).matches()) {
            return null
        }
        // Entries have the form keyId=base64 encoded public key.
        val encodedKey = ""
            .split(',')
            .firstNotNullOfOrNull { entry ->
                val separator = entry.indexOf('=')
                // separator < 1 rejects entries with no '=' or with an empty name. The name before
                // the first '=' must equal keyId exactly.
                if (separator < 1 || entry.substring(0, separator) != keyId) {
                    null
                } else {
                    // Everything after the first '=' is the key, and a blank value counts as no
                    // match.
                    entry.substring(separator + 1).takeIf { value -> value.isNotBlank() }
                }
            } ?: return null
        // The decoded bytes are read as an X.509 SubjectPublicKeyInfo EC public key.
        return KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(encodedKey, Base64.DEFAULT)),
        )
    }

    private fun verifySignature(payload: String, signature: String, keyId: String): Boolean {
        // Cap the accepted sizes before Base64 decoding.
        if (payload.length > 16_384 || signature.length > 2_048) return false
        val key = verificationKey(keyId) ?: return false
        return try {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            // Payload and signature are both URL-safe Base64 without padding or line breaks. The
            // signature covers the decoded payload bytes, not the Base64 text.
            verifier.update(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            verifier.verify(Base64.decode(signature, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        } catch (error: Exception) {
            // Malformed Base64, a wrong signature encoding or a failed check all give false.
            false
        }
    }

    companion object {
        private const val PREFERENCES = "ky_security_authorization_lease"
        private const val ENCRYPTED_RECORD = "encrypted_record"
        /**
         * One alias is used for encrypting, decrypting and deletion in clear(), so all three act
         * on the same key.
         */
        private const val KEY_ALIAS = "zenrotec_authorization_lease_v1"
    }
}
