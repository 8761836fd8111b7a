package com.alnetro.extractor.debezium;

import java.io.InputStream;

/** The Debezium extractor's restart state, as its offset store reads it. */
public class DebeziumExtractor {
  /**
   * The offsets saved by an earlier run (SerializableMemoryOffsetBackingStore.serialize), which
   * the store restores in configure; null on the first run.
   */
  public static InputStream initialRestartLSNStream = null;
}
