package line.thearchy.connect.pay.pay.api.utils.bestpay

import java.security.PrivateKey
import java.security.Signature
import java.util.Base64

object SignatureUtil {
    /**
     * Signs the UTF-8 bytes of content and returns the signature as Base64 text.
     */
    fun sign(signature: Signature, content: String, privateKey: PrivateKey): String {
        signature.initSign(privateKey)
        signature.update(content.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(signature.sign())
    }
}
