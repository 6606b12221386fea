/*
 * Adds color, background, size and locale spans to a Spannable; all go through setSpan, so each
 * span is exclusive-exclusive.
 */
package text.platform

import android.text.Spannable
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LocaleSpan
import android.text.style.RelativeSizeSpan
import android.os.Build
import d8.a_2
import j1.f_2
import n0.v_2
import n0.x_2
import n1.q_2
import n1.s_2

/**
 * Exclusive-exclusive means text inserted exactly at start or end is not covered by the span.
 */
internal fun Spannable.setSpan(span: Any, start: Int, end: Int) {
    setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

internal fun Spannable.setColor(color: Long, start: Int, end: Int) {
    // A color equal to v_2.b.d() adds no span.
    if (color != v_2.b.d()) {
        setSpan(ForegroundColorSpan(x_2.g(color)), start, end)
    }
}
internal fun Spannable.setFontSize(
        fontSize: Long,
        density: n1.e_2,
        start: Int,
        end: Int
) {
    // The q_2.g type picks the span: unitType.b() gives an absolute pixel size (dip false) from
    // density.i0, rounded by a_2.c; a() gives a relative size of q_2.h; other types add nothing.
    val type = q_2.g(fontSize)
    val unitType = s_2.b
    if (s_2.g(type, unitType.b())) {
        setSpan(
                AbsoluteSizeSpan(a_2.c(density.i0(fontSize)), false),
                start,
                end
        )
    } else if (s_2.g(type, unitType.a())) {
        setSpan(RelativeSizeSpan(q_2.h(fontSize)), start, end)
    }
}


internal fun Spannable.setBackground(color: Long, start: Int, end: Int) {
    if (color != v_2.b.d()) {
        setSpan(BackgroundColorSpan(x_2.g(color)), start, end)
    }
}

internal fun Spannable.setLocale(localeList: f_2?, start: Int, end: Int) {
    if (localeList != null) {
        // API 24 and up keep every locale; older versions keep only the first, or j1.e_2.b.a()
        // when the list is empty.
        val span = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleListHelper.toLocaleSpan(localeList)
        } else {
            LocaleSpan(
                    (if (localeList.isEmpty())
                        j1.e_2.b.a()
                    else
                        localeList.b(0)
                            ).toJavaLocale()
            )
        }
        setSpan(span, start, end)
    }
}
