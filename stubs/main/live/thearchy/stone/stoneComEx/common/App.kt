// Stand-in for the maker's framework, which no registry serves: the servlet initializer that
// Application extends.
package live.thearchy.stone.stoneComEx.common

import org.springframework.boot.web.servlet.support.SpringBootServletInitializer

open class App : SpringBootServletInitializer()
