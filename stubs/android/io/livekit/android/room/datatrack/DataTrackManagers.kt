// Stand-in for the LiveKit Android SDK's data-track classes that the fragments name, written for this project.
package io.livekit.android.room.datatrack

import io.livekit.android.room.RTCEngine
import javax.inject.Provider

/** A frame received on a remote data track. */
class DataTrackFrame internal constructor(frame: io.livekit.uniffi.DataTrackFrame) {
    val payload: ByteArray = frame.payload
}

interface RemoteDataTrackManagerFactory

interface LocalDataTrackManagerFactory

class IncomingDataTrackManagerImpl(engine: Provider<RTCEngine>, remoteDataTrackManagerFactory: RemoteDataTrackManagerFactory)

class OutgoingDataTrackManager(engine: Provider<RTCEngine>, localDataTrackManagerFactory: LocalDataTrackManagerFactory)
