/*
 * Turns an e_2 into a java.util.Locale via AndroidLocale's b().
 */
package text.platform

import j1.AndroidLocale
import j1.e_2
import java.util.Locale

internal fun e_2.toJavaLocale(): Locale =
        (a() as AndroidLocale).b()
