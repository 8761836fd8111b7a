/*
 * Tests how BrokerTopicMetrics names its Yammer MBeans in the shared default registry, based on
 * the topic name and the fourth constructor flag. Each tag test builds one instance, marks its
 * bytes-in meter, then scans the registry's MBean names by substring for expected and forbidden
 * tags, closing the instance in a finally block. Another test checks that only the no-argument
 * instance records the produce max record size histogram and that close removes it. Since every
 * instance shares one global registry, tearDown clears BrokerTopicMetrics entries between tests.
 */
package org.apache.kafka.storage.log.metrics;

import com.yammer.metrics.core.MetricName;

import org.apache.kafka.server.metrics.KafkaYammerMetrics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class BrokerTopicMetricsTest {

    @AfterEach
    public void tearDown() {
        // Iterates every registered name, including ones a test failed to close, so later tests
        // start without stale MBeans of this type.
        for (MetricName name : KafkaYammerMetrics.defaultRegistry().allMetrics().keySet()) {
            if (name.getMBeanName().contains("type=BrokerTopicMetrics")) {
                KafkaYammerMetrics.defaultRegistry().removeMetric(name);
            }
        }
    }

    @Test
    public void testCpcEnabledWithLkcPrefixedTopic() {
        BrokerTopicMetrics metrics = new BrokerTopicMetrics("lkc-abc123_orders", false, false, true);
        try {
            metrics.bytesInRate().mark();
            // Expects both tenant tags to be added alongside the untouched prefixed topic when the
            // fourth flag is true and the name has an lkc- prefix and an underscore.
            assertTrue(hasMBeanWithTags("BytesInPerSec",
                "topic=lkc-abc123_orders", "tenant-topic=orders", "tenant=lkc-abc123"),
                "CPC-enabled metric should keep the prefixed topic and add tenant-topic + tenant tags");
            // The leading comma keeps this from matching the tenant-topic=orders tag, which also
            // contains the text topic=orders.
            assertFalse(hasMBeanWithTag("BytesInPerSec", ",topic=orders"),
                "topic must be the full prefixed name, not the stripped 'orders'");
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testCpcEnabledWithInternalTopic() {
        BrokerTopicMetrics metrics = new BrokerTopicMetrics("__consumer_offsets", false, false, true);
        try {
            metrics.bytesInRate().mark();
            assertTrue(hasMBeanWithTag("BytesInPerSec", "topic=__consumer_offsets"),
                "Internal topic should keep original name");
            // The text tenant= does not occur inside tenant-topic=, so this check looks only for
            // the tenant tag itself.
            assertFalse(hasMBeanWithTags("BytesInPerSec", "tenant="),
                "Internal topic should NOT have tenant tag");
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testCpcDisabledKeepsPrefix() {
        BrokerTopicMetrics metrics = new BrokerTopicMetrics("lkc-abc123_orders", false, false, false);
        try {
            metrics.bytesInRate().mark();
            assertTrue(hasMBeanWithTag("BytesInPerSec", "topic=lkc-abc123_orders"),
                "CPC-disabled metric should keep full prefixed topic name");
            assertFalse(hasMBeanWithTags("BytesInPerSec", "tenant="),
                "CPC-disabled metric should NOT have tenant tag");
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testCpcEnabledWithTopicWithoutDelimiter() {
        // No underscore follows the prefix, so no tenant can be split off and the name is left as
        // it is.
        BrokerTopicMetrics metrics = new BrokerTopicMetrics("lkc-nounderscore", false, false, true);
        try {
            metrics.bytesInRate().mark();
            assertTrue(hasMBeanWithTag("BytesInPerSec", "topic=lkc-nounderscore"),
                "Topic without delimiter should keep original name");
            assertFalse(hasMBeanWithTags("BytesInPerSec", "tenant="),
                "Topic without delimiter should NOT have tenant tag");
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testCpcEnabledWithNonLkcTopic() {
        BrokerTopicMetrics metrics = new BrokerTopicMetrics("my-topic", false, false, true);
        try {
            metrics.bytesInRate().mark();
            assertTrue(hasMBeanWithTag("BytesInPerSec", "topic=my-topic"),
                "Non-lkc topic should keep original name");
            assertFalse(hasMBeanWithTags("BytesInPerSec", "tenant="),
                "Non-lkc topic should NOT have tenant tag");
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testProduceMaxRecordSizeInBytesIsBrokerLevelOnly() {
        // The no-argument constructor builds the broker-wide instance, the only kind that accepts
        // produce max record size values.
        BrokerTopicMetrics brokerMetrics = new BrokerTopicMetrics();
        try {
            brokerMetrics.recordProduceMaxRecordSize(123);
            assertEquals(1L, brokerMetrics.produceMaxRecordSize().count());
            // A single recorded value of 123 makes it both the count of one and the histogram
            // maximum.
            assertEquals(123.0, brokerMetrics.produceMaxRecordSize().max());
            assertTrue(hasMBeanWithTags("ProduceMaxRecordSizeInBytes"),
                "Broker-level metrics should register the produce max record size histogram");
        } finally {
            brokerMetrics.close();
        }
        // Runs after close, so it passes only if close removed the histogram from the registry.
        assertFalse(hasMBeanWithTags("ProduceMaxRecordSizeInBytes"),
            "Histogram should be deregistered on close");

        BrokerTopicMetrics topicMetrics = new BrokerTopicMetrics("my-topic", false, false, false);
        try {
            // Per-topic instances reject the call outright rather than ignoring the value.
            assertThrows(UnsupportedOperationException.class, () -> topicMetrics.recordProduceMaxRecordSize(1),
                "Per-topic metrics should not expose the produce max record size histogram");
        } finally {
            topicMetrics.close();
        }
    }

    /**
     * Returns true if any BrokerTopicMetrics MBean name contains name= plus metricName and every
     * given tag as a substring. With no tags, the loop is skipped and any matching metric name
     * counts.
     */
    private boolean hasMBeanWithTags(String metricName, String... tags) {
        return KafkaYammerMetrics.defaultRegistry().allMetrics().keySet().stream()
            .anyMatch(name -> {
                String mBean = name.getMBeanName();
                if (mBean.contains("type=BrokerTopicMetrics") && mBean.contains("name=" + metricName)) {
                    for (String tag : tags) {
                        if (!mBean.contains(tag)) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            });
    }

    /**
     * Single-tag shorthand that forwards to the varargs check with the same matching rules.
     */
    private boolean hasMBeanWithTag(String metricName, String tag) {
        return hasMBeanWithTags(metricName, tag);
    }
}
