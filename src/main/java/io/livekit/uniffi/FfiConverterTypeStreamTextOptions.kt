/*
 * Serializes StreamTextOptions to and from a ByteBuffer one field at a time, handing each field to
 * its own per-type converter. read, allocationSize and write all walk the same eleven fields in
 * the same order. read passes the values positionally to the StreamTextOptions constructor, so
 * adding, removing or reordering a field means changing all three methods and keeping the
 * constructor order in step.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeStreamTextOptions : FfiConverterRustBuffer<StreamTextOptions> {
  /**
   * Fields are read in write's order with no names or tags. Each read call relies on the one
   * before it leaving the buffer position at the start of the next field.
   */
  override fun read(buf: ByteBuffer) =
      StreamTextOptions(
          FfiConverterString.read(buf),
          FfiConverterMapStringString.read(buf),
          FfiConverterSequenceString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterOptionalTypeOperationType.read(buf),
          FfiConverterOptionalInt.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterSequenceString.read(buf),
          FfiConverterOptionalBoolean.read(buf),
          FfiConverterOptionalBoolean.read(buf),
          FfiConverterOptionalString.read(buf),
      )

  /**
   * Sums the encoded size of each field. It has to count exactly the fields that write emits,
   * using the same converters, or the size and the written bytes will disagree.
   */
  override fun allocationSize(value: StreamTextOptions) =
      (FfiConverterString.allocationSize(value.topic) +
          FfiConverterMapStringString.allocationSize(value.attributes) +
          FfiConverterSequenceString.allocationSize(value.destinationIdentities) +
          FfiConverterOptionalString.allocationSize(value.id) +
          FfiConverterOptionalTypeOperationType.allocationSize(value.operationType) +
          FfiConverterOptionalInt.allocationSize(value.version) +
          FfiConverterOptionalString.allocationSize(value.replyToStreamId) +
          FfiConverterSequenceString.allocationSize(value.attachedStreamIds) +
          FfiConverterOptionalBoolean.allocationSize(value.generated) +
          FfiConverterOptionalBoolean.allocationSize(value.compress) +
          FfiConverterOptionalString.allocationSize(value.senderIdentity))

  override fun write(value: StreamTextOptions, buf: ByteBuffer) {
    FfiConverterString.write(value.topic, buf)
    FfiConverterMapStringString.write(value.attributes, buf)
    FfiConverterSequenceString.write(value.destinationIdentities, buf)
    FfiConverterOptionalString.write(value.id, buf)
    FfiConverterOptionalTypeOperationType.write(value.operationType, buf)
    FfiConverterOptionalInt.write(value.version, buf)
    FfiConverterOptionalString.write(value.replyToStreamId, buf)
    FfiConverterSequenceString.write(value.attachedStreamIds, buf)
    FfiConverterOptionalBoolean.write(value.generated, buf)
    FfiConverterOptionalBoolean.write(value.compress, buf)
    FfiConverterOptionalString.write(value.senderIdentity, buf)
  }
}
