/*
 * Producer interceptor that reroutes a record to a dead letter topic once its reconsume counter
 * header reaches a configured limit; otherwise the record passes through unchanged. configure must
 * run before onSend, because it fills the prefix, limit, partition and replica settings that
 * onSend reads. When rerouting, onSend builds the target name and has KafkaUtil create that topic
 * with the configured partitions and replicas. It then returns a copy of the record aimed at the
 * new topic. onAcknowledgement and close do nothing.
 */
package org.apache.kafka.extend.deadletter;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.extend.delay.DelaySupport;
import org.apache.kafka.extend.utils.KafkaUtil;
import org.apache.kafka.extend.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * move the message to the dead letter topic precondition:使用msg.reconsume.counter标记了消息的重新消费次数 Examples:
 *
 * <pre>
 *     Map&lt;String, String&gt; configs = new HashMap&lt;&gt;();
 *     configs.put(ProducerConfig.INTERCEPTOR_CLASSES_CONFIG,
 *                 DeadLetterProducerInterceptor.class.getName());
 * </pre>
 */
public class DeadLetterProducerInterceptor<K, V> implements ProducerInterceptor<K, V> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeadLetterProducerInterceptor.class);

	private String dlTopicPrefix; // dead letter topic prefix

	private int dlCounterLimit; // dead letter counter limit

	private int dlTopicPartitions; // dead letter topic partitions num

	private short dlTopicReplicas; // dead letter topic replicas num

	/**
	 * 根据 reconsumeCounter 是否达到 limit 决定是原topic还是 dead letter topic
	 */
	@Override
	public ProducerRecord<K, V> onSend(ProducerRecord<K, V> record) {
		String deadLetterTopic;

		// A null prefix means configure has not run, because configure always replaces a missing
		// prefix with a default.
		if (dlTopicPrefix == null) {
			throw new RuntimeException("DeadLetterProducerInterceptor must be configured first.");
		}

		// Only the first byte of the header is compared, so the counter is read as a single signed
		// byte; a record without this header is never rerouted.
		byte[] reconsumeCounter = KafkaUtil.getHeader(record.headers(), "msg.reconsume.counter");
		if (reconsumeCounter == null) {
			// reconsume counter is not set yet
			return record;
		} else if (reconsumeCounter[0] < dlCounterLimit) {
			// no need to move it to dead letter yet
			LOGGER.debug("Not dead letter yet. reconsumeCounter:{}, limit:{}", reconsumeCounter[0], dlCounterLimit);
			return record;
		} else {
			// E.g. with the default prefix, topic orders and counter 5 at limit 5, the target is
			// __dead_letter_orders.
			deadLetterTopic = dlTopicPrefix + record.topic();
			String group = KafkaUtil.getStringHeader(record.headers(), DelaySupport.RECORD_GROUP_KEY);
			Integer useDiffTopic = KafkaUtil.getIntHeader(record.headers(), "use.diff.delay.topic");
			// When this header flag is positive, the group header is appended, e.g.
			// __dead_letter_orders_g1; an empty or missing group is only logged, and the name is
			// still extended.
			if (useDiffTopic != null && useDiffTopic > 0) {
				if (StringUtil.isEmpty(group))
					LOGGER.error("Use diff topic, but msg header group is null. topic:{}", deadLetterTopic);
				deadLetterTopic += "_" + group;
			}

			// Topic creation runs on every rerouted send; any failure is wrapped in KafkaException
			// and fails the send.
			makeSureDlTopicExist(deadLetterTopic);
			LOGGER.debug("Move dead letter to {}. reconsumeCounter:{}, limit:{}",
					deadLetterTopic, reconsumeCounter[0], dlCounterLimit);
			// The partition is passed as null so the producer picks one in the new topic; key,
			// value and headers, including the counter, are carried over.
			return new ProducerRecord<>(deadLetterTopic, null, record.key(), record.value(), record.headers());
		}
	}

	private void makeSureDlTopicExist(String deadletterTopic) {
		try {
			KafkaUtil.createTopic(deadletterTopic, dlTopicPartitions, dlTopicReplicas);
		} catch (Exception e) {
			throw new KafkaException(e);
		}
	}

	@Override
	public void onAcknowledgement(RecordMetadata metadata, Exception exception) {
	}

	@Override
	public void close() {
	}

	/**
	 * Configures this interceptor for given asynchronous producer instance.
	 *
	 * @param configs configs in key/value pairs
	 */
	@Override
	public void configure(Map<String, ?> configs) {
		this.dlTopicPrefix = (String) configs.get("dead.letter.topic.prefix");
		if (this.dlTopicPrefix == null) {
			this.dlTopicPrefix = "__dead_letter_";
		}

		this.dlCounterLimit = 5; // 默认为5
		// Config values are cast to String; the limit must parse as a number from 1 to 5 or
		// configuration fails.
		if (configs.get("dead.letter.counter.limit") != null) {
			this.dlCounterLimit = Integer.valueOf((String) configs.get("dead.letter.counter.limit"));
			if (this.dlCounterLimit < 1 || this.dlCounterLimit > 5) {
				throw new IllegalArgumentException(
						"deadletterCounterLimit config is illegal. must between 1 and + 5, actually it is "
								+ this.dlCounterLimit);
			}
		}

		// Partition and replica counts default to 1 and are only passed to KafkaUtil.createTopic
		// for dead letter topics.
		String dlPartitionConf = (String) configs.get("dead.letter.topic.partition");
		this.dlTopicPartitions = dlPartitionConf == null ? 1 : Integer.parseInt(dlPartitionConf);

		String dlReplicaConf = (String) configs.get("dead.letter.topic.replica");
		this.dlTopicReplicas = dlReplicaConf == null ? (short) 1 : Short.parseShort(dlReplicaConf);

		LOGGER.debug("deadletterTopicPrefix: {}, deadletterCounterLimit:{}, deadletterTopicPartitions:{}, deadletterTopicReplicas:{}",
				dlTopicPrefix, dlCounterLimit, dlTopicPartitions, dlTopicReplicas);
	}
}
