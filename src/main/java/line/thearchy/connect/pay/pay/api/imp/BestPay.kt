/*
 * Builds and queries BestPay payments by signing request maps with a private key loaded from a key
 * store. app adds the merchant number and notify URL to the caller's map, signs it and returns the
 * map as JSON for the client. appQuery signs the same way and POSTs the JSON to the provider's
 * server URL. Both change the caller's map in place, and each call to sign reloads the key store
 * from pay.certPath.
 */
package line.thearchy.connect.pay.pay.api.imp

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.PrivateKey
import java.security.Signature
import java.util.TreeMap

import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.pay.pay.api.IPay
import line.thearchy.connect.pay.pay.api.utils.bestpay.CryptoUtil
import line.thearchy.connect.pay.pay.api.utils.bestpay.SignatureUtil

import live.thearchy.stone.commmon.util.JsonUtil

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.springframework.core.io.DefaultResourceLoader

class BestPay : IPay {
    override fun getProvider(connectConfigProperties: ConnectConfigProperties,socialId:String):ConnectConfigProperties.PayProvider {
        return connectConfigProperties.pay[socialId] ?: throw NullPointerException()
    }

    override fun app(connectConfigProperties: ConnectConfigProperties,socialId:String,map: MutableMap<String,Any>): String {
        val pay = connectConfigProperties.pay[socialId] ?: throw NullPointerException()

        val mchId = pay.mchId
        val notifyUrl = pay.notifyUrl
        // These go in before sign because the signature covers every entry except "sign", and they
        // replace any merchantNo or notifyUrl the caller supplied.
        map["merchantNo"] = mchId
        map["notifyUrl"] = notifyUrl
        val sign = sign(pay, map)
        map["sign"] = sign
        return JsonUtil.toJson(map)
    }

    // Signs assembelSignaturingData(map) with the key store entry's private key.
    private fun sign(pay: ConnectConfigProperties.PayProvider, map: Map<*, *>): String {
        // DefaultResourceLoader honours a "classpath:" prefix or a URL and reads any other path
        // from the class path.
        val resource = DefaultResourceLoader().getResource(pay.certPath)
        val keyCertInfo = CryptoUtil.fileStreamToKeyCertInfo(resource.inputStream, pay.encryptKey, pay.signType,pay.alias)
        val provider = BouncyCastleProvider()
        // encryptType names the signature algorithm and is resolved against a new BouncyCastle
        // provider instance, not a registered one.
        val signature = Signature.getInstance(pay.encryptType, provider)
        val content = assembelSignaturingData(map)
        return SignatureUtil.sign(signature, content, keyCertInfo.privateKey as PrivateKey)
    }

    // Joins the entries sorted by key as key=value&..., leaving out "sign"
    internal fun assembelSignaturingData(data: Map<*, *>): String {
        val sb = StringBuilder()
        // TreeMap sorts by the keys' natural order, so the keys must be mutually comparable, and a
        // null key throws.
        val treeMap = TreeMap(data)

        for ((name, value) in treeMap) {
            if ("sign" == name)
                continue
            sb.append(name).append('=').append(value).append('&')
        }
        // For {notifyUrl=u, merchantNo=m, sign=s} the loop builds merchantNo=m&notifyUrl=u&, and
        // cutting the last character gives merchantNo=m&notifyUrl=u. An empty map or a sign-only
        // map gives "".
        if (sb.isNotEmpty()) {
            sb.setLength(sb.length - 1)
        }

        return sb.toString()
    }

    override fun appQuery(connectConfigProperties: ConnectConfigProperties,socialId:String,map: MutableMap<String, Any>): String {
        val pay = getProvider(connectConfigProperties, socialId)
        // Like app, merchantNo goes in before signing and the sign after.
        map["merchantNo"] = pay.mchId
        // A sign already in the map is skipped while signing and then overwritten, so reusing a
        // map gives the same signature.
        map["sign"] = sign(pay, map)
        // A new HttpClient is made for each call. send blocks until the reply arrives, and a
        // non-2xx status still returns its body without throwing.
        val request = HttpRequest.newBuilder(URI.create(pay.serverUrl))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(JsonUtil.toJson(map)))
            .build()
        // The raw response body is returned as is.
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        return response.body()
    }

}
