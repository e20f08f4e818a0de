// Stand-in for the device's hardware key store, which Robolectric lacks: a JCA provider named
// AndroidKeyStore that keeps its keys in memory. It has no StrongBox and no attestation, so a key
// pair's chain is its own self-signed certificate.
package devicekeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
    private val stored = mutableMapOf<String, Pair<Key, Array<Certificate>?>>()

    init {
        service("KeyStore", NAME) { EntryStore() }
        service("KeyPairGenerator", "EC") { EcPairGenerator() }
        service("KeyGenerator", "AES") { AesGenerator() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) {
        putService(object : Service(this, type, algorithm, "", null, null) {
            override fun newInstance(constructorParameter: Any?) = create()
        })
    }

    private inner class EntryStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }
        override fun engineGetKey(alias: String, password: CharArray?) = stored[alias]?.first
        override fun engineGetCertificateChain(alias: String) = stored[alias]?.second
        override fun engineGetCertificate(alias: String) = stored[alias]?.second?.first()

        // Abstract in KeyStoreSpi, but the app never calls them.
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        /**
         * Android's key store does answer aliases and size; here they throw.
         */
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
    }

    private inner class EcPairGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        override fun generateKeyPair(): KeyPair {
            // StrongBox is always refused here, whereas Android's key store generates the key in
            // StrongBox on devices that have one.
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox on this device")
            // The pair comes from the ordinary software EC provider. Unlike in Android's key
            // store, the private key is exportable and the spec's purposes and digests are never
            // enforced.
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(spec.algorithmParameterSpec) }
                .generateKeyPair()
            val certificate = JcaX509v3CertificateBuilder(
                spec.certificateSubject,
                spec.certificateSerialNumber,
                spec.certificateNotBefore,
                spec.certificateNotAfter,
                spec.certificateSubject,
                pair.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            stored[spec.keystoreAlias] = pair.private to arrayOf(JcaX509CertificateConverter().getCertificate(certificate))
            return pair
        }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        /**
         * Only the key size and alias are read from the spec; Android's key store would also
         * enforce its purposes, block modes and paddings.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES")
            .apply { init(spec.keySize) }
            .generateKey()
            .also { key -> stored[spec.keystoreAlias] = key to null }
    }

    companion object {
        private const val NAME = "AndroidKeyStore"

        /** Puts a new, empty key store in place of any earlier one, as a new device has it. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }

        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }
}
