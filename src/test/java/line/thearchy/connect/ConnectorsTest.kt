/*
 * Drives each pay, notify, OSS and SMS connector through a started Spring context against
 * ProviderStandIn's servers. The companion's providers runs before the context binds: it points
 * the connect entries at ProviderStandIn's ports and gives ProviderStandIn the keys it signs and
 * checks with. Each test then passes the bound properties and a socialId into a connector, and
 * checks what comes back, what ProviderStandIn recorded, or the exception thrown.
 */
package line.thearchy.connect

import com.alipay.api.internal.util.AlipaySignature
import com.aliyuncs.exceptions.ClientException
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.wxpay.sdk.WXPayConstants
import com.github.wxpay.sdk.WXPayUtil

import java.io.ByteArrayInputStream
import java.security.Key
import java.security.KeyPairGenerator
import java.util.Base64

import line.thearchy.connect.common.Application
import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.oss.oss.api.imp.AliOSS
import line.thearchy.connect.pay.notify.api.imp.AliNotify
import line.thearchy.connect.pay.notify.api.imp.WeiXinNotify
import line.thearchy.connect.pay.pay.api.imp.AliPay
import line.thearchy.connect.pay.pay.api.imp.BestPay
import line.thearchy.connect.pay.pay.api.imp.WeiXinPay
import line.thearchy.connect.sms.sms.api.imp.AliSMS
import line.thearchy.connect.stubs.ProviderStandIn

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/**
 * Each connector called with the ConnectConfigProperties that the started Application binds, its
 * outside server being ProviderStandIn.
 */
@SpringBootTest(classes = [Application::class])
class ConnectorsTest {
    /**
     * Spring injects the properties bean after binding the entries that providers registers.
     */
    @Autowired
    lateinit var cv: ConnectConfigProperties

    private val mapper = ObjectMapper()

    /**
     * The key pairs and the WeChat key live in the companion, so providers, which Spring calls
     * statically before the context starts, sees the same values as the tests.
     */
    companion object {
        const val WEIXIN_KEY = "0123456789abcdef0123456789abcdef"
        // Two separate RSA pairs. AliPay signs requests with app's private half, and
        // aliPayAppSignsTheOrder checks them with its public half. ProviderStandIn signs gateway
        // answers with platform's private half, and its public half is configured as
        // plat-form-public-key.
        private val app = KeyPairGenerator.getInstance("RSA").generateKeyPair()
        private val platform = KeyPairGenerator.getInstance("RSA").generateKeyPair()

        // The JDK encodes RSA private keys as PKCS#8 and public keys as X.509, and this Base64
        // text is the form that the configuration and the Alipay helpers take.
        private fun base64(key: Key) = Base64.getEncoder().encodeToString(key.encoded)

        @JvmStatic
        @DynamicPropertySource
        fun providers(registry: DynamicPropertyRegistry) {
            // The first access to ProviderStandIn initialises the object, which starts its
            // servers, so the ports read below are live before binding.
            ProviderStandIn.alipayPrivateKey = base64(platform.private)
            ProviderStandIn.weixinKey = WEIXIN_KEY
            // The two WeChat entries built from this map differ only in encrypt-key. weixinbad's
            // key is not the one ProviderStandIn checks with, so its requests fail the sign check.
            val weixin = mapOf("app-id" to "wx0001", "mch-id" to "1900000109", "notify-url" to "http://localhost/notify")
            // For bestpay, cert-path names the PKCS12 file that ProviderStandIn also loads,
            // encrypt-key is its password, alias names the entry connect, and SHA1withRSA is the
            // algorithm ProviderStandIn verifies with.
            val entries = mapOf(
                "pay.alipay" to mapOf("app-id" to "2021000000000001", "private-key" to base64(app.private),
                    "public-key" to base64(app.public), "plat-form-public-key" to base64(platform.public),
                    "server-url" to "http://localhost:${ProviderStandIn.alipayPort}/gateway.do", "format" to "json",
                    "charset" to "UTF-8", "sign-type" to "RSA2", "notify-url" to "http://localhost/notify"),
                "pay.bestpay" to mapOf("mch-id" to "M0001", "notify-url" to "http://localhost/notify",
                    "cert-path" to "file:stubs/keystore.p12", "encrypt-key" to ProviderStandIn.PASSWORD,
                    "sign-type" to "PKCS12", "encrypt-type" to "SHA1withRSA", "alias" to "connect",
                    "server-url" to "http://localhost:${ProviderStandIn.bestpayPort}/query"),
                "pay.weixin" to weixin + ("encrypt-key" to WEIXIN_KEY),
                "pay.weixinbad" to weixin + ("encrypt-key" to "ffffffffffffffffffffffffffffffff"),
                "oss.alioss" to mapOf("end-point" to "http://127.0.0.1:${ProviderStandIn.ossPort}",
                    "access-key-id" to "id", "access-key-secret" to "secret"),
                "sms.alisms" to mapOf("access-key-id" to "id", "access-key-secret" to "secret", "product" to "Dysmsapi",
                    "domain" to "localhost:${ProviderStandIn.smsPort}"))
            for ((entry, values) in entries) {
                // Each pair becomes connect.<map>.<socialId>.<property>. For example,
                // connect.pay.alipay.app-id is put by relaxed binding into pay["alipay"].appId.
                values.forEach { (name, value) -> registry.add("connect.$entry.$name") { value } }
            }
        }
    }

