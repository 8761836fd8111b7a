/*
 * Kafka error that records which partitions were unknown, appending them to the protocol's
 * UNKNOWN_TOPIC_OR_PARTITION message and keeping them in its own set for callers to inspect.
 */
package org.apache.kafka.common.errors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.protocol.Errors;

public class UnknownTopicOrPartitionForCommitException extends KafkaException {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty, so the no-argument and message-only constructors leave an empty set rather
	 * than null.
	 */
	private Set<TopicPartition> unknownTopicOrPartitions = new HashSet<TopicPartition>();

	public UnknownTopicOrPartitionForCommitException() {
	}

	public UnknownTopicOrPartitionForCommitException(String message) {
		super(message);
	}

	public UnknownTopicOrPartitionForCommitException(TopicPartition unknownTopicOrPartition) {
		this(new HashSet<TopicPartition>(
				Arrays.asList(unknownTopicOrPartition)));
	}

	public UnknownTopicOrPartitionForCommitException(Set<TopicPartition> unknownTopicOrPartitions) {
		this(unknownTopicOrPartitions, null);
	}

	public UnknownTopicOrPartitionForCommitException(Set<TopicPartition> unknownTopicOrPartitions, Throwable throwable) {
		super(Errors.UNKNOWN_TOPIC_OR_PARTITION.message() +
				(unknownTopicOrPartitions.toString()), throwable);
		// Copies the elements into this exception's own set, so later changes to the caller's set
		// don't show here; a null set has already failed during message building.
		this.unknownTopicOrPartitions.addAll(unknownTopicOrPartitions);
	}

	/**
	 * Returns the internal set itself, not a copy, so changes made by the caller alter this
	 * exception's contents.
	 */
	public Set<TopicPartition> unknownTopicOrPartitions(){
		return this.unknownTopicOrPartitions;
	}

}
