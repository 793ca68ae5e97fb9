// Stand-in for the LiveKit Android SDK (Room), written for this project.
package io.livekit.android.room

import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.VideoTrack
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.yield
import livekit.org.webrtc.VideoFrame

/**
 * A room that reaches no server: connect subscribes one remote video track, sending a solid-colour 640x360 I420
 * picture at about 15 fps, and one remote audio track, sending 10 ms blocks of 48 kHz mono 16-bit silence.
 */
class Room internal constructor(private val audioHandler: AudioHandler) {
    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RoomEvent> = eventFlow
    private var media: ScheduledExecutorService? = null
    private var video: VideoTrack? = null
    private var audio: RemoteAudioTrack? = null

    suspend fun connect(url: String, token: String) {
        // Collectors started just before connect subscribe before the first event.
        yield()
        if (runCatching { URI(url).scheme }.getOrNull() !in listOf("ws", "wss", "http", "https") || token.isEmpty()) {
            eventFlow.emit(RoomEvent.FailedToConnect)
            throw IllegalArgumentException("cannot connect to '$url'")
        }
        audioHandler.start()
        val v = VideoTrack().also { video = it }
        val a = RemoteAudioTrack().also { audio = it }
        val picture = SolidI420Buffer(640, 360, 41, 240, 110)
        // Holds 480 mono 16-bit frames, which is 960 zeroed bytes or 10 ms at 48 kHz.
        val silence = ByteBuffer.allocateDirect(480 * 2)
        media = Executors.newSingleThreadScheduledExecutor { Thread(it, "livekit-media").apply { isDaemon = true } }.apply {
            // A 66 ms period gives about 15 frames a second, and every frame carries the same
            // picture.
            scheduleAtFixedRate({ v.deliver(VideoFrame(picture, 0, System.nanoTime())) }, 0, 66, TimeUnit.MILLISECONDS)
            scheduleAtFixedRate({ a.deliver(silence, 48_000, 1, 480) }, 0, 10, TimeUnit.MILLISECONDS)
        }
        eventFlow.emit(RoomEvent.TrackSubscribed(v))
        eventFlow.emit(RoomEvent.TrackSubscribed(a))
    }

    /** Stops the media, unsubscribes the tracks and ends with Disconnected; does nothing when not connected. */
    fun disconnect() {
        val m = media ?: return
        media = null
        m.shutdownNow()
        audioHandler.stop()
        listOfNotNull(video, audio).forEach { eventFlow.tryEmit(RoomEvent.TrackUnsubscribed(it)) }
        video = null
        audio = null
        eventFlow.tryEmit(RoomEvent.Disconnected)
    }

    fun release() = disconnect()

    /** One I420 picture of a single colour (BT.601 Y, U, V). */
    private class SolidI420Buffer(override val width: Int, override val height: Int, y: Int, u: Int, v: Int) : VideoFrame.I420Buffer {
        private val planes = listOf(width to height, (width + 1) / 2 to (height + 1) / 2, (width + 1) / 2 to (height + 1) / 2)
            .zip(listOf(y, u, v)) { (w, h), value -> ByteBuffer.allocateDirect(w * h).apply { repeat(w * h) { put(value.toByte()) }; flip() } }
        override val dataY: ByteBuffer get() = planes[0].duplicate()
        override val dataU: ByteBuffer get() = planes[1].duplicate()
        override val dataV: ByteBuffer get() = planes[2].duplicate()
        override val strideY = width
        override val strideU = (width + 1) / 2
        override val strideV = (width + 1) / 2
        override fun toI420() = this
        override fun release() = Unit
    }
}
