// Stand-in for the LiveKit Android SDK (its livekit.org.webrtc video frames and sinks), written for this project.
package livekit.org.webrtc

import java.nio.ByteBuffer

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface AudioTrackSink {
    fun onData(audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int, numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long)
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        /**
         * Unlike WebRTC's Buffer, this one has no retain or cropAndScale.
         */
        val height: Int
        fun toI420(): I420Buffer?
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}
