// Stand-in for the LiveKit Android SDK (AudioHandler), written for this project.
package io.livekit.android.audio

/** Started when a room connects and stopped when it disconnects. */
interface AudioHandler {
    fun start()
    fun stop()
}
