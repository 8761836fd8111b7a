/*
 * Extends a client ConfigDef with the extension's keys, creates topics through one process-wide
 * admin client, and reads typed header values. initAdminClient must run before createTopic or
 * makeSureDelayTopicExist, because an empty topic cache plus a null client makes createTopic
 * throw. Topics that were created or found to exist are cached, so later calls for them skip the
 * admin client.
 */
package org.apache.kafka.extend.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.extend.common.Constants;
import org.apache.kafka.extend.delay.DelaySupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client config extension, topic creation through one shared admin client, and header reading.
 */
public class KafkaUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaUtil.class);

    /**
     * Volatile because createTopic reads it without the lock that initAdminClient holds while
     * replacing it.
     */
    private static volatile Admin adminClient;

    /**
     * Topics known to exist, so interceptors call the admin client once per topic, not per send.
     */
    private static final Set<String> EXISTING_TOPICS = ConcurrentHashMap.newKeySet();

    private KafkaUtil() {
    }

    /**
     * Defines the extension's keys in a client ConfigDef; keys already defined are left alone, so it
     * can run more than once.
     */
    public static void extendConfig(ConfigDef config) {
        define(config, Constants.DEADLETTER_TOPIC_PREFIX_CONFIG, ConfigDef.Type.STRING,
                Constants.DEAD_LETTER_TOPIC_PREFIX_DEFAULT, Constants.DEAD_LETTER_TOPIC_PREFIX_DOC);
        define(config, Constants.DEAD_LETTER_TOPIC_PARTITION_CONFIG, ConfigDef.Type.INT,
                Constants.DEAD_LETTER_TOPIC_PARTITION_DEFAULT, Constants.DEAD_LETTER_TOPIC_PARTITION_DOC);
        define(config, Constants.DEAD_LETTER_TOPIC_REPLICA_CONFIG, ConfigDef.Type.SHORT,
                Constants.DEAD_LETTER_TOPIC_REPLICA_DEFAULT, Constants.DEAD_LETTER_TOPIC_REPLICA_DOC);
        define(config, Constants.DEAD_LETTER_COUNTER_LIMIT_CONFIG, ConfigDef.Type.INT,
                Constants.DEAD_LETTER_COUNTER_LIMIT_DEFAULT, Constants.DEAD_LETTER_COUNTER_LIMIT_DOC);
        define(config, Constants.RECONSUME_TOPIC_PARTITION_CONFIG, ConfigDef.Type.INT,
                Constants.RECONSUME_TOPIC_PARTITION_DEFAULT, Constants.RECONSUME_TOPIC_PARTITION_DOC);
        // The cast makes the default a Short, because ConfigDef rejects a default of another
        // number type for a SHORT key.
        define(config, Constants.RECONSUME_TOPIC_REPLICA_CONFIG, ConfigDef.Type.SHORT,
                (short) Constants.RECONSUME_TOPIC_REPLICA_DEFAULT, Constants.RECONSUME_TOPIC_REPLICA_DOC);
        define(config, Constants.DELAY_TOPIC_CONFIG, ConfigDef.Type.STRING,
                Constants.DELAY_TOPIC_DEFAULT, Constants.DELAY_TOPIC_DOC);
        define(config, Constants.DELAY_SCAN_GROUP_CONFIG, ConfigDef.Type.STRING,
                Constants.DELAY_SCAN_GROUP_DEFAULT, Constants.DELAY_SCAN_GROUP_DOC);
        define(config, Constants.DELAY_TOPIC_REPLICA_CONFIG, ConfigDef.Type.SHORT,
                Constants.DELAY_TOPIC_REPLICA_DEFAULT, Constants.DELAY_TOPIC_REPLICA_DOC);
    }

    private static void define(ConfigDef config, String name, ConfigDef.Type type, Object defaultValue, String doc) {
        // ConfigDef.define throws on a name that is already defined, so this check is what lets
        // extendConfig run twice; every key is defined with LOW importance.
        if (!config.names().contains(name)) {
            config.define(name, type, defaultValue, ConfigDef.Importance.LOW, doc);
        }
    }

    /**
     * Replaces the shared admin client (closing an earlier one) and forgets the topics seen so far.
     */
    public static synchronized void initAdminClient(Properties props) {
        if (adminClient != null) {
            adminClient.close();
        }
        // Cleared so that a topic seen through the earlier client is checked again through the new
        // one.
        EXISTING_TOPICS.clear();
        adminClient = Admin.create(props);
    }

    /**
     * The delay topic has one partition per delay level (partition = level) and stamps records with
     * their append time, since each hop measures its wait from the record timestamp.
     */
    public static void makeSureDelayTopicExist(String delayTopic, short replica) {
        // An existing topic is left unchanged, so its partition count and timestamp type are not
        // checked against the delay levels.
        createTopic(delayTopic, DelaySupport.getDelayLevelCount(), replica,
                Collections.singletonMap(TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG, "LogAppendTime"));
    }

    public static void createTopic(String topic, int partitions, short replicas) {
        createTopic(topic, partitions, replicas, Collections.emptyMap());
    }

    private static void createTopic(String topic, int partitions, short replicas, Map<String, String> configs) {
        // The check and the add at the end are not atomic, so two threads may both reach
        // createTopics; the second then gets TopicExistsException, which counts as success.
        if (EXISTING_TOPICS.contains(topic)) {
            return;
        }
        if (adminClient == null) {
            throw new KafkaException("KafkaExtend.init must run before topic " + topic + " can be created");
        }
        try {
            // Blocks until the broker answers for this one topic.
            adminClient.createTopics(Collections.singleton(new NewTopic(topic, partitions, replicas).configs(configs)))
                    .all().get();
            LOGGER.info("Created topic {} with {} partitions and {} replicas.", topic, partitions, replicas);
        } catch (ExecutionException e) {
            // A topic that already exists is success and falls through to be cached; any other
            // cause is thrown, and the topic is not cached, so the next call tries again.
            if (!(e.getCause() instanceof TopicExistsException)) {
                throw new KafkaException("Create topic " + topic + " failed", e.getCause());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared, so callers further up still see
            // it.
            Thread.currentThread().interrupt();
            throw new KafkaException("Interrupted while creating topic " + topic, e);
        }
        EXISTING_TOPICS.add(topic);
    }

    /**
     * The value of the last header with this key, or null.
     */
    public static byte[] getHeader(Headers headers, String key) {
        Header header = headers.lastHeader(key);
        return header == null ? null : header.value();
    }

    public static String getStringHeader(Headers headers, String key) {
        byte[] value = getHeader(headers, key);
        // Decoded as UTF-8; malformed bytes become replacement characters rather than throwing.
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public static Integer getIntHeader(Headers headers, String key) {
        byte[] value = getHeader(headers, key);
        // Reads the first four bytes as a big-endian int: {0,0,1,0} gives 256. A value shorter
        // than four bytes throws BufferUnderflowException, and any bytes after the first four are
        // ignored.
        return value == null ? null : ByteBuffer.wrap(value).getInt();
    }
}
