// Stand-in for the LiveKit Android SDK (remote video and audio tracks), written for this project.
package io.livekit.android.room.track

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

abstract class Track internal constructor()

/** Hands each frame of the remote video to every renderer added. */
class VideoTrack internal constructor() : Track() {
    private val renderers = CopyOnWriteArrayList<VideoSink>()

    fun addRenderer(renderer: VideoSink) { renderers += renderer }
    fun removeRenderer(renderer: VideoSink) { renderers -= renderer }
    internal fun deliver(frame: VideoFrame) = renderers.forEach { it.onFrame(frame) }
}

/** Hands each block of remote 16-bit PCM to every sink added. */
class RemoteAudioTrack internal constructor() : Track() {
    private val sinks = CopyOnWriteArrayList<AudioTrackSink>()

    fun addSink(sink: AudioTrackSink) { sinks += sink }
    fun removeSink(sink: AudioTrackSink) { sinks -= sink }
    internal fun deliver(pcm: ByteBuffer, sampleRate: Int, channels: Int, frames: Int) =
        sinks.forEach { it.onData(pcm.duplicate(), 16, sampleRate, channels, frames, System.currentTimeMillis()) }
}
