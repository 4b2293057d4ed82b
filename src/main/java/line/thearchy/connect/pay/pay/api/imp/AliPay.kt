/*
 * Alipay implementation of IPay. app turns the caller's map into a signed app-pay order string for
 * the client, and appQuery asks the Alipay gateway for a trade's state. Each call looks up the
 * socialId's provider settings and builds a fresh DefaultAlipayClient, throwing
 * NullPointerException when the socialId has no entry.
 */
package line.thearchy.connect.pay.pay.api.imp

import com.alipay.api.DefaultAlipayClient
import com.alipay.api.domain.AlipayTradeAppPayModel
import com.alipay.api.request.AlipayTradeAppPayRequest
import com.alipay.api.request.AlipayTradeQueryRequest

import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.pay.pay.api.IPay

import live.thearchy.stone.commmon.util.JsonUtil
import live.thearchy.stone.stoneComEx.util.BeanUtils

class AliPay : IPay {
    override fun getProvider(connectConfigProperties: ConnectConfigProperties,socialId:String):ConnectConfigProperties.PayProvider {
        return connectConfigProperties.pay[socialId] ?: throw NullPointerException()
    }
    
    override fun app(connectConfigProperties: ConnectConfigProperties,socialId:String,map: MutableMap<String,Any>): String {
        val pay = connectConfigProperties.pay[socialId] ?: throw NullPointerException()

        // This client is built with pay.publicKey, while appQuery's client uses
        // pay.platFormPublicKey.
        val alipayClient = DefaultAlipayClient(pay.serverUrl, pay.appId, pay.privateKey, pay.format, pay.charset, pay.publicKey, pay.signType)
        val request = AlipayTradeAppPayRequest()
        val model = AlipayTradeAppPayModel()
        // The model is filled from the map's entries, so the keys have to match
        // AlipayTradeAppPayModel's properties.
        BeanUtils.getInstance().populate(model,map)
        request.bizModel = model
        request.notifyUrl = pay.notifyUrl
        // sdkExecute signs the request locally without calling the gateway, and the body is the
        // order string the mobile client submits.
        val response = alipayClient.sdkExecute(request)
        return response.body
    }

    override fun appQuery(connectConfigProperties: ConnectConfigProperties,socialId:String,map: MutableMap<String, Any>): String {
        val pay = connectConfigProperties.pay[socialId] ?: throw NullPointerException()
        val alipayClient = DefaultAlipayClient(pay.serverUrl, pay.appId, pay.privateKey, pay.format, pay.charset, pay.platFormPublicKey, pay.signType)
        val request = AlipayTradeQueryRequest()
        // The query takes its parameters as JSON bizContent built from the whole map instead of a
        // model.
        request.bizContent = JsonUtil.toJson(map)
        // execute sends the request to pay.serverUrl and returns the gateway's raw response body.
        val response = alipayClient.execute(request)
        return response.body
    }

}
