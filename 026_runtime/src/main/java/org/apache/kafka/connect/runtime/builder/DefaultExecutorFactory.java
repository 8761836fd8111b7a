/*
 * Supplies one process-wide fixed-size pool of daemon threads. The first constructor call builds
 * it and stores it in a static volatile field. Later constructors reuse that pool and ignore their
 * own size and prefix, though each still advances POOL_NUMBER. newExecutor hands the same shared
 * pool to every caller.
 */
package org.apache.kafka.connect.runtime.builder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultExecutorFactory implements ExecutorFactory {

    /**
     * Shared by all instances, so each construction takes the next pool number even when no new
     * pool is built.
     */
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    private final AtomicInteger count = new AtomicInteger(1);

    private static volatile ExecutorService executorService;

    public DefaultExecutorFactory() {
        this(50);
    }

    public DefaultExecutorFactory(int poolSize) {
        this(poolSize, "cdc-jmx-pool");
    }

    public DefaultExecutorFactory(int poolSize, final String namePrefix) {
        String finalNamePrefix = namePrefix;
        if (finalNamePrefix != null) {
            // With the default prefix and POOL_NUMBER at 1, this yields "cdc-jmx-pool-1-". A null
            // prefix stays null and thread names are left as the default factory gives them.
            finalNamePrefix = namePrefix + "-" + POOL_NUMBER.getAndIncrement() + "-";
        }
        // Double-checked locking; the volatile field makes the published pool visible to threads
        // that skip the lock.
        if (executorService == null) {
            synchronized (ExecutorService.class) {
                if (executorService  == null) {
                    executorService = new ThreadPoolExecutor(poolSize, poolSize, 0L,
                            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                            newThreadFactory(finalNamePrefix));
                }
            }
        }
    }

    @Override
    public ExecutorService newExecutor() {
        return executorService;
    }

    private ThreadFactory newThreadFactory(final String finalNamePrefix) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                if (finalNamePrefix != null) {
                    // Appends a three-digit counter, giving names such as "cdc-jmx-pool-1-001",
                    // then "-002". The counter belongs to the instance that created the pool.
                    thread.setName(finalNamePrefix + String.format("%03d", count.getAndIncrement()));
                }
                // Daemon threads do not keep the JVM alive when only pool threads remain.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
