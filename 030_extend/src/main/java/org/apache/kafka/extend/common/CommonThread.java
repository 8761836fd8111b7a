package org.apache.kafka.extend.common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base loop thread. It calls doRun() until shutdown(), then calls doStop() once on this thread.
 */
public abstract class CommonThread extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonThread.class);

    private AtomicBoolean isRunning = new AtomicBoolean(false);

    // Set by shutdown(), including a call made before run() has set isRunning.
    private volatile boolean stopRequested = false;

    private CountDownLatch shutdownLatch;

    public CommonThread() {
    }

    public CommonThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        // A second run() call returns immediately instead of starting another loop.
        if (!isRunning.compareAndSet(false, true)) {
            return;
        }

        // Created only inside run(). If the thread never ran, awaitShutdown() returns true at
        // once.
        shutdownLatch = new CountDownLatch(1);
        LOGGER.info("Thread:{} start to run.", getName());
        while (isRunning.get() && !stopRequested) {
            try {
                doRun();
            } catch (Exception e) {
                // The loop continues after an error with no backoff, so a doRun() that keeps
                // failing spins.
                LOGGER.info("Thread:{} error: {}.", getName(), e);
            }
        }
        doStop();

        // signal that the thread has finished
        shutdownLatch.countDown();
    }

    public void shutdown() {
        // Only the first call after start takes effect. wakeup() pulls doRun() out of a blocking
        // call so the loop can see the flag.
        stopRequested = true;
        if (isRunning.compareAndSet(true, false)) {
            LOGGER.info("Thread:{} is shutting down...", getName());
            wakeup();
        } else {
            LOGGER.info("Thread:{} is not running, no need to shutdown", getName());
        }
    }

    public boolean awaitShutdown(long timeout) {
        if (shutdownLatch == null) {
            return true;
        }
        try {
            return shutdownLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("Thread {} interrupted while awaiting shutdown", getName());
            // After an interrupt, success means the thread has already died.
            return !isAlive();
        }
    }

    // one unit of work, called repeatedly while the thread is running
    protected abstract void doRun();

    // release resources after the loop ends
    protected abstract void doStop();

    // keep this thread away from blocked state
    protected abstract void wakeup();
}
