// Stand-in for the LiveKit Android SDK (CloseableCoroutineScope), written for this project.
package io.livekit.android.util

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** A scope whose close() cancels everything running in it. */
class CloseableCoroutineScope(context: CoroutineContext) : Closeable, CoroutineScope {
    override val coroutineContext: CoroutineContext = context

    override fun close() = coroutineContext.cancel()
}
