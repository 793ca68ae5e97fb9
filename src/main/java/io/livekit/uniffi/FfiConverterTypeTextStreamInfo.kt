/*
 * Converts TextStreamInfo to and from a ByteBuffer by handing each of its twelve fields to a
 * per-type converter. read, allocationSize and write share one fixed field order, and that order
 * must also match the TextStreamInfo constructor, because read builds the object positionally.
 * Compared with StreamTextOptions, operationType, version and generated use non-optional
 * converters here, and encryptionType is an extra trailing field.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeTextStreamInfo : FfiConverterRustBuffer<TextStreamInfo> {
  /**
   * The first two reads are both Strings, id then topic. If they were swapped in write but not
   * here, nothing would fail, but the two values would silently trade places.
   */
  override fun read(buf: ByteBuffer) =
      TextStreamInfo(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterLong.read(buf),
          FfiConverterOptionalULong.read(buf),
          FfiConverterMapStringString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterTypeOperationType.read(buf),
          FfiConverterInt.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterSequenceString.read(buf),
          FfiConverterBoolean.read(buf),
          FfiConverterTypeEncryptionType.read(buf),
      )

  /**
   * Must add up exactly what write puts into the buffer, field for field and with the same
   * converters.
   */
  override fun allocationSize(value: TextStreamInfo) =
      (FfiConverterString.allocationSize(value.id) +
          FfiConverterString.allocationSize(value.topic) +
          FfiConverterLong.allocationSize(value.timestampMs) +
          FfiConverterOptionalULong.allocationSize(value.totalLength) +
          FfiConverterMapStringString.allocationSize(value.attributes) +
          FfiConverterString.allocationSize(value.mimeType) +
          FfiConverterTypeOperationType.allocationSize(value.operationType) +
          FfiConverterInt.allocationSize(value.version) +
          FfiConverterOptionalString.allocationSize(value.replyToStreamId) +
          FfiConverterSequenceString.allocationSize(value.attachedStreamIds) +
          FfiConverterBoolean.allocationSize(value.generated) +
          FfiConverterTypeEncryptionType.allocationSize(value.encryptionType))

  override fun write(value: TextStreamInfo, buf: ByteBuffer) {
    FfiConverterString.write(value.id, buf)
    FfiConverterString.write(value.topic, buf)
    // timestampMs goes through the signed Long converter, while totalLength uses the optional
    // unsigned-long converter. Each converter has to match the field's declared type.
    FfiConverterLong.write(value.timestampMs, buf)
    FfiConverterOptionalULong.write(value.totalLength, buf)
    FfiConverterMapStringString.write(value.attributes, buf)
    FfiConverterString.write(value.mimeType, buf)
    FfiConverterTypeOperationType.write(value.operationType, buf)
    FfiConverterInt.write(value.version, buf)
    FfiConverterOptionalString.write(value.replyToStreamId, buf)
    FfiConverterSequenceString.write(value.attachedStreamIds, buf)
    FfiConverterBoolean.write(value.generated, buf)
    FfiConverterTypeEncryptionType.write(value.encryptionType, buf)
  }
}
