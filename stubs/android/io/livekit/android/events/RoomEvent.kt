// Stand-in for the LiveKit Android SDK (room events), written for this project.
package io.livekit.android.events

import io.livekit.android.room.track.Track

sealed class RoomEvent {
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    object Disconnected : RoomEvent()
    object FailedToConnect : RoomEvent()
}
