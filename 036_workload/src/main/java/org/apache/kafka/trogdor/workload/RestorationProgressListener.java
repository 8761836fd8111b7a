package org.apache.kafka.trogdor.workload;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.streams.processor.StateRestoreListener;
import org.apache.kafka.trogdor.common.JsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records when state restoration starts and how many records were restored, and appends one JSON
 * object per callback to the log file, if one is given. The fields are event ("restore_start",
 * "batch_restored", "restore_end"), time_ms, topic, partition and store, plus start_offset,
 * end_offset and to_restore; batch_end_offset and num_restored; or total_restored.
 */
public class RestorationProgressListener implements StateRestoreListener, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(RestorationProgressListener.class);

    private final BufferedWriter writer;
    private final AtomicLong restoreStartTime;
    private final AtomicLong restoredRecords;
    /** Records counted from batches per changelog partition, until its restore ends. */
    private final Map<TopicPartition, Long> batchRecords = new HashMap<>();

    public RestorationProgressListener(Path logPathOrNull, AtomicLong restoreStartTime, AtomicLong restoredRecords) {
        this.restoreStartTime = restoreStartTime;
        this.restoredRecords = restoredRecords;
        try {
            this.writer = (logPathOrNull == null) ? null : Files.newBufferedWriter(logPathOrNull,
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void onRestoreStart(TopicPartition topicPartition, String storeName,
                                            long startingOffset, long endingOffset) {
        // The first store to start restoring marks the start of the restore phase.
        restoreStartTime.compareAndSet(-1L, System.currentTimeMillis());
        batchRecords.put(topicPartition, 0L);
        Map<String, Object> line = line("restore_start", topicPartition, storeName);
        line.put("start_offset", startingOffset);
        line.put("end_offset", endingOffset);
        line.put("to_restore", endingOffset - startingOffset);
        write(line);
    }

    @Override
    public synchronized void onBatchRestored(TopicPartition topicPartition, String storeName,
                                             long batchEndOffset, long numRestored) {
        restoredRecords.addAndGet(numRestored);
        batchRecords.merge(topicPartition, numRestored, Long::sum);
        Map<String, Object> line = line("batch_restored", topicPartition, storeName);
        line.put("batch_end_offset", batchEndOffset);
        line.put("num_restored", numRestored);
        write(line);
    }

    @Override
    public synchronized void onRestoreEnd(TopicPartition topicPartition, String storeName, long totalRestored) {
        // The end total replaces what the batches of this partition counted.
        Long counted = batchRecords.remove(topicPartition);
        restoredRecords.addAndGet(totalRestored - (counted == null ? 0L : counted));
        Map<String, Object> line = line("restore_end", topicPartition, storeName);
        line.put("total_restored", totalRestored);
        write(line);
    }

    private static Map<String, Object> line(String event, TopicPartition topicPartition, String storeName) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("event", event);
        line.put("time_ms", System.currentTimeMillis());
        line.put("topic", topicPartition.topic());
        line.put("partition", topicPartition.partition());
        line.put("store", storeName);
        return line;
    }

    private void write(Map<String, Object> line) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(JsonUtil.toJsonString(line));
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            log.warn("Failed to write the restoration log", e);
        }
    }

    @Override
    public synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            log.warn("Failed to close the restoration log", e);
        }
    }
}
