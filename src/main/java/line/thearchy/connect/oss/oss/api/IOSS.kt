/*
 * Contract for uploading an object for a given socialId.
 */
package line.thearchy.connect.oss.oss.api

import line.thearchy.connect.common.ConnectConfigProperties

interface IOSS {
    fun send(connectConfigProperties: ConnectConfigProperties,socialId:String,map: Map<String,Any>): String
}
