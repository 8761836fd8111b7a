/*
 * Builds and copies CalrovoMessageProtobuf messages through a Kotlin DSL. The
 * calrovoMessageProtobuf function makes a fresh builder, wraps it in a Dsl, runs the caller's
 * block on it and returns the built message, while copy does the same starting from an existing
 * message's builder. Every Dsl property and clear or has method reads or writes that one wrapped
 * builder, so all changes in a block land in the same message. The OrNull extensions give nullable
 * access to the record and probe fields.
 */
package io.calrovo.protocol.protobuf

/**
 * Initializes a CalrovoMessageProtobuf message using a DSL constructor.
 *
 * For example:
 * ```kotlin
 * val calrovoMessageProtobuf = calrovoMessageProtobuf {
 *   //...
 * }
 * ```
 */
@JvmName("-initializeairbyteMessageProtobuf")
inline fun calrovoMessageProtobuf(block: CalrovoMessageProtobufKt.Dsl.() -> Unit): CalrovoMessage.CalrovoMessageProtobuf {
  // A new builder per call, so separate invocations never share state.
  val builder = CalrovoMessage.CalrovoMessageProtobuf.newBuilder()
  // _build runs only after the block returns, so every assignment made inside the block is applied
  // before the message is built.
  return CalrovoMessageProtobufKt.Dsl._create(builder).apply { block() }._build()
}
public object CalrovoMessageProtobufKt {
  /**
   * The DSL marker stops an inner block from implicitly reaching members of an outer Dsl receiver,
   * so nested builders cannot write into the wrong message; the private constructor means
   * instances come only from _create.
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: CalrovoMessage.CalrovoMessageProtobuf.Builder
  ) {
    public companion object {
      /**
       * Internal but published, so the public inline entry points, whose bodies are inlined into
       * callers, may still call it; JvmSynthetic hides it from Java.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: CalrovoMessage.CalrovoMessageProtobuf.Builder): Dsl = Dsl(builder)
    }

    /**
     * Returns the wrapped builder's current contents as an immutable message.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): CalrovoMessage.CalrovoMessageProtobuf = _builder.build()

    /**
     * clearType resets the field to the builder's default; no hasType exists, so an unset type
     * cannot be told from one set to the default.
     */
    public var type: CalrovoMessage.CalrovoMessageProtobuf.Type
      @JvmName("getType")
      get() = _builder.getType()
      @JvmName("setType")
      set(value) {
        _builder.setType(value)
      }
    public fun clearType() {
      _builder.clearType()
    }

    /**
     * Message fields share one pattern: the getter returns a default instance when unset, the
     * setter replaces the value, clear unsets it, and has is the only way to tell unset from
     * set-to-default.
     */
    public var log: CalrovoLogMessageProtobuf
      @JvmName("getLog")
      get() = _builder.getLog()
      @JvmName("setLog")
      set(value) {
        _builder.setLog(value)
      }
    public fun clearLog() {
      _builder.clearLog()
    }
    /**
     * @return Whether the log field is set.
     */
    public fun hasLog(): Boolean {
      return _builder.hasLog()
    }

    public var record: CalrovoRecordMessage.CalrovoRecordMessageProtobuf
      @JvmName("getRecord")
      get() = _builder.getRecord()
      @JvmName("setRecord")
      set(value) {
        _builder.setRecord(value)
      }
    public fun clearRecord() {
      _builder.clearRecord()
    }
    /**
     * @return Whether the record field is set.
     */
    public fun hasRecord(): Boolean {
      return _builder.hasRecord()
    }

    public var state: CalrovoStateMessageProtobuf
      @JvmName("getState")
      get() = _builder.getState()
      @JvmName("setState")
      set(value) {
        _builder.setState(value)
      }
    public fun clearState() {
      _builder.clearState()
    }
    /**
     * @return Whether the state field is set.
     */
    public fun hasState(): Boolean {
      return _builder.hasState()
    }

    public var catalog: CalrovoCatalogProtobuf
      @JvmName("getCatalog")
      get() = _builder.getCatalog()
      @JvmName("setCatalog")
      set(value) {
        _builder.setCatalog(value)
      }
    public fun clearCatalog() {
      _builder.clearCatalog()
    }
    /**
     * @return Whether the catalog field is set.
     */
    public fun hasCatalog(): Boolean {
      return _builder.hasCatalog()
    }

