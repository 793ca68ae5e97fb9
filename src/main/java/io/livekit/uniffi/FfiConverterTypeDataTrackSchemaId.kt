/*
 * Converts a DataTrackSchemaId to and from a ByteBuffer as its name string followed by its
 * encoding; the encoding uses the converter imported from the livekit_datatrack package.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer
import uniffi.livekit_datatrack.FfiConverterTypeDataTrackSchemaEncoding

public object FfiConverterTypeDataTrackSchemaId: FfiConverterRustBuffer<DataTrackSchemaId> {
  override fun read(buf: ByteBuffer): DataTrackSchemaId {
    return DataTrackSchemaId(
      FfiConverterString.read(buf),
      FfiConverterTypeDataTrackSchemaEncoding.read(buf),
    )
  }

  /**
   * The bytes write needs are the name's size plus the encoding's size.
   */
  override fun allocationSize(value: DataTrackSchemaId) = (
      FfiConverterString.allocationSize(value.`name`) +
      FfiConverterTypeDataTrackSchemaEncoding.allocationSize(value.`encoding`)
  )

  override fun write(value: DataTrackSchemaId, buf: ByteBuffer) {
      FfiConverterString.write(value.`name`, buf)
      FfiConverterTypeDataTrackSchemaEncoding.write(value.`encoding`, buf)
  }
}
