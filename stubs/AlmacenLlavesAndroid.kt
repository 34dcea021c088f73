// Stand-in: el almacén de llaves del dispositivo ("AndroidKeyStore"), que Robolectric no tiene.
// Un proveedor JCA con un KeyStore que guarda las llaves en memoria y un KeyGenerator AES que
// acepta un KeyGenParameterSpec: lo que MasterKey y EncryptedSharedPreferences (Tink) llaman.
// Lo registran el arranque y las pruebas, antes de crear MainActivity; nunca el código de la app.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AlmacenLlavesAndroid : Provider("AndroidKeyStore", "1.0", "Almacén de llaves en memoria para Robolectric") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", Generador::class.java.name)
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Returns the time of each call. AndroidKeyStore returns the time the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (llaves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            llaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(llaves.keys.toList())
        override fun engineContainsAlias(alias: String) = llaves.containsKey(alias)
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = llaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generador : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            // The key comes from SunJCE, so its bytes can be read, and the purposes and modes in
            // the spec are not enforced. AndroidKeyStore keys cannot be exported and are
            // restricted to their spec.
            val llave = KeyGenerator.getInstance("AES", "SunJCE").apply { init(bits) }.generateKey()
            llaves[alias] = llave
            return llave
        }
    }

    companion object {
        /**
         * Keys are held only in memory for this JVM. AndroidKeyStore keeps them across process
         * restarts.
         */
        private val llaves = ConcurrentHashMap<String, SecretKey>()

        fun registrar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AlmacenLlavesAndroid())
        }
    }
}
