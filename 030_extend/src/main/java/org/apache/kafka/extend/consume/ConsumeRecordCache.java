/*
 * Buffers polled record batches in a concurrent deque of lists, with atomics for the total record
 * count and the total key-plus-value bytes, adjusted on every add and remove. Batches added at the
 * tail are trimmed to records beyond the highest offset appended so far, so a re-delivered batch
 * is not cached twice; addCacheFirst puts a batch back at the head without that filter.
 * pollFromCache takes a whole batch, while pollEarliest walks single records through an index into
 * the head batch. Commit state is two offsets, and a commit is needed while they differ.
 */
package org.apache.kafka.extend.consume;

import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumeRecordCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumeRecordCache.class);

    /**
     * A ConcurrentLinkedDeque allows adding and polling from different threads without locking.
     */
    protected Deque<List<ConsumerRecord<byte[], byte[]>>> recordListQueue = new ConcurrentLinkedDeque<>();

    private AtomicInteger cacheCount = new AtomicInteger();
    private AtomicInteger cacheSize = new AtomicInteger();
    /**
     * Position inside the head batch for pollEarliest. It is reset to 0 only when that batch is
     * used up and dropped.
     */
    private AtomicInteger fetchIndex = new AtomicInteger(0);

    /**
     * Both offsets start at -1, so isNeedCommit is false until waitCommitOffset is set.
     */
    private volatile long lastCommitOffset = -1;
    private volatile long waitCommitOffset = -1;
    private boolean running = true;
    /**
     * Starts at -1 so the first batch, whose offsets are 0 or more, is accepted whole.
     */
    private long maxOffset = -1;

    public ConsumeRecordCache() {
    }

    public boolean isNeedCommit() {
        // For example, last 100 and wait 150 gives true; after last is set to 150 it gives false.
        return this.lastCommitOffset != this.waitCommitOffset;
    }

    public int getCacheCount() {
        return cacheCount.get();
    }

    public int getCacheSize() {
        return cacheSize.get();
    }

    public boolean hasCache() {
        return !recordListQueue.isEmpty();
    }

    /**
     * maxOffset is not reset, so after a clear, records at or below the old maximum are still
     * filtered out by addCacheLast.
     */
    public void clearCache() {
        LOGGER.info("Clear cache");
        recordListQueue.clear();
        cacheCount.set(0);
        cacheSize.set(0);
    }

    /**
     * Returns an empty list, not null, when the deque is empty. Otherwise both counters drop by
     * the removed batch.
     */
    public List<ConsumerRecord<byte[], byte[]>> pollFromCache() {
        List<ConsumerRecord<byte[], byte[]>> recordList = recordListQueue.poll();
        if (recordList != null) {
            LOGGER.debug("Get the cache recored.");
            cacheCount.getAndAdd(-recordList.size());
            cacheSize.getAndAdd(-getConsumeRecordSize(recordList));
        }
        return recordList == null ? Collections.emptyList() : recordList;
    }

    /**
     * Trace: head batch of two records, index 0, returns record 0 and moves the index to 1, then
     * returns record 1 with index 2. The next call sees 2 >= 2, drops the batch, resets the index
     * and reads the next batch. It returns null when the deque is empty, and leaves cacheCount and
     * cacheSize unchanged.
     */
    public ConsumerRecord<byte[], byte[]> pollEarliest() {
        ConsumerRecord<byte[], byte[]> earliest = null;
        while (earliest == null && !recordListQueue.isEmpty()) {
            List<ConsumerRecord<byte[], byte[]>> crList = recordListQueue.peekFirst();
            if (fetchIndex.get() >= crList.size()) {
                recordListQueue.pollFirst();
                fetchIndex.set(0);
                continue;
            }
            earliest = crList.get(fetchIndex.getAndAdd(1));
        }
        return earliest;
    }

    public void addCacheFirst(List<ConsumerRecord<byte[], byte[]>> recordList) {
        LOGGER.debug("Add cache at the head.");
        // No offset filtering, and maxOffset is left unchanged.
        recordListQueue.addFirst(recordList);
        cacheCount.getAndAdd(recordList.size());
        cacheSize.getAndAdd(getConsumeRecordSize(recordList));
        LOGGER.debug("Cache count:{}, cache size:{}.", this.cacheCount, this.cacheSize);
    }

    public void addCacheLast(List<ConsumerRecord<byte[], byte[]>> recordList) {
        LOGGER.debug("Add cache at the last.");
        // Trace: maxOffset 10 and batch offsets 8, 9, 11, 12 keep 11 and 12, and maxOffset becomes
        // 12. A batch with every offset at or below 10, or an empty batch, yields null and is
        // skipped.
        recordList = adjustRecordList(recordList);
        if (recordList == null || recordList.isEmpty()) {
            LOGGER.debug("Add cache at the last, there is no record.");
            return;
        }
        // Takes the last element as the highest offset, which relies on the batch being in
        // ascending offset order.
        this.maxOffset = recordList.get(recordList.size() - 1).offset();

        recordListQueue.addLast(recordList);
        cacheCount.getAndAdd(recordList.size());
        cacheSize.getAndAdd(getConsumeRecordSize(recordList));
        LOGGER.debug("Cache count:{}, cache size:{}.", cacheCount, cacheSize);
    }

    protected List<ConsumerRecord<byte[], byte[]>> adjustRecordList(List<ConsumerRecord<byte[], byte[]>> recordList) {
        for (int idx = 0; idx < recordList.size(); idx++) {
            ConsumerRecord<byte[], byte[]> record = recordList.get(idx);
            // keep only records beyond the highest offset already cached
            if (record.offset() > this.maxOffset) {
                if (idx == 0) {
                    return recordList;
                }
                // subList returns a view backed by the caller's list, not a copy.
                return recordList.subList(idx, recordList.size());
            }
        }
        return null;
    }

    private int getConsumeRecordSize(List<ConsumerRecord<byte[], byte[]>> recordList) {
        // Sums key and value byte lengths per record, counting a null key or value as 0.
        return recordList.stream().mapToInt(r -> (r.key() == null ? 0 : r.key().length) + (r.value() == null ? 0 : r.value().length)).sum();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public long getLastCommitOffset() {
        return lastCommitOffset;
    }

    public void setLastCommitOffset(long lastCommitOffset) {
        this.lastCommitOffset = lastCommitOffset;
    }

    public long getWaitCommitOffset() {
        return waitCommitOffset;
    }

    public void setWaitCommitOffset(long waitCommitOffset) {
        this.waitCommitOffset = waitCommitOffset;
    }
}
