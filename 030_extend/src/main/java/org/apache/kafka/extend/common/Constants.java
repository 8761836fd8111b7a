/*
 * Property keys, documentation strings and defaults for the extension's dead letter, reconsume and
 * delay features. Values arrive as strings from Properties, so callers append numeric defaults to
 * "" as the fallback and parse the result, as DelayScanStartable does.
 */
package org.apache.kafka.extend.common;

public class Constants {

    // property configs
    public static final String DEADLETTER_TOPIC_PREFIX_CONFIG = "dead.letter.topic.prefix";
    public static final String DEAD_LETTER_TOPIC_PREFIX_DOC = "dead letter topic prefix";
    /**
     * Prefix for dead letter topic names, paired with the key declared just above.
     */
    public static final String DEAD_LETTER_TOPIC_PREFIX_DEFAULT = "__dead_letter_";

    // dead letter topic config
    public static final String DEAD_LETTER_TOPIC_PARTITION_CONFIG = "dead.letter.topic.partition";
    public static final String DEAD_LETTER_TOPIC_PARTITION_DOC = "dead letter topic partition num";
    public static final int DEAD_LETTER_TOPIC_PARTITION_DEFAULT = 1;

    public static final String DEAD_LETTER_TOPIC_REPLICA_CONFIG = "dead.letter.topic.replica";
    public static final String DEAD_LETTER_TOPIC_REPLICA_DOC = "dead letter topic replica num";
    public static final short DEAD_LETTER_TOPIC_REPLICA_DEFAULT = 1;


    // reconsume topic config
    public static final String RECONSUME_TOPIC_PARTITION_CONFIG = "reconsume.topic.partition";
    public static final String RECONSUME_TOPIC_PARTITION_DOC = "reconsume topic partition num";
    public static final int RECONSUME_TOPIC_PARTITION_DEFAULT = 1;

    public static final String RECONSUME_TOPIC_REPLICA_CONFIG = "reconsume.topic.replica";
    public static final String RECONSUME_TOPIC_REPLICA_DOC = "reconsume topic replica num";
    public static final int RECONSUME_TOPIC_REPLICA_DEFAULT = 1;

    /**
     * This key has no documentation string or default here.
     */
    public static final String MSG_RECONSUME_COUNTER_CONFIG = "msg.reconsume.counter";
    public static final String DEAD_LETTER_COUNTER_LIMIT_CONFIG = "dead.letter.counter.limit";
    /**
     * The documentation string describes -1 as turning dead letters off. The default limit is 5.
     */
    public static final String DEAD_LETTER_COUNTER_LIMIT_DOC = "dead letter counter, large than this value" +
            ", message will be put in dead letter topic. -1 means disable dead letter.";
    public static final int DEAD_LETTER_COUNTER_LIMIT_DEFAULT = 5;

    // delay
    public static final String DELAY_TOPIC_CONFIG = "delay.topic";
    public static final String DELAY_TOPIC_DOC = "delay topic";
    /**
     * Used when delay.topic is absent. DelayScanStartable creates this topic if it is missing.
     */
    public static final String DELAY_TOPIC_DEFAULT = "__delay_topic";

    public static final String DELAY_SCAN_GROUP_CONFIG = "delay.scan.group";
    public static final String DELAY_SCAN_GROUP_DOC = "scan group";
    public static final String DELAY_SCAN_GROUP_DEFAULT = "scan_group";

    public static final String DELAY_TOPIC_REPLICA_CONFIG = "delay.topic.replica";
    public static final String DELAY_TOPIC_REPLICA_DOC = "delay topic";
    /**
     * Declared as short because DelayScanStartable parses it with Short.parseShort and passes it
     * as the replica count.
     */
    public static final short DELAY_TOPIC_REPLICA_DEFAULT = 1;

    public static final String COMMIT_INTERVAL_MS_CONFIG = "commit.interval.ms";
    /**
     * DelayConsumeThread commits once strictly more than this many milliseconds have passed. The
     * default is 10 s.
     */
    public static final int COMMIT_INTERVAL_MS_DEFAULT = 10000;

    public static final String DELAY_REAPER_NUM_CONFIG = "delay.reaper.num";
    public static final int DELAY_REAPER_NUM_DEFAULT = 1;

    public static final String USE_DIFF_DELAY_TOPIC_CONFIG = "use.diff.delay.topic";

    public static final String SEND_RETRIES_CONFIG = "send.retries";

    /**
     * Both retry defaults have no documentation string here. The backoff is a long, in
     * milliseconds.
     */
    public static final int SEND_RETRIES_DEFAULT = 3;

    public static final String SEND_RETRY_BACKOFF_MS_CONFIG = "send.retry.backoff.ms";

    public static final long SEND_RETRY_BACKOFF_MS_DEFAULT = 1000;
}
