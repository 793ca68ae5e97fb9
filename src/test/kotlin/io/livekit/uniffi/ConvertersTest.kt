package io.livekit.uniffi

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import uniffi.livekit_datatrack.DataTrackFrameEncoding
import uniffi.livekit_datatrack.DataTrackSchemaEncoding

class ConvertersTest {
    /**
     * Lowers into a RustBuffer and lifts back. Equality relies on the records' equals.
     */
    private fun <T> roundTrip(converter: FfiConverter<T, RustBuffer.ByValue>, value: T) = assertEquals(value, converter.lift(converter.lower(value)))

    @Test
    fun recordsOptionalsAndSequencesRoundTrip() {
        // One room record, reused inside both Claims and TokenOptions.
        val room = RoomConfiguration("lesson-7", 30U, 10U, 2U, "{}", 0U, 200U, true, listOf(RoomAgentDispatch("tutor", "", 1, "prod", mapOf("lang" to "ko"))))
        roundTrip(FfiConverterTypeClaims, Claims(1_900_000_000UL, "api-key", 0UL, "student-1", "김하늘", VideoGrants("lesson-7", true, true, false), SipGrants(false, true), "", "", mapOf("role" to "student"), room))
        // Empty strings, empty maps, booleans flipped and a null room exercise the other branches.
        roundTrip(FfiConverterTypeClaims, Claims(1UL, "", 1UL, "", "", VideoGrants("", false, false, false), SipGrants(true, false), "ab", "m", emptyMap(), null))
        roundTrip(FfiConverterTypeByteStreamInfo, ByteStreamInfo("s1", "notes", 1_700_000_000_000, null, emptyMap(), "text/plain", "수업 노트.txt", EncryptionType.GCM))
        roundTrip(FfiConverterTypeByteStreamInfo, ByteStreamInfo("s2", "files", 0, 42UL, mapOf("a" to "b"), "image/png", "p.png", EncryptionType.NONE))
        roundTrip(FfiConverterTypeDataTrackInfo, DataTrackInfo("DTR_1", "pose", true, DataTrackSchemaId("pose.v1", DataTrackSchemaEncoding.Custom("pose")), DataTrackFrameEncoding.Json))
        roundTrip(FfiConverterTypeDataTrackInfo, DataTrackInfo("DTR_2", "raw", false, null, null))
        // Duration with 5 ns checks that the nanosecond part survives.
        roundTrip(FfiConverterTypeTokenOptions, TokenOptions(Duration.ofSeconds(600, 5), null, SipGrants(true, true), "id", null, null, mapOf("k" to "v"), null, room))
        roundTrip(FfiConverterOptionalULong, null)
        // The largest ULong checks that the top bit survives as unsigned.
        roundTrip(FfiConverterOptionalULong, ULong.MAX_VALUE)
        // An empty string and multi-byte UTF-8 text.
        roundTrip(FfiConverterSequenceString, listOf("a", "한글", ""))
        // Every enum value, in declaration order.
        roundTrip(FfiConverterSequenceTypeClientCapability, ClientCapability.values().toList())
    }

    @Test
    fun unknownEnumTagIsRefused() {
        // A buffer holding the 4-byte value 9, which names no EncryptionType.
        val nine = FfiConverterTypeDataTrackSubscribeOptions.lower(DataTrackSubscribeOptions(9U))
        // An unknown tag must throw rather than lift to some default.
        assertThrows(RuntimeException::class.java) { FfiConverterTypeEncryptionType.lift(nine) }
    }
}
