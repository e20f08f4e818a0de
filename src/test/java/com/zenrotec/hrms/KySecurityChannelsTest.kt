/*
 * These tests drive the two method channels that MainActivity attaches, the way the Dart side
 * would, through a Robolectric-built activity. Before each test an in-memory AndroidKeyStore
 * provider is installed fresh, and it is removed after. Each test sends calls with send and reads
 * either the Reply's value or its printed text, so the expectations pin down both the payload
 * shapes and the exact KY_SECURITY error messages. Key tests check the app's EC keys with standard
 * JCA classes: the public key is matched against the chain's certificate, and signatures are
 * verified with SHA256withECDSA. Identity and lease tests read and write the app's
 * SharedPreferences directly to clear or plant stored state between calls.
 */
package com.zenrotec.hrms

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import devicekeystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class KySecurityChannelsTest {
    private lateinit var app: MainActivity

    @Before
    fun start() {
        // The provider is installed before the activity is built, so nothing the app does at start
        // can miss AndroidKeyStore. install also replaces any earlier provider, so every test
        // starts with no keys.
        AndroidKeyStoreProvider.install()
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun removeKeyStore() {
        // The provider is removed by name so that later tests in the same JVM do not inherit this
        // test's keys.
        Security.removeProvider("AndroidKeyStore")
    }

    /**
     * Builds the argument map from name-value pairs. With no pairs the map is empty, not null, and
     * that is how a missing keyAlias reaches the app in the error test.
     */
    private fun security(method: String, vararg arguments: Pair<String, Any?>) =
        app.send(SECURITY, method, mapOf(*arguments))

    /**
     * On an error reply, value stays null and this cast throws, so the test fails at once instead
     * of comparing against null.
     */
    private fun ensureKey(alias: String, forceNew: Boolean = false) =
        security("ensureKey", "keyAlias" to alias, "forceNew" to forceNew).value as Map<*, *>

    /**
     * Gives uppercase hex, two digits per byte. For example, a digest starting 0x0A 0xFF gives
     * "0AFF…". signingSha256 and the selectKeyAlias fingerprint are compared in this form.
     */
    private fun sha256Hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    /**
     * The fingerprint is the SHA-256 of the Base64-decoded public key encoding, in sha256Hex form,
     * which is what selectKeyAlias is sent.
     */
    private fun fingerprint(publicKey: Any?) = sha256Hex(Base64.getDecoder().decode(publicKey as String))

    @Test
    fun startAttachesBothChannelsAndVerifyFindsANonReleaseSigner() {
        // The installed package starts with no signing certificate, so identity answers with this
        // error rather than a hash.
        assertEquals("error KY_SECURITY: Signing certificate unavailable", security("identity").toString())
        // A made-up three-byte certificate gives certOk=false and therefore tampered=true, while
        // packageOk stays true.
        app.giveSigner(byteArrayOf(1, 2, 3))
        assertEquals(
            "success: {tampered=true, packageOk=true, certOk=false}",
            app.send(INTEGRITY, "verify").toString(),
        )
    }

    @Test
    fun identityReportsPackageSignerAndBuild() {
        app.giveSigner(byteArrayOf(1, 2, 3))
        val identity = security("identity").value as Map<*, *>
        assertEquals("com.zenrotec.hrms", identity["packageName"])
        assertEquals(sha256Hex(byteArrayOf(1, 2, 3)), identity["signingSha256"])
        assertEquals("1.0.0", identity["versionName"])
        // versionCode comes back as a Long, so the expectation must be 1L; an Int 1 would not be
        // equal to it.
        assertEquals(1L, identity["versionCode"])
        assertEquals(35, identity["androidSdk"])
    }

    @Test
    fun riskSignalsTagTheActiveNetwork() {
        // With no capabilities set, the default active network is tagged as cellular and nothing
        // else.
        assertEquals(listOf("network_transport_cellular"), security("riskSignals").value)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Replaces the capabilities of the current active network. The reply lists the VPN tag
        // first, then the transport.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertEquals(listOf("vpn_detected", "network_transport_wifi"), security("riskSignals").value)
    }

    @Test
    fun riskSignalsTagRootAndEmulatorBuilds() {
        // With test-keys in the tags and a generic fingerprint, root_detected and then
        // emulator_detected follow the network tag.
        ShadowBuild.setTags("release-keys,test-keys")
        ShadowBuild.setFingerprint("generic/sdk/generic:15/AP3A/1:userdebug/test-keys")
        assertEquals(
            listOf("network_transport_cellular", "root_detected", "emulator_detected"),
            security("riskSignals").value,
        )
    }

    @Test
    fun otherMethodsAreNotImplementedAndFailuresAreErrors() {
        assertEquals("not implemented", security("unknown").toString())
        assertEquals("not implemented", app.send(INTEGRITY, "unknown").toString())
        // A missing keyAlias gives a KY_SECURITY error with its own message, not notImplemented.
        assertEquals("error KY_SECURITY: keyAlias is required", security("ensureKey").toString())
    }

    @Test
    fun ensureKeyKeepsOneKeyPerAliasUntilForcedNew() {
        val key = ensureKey("zenrotec_device_key_u1")
        // The chain holds exactly one certificate, and its public key must equal the reported
        // publicKey.
        val chain = key["attestationChain"] as List<*>
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(chain.single() as String)))
        assertEquals(key["publicKey"], Base64.getEncoder().encodeToString(certificate.publicKey.encoded))
        assertEquals(false, key["attestationSupported"])
        // A second call without forceNew returns an equal map, so the key is reused rather than
        // regenerated.
        assertEquals(key, ensureKey("zenrotec_device_key_u1"))
        assertNotEquals(key["publicKey"], ensureKey("zenrotec_device_key_u1", forceNew = true)["publicKey"])
        // This alias fails a Kotlin require that has no message, so the reply carries require's
        // default text.
        assertEquals(
            "error KY_SECURITY: Failed requirement.",
            security("ensureKey", "keyAlias" to "other_key").toString(),
        )
    }

    @Test
    fun signNeedsAKeyAndVerifiesWithItsPublicKey() {
        val payload = "clock-in".toByteArray()
        // Signing before ensureKey has made the alias is an error; no key is created on demand.
        assertEquals(
            "error KY_SECURITY: Device key has not been created",
            security("sign", "payload" to payload, "keyAlias" to "zenrotec_device_key_u1").toString(),
        )
        // publicKey is Base64 of the X.509 SubjectPublicKeyInfo encoding, which an EC KeyFactory
        // reads directly.
        val publicKey = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(ensureKey("zenrotec_device_key_u1")["publicKey"] as String)),
        )
        // The verifier hashes the raw payload itself, so this passes only if the app signs the
        // payload bytes exactly as given, with SHA-256 ECDSA.
        val signature = security("sign", "payload" to payload, "keyAlias" to "zenrotec_device_key_u1").value as String
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey) }
        verifier.update(payload)
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))
    }

    @Test
    fun installationIdentityKeepsALegacyUuidOnlyWhereAKeyExisted() {
        val legacy = UUID.randomUUID().toString()
        // Clears the stored installation identity, so the next call decides it afresh.
        val forgetIdentity = {
            app.getSharedPreferences("ky_install_identity", Context.MODE_PRIVATE).edit().clear().commit()
        }
        val identity = { uuid: String ->
            security("installationIdentity", "keyAlias" to "zenrotec_device_key_u1", "legacyUuid" to uuid).value
        }
        // With no key in the store, the legacy UUID is not adopted and a different identity comes
        // back.
        assertNotEquals(legacy, identity(legacy))
        forgetIdentity()
        ensureKey("zenrotec_device_key_v1")
        // Even with a key present, the uppercased UUID is not returned as given.
        assertNotEquals(legacy.uppercase(), identity(legacy.uppercase()))
        forgetIdentity()
        // With the v1 key present and the lowercase UUID, the legacy value becomes the identity,
        // even though the call names the u1 alias.
        assertEquals(legacy, identity(legacy))
    }

    @Test
    fun storedInstallationIdentityWinsUntilRotated() {
        // Called without a legacy UUID, this stores an identity that later calls keep returning,
        // even after a key exists and a legacy UUID is offered.
        val stored = security("installationIdentity", "keyAlias" to "zenrotec_device_key_u1").value
        ensureKey("zenrotec_device_key_u1")
        val legacy = UUID.randomUUID().toString()
        val arguments = arrayOf("keyAlias" to "zenrotec_device_key_u1", "legacyUuid" to legacy)
        assertEquals(stored, security("installationIdentity", *arguments).value)
        // Rotation takes no arguments and replaces the stored identity; later lookups return the
        // new value.
        val rotated = security("rotateInstallationIdentity").value
        assertNotEquals(stored, rotated)
        assertEquals(rotated, security("installationIdentity", *arguments).value)
    }

    @Test
    fun selectKeyAliasPrefersTheUserKeyThenTheLegacyKey() {
        val userKey = fingerprint(ensureKey("zenrotec_device_key_u1")["publicKey"])
        val legacyKey = fingerprint(ensureKey("zenrotec_device_key_v1")["publicKey"])
        val select = { alias: String, fingerprint: String ->
            security("selectKeyAlias", "preferredAlias" to alias, "publicKeyFingerprint" to fingerprint).toString()
        }
        // The fingerprint decides. A match with the preferred alias's key returns that alias, and
        // a match with the v1 key returns v1.
        assertEquals("success: zenrotec_device_key_u1", select("zenrotec_device_key_u1", userKey))
        assertEquals("success: zenrotec_device_key_v1", select("zenrotec_device_key_u1", legacyKey))
        // u2 has no key, so even u1's fingerprint selects nothing and the reply is null.
        assertEquals("success: null", select("zenrotec_device_key_u2", userKey))
        // v1 itself is refused as a preferred alias by a require check.
        assertEquals("error KY_SECURITY: Failed requirement.", select("zenrotec_device_key_v1", legacyKey))
    }

    @Test
    fun leasesStayBehindTheirSigningKeyCheck() {
        val leases = app.getSharedPreferences("ky_security_authorization_lease", Context.MODE_PRIVATE)
        // A made-up record of bytes 0 to 39, in Base64, is planted where the app keeps its lease.
        val record = Base64.getEncoder().encodeToString(ByteArray(40) { it.toByte() })
        leases.edit().putString("encrypted_record", record).commit()
        val lease = arrayOf("payload" to "aGVsbG8", "signature" to "MEUCIQ", "keyId" to "server-1", "leaseSeconds" to 300)
        // Storing this lease returns false and also deletes the record planted before the call.
        assertEquals(false, security("storeAuthorizationLease", *lease).value)
        assertNull(leases.getString("encrypted_record", null))
        leases.edit().putString("encrypted_record", record).commit()
        // Reading gives null and deletes the planted record. Clearing afterwards still reports
        // true.
        assertEquals("success: null", security("readAuthorizationLease").toString())
        assertNull(leases.getString("encrypted_record", null))
        assertEquals("success: true", security("clearAuthorizationLease").toString())
    }
}
