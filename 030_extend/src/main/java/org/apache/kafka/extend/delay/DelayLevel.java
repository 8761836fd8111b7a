/*
 * Holds one delay level: its delay in milliseconds and its index, which also serves as that
 * level's partition in the delay topic.
 */
package org.apache.kafka.extend.delay;

/**
 * 延迟级别信息
 */
public class DelayLevel {
    private static final long[] TIME_LEVEL_MS = new long[]{
            1000L * 60 * 60 * 24, // 天
            1000L * 60 * 60,      // 小时
            1000L * 60,           // 分钟
            1000L,                // 秒
            1L                    // 毫秒
    };
    private long delayTime;
    private int level;

    /**
     * Parses d:h:m:s:ms, e.g. 0:0:1:30:0 gives 60000 + 30000 = 90000 ms; exactly five fields are
     * required, and a non-numeric field throws NumberFormatException.
     */
    public DelayLevel(String delayTimeStr, int level) {
        String[] delays = delayTimeStr.split(":");
        if (delays.length != TIME_LEVEL_MS.length) {
            throw new IllegalArgumentException("delay level topic config error: " + delayTimeStr);
        }

        for (int i = 0; i < delays.length; i++) {
            // Each int field is multiplied by a long factor, so the product and the sum are
            // computed as long.
            delayTime += Integer.parseInt(delays[i]) * TIME_LEVEL_MS[i];
        }
        this.level = level;
    }

    public DelayLevel(long delayTime, int level) {
        this.delayTime = delayTime;
        this.level = level;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * @return 该delayLevel对应的延迟消息topic的partition
     */
    public int getDelayPartition() {
        return level;
    }

    /**
     * A delay at least this level's time is accepted by it.
     */
    public boolean acceptDelay(long delayTime) {
        return delayTime >= this.delayTime;
    }
}
