/*
 * Contract for sending a message described by a key-value map.
 */
package line.thearchy.connect.sms.sms.api

interface ISMS{
    fun send(map:Map<String,Any>):String
}
