/*
 * Builds and copies CalrovoRecordMessageMeta messages, whose one field is a repeated list of
 * CalrovoRecordMessageMetaChange entries. Inside the caller's block, changes exposes that list as
 * a DslList, and the add, plusAssign, set and clear extensions on it write through to the wrapped
 * builder. The entry function starts from an empty builder and copy from an existing message's
 * builder; both build once the block returns.
 */
package io.calrovo.protocol.protobuf

/**
 * Initializes a CalrovoRecordMessageMeta message using a DSL constructor.
 *
 * For example:
 * ```kotlin
 * val calrovoRecordMessageMeta = calrovoRecordMessageMeta {
 *   //...
 * }
 * ```
 */
@JvmName("-initializeairbyteRecordMessageMeta")
inline fun calrovoRecordMessageMeta(block: CalrovoRecordMessageMetaKt.Dsl.() -> Unit): CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta {
  val builder = CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta.newBuilder()
  return CalrovoRecordMessageMetaKt.Dsl._create(builder).apply { block() }._build()
}
public object CalrovoRecordMessageMetaKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta = _builder.build()

    /**
     * A list of CalrovoRecordMessageMetaChange
     */
    public val changes: com.google.protobuf.kotlin.DslList<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange, ChangesProxy>
      get() = com.google.protobuf.kotlin.DslList(_builder.getChangesList())

    /**
     * A list of CalrovoRecordMessageMetaChange
     * @param value The changes to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addChanges")
    public fun com.google.protobuf.kotlin.DslList<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange, ChangesProxy>.add(value: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange) {
      // These list operations are extensions declared inside Dsl, so they work only where a Dsl is
      // the receiver, in practice inside the block; elsewhere the DslList can only be read. add
      // appends one entry at the end.
      _builder.addChanges(value)
    }

    /**
     * A list of CalrovoRecordMessageMetaChange
     * @param value The changes to assign.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignChanges")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange, ChangesProxy>.plusAssign(value: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange) {
      // changes += c appends one entry, exactly like changes.add(c).
      add(value)
    }

    /**
     * A list of CalrovoRecordMessageMetaChange
     * @param values The changes to add.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllChanges")
    public fun com.google.protobuf.kotlin.DslList<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange, ChangesProxy>.addAll(values: Iterable<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange>) {
      // Appends the values in iteration order, so a list [a] after addAll of [b, c] becomes [a, b,
      // c].
      _builder.addAllChanges(values)
    }

    /**
     * A list of CalrovoRecordMessageMetaChange
     * @param values The changes to assign.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("plusAssignAllChanges")
    @Suppress("NOTHING_TO_INLINE")
    public inline operator fun com.google.protobuf.kotlin.DslList<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange, ChangesProxy>.plusAssign(values: Iterable<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange>) {
      // The Iterable overload of +=, so changes += listOf(b, c) appends both; since changes is a
      // val, += resolves to this plusAssign and mutates the list instead of reassigning it.
      addAll(values)
    }

    /**
     * A list of CalrovoRecordMessageMetaChange
     * @param index The index to set the value at.
     * @param value The changes to set.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("setChanges")
    public operator fun com.google.protobuf.kotlin.DslList<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange, ChangesProxy>.set(index: kotlin.Int, value: CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange) {
      // Replaces the entry at an index that must already exist and never grows the list; on [a,
      // b], changes[1] = c gives [a, c].
      _builder.setChanges(index, value)
    }

    /**
     * A list of CalrovoRecordMessageMetaChange
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearChanges")
    public fun com.google.protobuf.kotlin.DslList<CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMetaChange, ChangesProxy>.clear() {
      // Empties the list, so entries added later in the same block start again from index 0.
      _builder.clearChanges()
    }
  }
  /**
   * A list of CalrovoRecordMessageMetaChange
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public object ChangesProxy : com.google.protobuf.kotlin.DslProxy()
}
/**
 * copy keeps the existing entries, so m.copy { changes += c } appends c after m's changes, while
 * m.copy { changes.clear() } gives an empty list; m itself is never modified.
 */
@kotlin.jvm.JvmSynthetic
public inline fun CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta.copy(block: CalrovoRecordMessageMetaKt.Dsl.() -> Unit): CalrovoRecordMessageMetaOuterClass.CalrovoRecordMessageMeta =
  CalrovoRecordMessageMetaKt.Dsl._create(this.toBuilder()).apply { block() }._build()
