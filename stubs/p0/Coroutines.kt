// Stand-ins under the renamed names of kotlinx-coroutines-core that the app's flow code uses;
// each hands on to kotlinx-coroutines-core.
package p0

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.newCoroutineContext

typealias r_2 = CoroutineScope

object t_2 {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun e(scope: r_2, context: CoroutineContext): CoroutineContext = scope.newCoroutineContext(context)
}
