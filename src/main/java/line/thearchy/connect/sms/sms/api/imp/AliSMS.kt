/*
 * Sends an SMS through Alibaba Cloud's SMS API. Credentials, product and domain come from the
 * "alisms" entry of ConnectConfigProperties.sms, while the region, endpoint name and request
 * fields come from each call's map.
 */
package line.thearchy.connect.sms.sms.api.imp

import com.aliyuncs.DefaultAcsClient
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsResponse
import com.aliyuncs.exceptions.ClientException
import com.aliyuncs.profile.DefaultProfile

import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.sms.sms.api.ISMS

import live.thearchy.stone.stoneComEx.util.BeanUtils

open class AliSMS(connectConfigProperties: ConnectConfigProperties):ISMS{
    /**
     * The entry is looked up once at construction, so a missing "alisms" entry throws
     * NullPointerException before any send.
     */
    private var sms=connectConfigProperties.sms["alisms"]!!
    override fun send(map: Map<String, Any>): String {
        // A fresh profile and client are built on each send; a missing regionId or endpointName
        // key becomes the string "null".
        val profile = DefaultProfile.getProfile(map["regionId"].toString(), sms.accessKeyId,sms.accessKeySecret)
        DefaultProfile.addEndpoint(map["endpointName"].toString(), map["regionId"].toString(), sms.product, sms.domain)
        val acsClient = DefaultAcsClient(profile)
        val request = SendSmsRequest()
        // The request parameters are copied from the same map by BeanUtils.populate before
        // sending.
        BeanUtils.getInstance().populate(request,map)
        val sendSmsResponse :SendSmsResponse = acsClient.getAcsResponse(request)
        // "ok" is returned only when the provider answers Code "OK"; any other code is thrown.
        if (sendSmsResponse.code != "OK") throw ClientException(sendSmsResponse.code, sendSmsResponse.message)
        return "ok"
    }

}
