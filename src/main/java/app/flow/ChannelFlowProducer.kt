package app.flow

import p0.r_2
import p0.t_2
import r0.c_2
import r0.f_2
import r0.n_2
import r0.q_2
import s0.b_2
import s0.d_2
import s0.h_2

class ChannelFlowProducer(
    private val collector: d_2,
    private val flow: b_2,
) : suspend (r_2) -> Unit {

    override suspend fun invoke(scope: r_2) {
        val context = flow.b
        var capacity = flow.c
        // -3 is folded into -2 here, so both values take the same channel choice below.
        if (capacity == -3) {
            capacity = -2
        }
        val onBufferOverflow = flow.d
        val collectToFun = FlowEmitter(flow)
        // An overflow policy of 1 is the default one.
        val channel: c_2 = when (capacity) {
            -2 -> if (onBufferOverflow == 1) c_2(f_2.b) else n_2(1, onBufferOverflow)
            -1 -> {
                // Capacity -1 accepts only overflow policy 1; any other policy throws before a
                // coroutine or channel is created.
                if (onBufferOverflow != 1) {
                    throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                }
                n_2(1, 2)
            }
            0 -> if (onBufferOverflow == 1) c_2(0) else n_2(1, onBufferOverflow)
            Int.MAX_VALUE -> c_2(Int.MAX_VALUE)
            else -> if (onBufferOverflow == 1) c_2(capacity) else n_2(capacity, onBufferOverflow)
        }
        val coroutine = q_2(t_2.e(scope, context), channel)
        coroutine.K(3, coroutine, collectToFun)
        h_2.a(collector, coroutine, true)
    }
}
