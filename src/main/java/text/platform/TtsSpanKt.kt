/*
 * Only a p_2 becomes a TtsSpan, a verbatim span of its a(); any other n_2 throws l_2.
 */
package text.platform

import android.text.style.TtsSpan
import f1.n_2
import f1.p_2
import s7.l_2

internal fun n_2.toTtsSpan(): TtsSpan =
        if (this is p_2) {
            toVerbatimTtsSpan()
        } else {
            throw l_2()
        }

internal fun p_2.toVerbatimTtsSpan(): TtsSpan =
        TtsSpan.VerbatimBuilder(a()).build()
