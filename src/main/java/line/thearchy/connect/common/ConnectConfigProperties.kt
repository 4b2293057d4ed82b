/*
 * Holds provider settings that Spring Boot binds from connect.pay, connect.oss and connect.sms,
 * one nested object per map key, so a caller looks its entry up by the key it is given. Every
 * field starts as an empty string, so a property left out of an entry reads as empty text, while a
 * key with no entry at all gets null from the map.
 */
package line.thearchy.connect.common

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * Provider entries bound from connect.pay, connect.oss and connect.sms, each keyed by socialId.
 */
@Component
@ConfigurationProperties(prefix = "connect")
class ConnectConfigProperties {
    var pay = HashMap<String, PayProvider>()
    var oss = HashMap<String, OSSProvider>()
    var sms = HashMap<String, SMSProvider>()

    class PayProvider {
        var appId = ""
        var mchId = ""
        var privateKey = ""
        var publicKey = ""
        var platFormPublicKey = ""
        var serverUrl = ""
        var format = ""
        var charset = ""
        var signType = ""
        var notifyUrl = ""
        var certPath = ""
        var encryptKey = ""
        var encryptType = ""
        var alias = ""
    }

    class OSSProvider {
        var endPoint = ""
        var accessKeyId = ""
        var accessKeySecret = ""
    }

    class SMSProvider {
        var accessKeyId = ""
        var accessKeySecret = ""
        var product = ""
        var domain = ""
    }
}
