/*
 * Declares one interface, ComposableLambda, that is a Function2 over k_2 and Int returning Any and
 * also extends eighteen generic interfaces from b8, so a single object can be passed wherever any
 * of them is expected. Each supertype adds one more leading Any argument, from one up to eighteen.
 * Up to nine Any arguments the list ends with k_2 and one Int, and from ten on it ends with k_2
 * and two Ints, always before the Any result.
 */
package app.longmap

import b8.f_2
import b8.g_2
import b8.h_2
import b8.i_2
import b8.j_2
import b8.l_2
import b8.n_2
import b8.o_2
import b8.p_2
import b8.q_2
import b8.r_2
import b8.s_2
import b8.t_2
import kotlin.jvm.functions.Function2
import x.k_2

/**
 * With no leading Any arguments, the Function2 form covers the bare (k_2, Int) call.
 */
interface ComposableLambda : Function2<k_2, Int, Any>,
    n_2<Any, k_2, Int, Any>,
    o_2<Any, Any, k_2, Int, Any>,
    p_2<Any, Any, Any, k_2, Int, Any>,
    q_2<Any, Any, Any, Any, k_2, Int, Any>,
    r_2<Any, Any, Any, Any, Any, k_2, Int, Any>,
    s_2<Any, Any, Any, Any, Any, Any, k_2, Int, Any>,
    t_2<Any, Any, Any, Any, Any, Any, Any, k_2, Int, Any>,
    b8.a_2<Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Any>,
    b8.b_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Any>,
    b8.d_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    b8.e_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    f_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    g_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    h_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    i_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    j_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    b8.k_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>,
    l_2<Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, Any, k_2, Int, Int, Any>
