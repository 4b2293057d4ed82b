/*
 * Uploads a stream to an Aliyun OSS bucket with the socialId's endpoint and keys from the
 * configuration, returning "ok" when putObject returns.
 */
package line.thearchy.connect.oss.oss.api.imp

import com.aliyun.oss.OSSClient
import com.aliyun.oss.common.auth.DefaultCredentialProvider

import java.io.InputStream

import line.thearchy.connect.common.ConnectConfigProperties
import line.thearchy.connect.oss.oss.api.IOSS

import org.apache.commons.io.IOUtils

class AliOSS : IOSS {
    override fun send(connectConfigProperties: ConnectConfigProperties,socialId:String,map: Map<String, Any>):String {
        // A socialId with no oss entry throws NullPointerException before any client exists.
        val oss = connectConfigProperties.oss[socialId] ?: throw NullPointerException()
        val ossClient = OSSClient(oss.endPoint, DefaultCredentialProvider(oss.accessKeyId, oss.accessKeySecret), null)
        try {
            // A missing name becomes the string "null" through toString.
            val bucketName = map["bucketName"].toString()
            val objectName = map["objectName"].toString()
            ossClient.putObject(bucketName, objectName, (map["is"] as InputStream))
            return "ok"
        }finally {
            ossClient.shutdown()
            IOUtils.closeQuietly(map["is"] as InputStream)
        }
    }
}
