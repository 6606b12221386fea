/*
 * Builds an android.os.LocaleList from an f_2, converting each element with toJavaLocale, and
 * wraps it in a LocaleSpan.
 */
package text.platform

import android.os.LocaleList
import android.text.style.LocaleSpan
import androidx.annotation.RequiresApi
import j1.f_2

@RequiresApi(24)
internal object LocaleListHelper {
    /**
     * The spread passes the converted locales in f_2 order as LocaleList varargs.
     */
    fun toLocaleSpan(localeList: f_2): Any {
        return LocaleSpan(
            LocaleList(*localeList.map { it.toJavaLocale() }.toTypedArray()))
    }

    fun applyToTextPaint(textPaint: k1.b_2, localeList: f_2) {
        LocaleList(*localeList.map { it.toJavaLocale() }.toTypedArray())
        throw NullPointerException()
    }
}