    @Test
    fun aliPayAppSignsTheOrder() {
        // The returned order string is split as URL-encoded key=value pairs, so each field can be
        // checked.
        val body = AliPay().app(cv, "alipay", mutableMapOf("outTradeNo" to "A1", "totalAmount" to "0.01", "subject" to "tea"))
        val params = ProviderStandIn.params(body)
        val biz = mapper.readTree(params["biz_content"])
        // The camelCase input keys reappear as snake_case fields inside biz_content. For example,
        // outTradeNo A1 becomes out_trade_no A1.
        assertEquals(listOf("A1", "0.01", "tea"), listOf("out_trade_no", "total_amount", "subject").map { biz[it].asText() })
        assertEquals("http://localhost/notify", params["notify_url"])
        // Verifying with app.public shows that the order was signed with the configured
        // private-key.
        assertTrue(AlipaySignature.rsaCheckV2(params, base64(app.public), "UTF-8", "RSA2"))
    }

    @Test
    fun aliPayAppQueryAnswersUnpaid() {
        // The answer comes over HTTP from ProviderStandIn, which echoes out_trade_no from
        // biz_content, so A2 shows that the query carried it.
        val body = AliPay().appQuery(cv, "alipay", mutableMapOf("out_trade_no" to "A2"))
        val answer = mapper.readTree(body)["alipay_trade_query_response"]
        assertEquals("A2", answer["out_trade_no"].asText())
        assertEquals("WAIT_BUYER_PAY", answer["trade_status"].asText())
    }

    @Test
    fun bestPayAppSignsWithTheKeyStoreEntry() {
        val order = BestPay().app(cv, "bestpay", mutableMapOf("orderNo" to "B1", "orderAmt" to "100"))
        val json = mapper.readValue(order, Map::class.java)
        assertEquals(listOf("B1", "M0001", "http://localhost/notify"), listOf("orderNo", "merchantNo", "notifyUrl").map { json[it] })
        // bestpaySignIsValid sorts every field except sign by key, joins them as key=value with &,
        // and checks the result with the certificate of entry connect.
        assertTrue(ProviderStandIn.bestpaySignIsValid(json))
    }

    @Test
    fun bestPaySigningDataSortsKeysAndLeavesOutSign() {
        // {b=2, sign=x, a=1}: sign is dropped and the rest is ordered by key, giving a=1&b=2.
        assertEquals("a=1&b=2", BestPay().assembelSignaturingData(mapOf("b" to 2, "sign" to "x", "a" to 1)))
        // When sign is the only key, nothing remains to join.
        assertEquals("", BestPay().assembelSignaturingData(mapOf("sign" to "x")))
    }

    @Test
    fun bestPayAppQueryAnswersUnpaid() {
        // ProviderStandIn only returns a result object when the request's sign passes. Otherwise
        // it answers 400 with an errorMsg.
        val result = mapper.readTree(BestPay().appQuery(cv, "bestpay", mutableMapOf("orderNo" to "A1")))["result"]
        assertEquals("A1", result["orderNo"].asText())
        assertEquals("WAITFORPAY", result["orderStatus"].asText())
    }

