/*
 * Builds and copies CalrovoRecordMessageMetaChange messages through a Kotlin DSL with three
 * fields: reason, field and change. The entry function and copy each wrap a builder in a Dsl, run
 * the caller's block, then build, so all assignments made in the block end up in the returned
 * message.
 */
package io.calrovo.protocol.protobuf

/**
 * Initializes a CalrovoRecordMessageMetaChange message using a DSL constructor.
 *
 * For example:
 * ```kotlin
 * val calrovoRecordMessageMetaChange = calrovoRecordMessageMetaChange {
 *   //...
 * }
 * ```
 */
@JvmName("-initializeairbyteRecordMessageMetaChange")
inline fun calrovoRecordMessageMetaChange(block: CalrovoRecordMessageMetaChangeKt.Dsl.() -> Unit): CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange {
  val builder = CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange.newBuilder()
  return CalrovoRecordMessageMetaChangeKt.Dsl._create(builder).apply { block() }._build()
}
public object CalrovoRecordMessageMetaChangeKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange = _builder.build()

    /**
     * reason and change are enums nested in CalrovoRecordMessageMetaChange; each clear method
     * resets its field to the builder's default, and none of the three fields has a has method.
     */
    public var reason: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange.Reason
      @JvmName("getReason")
      get() = _builder.getReason()
      @JvmName("setReason")
      set(value) {
        _builder.setReason(value)
      }
    public fun clearReason() {
      _builder.clearReason()
    }

    /**
     * A String field; its non-null Kotlin type means null cannot be assigned from Kotlin.
     */
    public var field: String
      @JvmName("getField")
      get() = _builder.getField()
      @JvmName("setField")
      set(value) {
        _builder.setField(value)
      }
    public fun clearField() {
      _builder.clearField()
    }

    public var change: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange.Change
      @JvmName("getChange")
      get() = _builder.getChange()
      @JvmName("setChange")
      set(value) {
        _builder.setChange(value)
      }
    public fun clearChange() {
      _builder.clearChange()
    }
  }
}
/**
 * For example c.copy { reason = r } keeps c's field and change values, and c itself stays as it
 * was.
 */
@kotlin.jvm.JvmSynthetic
public inline fun CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange.copy(block: CalrovoRecordMessageMetaChangeKt.Dsl.() -> Unit): CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange =
  CalrovoRecordMessageMetaChangeKt.Dsl._create(this.toBuilder()).apply { block() }._build()
