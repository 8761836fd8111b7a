/*
 * Loads Kafka client properties from a file or a class path resource and initialises the
 * extension. It builds one byte-array producer and one DelayConsumer that share a TaskNotifier,
 * and starts two threads: one polls and commits the delay topic, the other scans with the
 * producer. A single Properties object is changed step by step: the interceptors are removed, the
 * serializers are set before the producer is built, then the deserializers and manual commit are
 * set for the consumer. shutdown stops both threads, waits a bounded time for each, then releases
 * awaitShutdown, on which main blocks.
 */
package org.apache.kafka.extend;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.extend.common.Constants;
import org.apache.kafka.extend.consume.DelayConsumeThread;
import org.apache.kafka.extend.consume.DelayConsumer;
import org.apache.kafka.extend.delay.TaskNotifier;
import org.apache.kafka.extend.produce.DelayScanThread;
import org.apache.kafka.extend.utils.KafkaUtil;
import org.apache.kafka.extend.utils.ReflectUtil;
import org.apache.kafka.extend.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayScanStartable {

    /**
     * Fallback used when no config path was given, or when the given path is empty as StringUtil
     * judges it.
     */
    private static final String DEFAULT_RESOURCE_NAME = "config/kafka-extend.properties";

    private static final Logger LOGGER = LoggerFactory.getLogger(DelayScanStartable.class);

    /**
     * Applied to each thread in turn, so shutdown can block for about two seconds in the worst
     * case.
     */
    private static final long MAX_SHUTDOWN_WAIT_MS = 1000;

    // config file
    private String configFile;
    // delay control
    private DelayConsumeThread delayConsumeThread;
    private DelayScanThread delayScanThread;

    /**
     * Single-count latch, counted down only at the end of shutdown, so awaitShutdown returns once
     * shutdown has run, even if a thread missed its wait.
     */
    private CountDownLatch shutdownLatch;

    public DelayScanStartable(String configFile) {
        // An empty path leaves configFile null, which makes startup read DEFAULT_RESOURCE_NAME
        // instead.
        if (!StringUtil.isEmpty(configFile)) {
            this.configFile = configFile;
        }

        this.shutdownLatch = new CountDownLatch(1);
    }

    public void startup() {
        LOGGER.info("Delay scan startup");
        // Declared outside the try so the RuntimeException branch can close a producer that was
        // already built.
        KafkaProducer<byte[], byte[]> producer = null;
        try {
            Properties properties = new Properties();
            InputStream inputStream;
            if (StringUtil.isEmpty(configFile)) {
                inputStream = ReflectUtil.getResourceAsStream(DEFAULT_RESOURCE_NAME);
            } else {
                inputStream = new FileInputStream(configFile);
            }
            try {
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }

            // init kafka extend
            KafkaExtend.init(properties);

            // init producer and scan consumer
            properties.remove("interceptor.classes");
            properties.put("key.serializer", ByteArraySerializer.class.getCanonicalName());
            properties.put("value.serializer", ByteArraySerializer.class.getCanonicalName());
            producer = new KafkaProducer<>(properties);
            properties.put("key.deserializer", ByteArrayDeserializer.class.getCanonicalName());
            properties.put("value.deserializer", ByteArrayDeserializer.class.getCanonicalName());
            // must set false
            properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");

            String delayTopic = properties.getProperty(Constants.DELAY_TOPIC_CONFIG, Constants.DELAY_TOPIC_DEFAULT);
            String delayScanGroup = properties.getProperty(Constants.DELAY_SCAN_GROUP_CONFIG, Constants.DELAY_SCAN_GROUP_DEFAULT);
            // A non-numeric value throws NumberFormatException, which reaches the RuntimeException
            // branch: the producer is closed and the exception is rethrown.
            short delayTopicReplica = Short.parseShort(properties.getProperty(Constants.DELAY_TOPIC_REPLICA_CONFIG, Constants.DELAY_TOPIC_REPLICA_DEFAULT + ""));
            // make sure delay topic exist
            KafkaUtil.makeSureDelayTopicExist(delayTopic, delayTopicReplica);

            // The same notifier instance is handed to both the consumer and the scan thread.
            TaskNotifier taskNotifier = new TaskNotifier();
            DelayConsumer consumer = new DelayConsumer(delayTopic, delayScanGroup, properties, taskNotifier);

            // start delay consume thread
            delayConsumeThread = new DelayConsumeThread(consumer, properties);
            delayConsumeThread.start();

            // start delay scan thead
            delayScanThread = new DelayScanThread(producer, consumer, properties, taskNotifier);
            delayScanThread.start();
        } catch (FileNotFoundException e) {
            LOGGER.error("KafkaDelayScan shutdown due to missing config file, Error:", e);
        } catch (IOException e) {
            LOGGER.error("KafkaDelayScan shutdown due to error while load config file, Error:", e);
        } catch (RuntimeException e) {
            if (producer != null) {
                producer.close();
            }
            throw e;
        }

    }

    /**
     * The null checks matter because the JVM hook can call this after a failed startup. Both
     * threads are signalled before either is awaited, so they wind down at the same time.
     */
    public void shutdown() {
        if (delayConsumeThread != null) {
            delayConsumeThread.shutdown();
        }
        if (delayScanThread != null) {
            delayScanThread.shutdown();
        }

        // CommonThread.awaitShutdown returns true when run never started, so an unstarted thread
        // logs no warning.
        if (delayConsumeThread != null && !delayConsumeThread.awaitShutdown(MAX_SHUTDOWN_WAIT_MS)) {
            LOGGER.warn("DelayConsumeThread cannot finish within max shutdown wait {}ms", MAX_SHUTDOWN_WAIT_MS);
        }
        if (delayScanThread != null && !delayScanThread.awaitShutdown(MAX_SHUTDOWN_WAIT_MS)) {
            LOGGER.warn("DelayScanThread cannot finish within max shutdown wait {}ms", MAX_SHUTDOWN_WAIT_MS);
        }

        // Releases awaitShutdown even when a thread timed out.
        this.shutdownLatch.countDown();
    }

    /**
     * Blocks until shutdown has counted the latch down. On interrupt it only logs and returns, so
     * the caller goes on as if stopped.
     */
    public void awaitShutdown() {
        try {
            this.shutdownLatch.await();
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while awaiting shutdown");
        }
    }

    /**
     * Starts the delay service: the config file is the first argument (else the class path resource
     * config/kafka-extend.properties); it runs until the JVM is stopped, and exits with 1 when the
     * config cannot be read.
     */
    public static void main(String[] args) {
        DelayScanStartable delayScan = new DelayScanStartable(args.length > 0 ? args[0] : null);
        // The hook is registered before startup, so a JVM stop that arrives during startup still
        // runs shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(delayScan::shutdown, "KafkaDelayScan-shutdown"));
        delayScan.startup();
        // delayScanThread is assigned last in startup, so a non-null value means both threads were
        // started.
        if (delayScan.delayScanThread == null) {
            // startup() has logged why no thread was started
            System.exit(1);
        }
        LOGGER.info("KafkaDelayScan started");
        // Returns once the shutdown hook has counted the latch down.
        delayScan.awaitShutdown();
        LOGGER.info("KafkaDelayScan stopped");
    }
}