    @Test
    fun aliNotifyChecksThePlatformSign() {
        val params = mutableMapOf("out_trade_no" to "A3", "trade_status" to "TRADE_SUCCESS", "sign_type" to "RSA2")
        // The params are signed with platform.private, whose public half is the configured
        // plat-form-public-key.
        params["sign"] = AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(params), base64(platform.private), "UTF-8", "RSA2")
        assertEquals("ok", AliNotify().notify(cv, "alipay", params))
        // trade_status changes after signing while the old sign stays, so the content no longer
        // matches its sign.
        params["trade_status"] = "TRADE_CLOSED"
        assertEquals("bad", AliNotify().notify(cv, "alipay", params))
    }

    @Test
    fun weiXinNotifyChecksTheMerchantSign() {
        // The XML is signed with WEIXIN_KEY, the encrypt-key of entry weixin, and is passed under
        // requestBody.
        val xml = WXPayUtil.generateSignedXml(mapOf("appid" to "wx0001", "out_trade_no" to "W1", "result_code" to "SUCCESS"), WEIXIN_KEY)
        assertEquals("ok", WeiXinNotify().notify(cv, "weixin", mapOf("requestBody" to xml)))
        // Changing out_trade_no after signing makes the sign stale.
        assertEquals("bad", WeiXinNotify().notify(cv, "weixin", mapOf("requestBody" to xml.replace("W1", "W2"))))
    }

    /**
     * Each call returns a new mutable map, so changes made in one call never reach another.
     */
    private fun weiXinOrder(): MutableMap<String, Any> = mutableMapOf("body" to "tea", "out_trade_no" to "W2", "total_fee" to "1",
        "spbill_create_ip" to "127.0.0.1", "trade_type" to "APP")

    @Test
    fun weiXinPayAppReturnsSignedClientFields() {
        // The returned JSON must hold exactly these seven fields, with partnerid taken from
        // mch-id, and its sign must check with MD5 and WEIXIN_KEY.
        val data = mapper.readValue(WeiXinPay().app(cv, "weixin", weiXinOrder()), Map::class.java) as Map<String, String>
        assertEquals(setOf("appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"), data.keys)
        assertEquals(listOf("wx0001", "1900000109"), listOf(data["appid"], data["partnerid"]))
        assertTrue(WXPayUtil.isSignatureValid(data, WEIXIN_KEY, WXPayConstants.SignType.MD5))

        // With sandbox in the order, the unifiedorder call goes under /sandboxnew, which is read
        // from the last path ProviderStandIn recorded.
        WeiXinPay().app(cv, "weixin", weiXinOrder().plus("sandbox" to "1").toMutableMap())
        assertEquals("/sandboxnew/pay/unifiedorder", ProviderStandIn.weixinPaths.last())
    }

    @Test
    fun weiXinPayAppGivesEmptyJsonWhenTheOrderFails() {
        // ProviderStandIn answers return_code FAIL for weixinbad's sign, and app returns {} rather
        // than throwing.
        assertEquals("{}", WeiXinPay().app(cv, "weixinbad", weiXinOrder()))
    }

    @Test
    fun weiXinPayAppQueryAnswersUnpaid() {
        val answer = mapper.readTree(WeiXinPay().appQuery(cv, "weixin", mutableMapOf("out_trade_no" to "W3")))
        assertEquals("W3", answer["out_trade_no"].asText())
        assertEquals("NOTPAY", answer["trade_state"].asText())
    }

    @Test
    fun aliOSSStoresTheObject() {
        val bytes = "hello oss".toByteArray()
        // The content is a stream under the key is.
        val map = mapOf("bucketName" to "docs", "objectName" to "a/b.txt", "is" to ByteArrayInputStream(bytes))
        assertEquals("ok", AliOSS().send(cv, "alioss", map))
        // ProviderStandIn stores a PUT body under the request path without its leading slash. So
        // bucket docs with object a/b.txt lands at docs/a/b.txt.
        assertArrayEquals(bytes, ProviderStandIn.objects["docs/a/b.txt"])
    }

    @Test
    fun aliSMSSendsAndFailsWhenRejected() {
        val map = mutableMapOf<String, Any>("regionId" to "cn-hangzhou", "endpointName" to "cn-hangzhou", "phoneNumbers" to "13800000000",
            "signName" to "connect", "templateCode" to "SMS_1", "templateParam" to """{"code":"1234"}""")
        assertEquals("ok", AliSMS(cv).send(map))
        assertEquals("13800000000", ProviderStandIn.messages.last()["PhoneNumbers"])
        // bad lacks the SMS_ prefix, so ProviderStandIn answers with Code
        // isv.SMS_TEMPLATE_ILLEGAL, and send must throw.
        assertThrows<ClientException> { AliSMS(cv).send(map + ("templateCode" to "bad")) }
        // Without phoneNumbers, send must also throw. ProviderStandIn answers 400 when
        // PhoneNumbers is missing.
        map.remove("phoneNumbers")
        assertThrows<ClientException> { AliSMS(cv).send(map) }
    }

    @Test
    fun socialIdWithoutEntryThrowsNullPointerException() {
        // A socialId with no entry looks up null, and each connector throws NullPointerException
        // rather than calling out.
        assertThrows<NullPointerException> { AliPay().app(cv, "none", mutableMapOf()) }
        assertThrows<NullPointerException> { WeiXinPay().appQuery(cv, "none", mutableMapOf()) }
        assertThrows<NullPointerException> { AliOSS().send(cv, "none", mapOf()) }
    }
}
