/*
 * Passes when main starts the application without a web server and nothing throws.
 */
package line.thearchy.connect.common

import org.junit.jupiter.api.Test

class ApplicationTest {
    @Test
    fun startsWithNoProviderConfigured() {
        main(arrayOf("--spring.main.web-application-type=none"))
    }
}
