/*
 * Starts the Spring Boot application, loading XML bean definitions from classpath
 * config/spring*.xml, scanning the line.thearchy packages plus the matching servlet packages, and
 * leaving out the JDBC datasource, transaction manager and servlet security auto-configuration.
 */
package line.thearchy.connect.common

import live.thearchy.stone.stoneComEx.common.App

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.EnableAspectJAutoProxy
import org.springframework.context.annotation.ImportResource

@SpringBootApplication
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
@ImportResource("classpath*:config/spring*.xml")
@ComponentScan(basePackages = ["line.thearchy", "live.thearchy.stone.stoneComEx.common.*.servlet"])
@EnableAutoConfiguration(exclude = [DataSourceAutoConfiguration::class,
        DataSourceTransactionManagerAutoConfiguration::class, SecurityAutoConfiguration::class])
open class Application : App() {
    /**
     * Registers this class as the source when a builder starts the context, so its annotations
     * apply there too.
     */
    override fun configure(application: SpringApplicationBuilder): SpringApplicationBuilder {
        return application.sources(Application::class.java)
    }
}

fun main(args: Array<String>) {
    val app = SpringApplication.run(Application::class.java, *args)

    val cv = app.getBean(ConnectConfigProperties::class.java)
}
