/*
 * Connects to a LiveKit room and hands its remote video and audio to a Listener. connect works on
 * a main-thread scope: it creates a Room with a no-op audio handler, collects its events, then
 * connects. Subscribed video tracks feed the sink and audio tracks feed the audioSink. Each frame
 * is deep-copied before onFrame and released right after, and 16-bit audio is copied to a byte
 * array for onAudio. onReady fires once, after both a frame and an audio track have arrived. close
 * sets the closed flag at once, then tears down and cancels the scope.
 */
package com.peltedor.call

import android.content.Context
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.VideoTrack
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import org.webrtc.JavaI420Buffer

class LiveAvatarMedia(
    private val context: Context,
    val listener: Listener,
) {
    /**
     * Set once LiveKit.create returns; cleared by close.
     */
    private var room: Room? = null

    /**
     * The track currently feeding sink; a newer subscription replaces it.
     */
    internal var video: VideoTrack? = null

    internal var audio: RemoteAudioTrack? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the others; close cancels the whole
     * scope, stopping the event collector too.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Ensures onReady is sent at most once; only read and written on the scope.
     */
    private var notified = false

    internal var hasAudio = false

    /**
     * Written on the thread that delivers video frames and read on the main scope, hence volatile.
     */
    @Volatile
    private var seenVideo = false

    /**
     * Checked by the sink callbacks on WebRTC threads, so writes from close must be visible there.
     */
    @Volatile
    private var closed = false

    /**
     * Returns immediately; every outcome is reported through the listener.
     */
    fun connect(url: String, token: String) {
        scope.launch {
            try {
                // A close that lands before this coroutine runs means no Room is ever created.
                if (closed) return@launch
                val r = LiveKit.create(
                    context.applicationContext,
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(
                            audioHandler = object : AudioHandler {
                                // Both start and stop do nothing.
                                override fun start() {
                                    // Empty handler: the SDK's default audio handling is not used.
                                }
                                override fun stop() = Unit
                            }
                        ),
                    ),
                )
                room = r
                // The collector is started before r.connect is called.
                launch {
                    r.events.collect { event ->
                        if (closed) return@collect
                        when (event) {
                            is RoomEvent.TrackSubscribed -> when (val track = event.track) {
                                is VideoTrack -> {
                                    // Detach from the previous track first so the sink is never
                                    // fed by two tracks.
                                    video?.removeRenderer(sink)
                                    video = track
                                    track.addRenderer(sink)
                                }
                                is RemoteAudioTrack -> {
                                    audio?.removeSink(audioSink)
                                    audio = track
                                    track.addSink(audioSink)
                                    hasAudio = true
                                    maybeReady()
                                }
                                else -> {}
                            }
                            is RoomEvent.TrackUnsubscribed -> {
                                // Only the tracks currently held count; a track that was already
                                // replaced does not raise a failure.
                                if (event.track == video || event.track == audio) {
                                    listener.onFailure("디지털 휴먼의 영상 또는 음성이 종료됐습니다.")
                                }
                            }
                            is RoomEvent.Reconnecting ->
                                listener.onStatus("디지털 휴먼 영상 연결을 복구하고 있어요.")
                            is RoomEvent.Reconnected ->
                                listener.onStatus("디지털 휴먼 영상이 다시 연결됐어요.")
                            is RoomEvent.Disconnected ->
                                listener.onFailure("디지털 휴먼 영상 연결이 종료됐습니다.")
                            is RoomEvent.FailedToConnect ->
                                listener.onFailure("디지털 휴먼 영상 서비스에 연결하지 못했습니다.")
                            else -> {}
                        }
                    }
                }
                // Exceptions from create or connect both land in the catch below.
                r.connect(url, token)
            } catch (_: Exception) {
                // Failures after close are not reported.
                if (!closed) listener.onFailure("디지털 휴먼 영상 서비스 연결에 실패했습니다.")
            }
        }
    }

    /**
     * Called from the audio subscription and from the first frame; whichever of the two comes
     * second triggers onReady.
     */
    private fun maybeReady() {
        if (!closed && !notified && seenVideo && hasAudio) {
            notified = true
            listener.onReady()
        }
    }

    /**
     * Runs on a WebRTC thread. The copy is released as soon as onFrame returns, so a listener that
     * keeps the frame must retain it.
     */
    internal val sink = VideoSink { frame ->
        if (closed) return@VideoSink
        try {
            val copied = copyFrame(frame)
            try {
                if (!closed) {
                    listener.onFrame(copied)
                    if (!seenVideo) {
                        seenVideo = true
                        // maybeReady is posted to the scope so notified is only touched there.
                        scope.launch { maybeReady() }
                    }
                }
            } finally {
                copied.release()
            }
        } catch (_: Exception) {
            // A failed copy, such as a frame larger than 2048 pixels, is reported on the scope.
            scope.launch {
                if (!closed) listener.onFailure("디지털 휴먼 영상을 처리하지 못했습니다.")
            }
        }
    }

    internal val audioSink = object : AudioTrackSink {
        override fun onData(
            audioData: ByteBuffer,
            bitsPerSample: Int,
            sampleRate: Int,
            numberOfChannels: Int,
            numberOfFrames: Int,
            absoluteCaptureTimestampMs: Long,
        ) {
            // Only 16-bit PCM is forwarded.
            if (closed || bitsPerSample != 16) return
            // The duplicate leaves the caller's buffer position untouched, and the rewind reads
            // from the start.
            val buffer = audioData.duplicate().apply { rewind() }
            // 480 frames of stereo 16-bit audio give 480 × 2 × 2 = 1920 bytes, capped by what the
            // buffer holds.
            val bytes = ByteArray(minOf(buffer.remaining(), numberOfFrames * numberOfChannels * 2))
            buffer.get(bytes)
            listener.onAudio(bytes, sampleRate, numberOfChannels)
        }
    }

    /**
     * closed is set synchronously so the sinks stop right away; the teardown runs later on the
     * scope.
     */
    fun close() {
        closed = true
        scope.launch {
            try {
                video?.removeRenderer(sink)
                audio?.removeSink(audioSink)
                video = null
                audio = null
                room?.disconnect()
                room?.release()
                room = null
            } finally {
                // Cancelling in finally ends the scope even if disconnect or release throws.
                scope.cancel()
            }
        }
    }

    companion object {
        @JvmStatic
        fun copyFrame(frame: VideoFrame): org.webrtc.VideoFrame {
            // A null from toI420 throws IllegalArgumentException with "Missing video".
            val source = requireNotNull(frame.buffer.toI420()) { "Missing video" }
            try {
                require(source.width in 1..2048 && source.height in 1..2048)
                val copy = JavaI420Buffer.allocate(source.width, source.height)
                try {
                    copyPlane(source.dataY, source.strideY, copy.dataY, copy.strideY, source.width, source.height)
                    // Chroma planes are half size, rounded up: a width of 641 gives 321.
                    copyPlane(source.dataU, source.strideU, copy.dataU, copy.strideU, (source.width + 1) / 2, (source.height + 1) / 2)
                    copyPlane(source.dataV, source.strideV, copy.dataV, copy.strideV, (source.width + 1) / 2, (source.height + 1) / 2)
                    // The returned frame owns the copy; the caller must release it.
                    return org.webrtc.VideoFrame(copy, frame.rotation, frame.timestampNs)
                } catch (failure: Exception) {
                    copy.release()
                    throw failure
                }
            } finally {
                source.release()
            }
        }

        private fun copyPlane(
            source: ByteBuffer,
            sourceStride: Int,
            target: ByteBuffer,
            targetStride: Int,
            width: Int,
            height: Int,
        ) {
            // Copies row by row because the two strides can differ, taking only width bytes per
            // row: with stride 704 and width 640, source row 2 starts at byte 1408.
            repeat(height) { row ->
                val input = source.duplicate()
                input.position(row * sourceStride)
                input.limit(row * sourceStride + width)
                target.duplicate().apply {
                    position(row * targetStride)
                    put(input)
                }
            }
        }
    }

    /**
     * onFrame and onAudio run on WebRTC threads, while onReady, onStatus and onFailure are posted
     * from the main scope.
     */
    interface Listener {
        fun onAudio(pcm: ByteArray, rate: Int, channels: Int)

        fun onFailure(message: String)

        fun onFrame(frame: org.webrtc.VideoFrame)

        fun onReady()

        fun onStatus(message: String)
    }
}
