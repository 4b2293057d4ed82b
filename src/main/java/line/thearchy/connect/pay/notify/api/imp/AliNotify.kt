/*
 * Verifies the RSA signature of an Alipay notification and answers "ok" when it checks out, "bad"
 * otherwise.
 */
package line.thearchy.connect.pay.notify.api.imp

import com.alipay.api.internal.util.AlipaySignature

import java.util.HashMap

import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.pay.notify.api.INotify

class AliNotify : INotify{
    override fun notify(connectConfigProperties: ConnectConfigProperties,socialId:String,requestParams: Map<String, Any>):String {
        // The provider is looked up under the fixed key "alipay", so socialId is not used here.
        val pay = connectConfigProperties.pay["alipay"] ?: throw NullPointerException()
        val params = HashMap<String,String>()
        // Every value is flattened with toString because rsaCheckV1 takes a Map<String, String>,
        // and a null value becomes "null".
        for(name in requestParams.keys){
            params[name] = requestParams[name].toString()
        }
        val flag = AlipaySignature.rsaCheckV1(params, pay.platFormPublicKey, pay.charset, pay.signType)
        if(flag){
            //成功
            return "ok"
        }else{
            //失败
            return "bad"
        }
    }
}
