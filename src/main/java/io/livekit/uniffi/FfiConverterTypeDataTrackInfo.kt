/*
 * Converts a DataTrackInfo record to and from a ByteBuffer by handing each field to its own
 * converter: sid and name as strings, usesE2ee as a boolean, then the optional schema and frame
 * encoding. read, allocationSize and write walk the same five fields in the same order, and that
 * order alone defines the byte layout.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackInfo: FfiConverterRustBuffer<DataTrackInfo> {
  override fun read(buf: ByteBuffer): DataTrackInfo {
    // The arguments are positional, so a reordered read would silently swap sid and name.
    return DataTrackInfo(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
      FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
    )
  }

  override fun allocationSize(value: DataTrackInfo) = (
      FfiConverterString.allocationSize(value.`sid`) +
      FfiConverterString.allocationSize(value.`name`) +
      FfiConverterBoolean.allocationSize(value.`usesE2ee`) +
      FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.`schema`) +
      FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.`frameEncoding`)
  )

  override fun write(value: DataTrackInfo, buf: ByteBuffer) {
      FfiConverterString.write(value.`sid`, buf)
      FfiConverterString.write(value.`name`, buf)
      FfiConverterBoolean.write(value.`usesE2ee`, buf)
      FfiConverterOptionalTypeDataTrackSchemaId.write(value.`schema`, buf)
      FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.`frameEncoding`, buf)
  }
}
