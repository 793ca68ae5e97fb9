// Stand-in for the LiveKit Android SDK (RTCEngine, named only as a type by the data-track factories), written for this project.
package io.livekit.android.room

class RTCEngine
