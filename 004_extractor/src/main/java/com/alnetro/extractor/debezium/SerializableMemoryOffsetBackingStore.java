/*
 * Keeps Kafka Connect source offsets in an in-memory map of byte buffers, and can write the whole
 * map to a stream as one Avro-encoded record or load it back. The constructor records the object
 * in the static instance field. configure then restores a saved map from
 * DebeziumExtractor.initialRestartLSNStream when that stream is non-null. get and set copy entries
 * in or out while holding the map's monitor and return already-completed futures. serialize and
 * getData take the same lock, so other code can read the offsets while the engine keeps writing
 * them.
 */
package com.alnetro.extractor.debezium;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.WorkerConfig;
import org.apache.kafka.connect.storage.OffsetBackingStore;
import org.apache.kafka.connect.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableMemoryOffsetBackingStore implements OffsetBackingStore {
  private static final Logger log =
      LoggerFactory.getLogger(SerializableMemoryOffsetBackingStore.class);

  /**
   * Also the monitor that get, set, serialize and getData synchronize on.
   */
  protected Map<ByteBuffer, ByteBuffer> data = new HashMap<>();

  /**
   * Set by the constructor so that code outside the offset-store interface can reach the live
   * store, for example to call serialize or getData.
   */
  public static SerializableMemoryOffsetBackingStore instance = null;

  public SerializableMemoryOffsetBackingStore() {
    assert instance == null;
    instance = this;
  }

  @Override
  public void configure(WorkerConfig config) {
    // A null stream means there is no saved state, so the map starts empty; an IOException while
    // decoding is wrapped in ConnectException.
    var cookie = DebeziumExtractor.initialRestartLSNStream;
    try {
      if (null == cookie) {
        return;
      }
      deserialize(cookie);
    } catch (IOException ex) {
      throw new ConnectException(ex);
    }
  }

  @Override
  public void start() {
    // Nothing to do
  }

  @Override
  public void stop() {
    // Nothing to do
  }

  @Override
  public Future<Map<ByteBuffer, ByteBuffer>> get(final Collection<ByteBuffer> keys) {
    Map<ByteBuffer, ByteBuffer> result = new HashMap<>();
    synchronized (data) {
      for (ByteBuffer key : keys) {
        // Keys with no stored offset still appear in the result, mapped to null, because
        // HashMap.get returns null for them.
        result.put(key, data.get(key));
      }
    }
    return CompletableFuture.completedFuture(result);
  }

  @Override
  public Future<Void> set(final Map<ByteBuffer, ByteBuffer> values, final Callback<Void> callback) {
    synchronized (data) {
      for (Map.Entry<ByteBuffer, ByteBuffer> entry : values.entrySet()) {
        // A later value overwrites an earlier one for the same key; the map is updated before the
        // callback runs, so the callback and the returned future both report completion at once.
        data.put(entry.getKey(), entry.getValue());
      }
    }
    if (callback != null) callback.onCompletion(null, null);

    return CompletableFuture.completedFuture(null);
  }

  // Holds the map entries as a list of records so that Avro reflection can encode them.
  private static class SerializationHelper {
    public ArrayList<Record> data = new ArrayList<>();

    public static class Record {
      public ByteBuffer k;
      public ByteBuffer v;
    }
  };

  // A pluggable function that lets us process the in-memory hashmap without copying it.
  public interface DataAccessor {
    List<String> process(Map<ByteBuffer, ByteBuffer> data);
  }

  /**
   * Built once from SerializationHelper's public fields: a record holding an array of records with
   * two bytes fields, k and v. The writer and reader share it, so a stream from serialize decodes
   * only with this same helper layout.
   */
  static final Schema avroSchema = ReflectData.get().getSchema(SerializationHelper.class);

  final DatumWriter<SerializationHelper> writer =
      new ReflectDatumWriter<>(SerializableMemoryOffsetBackingStore.avroSchema);
  final DatumReader<SerializationHelper> reader =
      new ReflectDatumReader<>(SerializableMemoryOffsetBackingStore.avroSchema);

  public void serialize(OutputStream out) throws IOException {
    // The direct encoder writes straight to out without buffering, so nothing needs flushing after
    // write, and the stream is left open for the caller.
    BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
    // Convert the hashmap to an array list.
    SerializationHelper tmp = new SerializationHelper();
    synchronized (data) {
      for (Map.Entry<ByteBuffer, ByteBuffer> e : data.entrySet()) {
        SerializationHelper.Record r = new SerializationHelper.Record();
        r.k = e.getKey();
        r.v = e.getValue();
        tmp.data.add(r);
      }
    }
    writer.write(tmp, encoder);
  }

  public void deserialize(InputStream in) throws IOException {
    BinaryDecoder decoder = DecoderFactory.get().directBinaryDecoder(in, null);

    // The whole record is decoded before clear runs, so if decoding throws, the existing entries
    // are kept.
    SerializationHelper tmp = reader.read(null, decoder);
    data.clear();

    // Convert the array list back to a hashmap.
    for (SerializationHelper.Record r : tmp.data) {
      // If a key repeats in the stream, the last value read wins.
      data.put(r.k, r.v);
    }
  }

  /**
   * The accessor runs under the map's lock on the live map, not a copy, and whatever list it
   * returns is passed back unchanged.
   */
  public List<String> getData(DataAccessor accessor) {
    synchronized (data) {
      return accessor.process(data);
    }
  }

  /**
   * Round-trips the map through a 1 MiB pipe on a single thread, so everything serialize writes
   * must fit in the pipe buffer or the write would block. The checks are assert statements, so a
   * mismatch is only reported when assertions are enabled.
   */
  public void test() {
    var oldData = new HashMap<>(this.data);

    try {
      PipedOutputStream out = new PipedOutputStream();
      PipedInputStream in = new PipedInputStream(out, 1024 * 1024);
      serialize(out);
      deserialize(in);
    } catch (Exception e) {
      assert (false);
    }
    assert (oldData.equals(this.data));
  }
}
