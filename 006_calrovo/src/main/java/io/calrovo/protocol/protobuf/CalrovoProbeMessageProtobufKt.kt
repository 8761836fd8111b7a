/*
 * Builds and copies CalrovoProbeMessageProtobuf messages, which carry a single boolean ok, through
 * a Kotlin DSL whose Dsl wraps one builder. The entry function starts from a new builder and copy
 * from an existing message's builder, and both build only after the caller's block has run.
 */
package io.calrovo.protocol.protobuf

/**
 * Initializes a CalrovoProbeMessageProtobuf message using a DSL constructor.
 *
 * For example:
 * ```kotlin
 * val calrovoProbeMessageProtobuf = calrovoProbeMessageProtobuf {
 *   //...
 * }
 * ```
 */
@JvmName("-initializeairbyteProbeMessageProtobuf")
inline fun calrovoProbeMessageProtobuf(block: CalrovoProbeMessageProtobufKt.Dsl.() -> Unit): CalrovoMessage.CalrovoProbeMessageProtobuf {
  val builder = CalrovoMessage.CalrovoProbeMessageProtobuf.newBuilder()
  return CalrovoProbeMessageProtobufKt.Dsl._create(builder).apply { block() }._build()
}
public object CalrovoProbeMessageProtobufKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: CalrovoMessage.CalrovoProbeMessageProtobuf.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: CalrovoMessage.CalrovoProbeMessageProtobuf.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): CalrovoMessage.CalrovoProbeMessageProtobuf = _builder.build()

    /**
     * No clear or has method is offered for ok, so only its value can be read or set.
     */
    public var ok: Boolean
      @JvmName("getOk")
      get() = _builder.getOk()
      @JvmName("setOk")
      set(value) {
        _builder.setOk(value)
      }
  }
}
/**
 * For example p.copy { ok = !ok } returns a message with ok flipped while p keeps its original
 * value.
 */
@kotlin.jvm.JvmSynthetic
public inline fun CalrovoMessage.CalrovoProbeMessageProtobuf.copy(block: CalrovoProbeMessageProtobufKt.Dsl.() -> Unit): CalrovoMessage.CalrovoProbeMessageProtobuf =
  CalrovoProbeMessageProtobufKt.Dsl._create(this.toBuilder()).apply { block() }._build()
