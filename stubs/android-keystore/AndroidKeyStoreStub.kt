// Stand-in for the device's key store, which Robolectric lacks: a JCA provider named AndroidKeyStore
// whose KeyStore keeps its entries in memory and whose AES KeyGenerator takes a KeyGenParameterSpec
// and stores the new key under the spec's alias. The example and the tests call install().
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
    override fun engineGetCertificateChain(alias: String) = null
    override fun engineGetCertificate(alias: String) = null
    /**
     * The creation date is always null here, whereas the Android key store returns the date each
     * entry was created.
     */
    override fun engineGetCreationDate(alias: String) = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineAliases() = Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate) = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }

  class Generator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: engineInit(random)
    }
    /**
     * The key is a plain SecretKeySpec whose bytes getEncoded exposes, and the spec's purposes and
     * modes are not enforced; Android key store keys return null from getEncoded.
     */
    override fun engineGenerateKey(): SecretKey =
      SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES").also { keys[spec.keystoreAlias] = it }
  }

  companion object {
    private val keys = mutableMapOf<String, Key>()

    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreStub())
    }
  }
}
