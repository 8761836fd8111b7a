/*
 * Hands work from the consuming thread to the sending thread through one blocking queue that holds
 * both fresh scan tasks for a delay partition and produce tasks being retried. A ScanTask fetches
 * its record lazily from its DelayConsumer on first access and keeps it. Requeueing raises its
 * attempt count, so the record is not fetched again. A per-partition in-flight counter lets
 * callers check whether a delay partition still has work pending. stop only blocks new enqueues;
 * dequeueTask still drains what is already queued.
 */
package org.apache.kafka.extend.delay;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.extend.consume.DelayConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 延迟任务通知器，将消费线程扫描到的延迟消息，通知到发送线程，发送线程将其投递到原始topic中。
 */
public class TaskNotifier {
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskNotifier.class);
	/**
	 * 扫描消息队列,用于消费线程向发送线程发送消息。
	 */
	private BlockingQueue<ScanTask> scanTaskQueue = new LinkedBlockingQueue<>();
	/**
	 * 每个延迟级别接受到的、正在被处理的任务数量
	 */
	private AtomicInteger[] tasksInFlight;

	/**
	 * Starts true; once stop clears it, both enqueue methods drop their tasks.
	 */
	private AtomicBoolean running;

	public TaskNotifier() {
		int delayLevelCount = DelaySupport.getDelayLevelCount();
		// Sized by the delay level count because each level's index is its partition, so partition
		// numbers index this array directly.
		tasksInFlight = new AtomicInteger[delayLevelCount];
		for (int i = 0; i < delayLevelCount; i++) {
			tasksInFlight[i] = new AtomicInteger(0);
		}
		running = new AtomicBoolean(true);
	}

	/**
	 * After stop, new tasks are silently dropped. An interrupt while waiting still queues the task and
	 * keeps the interrupt status set.
	 */
	public void enqueueFetchTask(TopicPartition tp, DelayConsumer dc) {
		if (running.get()) {
			try {
				ScanTask task = new ScanTask(tp, dc);
				scanTaskQueue.put(task);
			} catch (InterruptedException e) {
				scanTaskQueue.offer(new ScanTask(tp, dc));
				Thread.currentThread().interrupt();
				LOGGER.error("Interrupted while waiting to enqueue a fetch task of partition {}", tp);
			}
		}
	}

	public void enqueueProduceTask(ScanTask task) {
		if (running.get()) {
			ConsumerRecord<byte[], byte[]> cr = task.record();
			// A task whose record is null is not requeued.
			if (cr != null) {
				try {
					// Raising attempts before queuing keeps record() from polling a new record
					// when the task comes back.
					task.increaseAttempts();
					scanTaskQueue.put(task);
				} catch (InterruptedException e) {
					scanTaskQueue.offer(task);
					Thread.currentThread().interrupt();
					LOGGER.error("Interrupted while waiting to enqueue a produce task of partition {}-{}", cr.topic(),
							cr.partition());
				}
			}
		}
	}

	public ScanTask dequeueTask() {
		ScanTask task = null;
		// Returns null if interrupted while waiting, so callers must handle a null task.
		try {
			// 获取并删除此队列的头，如果队列当前为空，则等待。
			task = scanTaskQueue.take();
		} catch (InterruptedException e) {
			LOGGER.warn("Interrupted while waiting for tasks");
		}
		return task;
	}

	public boolean hasInFlightTasks(int partition) {
		return tasksInFlight[partition].get() > 0;
	}

	public void increaseInFlightTask(int partition) {
		tasksInFlight[partition].incrementAndGet();
	}

	public void decreaseInFlightTask(int partition) {
		tasksInFlight[partition].decrementAndGet();
	}

	public void stop() {
		LOGGER.info("TaskNotifier stop");
		running.compareAndSet(true, false);
	}

	/**
	 * 延迟扫描任务
	 */
	public static class ScanTask {
		private TopicPartition tp;
		private DelayConsumer dc;
		private ConsumerRecord<byte[], byte[]> cr;
		private int attempts = 0;

		ScanTask(TopicPartition tp, DelayConsumer dc) {
			this.tp = tp;
			this.dc = dc;
		}

		public ConsumerRecord<byte[], byte[]> record() {
			// Only an access with no attempts polls the consumer; if that poll returns null, the
			// next call polls again.
			if (cr == null && attempts == 0) {
				cr = dc.pollEarliestRecord(tp);
			}
			return cr;
		}

		public Integer partition() {
			// Null when the task has no topic partition.
			Integer partition = null;
			if (tp != null) {
				partition = tp.partition();
			}
			return partition;
		}

		public int attempts() {
			return attempts;
		}

		void increaseAttempts() {
			attempts++;
		}
	}

}
