/*
 * Builds and copies CalrovoRecordMessageProtobuf messages through a Kotlin DSL wrapping one
 * builder, exposing stream, namespace, emittedAt, an optional meta and several data payload
 * fields: a JSON string plus byte-string variants. The entry function starts from a new builder
 * and copy from an existing message's builder; both build after the caller's block runs.
 * metaOrNull gives nullable access to meta.
 */
package io.calrovo.protocol.protobuf

/**
 * Initializes a CalrovoRecordMessageProtobuf message using a DSL constructor.
 *
 * For example:
 * ```kotlin
 * val calrovoRecordMessageProtobuf = calrovoRecordMessageProtobuf {
 *   //...
 * }
 * ```
 */
@JvmName("-initializeairbyteRecordMessageProtobuf")
inline fun calrovoRecordMessageProtobuf(block: CalrovoRecordMessageProtobufKt.Dsl.() -> Unit): CalrovoRecordMessage.CalrovoRecordMessageProtobuf {
  val builder = CalrovoRecordMessage.CalrovoRecordMessageProtobuf.newBuilder()
  return CalrovoRecordMessageProtobufKt.Dsl._create(builder).apply { block() }._build()
}
public object CalrovoRecordMessageProtobufKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: CalrovoRecordMessage.CalrovoRecordMessageProtobuf.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: CalrovoRecordMessage.CalrovoRecordMessageProtobuf.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): CalrovoRecordMessage.CalrovoRecordMessageProtobuf = _builder.build()

    /**
     * The data fields have no clear or has methods here, so the DSL can only assign them, and a
     * copy keeps whichever of them the source message held.
     */
    public var dataJson: String
      @JvmName("getDataJson")
      get() = _builder.getDataJson()
      @JvmName("setDataJson")
      set(value) {
        _builder.setDataJson(value)
      }

    /**
     * Byte payloads are ByteString values; converting from a ByteArray or a string is left to the
     * caller.
     */
    public var dataAvro: com.google.protobuf.ByteString
      @JvmName("getDataAvro")
      get() = _builder.getDataAvro()
      @JvmName("setDataAvro")
      set(value) {
        _builder.setDataAvro(value)
      }

    public var dataProtobuf: com.google.protobuf.ByteString
      @JvmName("getDataProtobuf")
      get() = _builder.getDataProtobuf()
      @JvmName("setDataProtobuf")
      set(value) {
        _builder.setDataProtobuf(value)
      }

    public var dataArrow: com.google.protobuf.ByteString
      @JvmName("getDataArrow")
      get() = _builder.getDataArrow()
      @JvmName("setDataArrow")
      set(value) {
        _builder.setDataArrow(value)
      }

    public var dataVortex: com.google.protobuf.ByteString
      @JvmName("getDataVortex")
      get() = _builder.getDataVortex()
      @JvmName("setDataVortex")
      set(value) {
        _builder.setDataVortex(value)
      }

    /**
     * emittedAt, namespace and stream have no has method, so one never assigned reads back as the
     * builder's default.
     */
    public var emittedAt: kotlin.Long
      @JvmName("getEmittedAt")
      get() = _builder.getEmittedAt()
      @JvmName("setEmittedAt")
      set(value) {
        _builder.setEmittedAt(value)
      }

    public var namespace: String
      @JvmName("getNamespace")
      get() = _builder.getNamespace()
      @JvmName("setNamespace")
      set(value) {
        _builder.setNamespace(value)
      }

    public var stream: String
      @JvmName("getStream")
      get() = _builder.getStream()
      @JvmName("setStream")
      set(value) {
        _builder.setStream(value)
      }

    /**
     * meta is the only field here with presence: hasMeta tells an unset meta from an empty one,
     * and clearMeta removes it.
     */
    public var meta: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta
      @JvmName("getMeta")
      get() = _builder.getMeta()
      @JvmName("setMeta")
      set(value) {
        _builder.setMeta(value)
      }
    public fun clearMeta() {
      _builder.clearMeta()
    }
    /**
     * @return Whether the meta field is set.
     */
    public fun hasMeta(): Boolean {
      return _builder.hasMeta()
    }
  }
}
/**
 * For example r.copy { stream = s } returns r with only the stream changed, leaving r itself as it
 * was.
 */
@kotlin.jvm.JvmSynthetic
public inline fun CalrovoRecordMessage.CalrovoRecordMessageProtobuf.copy(block: CalrovoRecordMessageProtobufKt.Dsl.() -> Unit): CalrovoRecordMessage.CalrovoRecordMessageProtobuf =
  CalrovoRecordMessageProtobufKt.Dsl._create(this.toBuilder()).apply { block() }._build()
/**
 * Null instead of a default instance when meta is unset; as an OrBuilder extension it works on
 * built messages and builders alike.
 */
val CalrovoRecordMessage.CalrovoRecordMessageProtobufOrBuilder.metaOrNull: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta?
  get() = if (hasMeta()) getMeta() else null
