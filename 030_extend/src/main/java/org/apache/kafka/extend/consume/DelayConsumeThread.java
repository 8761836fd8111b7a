/*
 * Drives a DelayConsumer inside the CommonThread loop. Each pass commits offsets once the commit
 * interval has passed, then polls the delay topic. When shutdown is requested it wakes the
 * consumer, and after the loop exits doStop stops the consumer on this thread.
 */
package org.apache.kafka.extend.consume;

import java.util.Properties;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.extend.common.CommonThread;
import org.apache.kafka.extend.common.Constants;
import org.apache.kafka.extend.delay.DelaySupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that polls the delay topic and periodically commits offsets.
 */
public class DelayConsumeThread extends CommonThread {

    private static final Logger LOGGER = LoggerFactory.getLogger(DelayConsumeThread.class);

    private static final String THREAD_NAME = "delay-consumer-thread";

    private DelayConsumer delayConsumer;

    private Time time;

    /**
     * Elapsed time is measured with Time.hiResClockMs, a monotonic reading, not wall-clock time.
     */
    private long msLastCommitTick = -1L;
    private int commitInterval;

    public DelayConsumeThread(DelayConsumer delayConsumer, Properties properties) {
        super(String.format("%s | %s-%s", THREAD_NAME, delayConsumer.getTopic(), delayConsumer.getGroup()));

        this.delayConsumer = delayConsumer;
        this.time = DelaySupport.time;
        // A non-numeric commit.interval.ms throws NumberFormatException from the constructor.
        this.commitInterval = Integer.parseInt(properties.getProperty(Constants.COMMIT_INTERVAL_MS_CONFIG, Constants.COMMIT_INTERVAL_MS_DEFAULT + ""));

    }

    @Override
    protected void doRun() {
        long now = time.hiResClockMs();
        // With an interval of 10000 the next commit comes no earlier than 10001 ms later. The
        // commit runs before this pass's poll, so it covers what earlier passes consumed.
        if (now - msLastCommitTick > commitInterval) {
            LOGGER.debug("Try to commit to kafka.");
            delayConsumer.commitToKafka();
            msLastCommitTick = now;
        }
        // pull message from kafka
        delayConsumer.pollFromKafka();
    }

    @Override
    protected void doStop() {
        LOGGER.info("{} do stop", THREAD_NAME);
        delayConsumer.stop();
    }

    @Override
    protected void wakeup() {
        delayConsumer.wakeup();
    }
}
