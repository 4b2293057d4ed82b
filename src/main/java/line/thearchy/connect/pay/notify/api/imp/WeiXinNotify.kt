/*
 * Verifies a WeChat Pay result notification by parsing the XML body into a map and checking its
 * signature against the socialId's provider settings, returning "ok" or "bad".
 */
package line.thearchy.connect.pay.notify.api.imp

import com.github.wxpay.sdk.WXPay
import com.github.wxpay.sdk.WXPayUtil

import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.pay.notify.api.INotify
import line.thearchy.connect.pay.pay.api.imp.WeiXinPay

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class WeiXinNotify: INotify {
    protected val logger: Logger = LogManager.getLogger(this.javaClass)

    override fun notify(connectConfigProperties: ConnectConfigProperties,socialId:String,map: Map<String, Any>):String {
        // A socialId with no pay entry throws NullPointerException before anything is parsed.
        val pay = connectConfigProperties.pay[socialId] ?: throw NullPointerException()
        val config = WeiXinPay.PasWXPayConfig(pay)
        val wxpay = WXPay(config)
        // The raw XML must be passed under "requestBody", and a missing entry becomes the string
        // "null".
        val notifyMap = WXPayUtil.xmlToMap(map["requestBody"].toString())
        val flag = wxpay.isPayResultNotifySignatureValid(notifyMap)
        if(flag){
            //成功
            return "ok"
        }else{
            //失败
            return "bad"
        }
    }

}
