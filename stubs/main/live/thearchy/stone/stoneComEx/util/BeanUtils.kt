// Stand-in for the maker's framework, which no registry serves: bean population through
// commons-beanutils.
package live.thearchy.stone.stoneComEx.util

import org.apache.commons.beanutils.BeanUtilsBean

object BeanUtils {
    fun getInstance(): BeanUtilsBean = BeanUtilsBean.getInstance()
}
