/*
 * Common contract for payment providers: resolve the provider settings by socialId, build an app
 * payment, and query one, each returning a string.
 */
package line.thearchy.connect.pay.pay.api

import line.thearchy.connect.common.ConnectConfigProperties

interface IPay {
    fun getProvider(connectConfigProperties: ConnectConfigProperties,socialId:String):ConnectConfigProperties.PayProvider
    fun app(connectConfigProperties: ConnectConfigProperties,socialId:String,map: MutableMap<String,Any>): String
    fun appQuery(connectConfigProperties: ConnectConfigProperties,socialId:String,map: MutableMap<String,Any>): String
}
