package org.apache.kafka.trogdor.workload;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.ThreadUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the live producer for a {@link ProduceWorker} and rotates it at random
 * uniformly distributed intervals to force a new producer ID.
 *
 * <p>Semantics: the rotation target is a "next producer" that is pre-warmed in the background
 * and only swapped in once the producer is confirmed live (via a warmup send that has
 * completed). If it is not ready when the deadline passes, the rotation is deferred.
 * After the swap the old producer is flushed and closed in the background.
 *
 * <p>Every pre-warmed producer sends <b>a warmup record</b> to a randomly chosen warmup partition before
 * it can be swapped in.
 *
 * <p>Disabled (no rotation, no pre-warmer threads) when {@code meanSeconds <= 0}, when
 * {@code enable.idempotence=false} in the producer properties, or when a transactional id is
 * configured. When disabled the wrapper is a pass-through over a single producer created at construction.
 *
 * <p>Thread model: a {@code prewarmExecutor} with two threads hosts all slow work
 * (Producer construction, warmup send, and flush/close of old producers).
 * It is created at construction time and shut down in {@link #close()}. The producer's send path (when
 * the worker calls {@link #current()}) runs on the calling thread; {@link #maybeRotate()} is also
 * invoked from the calling thread and only swaps references and dispatches work to the executor.
 */
final class RotatingProducer implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(RotatingProducer.class);

    /** Producer factory. Tests inject a mock; production uses {@link #DEFAULT_FACTORY}. */
    @FunctionalInterface
    interface ProducerFactory {
        /**
         * Called once at construction and once per prewarm attempt. Every result is closed
         * independently, so each call must return a distinct instance.
         */
        Producer<byte[], byte[]> newProducer(Properties props);
    }

    // One-byte payload for the warmup record.
    private static final byte[] WARMUP_PAYLOAD = new byte[]{0};

    /** Default delay before retrying after a failed pre-warm attempt. */
    private static final long DEFAULT_PREWARM_RETRY_DELAY_SECONDS = 5;

    /** Timeout for closing the old producer after a rotation. */
    private static final Duration ASYNC_CLOSE_TIMEOUT = Duration.ofSeconds(60);

    /**
     * Upper bound on how long close() waits for executor threads to finish.
     */
    static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(10);

    private static final ProducerFactory DEFAULT_FACTORY =
            props -> new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer());

    private final String workerId;
    private final Properties producerProps;
    private final long meanSeconds;
    private final boolean rotationEnabled;
    private final Time time;
    private final List<TopicPartition> warmupPartitions;
    private final ProducerFactory factory;
    private final ScheduledExecutorService prewarmExecutor;
    private final long prewarmRetryDelaySeconds;

    /**
     * Volatile because it is swapped by maybeRotate and cleared by close(), while current() reads
     * it.
     */
    private volatile Producer<byte[], byte[]> producer;

    /**
     * Pre-warmed successor. Set by the rotator thread after its warmup send completes.
     * Consumed (and cleared) by the producer thread at rotation time.
     */
    private volatile Producer<byte[], byte[]> nextProducer;

    /** Set by close(); checked by pre-warm tasks so they stop early. */
    private volatile boolean closed;

    /** Swapped-out producers whose flush and close has not started yet. Drained by close(). */
    private final Set<Producer<byte[], byte[]>> pendingClose = ConcurrentHashMap.newKeySet();

    /** Producer thread only. Absolute deadline (ms, from {@code time.milliseconds()}) of the next rotation. */
    private long nextRotationDeadlineMs;

    /** Producer thread only. Number of completed rotations. */
    private long rotationCount;

    /** Producer thread only. Number of times we deferred rotation because nextProducer wasn't ready. */
    private long skippedRotations;

    RotatingProducer(String workerId,
                     Properties producerProps,
                     long meanSeconds,
                     Set<TopicPartition> warmupPartitions,
                     Time time) {
        this(workerId, producerProps, meanSeconds, warmupPartitions, time, DEFAULT_FACTORY,
                DEFAULT_PREWARM_RETRY_DELAY_SECONDS);
    }

    RotatingProducer(String workerId,
                     Properties producerProps,
                     long meanSeconds,
                     Set<TopicPartition> warmupPartitions,
                     Time time,
                     ProducerFactory factory) {
        this(workerId, producerProps, meanSeconds, warmupPartitions, time, factory,
                DEFAULT_PREWARM_RETRY_DELAY_SECONDS);
    }

    RotatingProducer(String workerId,
                     Properties producerProps,
                     long meanSeconds,
                     Set<TopicPartition> warmupPartitions,
                     Time time,
                     ProducerFactory factory,
                     long prewarmRetryDelaySeconds) {
        this.workerId = workerId;
        this.producerProps = producerProps;
        this.meanSeconds = meanSeconds;
        this.time = time;
        this.factory = factory;
        this.prewarmRetryDelaySeconds = prewarmRetryDelaySeconds;

        String idempotenceProp = producerProps.getProperty(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG);
        // Idempotence counts as disabled only when the property is present and does not parse as
        // "true". An absent property leaves rotation possible.
        boolean idempotenceExplicitlyDisabled = idempotenceProp != null
                && !Boolean.parseBoolean(idempotenceProp);
        // Any value under the transactional id key disables rotation, even an empty one.
        boolean transactional = producerProps.containsKey(ProducerConfig.TRANSACTIONAL_ID_CONFIG);
        this.rotationEnabled = meanSeconds > 0 && !idempotenceExplicitlyDisabled && !transactional;

        // Built on the constructing thread in both modes. When rotation is disabled this is the
        // only producer for the wrapper's lifetime.
        this.producer = factory.newProducer(producerProps);

        if (rotationEnabled) {
            // Checked only when rotation is enabled, since pickWarmupPartition needs a non-empty
            // list for nextInt. A disabled wrapper accepts an empty set.
            if (warmupPartitions.isEmpty()) {
                throw new IllegalArgumentException(
                    "RotatingProducer requires at least one warmup partition when rotation is enabled");
            }
            this.warmupPartitions = List.copyOf(warmupPartitions);
            // Two threads let closing the old producer and pre-warming its successor run at the
            // same time after a swap.
            this.prewarmExecutor = Executors.newScheduledThreadPool(2,
                    ThreadUtils.createThreadFactory("RotatingProducer-" + workerId + "-%d", false));
            long firstDelay = pickDelaySeconds();
            this.nextRotationDeadlineMs = time.milliseconds() + firstDelay * 1000L;
            log.info("{}: producer-ID rotation enabled, mean every {}s (first rotation in {}s)",
                workerId, meanSeconds, firstDelay);
            // Warm the first next-producer immediately so the first rotation is as cheap as subsequent ones.
            prewarmExecutor.execute(this::prewarmNext);
        } else {
            this.warmupPartitions = List.of();
            this.prewarmExecutor = null;
            // Never reached. maybeRotate also returns early on rotationEnabled.
            this.nextRotationDeadlineMs = Long.MAX_VALUE;
            if (meanSeconds > 0) {
                log.info("{}: producer-ID rotation requested but disabled (idempotence disabled or transactional producer in use).",
                    workerId);
            }
        }
    }

    /** Current producer for the producer thread to send on. */
    Producer<byte[], byte[]> current() {
        return producer;
    }

    /**
     * Check if the deadline is passed and if yes then if the new producer is ready then do the swap.
     *
     * <p>Invoked from the producer thread (the same thread as {@link ProduceWorker#run}). The swap itself
     * is non-blocking; closing the old producer and pre-warming the next one run on the executor.
     */
    void maybeRotate() {
        if (!rotationEnabled || time.milliseconds() < nextRotationDeadlineMs) {
            return;
        }
        // Read the volatile once, so the null check and the swap use the same reference.
        Producer<byte[], byte[]> hot = nextProducer;
        if (hot == null) {
            // Prewarmer hasn't caught up yet. Defer the rotation; the deadline stays passed so the next call retries.
            skippedRotations++;
            // Logs the 1st deferral and then every 1000th, because every call after the deadline
            // retries and would otherwise log each time.
            if (skippedRotations == 1 || skippedRotations % 1000 == 0) {
                log.info("{}: deferring rotation; next producer not yet pre-warmed (defer count: {})",
                    workerId, skippedRotations);
            }
            return;
        }
        skippedRotations = 0;

        Producer<byte[], byte[]> old = producer;
        // Publish the successor before clearing nextProducer. A null nextProducer makes later
        // calls defer until the prewarm started below stores a new one.
        producer = hot;          // producer thread swap (volatile write makes it visible to producer thread)
        nextProducer = null;     // hand off to pre-warmer to build the next-next producer
        rotationCount++;
        long nextDelay = pickDelaySeconds();
        // Measured from now, not from the missed deadline, so time spent deferring does not
        // shorten the next interval.
        nextRotationDeadlineMs = time.milliseconds() + nextDelay * 1000L;
        log.info("{}: rotated producer ID (rotation #{}); next rotation in {}s",
            workerId, rotationCount, nextDelay);

        pendingClose.add(old);
        prewarmExecutor.execute(() -> asyncCloseOld(old));
        // Kick off the next-next pre-warm in parallel with the flush+close above.
        prewarmExecutor.execute(this::prewarmNext);
    }

    /**
     * Pre-warm-thread task: build one Producer, send a warmup record to a randomly chosen warmup
     * partition, and stash it as {@link #nextProducer}. These slow-ish phases (producer construction
     * up to a metadata fetch, plus a broker roundtrip) are why we keep it off the producer thread.
     * On failure the task reschedules itself after {@code prewarmRetryDelaySeconds}.
     */
    private void prewarmNext() {
        if (closed) {
            return;
        }
        Producer<byte[], byte[]> p = null;
        try {
            p = factory.newProducer(producerProps);
            TopicPartition warmupPartition = pickWarmupPartition();
            ProducerRecord<byte[], byte[]> warmup = new ProducerRecord<>(
                warmupPartition.topic(), warmupPartition.partition(), null, WARMUP_PAYLOAD);
            // Blocks until the broker acknowledges the record. The interrupt from shutdownNow in
            // close() lands here.
            p.send(warmup).get();
            if (closed) {
                closeQuietly(p);
                return;
            }
            nextProducer = p;
            // close() between the check and the store would have run closeQuietly(nextProducer) against
            // a null, then this store would leak. Recheck and close ours inline to cover that window.
            if (closed) {
                nextProducer = null;
                closeQuietly(p);
                return;
            }
            log.debug("{}: pre-warmed next producer (warmup record to {}-{})",
                workerId, warmupPartition.topic(), warmupPartition.partition());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag. No retry is scheduled, since the interrupt comes from
            // shutdown.
            Thread.currentThread().interrupt();
            closeQuietly(p);
        } catch (Throwable t) {
            closeQuietly(p);
            if (!closed) {
                log.warn("{}: failed to pre-warm next producer; retrying in {}s",
                    workerId, prewarmRetryDelaySeconds, t);
                try {
                    // The retry replaces this attempt, so the rule of a single prewarm chain still
                    // holds.
                    prewarmExecutor.schedule(this::prewarmNext, prewarmRetryDelaySeconds, TimeUnit.SECONDS);
                } catch (RejectedExecutionException ignored) {
                    // Executor already shut down by close() racing with this retry schedule. Nothing to do.
                }
            }
        }
    }

    /** pre-warm-thread task: flush + close old producer. Flush lets in-flight sends complete before close. */
    private void asyncCloseOld(Producer<byte[], byte[]> oldProducer) {
        if (!pendingClose.remove(oldProducer)) {
            return;
        }
        try {
            oldProducer.flush();
        } catch (Exception e) {
            log.warn("{}: error flushing old producer during async close", workerId, e);
        }
        try {
            // Bounded, so one stuck producer cannot hold an executor thread indefinitely.
            oldProducer.close(ASYNC_CLOSE_TIMEOUT);
        } catch (Exception e) {
            log.warn("{}: error closing old producer during async close", workerId, e);
        }
    }

    private TopicPartition pickWarmupPartition() {
        return warmupPartitions.get(ThreadLocalRandom.current().nextInt(warmupPartitions.size()));
    }

    long pickDelaySeconds() {
        // delay ∈ [1, 2*mean): uniform random, integer seconds.
        // Cap the mean at Integer.MAX_VALUE so doubling cannot overflow. meanSeconds > 0 whenever rotation is enabled.
        long capped = Math.min(meanSeconds, Integer.MAX_VALUE);
        // Uniform integer seconds in [1, 2*mean), so the average is close to the mean: meanSeconds
        // = 30 gives 1..59, average 30, and meanSeconds = 1 always gives 1. The cap keeps 2 *
        // capped at most 4294967294, and the later * 1000L stays well inside a long.
        return ThreadLocalRandom.current().nextLong(1, 2 * capped);
    }

    private void closeQuietly(Producer<byte[], byte[]> p) {
        if (p == null) return;
        try {
            p.close();
        } catch (Exception ignored) {
            // best-effort
        }
    }

    /**
     * Signal close and release resources. Safe to call repeatedly and safe to call while a prewarm task or an
     * in-flight rotation is running. Best-effort. Anything that loses the race is handled internally, leaving no
     * caller-visible cleanup.
     */
    @Override
    public void close() {
        // Set before shutdown, so prewarm tasks that are still running see it at their checks.
        closed = true;
        if (prewarmExecutor != null) {
            // shutdownNow interrupts any task blocked in `.get()`, running producer/close work is willing to be dropped too.
            prewarmExecutor.shutdownNow();
            try {
                if (!prewarmExecutor.awaitTermination(SHUTDOWN_TIMEOUT.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    log.warn("{}: rotator scheduler did not terminate within {}", workerId, SHUTDOWN_TIMEOUT);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        // Flush and close old producers whose queued close task never started.
        for (Producer<byte[], byte[]> old : pendingClose) {
            asyncCloseOld(old);
        }
        // After close(), current() returns null.
        closeQuietly(producer);
        producer = null;
        // Closes a successor that was stored but never swapped in.
        closeQuietly(nextProducer);
        nextProducer = null;
    }

    // ---- Test accessors (package-private) ----

    Producer<byte[], byte[]> nextProducerForTest() {
        return nextProducer;
    }

    long rotationCountForTest() {
        return rotationCount;
    }

    boolean rotationEnabledForTest() {
        return rotationEnabled;
    }

    boolean closedForTest() {
        return closed;
    }
}
