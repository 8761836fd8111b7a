package com.alnetro.extractor.exposed;

import com.alnetro.config.PartitionInfo;

import java.io.InputStream;

/**
 * An extractor plug-in as the pipeline engine calls it: it lists the partitions of a source, then
 * the files to load, and keeps its position between runs in a cookie.
 */
public interface Extractor {
  /** One listed partition; metadata carries what the extractor tells the engine about it. */
  record Partition(String name, long size, long offset, long timestamp, String metadata) {}

  InputStream extractFile(PartitionInfo partitionInfo) throws Exception;

  /** The state to hand back in PartitionInfo.getCookie() on the next call. */
  byte[] getCookie() throws Exception;

  Iterable<Partition> makeListPartitionsIterator(PartitionInfo partitionInfo) throws Exception;

  Iterable<String> makeListFilesIterator(PartitionInfo partitionInfo) throws Exception;
}
