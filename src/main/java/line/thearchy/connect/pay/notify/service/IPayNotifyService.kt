/*
 * Contract for a service handling a payment notification's parameters.
 */
package line.thearchy.connect.pay.notify.service

interface IPayNotifyService {
    fun doService(map: Map<String,String>):Map<String,Any>
}
