/*
 * Wraps the string from an o_2's a() in a URLSpan.
 */
package text.platform

import android.text.style.URLSpan
import f1.o_2

internal fun o_2.toUrlSpan(): URLSpan = URLSpan(a())
