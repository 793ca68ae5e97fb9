package uniffi.livekit_datatrack

import java.nio.ByteBuffer

/**
 * The encoding is a 4-byte tag from 1 to 9, plus a length-prefixed string for Custom only. The tag
 * values are shared with write and must not be renumbered.
 */
public object FfiConverterTypeDataTrackSchemaEncoding: FfiConverterRustBuffer<DataTrackSchemaEncoding> {
    override fun read(buf: ByteBuffer): DataTrackSchemaEncoding {
        // Any tag outside 1 to 9, including 0, throws instead of mapping to Other.
        return when(buf.getInt()) {
            1 -> DataTrackSchemaEncoding.Protobuf
            2 -> DataTrackSchemaEncoding.Flatbuffer
            3 -> DataTrackSchemaEncoding.Ros1Msg
            4 -> DataTrackSchemaEncoding.Ros2Msg
            5 -> DataTrackSchemaEncoding.Ros2Idl
            6 -> DataTrackSchemaEncoding.OmgIdl
            7 -> DataTrackSchemaEncoding.JsonSchema
            8 -> DataTrackSchemaEncoding.Other
            // The Custom name follows its tag in the same buffer.
            9 -> DataTrackSchemaEncoding.Custom(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackSchemaEncoding): ULong {
        // This is an upper bound. Custom "ab" reserves 4 + 4 + 6 = 14 bytes, though only 4 + 4 + 2
        // = 10 are written.
        return when(value) {
            is DataTrackSchemaEncoding.Protobuf -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.Flatbuffer -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.Ros1Msg -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.Ros2Msg -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.Ros2Idl -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.OmgIdl -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.JsonSchema -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.Other -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is DataTrackSchemaEncoding.Custom -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                )
            }
        }
    }

    override fun write(value: DataTrackSchemaEncoding, buf: ByteBuffer) {
        // Writing the tag before the string matches the order read expects.
        when(value) {
            is DataTrackSchemaEncoding.Protobuf -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackSchemaEncoding.Flatbuffer -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackSchemaEncoding.Ros1Msg -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackSchemaEncoding.Ros2Msg -> {
                buf.putInt(4)
                Unit
            }
            is DataTrackSchemaEncoding.Ros2Idl -> {
                buf.putInt(5)
                Unit
            }
            is DataTrackSchemaEncoding.OmgIdl -> {
                buf.putInt(6)
                Unit
            }
            is DataTrackSchemaEncoding.JsonSchema -> {
                buf.putInt(7)
                Unit
            }
            is DataTrackSchemaEncoding.Other -> {
                buf.putInt(8)
                Unit
            }
            is DataTrackSchemaEncoding.Custom -> {
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
