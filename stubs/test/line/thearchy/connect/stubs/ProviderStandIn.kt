// Stand-in for the outside servers, which can't be reached from here: loopback HTTP servers for
// the Alipay gateway, the BestPay order query, Aliyun OSS and Aliyun SMS, and HTTPS on
// 127.0.0.1:443 for the WeChat Pay API, whose fixed host stubs/hosts points here. Each answers
// from the request it gets, and order queries answer that the order is not paid. The tests start
// it on first use.
package line.thearchy.connect.stubs

import com.alipay.api.internal.util.AlipaySignature
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.wxpay.sdk.WXPayConstants
import com.github.wxpay.sdk.WXPayUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ProviderStandIn {
    const val PASSWORD = "changeit"
    private val mapper = ObjectMapper()

    /** Set by the tests: the key the Alipay gateway signs its answers with. */
    var alipayPrivateKey = ""
    /** Set by the tests: the merchant key WeChat Pay requests and answers are signed with. */
    var weixinKey = ""

    /** OSS objects by "bucket/object". */
    val objects = ConcurrentHashMap<String, ByteArray>()
    /** Parameters of each SMS sent. */
    val messages = CopyOnWriteArrayList<Map<String, String>>()
    /** Paths the WeChat Pay API was called on. */
    val weixinPaths = CopyOnWriteArrayList<String>()

    /** stubs/keystore.p12: the HTTPS key, and the BestPay entry "connect". */
    private val keyStore = KeyStore.getInstance(File("stubs/keystore.p12"), PASSWORD.toCharArray())

    val alipayPort = serve(::alipay)
    val bestpayPort = serve(::bestpay)
    val ossPort = serve(::oss)
    val smsPort = serve(::sms)

    init {
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        serve(::weixin, https)
    }

    private fun serve(handler: (HttpExchange) -> Unit,
                      server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)): Int {
        server.createContext("/") { exchange -> exchange.use { handler(it) } }
        server.start()
        return server.address.port
    }

    /** Query and form parameters together. */
    private fun params(exchange: HttpExchange) = params(exchange.requestURI.rawQuery, String(exchange.requestBody.readBytes()))

    /** The parameters of each of the query and form texts together. */
    fun params(vararg texts: String?): Map<String, String> =
        texts.filterNotNull()
            .flatMap { it.split('&') }.filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Trade query: the trade named by biz_content's out_trade_no waits for the buyer. */
    private fun alipay(exchange: HttpExchange) {
        val params = params(exchange)
        val biz = mapper.readTree(params["biz_content"])
        val content = mapper.writeValueAsString(mapOf("code" to "10000", "msg" to "Success",
            "out_trade_no" to biz["out_trade_no"].asText(), "trade_status" to "WAIT_BUYER_PAY"))
        val sign = AlipaySignature.rsaSign(content, alipayPrivateKey, params["charset"], params["sign_type"])
        reply(exchange, 200, """{"alipay_trade_query_response":$content,"sign":"$sign"}""")
    }

    /** Whether fields' "sign" signs the other fields, sorted as key=value&..., with the entry "connect". */
    fun bestpaySignIsValid(fields: Map<*, *>): Boolean {
        val signature = Signature.getInstance("SHA1withRSA")
        signature.initVerify(keyStore.getCertificate("connect"))
        signature.update(fields.filterKeys { it != "sign" }.toSortedMap(compareBy { it as String }).entries.joinToString("&").toByteArray())
        return runCatching { signature.verify(Base64.getDecoder().decode(fields["sign"] as String)) }.getOrDefault(false)
    }

    /** Order query: checks the sign with the key store entry's certificate; the order is not paid. */
    private fun bestpay(exchange: HttpExchange) {
        val request = mapper.readValue(exchange.requestBody, Map::class.java)
        exchange.responseHeaders.add("Content-Type", "application/json")
        if (!bestpaySignIsValid(request)) {
            return reply(exchange, 400, mapper.writeValueAsString(mapOf("success" to false, "errorMsg" to "sign error")))
        }
        reply(exchange, 200, mapper.writeValueAsString(mapOf("success" to true,
            "result" to mapOf("orderNo" to request["orderNo"], "orderStatus" to "WAITFORPAY"))))
    }

    /** PUT of /bucket/object keeps the bytes. */
    private fun oss(exchange: HttpExchange) {
        objects[exchange.requestURI.path.removePrefix("/")] = exchange.requestBody.readBytes()
        exchange.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString())
        exchange.sendResponseHeaders(200, -1)
    }

    /**
     * SendSms: records the message, answers 400 when a required parameter is missing, and 200 with
     * Code isv.SMS_TEMPLATE_ILLEGAL when TemplateCode is not an "SMS_" code.
     */
    private fun sms(exchange: HttpExchange) {
        val params = params(exchange)
        val missing = listOf("PhoneNumbers", "SignName", "TemplateCode").filter { params[it].isNullOrEmpty() }
        val requestId = UUID.randomUUID().toString()
        exchange.responseHeaders.add("Content-Type", "application/json")
        if (missing.isNotEmpty()) {
            return reply(exchange, 400, mapper.writeValueAsString(mapOf("RequestId" to requestId,
                "Code" to "isv.MISSING_PARAMS", "Message" to "missing $missing")))
        }
        if (!params.getValue("TemplateCode").startsWith("SMS_")) {
            return reply(exchange, 200, mapper.writeValueAsString(mapOf("RequestId" to requestId,
                "Code" to "isv.SMS_TEMPLATE_ILLEGAL", "Message" to "template illegal")))
        }
        messages.add(params)
        reply(exchange, 200, mapper.writeValueAsString(mapOf("RequestId" to requestId, "Code" to "OK",
            "Message" to "OK", "BizId" to UUID.randomUUID().toString())))
    }

    /** unifiedorder and orderquery, checked and answered with the merchant key. */
    private fun weixin(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        weixinPaths.add(path)
        val request = WXPayUtil.xmlToMap(String(exchange.requestBody.readBytes()))
        val signType = if (request["sign_type"] == WXPayConstants.HMACSHA256) WXPayConstants.SignType.HMACSHA256 else WXPayConstants.SignType.MD5
        if (!WXPayUtil.isSignatureValid(request, weixinKey, signType)) {
            return reply(exchange, 200, WXPayUtil.mapToXml(mapOf("return_code" to "FAIL", "return_msg" to "sign error")))
        }
        val answer = mutableMapOf("return_code" to "SUCCESS", "result_code" to "SUCCESS", "appid" to request["appid"],
            "mch_id" to request["mch_id"], "nonce_str" to WXPayUtil.generateNonceStr())
        if (path.endsWith("/orderquery")) {
            answer["out_trade_no"] = request["out_trade_no"]
            answer["trade_state"] = "NOTPAY"
        } else {
            answer["trade_type"] = request["trade_type"]
            answer["prepay_id"] = "wx" + WXPayUtil.generateNonceStr()
        }
        reply(exchange, 200, WXPayUtil.generateSignedXml(answer, weixinKey, signType))
    }
}