    public var connectionStatus: CalrovoConnectionStatusProtobuf
      @JvmName("getConnectionStatus")
      get() = _builder.getConnectionStatus()
      @JvmName("setConnectionStatus")
      set(value) {
        _builder.setConnectionStatus(value)
      }
    public fun clearConnectionStatus() {
      _builder.clearConnectionStatus()
    }
    /**
     * @return Whether the connectionStatus field is set.
     */
    public fun hasConnectionStatus(): Boolean {
      return _builder.hasConnectionStatus()
    }

    public var trace: CalrovoTraceMessageProtobuf
      @JvmName("getTrace")
      get() = _builder.getTrace()
      @JvmName("setTrace")
      set(value) {
        _builder.setTrace(value)
      }
    public fun clearTrace() {
      _builder.clearTrace()
    }
    /**
     * @return Whether the trace field is set.
     */
    public fun hasTrace(): Boolean {
      return _builder.hasTrace()
    }

    public var eventStreamStatus: CalrovoEventStreamStatusProtobuf
      @JvmName("getEventStreamStatus")
      get() = _builder.getEventStreamStatus()
      @JvmName("setEventStreamStatus")
      set(value) {
        _builder.setEventStreamStatus(value)
      }
    public fun clearEventStreamStatus() {
      _builder.clearEventStreamStatus()
    }
    /**
     * @return Whether the eventStreamStatus field is set.
     */
    public fun hasEventStreamStatus(): Boolean {
      return _builder.hasEventStreamStatus()
    }

    public var stream: CalrovoStreamProtobuf
      @JvmName("getStream")
      get() = _builder.getStream()
      @JvmName("setStream")
      set(value) {
        _builder.setStream(value)
      }
    public fun clearStream() {
      _builder.clearStream()
    }
    /**
     * @return Whether the stream field is set.
     */
    public fun hasStream(): Boolean {
      return _builder.hasStream()
    }

    public var streamStatus: CalrovoStreamStatusProtobuf
      @JvmName("getStreamStatus")
      get() = _builder.getStreamStatus()
      @JvmName("setStreamStatus")
      set(value) {
        _builder.setStreamStatus(value)
      }
    public fun clearStreamStatus() {
      _builder.clearStreamStatus()
    }
    /**
     * @return Whether the streamStatus field is set.
     */
    public fun hasStreamStatus(): Boolean {
      return _builder.hasStreamStatus()
    }

    public var probe: CalrovoMessage.CalrovoProbeMessageProtobuf
      @JvmName("getProbe")
      get() = _builder.getProbe()
      @JvmName("setProbe")
      set(value) {
        _builder.setProbe(value)
      }
    public fun clearProbe() {
      _builder.clearProbe()
    }
    /**
     * @return Whether the probe field is set.
     */
    public fun hasProbe(): Boolean {
      return _builder.hasProbe()
    }
  }
}
/**
 * toBuilder starts from every field of this message and the block changes only what it assigns, so
 * msg.copy { clearLog() } yields a message without log while msg keeps its own.
 */
@kotlin.jvm.JvmSynthetic
public inline fun CalrovoMessage.CalrovoMessageProtobuf.copy(block: CalrovoMessageProtobufKt.Dsl.() -> Unit): CalrovoMessage.CalrovoMessageProtobuf =
  CalrovoMessageProtobufKt.Dsl._create(this.toBuilder()).apply { block() }._build()
/**
 * Null when no record is set, instead of the default instance getRecord gives; as an OrBuilder
 * extension it works on messages and builders alike.
 */
public val CalrovoMessage.CalrovoMessageProtobufOrBuilder.recordOrNull: CalrovoRecordMessage.CalrovoRecordMessageProtobuf?
  get() = if (hasRecord()) getRecord() else null
/**
 * Same null-when-unset rule, applied to probe.
 */
public val CalrovoMessage.CalrovoMessageProtobufOrBuilder.probeOrNull: CalrovoMessage.CalrovoProbeMessageProtobuf?
  get() = if (hasProbe()) getProbe() else null
