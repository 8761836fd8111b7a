/*
 * Invalid-metadata error about a partition, offering the four usual constructors: none, message,
 * cause, or message with cause.
 */
package org.apache.kafka.common.errors;

public class PartitionDeletingException extends InvalidMetadataException {
	private static final long serialVersionUID = 1L;

	public PartitionDeletingException() {
		super();
	}

	public PartitionDeletingException(String message, Throwable cause) {
		super(message, cause);
	}

	public PartitionDeletingException(String message) {
		super(message);
	}

	public PartitionDeletingException(Throwable cause) {
		super(cause);
	}
}
