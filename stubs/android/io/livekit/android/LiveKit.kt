// Stand-in for the LiveKit Android SDK (LiveKit.create and its overrides), written for this project.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.room.Room

object LiveKit {
    /**
     * appContext is ignored here.
     */
    fun create(appContext: Context, overrides: LiveKitOverrides): Room = Room(overrides.audioOptions.audioHandler)
}

class LiveKitOverrides(val audioOptions: AudioOptions)

class AudioOptions(val audioHandler: AudioHandler)
