// Stand-in for the maker's framework, which no registry serves: JSON text through Jackson.
package live.thearchy.stone.commmon.util

import com.fasterxml.jackson.databind.ObjectMapper

object JsonUtil {
    private val mapper = ObjectMapper()

    fun toJson(value: Any?): String = mapper.writeValueAsString(value)
}
