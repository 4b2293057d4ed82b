package line.thearchy.connect.pay.pay.api.utils.bestpay

import java.io.InputStream
import java.security.Key
import java.security.KeyStore

class KeyCertInfo(val privateKey: Key)

object CryptoUtil {
    /**
     * Loads a key store of keyStoreType from stream and takes the private key under alias,
     * password opening both the store and the key.
     */
    fun fileStreamToKeyCertInfo(stream: InputStream, password: String, keyStoreType: String, alias: String): KeyCertInfo {
        val keyStore = KeyStore.getInstance(keyStoreType)
        stream.use { keyStore.load(it, password.toCharArray()) }
        return KeyCertInfo(keyStore.getKey(alias, password.toCharArray()))
    }
}
