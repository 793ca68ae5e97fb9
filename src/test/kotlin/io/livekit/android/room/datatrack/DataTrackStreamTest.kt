package io.livekit.android.room.datatrack

import io.livekit.uniffi.DataTrackInfo
import io.livekit.uniffi.UniffiLib
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DataTrackStreamTest {
    /**
     * Each test gets a freshly published remote track.
     */
    private val track = UniffiLib.publishRemoteTrack("teacher", DataTrackInfo("DTR_9", "pointer", false, null, null))

    private fun push(text: String) = UniffiLib.pushFrame(track, io.livekit.uniffi.DataTrackFrame(text.toByteArray(), null))

    @Test
    fun yieldsTheFramesOfItsSourceUntilItEnds() = runBlocking {
        DataTrackStream(track.subscribe()).use { stream ->
            listOf("a", "b", "c").forEach(::push)
            UniffiLib.unpublish(track)
            assertEquals(listOf("a", "b", "c"), stream.flow.map { String(it.payload) }.toList())
        }
    }

    @Test
    fun closeEndsCollection() = runBlocking {
        val stream = DataTrackStream(track.subscribe())
        val first = CompletableDeferred<Unit>()
        // Collects in another coroutine. first completes on the first frame, so close happens
        // mid-collection.
        val collected = async { stream.flow.onEach { first.complete(Unit) }.map { String(it.payload) }.toList() }
        push("x")
        first.await()
        stream.close()
        // close ends the flow normally, with the frames already collected.
        assertEquals(listOf("x"), collected.await())
    }
}
