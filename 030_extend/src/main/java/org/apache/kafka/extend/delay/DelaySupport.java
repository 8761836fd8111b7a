/*
 * Static helpers for delayed delivery: a fixed table of delay levels built once from a default
 * string, plus access to the delay, remaining delay and origin headers. On first use, a record's
 * requested delay is copied into a remaining delay header. Callers pick a level for the remaining
 * time with selectDelayLevel and later rewrite it with updateRemainingDelayTime. A remaining time
 * below the smallest level means the record is delivered without further delay.
 */
package org.apache.kafka.extend.delay;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.extend.utils.KafkaUtil;
import org.apache.kafka.extend.utils.ReflectUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelaySupport {
	public static final String MESSAGE_DELAY_HEADER_KEY = "msg.delay.key";
	public static final String MESSAGE_DELAY_REMAINING_HEADER_KEY = "msg.delay.remaining.key";
	public static final String ORIGIN_MSG_TOPIC = "origin.msg.topic"; // delay处理
	public static final String ORIGIN_MSG_PARTITION = "origin.msg.partition"; // delay处理
	public static final String ORIGIN_MSG_KEY = "msg.origin.key"; // dispatch处理
	public static final String RECORD_GROUP_KEY = "msg.group.key";

	public static final Time time = Time.SYSTEM;

	private static final Logger LOGGER = LoggerFactory.getLogger(DelaySupport.class);

	/**
	 * Twelve ascending levels in d:h:m:s:ms form: 1 s, 5 s, 10 s, 30 s, 1 min, 5 min, 10 min, 30
	 * min, 1 h, 5 h, 12 h and 1 day; the ascending order matters because selectDelayLevel scans
	 * from the top and level 0 is taken as the minimum.
	 */
	private static final String DELAY_LEVEL_DEFAULT = "0:0:0:1:0,0:0:0:5:0,0:0:0:10:0,0:0:0:30:0,0:0:1:0:0,"
			+ "0:0:5:0:0,0:0:10:0:0,0:0:30:0:0,0:1:0:0:0,0:5:0:0:0,0:12:0:0:0,1:0:0:0:0";

	private static DelayLevel[] delayLevels = initDelayLevels(DELAY_LEVEL_DEFAULT);

	private static DelayLevel[] initDelayLevels(String delayLevelStr) {
		String[] levels = delayLevelStr.split(",");
		DelayLevel[] delayLevels = new DelayLevel[levels.length];
		for (int i = 0; i < levels.length; i++) {
			// The array index becomes the level number, and with it the delay partition.
			delayLevels[i] = new DelayLevel(levels[i], i);
		}
		return delayLevels;
	}

	public static int getDelayLevelCount() {
		return delayLevels.length;
	}

	/**
	 * Returns the largest level whose time is not above delayTime, e.g. 7000 ms gives level 1
	 * (5 s); below 1000 ms it returns null.
	 */
	public static DelayLevel selectDelayLevel(long delayTime) {
		if (delayTime < delayLevels[0].getDelayTime())
			return null;

		// Scanning down from the longest level returns the first one not above delayTime, e.g. 2
		// days returns the 1 day level.
		for (int i = delayLevels.length - 1; i >= 0; i--) {
			if (delayLevels[i].acceptDelay(delayTime)) {
				return delayLevels[i];
			}
		}

		return null;
	}

	/**
	 * 根据延迟级别获取延迟时间
	 */
	public static long getDelayTimeByLevel(int level) {
		// Level numbers past the end clamp to the longest level's time.
		if (level >= delayLevels.length) {
			return delayLevels[delayLevels.length - 1].getDelayTime();
		}
		return delayLevels[level].getDelayTime();
	}

	/**
	 * @return null if there is no delay header, or the delay remaining time is less than min delay time
	 */
	public static Long getDelayTime(Headers headers) {
		Header delayHeader, delayRemainingHeader;

		// The remaining header takes priority; the original delay header is read only when no
		// remaining header exists yet.
		delayRemainingHeader = headers.lastHeader(MESSAGE_DELAY_REMAINING_HEADER_KEY);
		if (delayRemainingHeader == null) {
			// 首次进入，将延迟时间数据copy到剩余延迟时间
			delayHeader = headers.lastHeader(MESSAGE_DELAY_HEADER_KEY);
			if (delayHeader == null) {
				// no need to delay
				LOGGER.warn("DelayHeader is null.");
				return null;
			} else {
				// The header is added to the caller's Headers, so the record now carries it and
				// later calls skip this copy.
				delayRemainingHeader = new RecordHeader(MESSAGE_DELAY_REMAINING_HEADER_KEY, delayHeader.value());
				headers.add(delayRemainingHeader);
			}
		}

		long delayTime = ReflectUtil.byte2Long(delayRemainingHeader.value());
		// E.g. 800 ms left is below the 1000 ms minimum and yields null, just as a record with no
		// delay header does.
		if (delayTime < getDelayTimeByLevel(0)) {
			// 剩余延迟时间小于最小延迟级别的延迟时间，直接消费
			LOGGER.debug("Delay time {}ms less than min delay time {}ms, deliver directly", delayTime, getDelayTimeByLevel(0));
			return null;
		}

		return delayTime;
	}

	public static String getOriginTopic(ConsumerRecord<byte[], byte[]> cr) {
		return KafkaUtil.getStringHeader(cr.headers(), DelaySupport.ORIGIN_MSG_TOPIC);
	}

	public static Integer getOriginPartition(ConsumerRecord<byte[], byte[]> cr) {
		// Null when the record was sent without a partition; the producer then picks one.
		return KafkaUtil.getIntHeader(cr.headers(), DelaySupport.ORIGIN_MSG_PARTITION);
	}

	/**
	 * Reads the originally requested delay, not the remaining one.
	 */
	public static Long getDelayTime(ConsumerRecord<byte[], byte[]> cr) {
		byte[] delayBytes = KafkaUtil.getHeader(cr.headers(), DelaySupport.MESSAGE_DELAY_HEADER_KEY);
		if (delayBytes != null) {
			return ReflectUtil.byte2Long(delayBytes);
		} else {
			return null;
		}
	}

	public static Long getRemainingDelayTime(ConsumerRecord<byte[], byte[]> cr) {
		byte[] delayBytes = KafkaUtil.getHeader(cr.headers(), DelaySupport.MESSAGE_DELAY_REMAINING_HEADER_KEY);
		if (delayBytes != null) {
			return ReflectUtil.byte2Long(delayBytes);
		} else {
			return null;
		}
	}

	public static void updateRemainingDelayTime(ConsumerRecord<byte[], byte[]> cr, long newDelayTime) {
		// All existing remaining headers are removed first, so lastHeader lookups see only the new
		// value.
		cr.headers().remove(DelaySupport.MESSAGE_DELAY_REMAINING_HEADER_KEY);
		cr.headers().add(DelaySupport.MESSAGE_DELAY_REMAINING_HEADER_KEY, ReflectUtil.long2Bytes(newDelayTime));
	}

}
