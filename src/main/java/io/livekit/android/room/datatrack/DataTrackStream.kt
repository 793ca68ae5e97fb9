/*
 * Turns a pull-based native frame source into a Kotlin Flow that several collectors can share. One
 * drain loop repeatedly calls next() and publishes marker items to a replaying shared flow. Each
 * collector filters those markers into frames and stops on a null sentinel. The sentinel comes
 * either from the end of the stream or from close() setting the closed flag.
 */
package io.livekit.android.room.datatrack

import io.livekit.android.util.CloseableCoroutineScope
import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex

internal class DataTrackStream(
    private val impl: DataTrackStreamInterface,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {
    private val coroutineScope: CloseableCoroutineScope = CloseableCoroutineScope(dispatcher + SupervisorJob())

    /**
     * A collector of a SharedFlow never completes by itself, so this flag is what lets close() end
     * active and later collectors.
     */
    private val closed = MutableStateFlow(false)

    private sealed interface DrainItem {
        object Started : DrainItem

        class Frame(val frame: DataTrackFrame) : DrainItem

        object Ended : DrainItem
    }

    /**
     * A single upstream loop serves all collectors and starts when the first one subscribes. The
     * replay of 1 makes a new collector's first item the latest marker: Started, a frame already
     * delivered to others, or Ended.
     */
    private val drainItems: SharedFlow<DrainItem> =
        flow {
            emit(DrainItem.Started)

            var frame = next()
            while (frame != null) {
                emit(DrainItem.Frame(frame))
                frame = next()
            }

            emit(DrainItem.Ended)
        }
            .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)

    /**
     * Both merged sources map termination to null. takeWhile then stops at the first null, and
     * filterNotNull only narrows the type.
     */
    val flow: Flow<DataTrackFrame> =
        merge<DataTrackFrame?>(
            drainItems
                .withIndex()
                .transform {(index, drainItem) ->
                    when (drainItem) {
                        DrainItem.Started -> {
                            // NO-OP
                        }

                        is DrainItem.Frame -> {
                            // The first item seen by a collector is the replayed one; a frame there is stale.
                            if (index > 0) {
                                emit(drainItem.frame)
                            }
                        }

                        DrainItem.Ended -> {
                            // A collector arriving after the end receives the replayed Ended at
                            // index 0 and finishes without frames.
                            emit(null)
                        }
                    }
                },
            closed
                .filter { it }
                .map { null },
        )
            .takeWhile { it != null }
            .filterNotNull()

    /**
     * Returns null once the native source does, which also ends the drain loop.
     */
    suspend fun next(): DataTrackFrame? {
        val frame = impl.next()
        return if (frame != null) DataTrackFrame(frame) else null
    }

    override fun close() {
        // The flag is set before the scope is cancelled so collectors receive the null sentinel
        // rather than waiting on a shared flow with no upstream.
        closed.value = true
        coroutineScope.close()
        (impl as? AutoCloseable)?.close()
    }
}
