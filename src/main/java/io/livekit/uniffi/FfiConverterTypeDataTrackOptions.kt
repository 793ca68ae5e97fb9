/*
 * Converts DataTrackOptions to and from a ByteBuffer as its name string followed by the optional
 * schema and the optional frame encoding, each through its own converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackOptions: FfiConverterRustBuffer<DataTrackOptions> {
  override fun read(buf: ByteBuffer): DataTrackOptions {
    // These three reads must match the order used in write, because each field is found only by
    // its position in the buffer.
    return DataTrackOptions(
      FfiConverterString.read(buf),
      FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
      FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
    )
  }

  override fun allocationSize(value: DataTrackOptions) = (
      FfiConverterString.allocationSize(value.`name`) +
      FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.`schema`) +
      FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.`frameEncoding`)
  )

  override fun write(value: DataTrackOptions, buf: ByteBuffer) {
      FfiConverterString.write(value.`name`, buf)
      FfiConverterOptionalTypeDataTrackSchemaId.write(value.`schema`, buf)
      FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.`frameEncoding`, buf)
  }
}
