/*
 * Places and queries WeChat Pay app orders through the WXPay SDK, taking merchant settings from
 * ConnectConfigProperties.pay by socialId. app sends a unified order with the configured notify
 * URL. It then builds and signs the parameter set a client app needs to start payment, and returns
 * it as JSON. appQuery looks up one order by out_trade_no. PasWXPayConfig passes the provider's
 * credentials, certificate and timeouts to the SDK.
 */
package line.thearchy.connect.pay.pay.api.imp

import com.github.wxpay.sdk.WXPay
import com.github.wxpay.sdk.WXPayConfig
import com.github.wxpay.sdk.WXPayConstants
import com.github.wxpay.sdk.WXPayUtil

import java.io.InputStream

import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.pay.pay.api.IPay

import live.thearchy.stone.commmon.util.JsonUtil

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.springframework.core.io.DefaultResourceLoader

open class WeiXinPay : IPay {
    protected val logger: Logger = LogManager.getLogger(javaClass)

    /**
     * The !! throws NullPointerException when no provider is configured under socialId; app and
     * appQuery look it up the same way.
     */
    override fun getProvider(connectConfigProperties: ConnectConfigProperties, socialId: String): ConnectConfigProperties.PayProvider {
        return connectConfigProperties.pay[socialId]!!
    }

    override fun app(connectConfigProperties: ConnectConfigProperties, socialId: String, map: MutableMap<String, Any>): String {
        val pay = connectConfigProperties.pay[socialId]!!
        val config = PasWXPayConfig(pay)
        var wxpay = WXPay(config)
        // A sandbox value of "1" swaps in an MD5-signing sandbox client, and the key is removed so
        // it is not forwarded in the order request.
        if ("1" == map["sandbox"]) {
            wxpay = WXPay(config, WXPayConstants.SignType.MD5, true)
            map.remove("sandbox")
        }
        val notifyUrl = pay.notifyUrl
        // The configured notify URL always overrides any notify_url the caller put in map.
        map["notify_url"] = notifyUrl

        val resp = wxpay.unifiedOrder(map as HashMap<String, String>)

        val data = HashMap<String, String?>()
        // Any other result_code leaves data empty, so the caller gets an empty JSON object rather
        // than an error.
        if (resp["result_code"] == "SUCCESS") {
            data["appid"] = pay.appId
            data["partnerid"] = pay.mchId
            data["prepayid"] = resp["prepay_id"]
            data["package"] = "Sign=WXPay"
            data["noncestr"] = resp["nonce_str"]
            // Unix timestamp in seconds
            data["timestamp"] = System.currentTimeMillis().toString().substring(0, 10)
            // The signature is computed last, over the six fields above with the merchant key, so
            // adding fields afterwards would make sign stale.
            data["sign"] = WXPayUtil.generateSignature(data, pay.encryptKey, WXPayConstants.SignType.MD5)
        }
        return JsonUtil.toJson(data)
    }

    override fun appQuery(connectConfigProperties: ConnectConfigProperties, socialId: String, map: MutableMap<String, Any>): String {
        val pay = connectConfigProperties.pay[socialId]!!
        val config = PasWXPayConfig(pay)
        val wxpay = WXPay(config)
        val data = HashMap<String, String>()
        // Only out_trade_no is forwarded; if map lacks it, toString yields the string "null".
        data["out_trade_no"] = map["out_trade_no"].toString()

        val resp = wxpay.orderQuery(data)
        return JsonUtil.toJson(resp)
    }

    /**
     * Each getter reads pay at call time, so reassigning pay changes what the SDK sees on later
     * calls.
     */
    open class PasWXPayConfig(var pay: ConnectConfigProperties.PayProvider) : WXPayConfig {

        override fun getAppID(): String {
            return pay.appId
        }

        override fun getMchID(): String {
            return pay.mchId
        }

        override fun getKey(): String {
            return pay.encryptKey
        }

        override fun getCertStream(): InputStream {
            // A new stream is opened on each call, and certPath is resolved by Spring's
            // DefaultResourceLoader.
            val resource = DefaultResourceLoader().getResource(pay.certPath)
            return resource.inputStream
        }

        override fun getHttpConnectTimeoutMs(): Int {
            // The connect and read timeouts are both 8000 ms, which is 8 seconds.
            return 8000
        }

        override fun getHttpReadTimeoutMs(): Int {
            return 8000
        }
    }

}
