/*
 * Contract for checking a payment provider's callback for one socialId.
 */
package line.thearchy.connect.pay.notify.api

import line.thearchy.connect.common.ConnectConfigProperties

interface INotify {
    fun notify(connectConfigProperties: ConnectConfigProperties,socialId:String,map: Map<String,Any>):String
}
