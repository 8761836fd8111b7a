/*
 * Checks that the in-memory offset store carries its offsets from one run to the next. A store's
 * set() offsets are serialized to bytes, handed to a fresh store through the static
 * DebeziumExtractor.initialRestartLSNStream, and read back when that store's configure() runs.
 * Both statics are process-wide, so newStore clears the store instance and reset() clears both
 * after each test. The second test covers configure() with no saved stream, and a truncated stream
 * that makes configure() throw while earlier offsets stay readable.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.connect.errors.ConnectException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SerializableMemoryOffsetBackingStoreTest {
  private static final ByteBuffer KEY1 = bytes("[\"pg\",{\"server\":\"a\"}]");
  private static final ByteBuffer KEY2 = bytes("[\"pg\",{\"server\":\"b\"}]");

  @AfterEach
  void reset() {
    // Both fields are static, so clearing them keeps one test's store and restart stream out of
    // the next test.
    SerializableMemoryOffsetBackingStore.instance = null;
    DebeziumExtractor.initialRestartLSNStream = null;
  }

  @Test
  void restoresSerializedOffsetsInConfigure() throws Exception {
    SerializableMemoryOffsetBackingStore store = newStore();
    AtomicBoolean done = new AtomicBoolean();
    // The callback records success only on a null error; get() waits for the write, so serialize()
    // sees both offsets.
    store.set(Map.of(KEY1, bytes("{\"lsn\":10}"), KEY2, bytes("{\"lsn\":20}")),
        (error, result) -> done.set(error == null)).get();
    assertEquals(true, done.get());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    store.serialize(saved);

    // The next run hands the saved bytes to a new store through the extractor.
    DebeziumExtractor.initialRestartLSNStream = new ByteArrayInputStream(saved.toByteArray());
    SerializableMemoryOffsetBackingStore restored = newStore();
    // The offsets come from the stream set just above; configure() is given null as its argument.
    restored.configure(null);
    Map<ByteBuffer, ByteBuffer> offsets = restored.get(List.of(KEY1, KEY2)).get();
    assertEquals(bytes("{\"lsn\":10}"), offsets.get(KEY1));
    assertEquals(bytes("{\"lsn\":20}"), offsets.get(KEY2));
  }

  @Test
  void startsEmptyWithoutSavedOffsetsAndKeepsOffsetsOnAStreamThatFailsToDecode() throws Exception {
    SerializableMemoryOffsetBackingStore store = newStore();
    // No restart stream is set here, so the store starts empty and KEY1 maps to null.
    store.configure(null);
    assertEquals(null, store.get(List.of(KEY1)).get().get(KEY1));

    store.set(Map.of(KEY1, bytes("{\"lsn\":10}")), null).get();
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    store.serialize(saved);
    // Dropping the last three bytes leaves a stream that stops partway: N saved bytes become N -
    // 3.
    byte[] truncated = new byte[saved.size() - 3];
    System.arraycopy(saved.toByteArray(), 0, truncated, 0, truncated.length);
    DebeziumExtractor.initialRestartLSNStream = new ByteArrayInputStream(truncated);
    assertThrows(ConnectException.class, () -> store.configure(null));
    // The offset written before the failed configure() is still readable.
    assertArrayEquals("{\"lsn\":10}".getBytes(StandardCharsets.UTF_8),
        store.get(List.of(KEY1)).get().get(KEY1).array());
  }

  private static SerializableMemoryOffsetBackingStore newStore() {
    // The static instance is cleared first, so each new store starts without the instance of an
    // earlier one.
    SerializableMemoryOffsetBackingStore.instance = null;
    return new SerializableMemoryOffsetBackingStore();
  }

  private static ByteBuffer bytes(String s) {
    return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
  }
}
