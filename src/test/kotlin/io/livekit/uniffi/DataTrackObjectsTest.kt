package io.livekit.uniffi

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import uniffi.livekit_datatrack.DataTrackFrameEncoding
import uniffi.livekit_datatrack.DataTrackSubscribeException
import uniffi.livekit_datatrack.PublishException

class DataTrackObjectsTest {
    /**
     * Passes only when block throws an E; any other throwable propagates, and a block that returns
     * normally fails the test.
     */
    private inline fun <reified E : Throwable> refused(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            if (e is E) return else throw e
        }
        fail("expected ${E::class.java.simpleName}")
    }

    @Test
    fun remoteTrackDeliversPushedFramesAndRefusesUseAfterClose() = runBlocking {
        val info = DataTrackInfo("DTR_3", "cursor", false, null, DataTrackFrameEncoding.Json)
        val track = UniffiLib.publishRemoteTrack("teacher", info)
        assertEquals(info, track.info())
        assertEquals("teacher", track.publisherIdentity())
        // The stream is opened before the three frames are pushed, and its buffer holds only two
        // of them.
        val stream = track.subscribeWithOptions(DataTrackSubscribeOptions(2U))
        (1..3).forEach { UniffiLib.pushFrame(track, DataTrackFrame(byteArrayOf(it.toByte()), it.toULong())) }
        UniffiLib.unpublish(track)
        // Suspends until the unpublish has taken effect, so isPublished reads false next.
        track.waitForUnpublish()
        assertFalse(track.isPublished())
        // A buffer of two keeps the newest frames; the stream then ends.
        assertEquals(listOf(2, 3), listOf(stream.next()!!, stream.next()!!).map { it.payload[0].toInt() })
        assertNull(stream.next())
        // Subscribing is refused once the track is unpublished, even though the track object
        // itself is still open.
        refused<DataTrackSubscribeException.Unpublished> { track.subscribe() }
        track.close()
        // Once closed, even info() throws IllegalStateException.
        refused<IllegalStateException> { track.info() }
    }

    @Test
    fun localManagerKeepsTracksByNameAndRefusesUseAfterClose() = runBlocking {
        val requests = mutableListOf<PublishDataTrackRequest>()
        val manager = LocalDataTrackManager(object : LocalDataTrackManagerDelegate {
            override fun onSignalRequest(request: PublishDataTrackRequest) { requests += request }
            override fun onPacketsAvailable(packets: List<ByteArray>) = Unit
        }, null)
        val cursor = manager.publishTrack(DataTrackOptions("cursor", null, null))
        refused<PublishException.DuplicateName> { manager.publishTrack(DataTrackOptions("cursor", null, null)) }
        // An empty response fails with EmptyMessage and leaves the manager usable for the calls
        // that follow.
        refused<HandleSignalResponseException.EmptyMessage> { manager.handleSfuPublishResponse(ByteArray(0)) }
        manager.handleSfuPublishResponse("cursor".toByteArray())
        // Reading the sync-state responses drains them, so the second read below finds none.
        assertEquals(listOf("cursor"), manager.publishResponsesForSyncState().map { String(it) })
        manager.republishTracks()
        // One request comes from the first publish and one from republishTracks; the refused
        // duplicate signalled nothing.
        assertEquals(listOf(PublishDataTrackRequest("cursor", false), PublishDataTrackRequest("cursor", false)), requests)
        assertTrue(manager.publishResponsesForSyncState().isEmpty())
        // Closing the local track unpublishes it, so the name can be published again.
        cursor.close()
        manager.publishTrack(DataTrackOptions("cursor", null, null)).close()
        manager.close()
        refused<IllegalStateException> { manager.republishTracks() }
    }

    @Test
    fun outgoingStreamsReachTheDelegate() = runBlocking {
        val delivered = CopyOnWriteArrayList<String>()
        val manager = OutgoingDataStreamManager(object : OutgoingDataStreamManagerDelegate {
            override suspend fun onPacketsAvailable(packets: List<ByteArray>) {
                // An empty packet is refused here, and the empty byte send below is expected to
                // end in SendFailed.
                if (packets.any { it.isEmpty() }) throw PacketDeliveryException.Failed("empty packet")
                packets.mapTo(delivered) { String(it) }
            }
        }, object : RemoteParticipantRegistryDelegate {
            override fun remoteClientProtocol(identity: String) = 1
            override fun remoteCapabilities(identity: String) = listOf(ClientCapability.DATA_STREAMS)
            override fun remoteIdentities() = listOf("teacher")
        })
        val info = manager.sendText("안녕하세요", StreamTextOptions("chat", emptyMap(), listOf("teacher"), null, null, null, null, emptyList(), null, null, null))
        assertEquals("chat" to "text/plain", info.topic to info.mimeType)
        refused<DataStreamException.SendFailed> { manager.sendBytes(ByteArray(0), StreamByteOptions("raw", emptyMap(), emptyList(), null, null, null, null, null, null)) }
        // A destination missing from remoteIdentities is refused with SendFailed.
        refused<DataStreamException.SendFailed> { manager.sendText("hi", StreamTextOptions("chat", emptyMap(), listOf("nobody"), null, null, null, null, emptyList(), null, null, null)) }
        // With totalLength 3, closing after two bytes is Incomplete; the third byte lets the close
        // succeed.
        val writer = manager.streamBytes(StreamByteOptions("file", emptyMap(), emptyList(), null, null, "a.bin", 3UL, null, null))
        writer.write("ab".toByteArray())
        refused<DataStreamException.Incomplete> { writer.closeStream() }
        writer.write("c".toByteArray())
        writer.closeStream()
        refused<DataStreamException.AlreadyClosed> { writer.write("d".toByteArray()) }
        // Each write arrives as its own packet, and the refused sends delivered nothing.
        assertEquals(listOf("안녕하세요", "ab", "c"), delivered)
        manager.close()
        refused<IllegalStateException> { manager.streamBytes(StreamByteOptions("file", emptyMap(), emptyList(), null, null, null, null, null, null)) }
    }
}
