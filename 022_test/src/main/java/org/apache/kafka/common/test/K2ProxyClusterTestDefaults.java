/*
 * Bundles cluster-test defaults into one annotation, so a test class can use it to run against the
 * K2PROXY cluster type. The defaults set replication factor 1 and one offsets partition, leave log
 * retention unlimited by time and size (-1), and switch off cluster linking, security event
 * logging and telemetry reporting.
 */
package org.apache.kafka.common.test;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.kafka.common.test.api.ClusterConfigProperty;
import org.apache.kafka.common.test.api.ClusterTestDefaults;
import org.apache.kafka.common.test.api.Type;

@Retention(RetentionPolicy.RUNTIME)
@Inherited
@ClusterTestDefaults(
    types = {Type.K2PROXY},
    serverProperties = {
        @ClusterConfigProperty(key = "offsets.topic.num.partitions",    value = "1"),
        @ClusterConfigProperty(key = "offsets.topic.replication.factor", value = "1"),
        @ClusterConfigProperty(key = "confluent.cluster.link.enable", value = "false"),
        @ClusterConfigProperty(key = "confluent.security.event.logger.enable", value = "false"),
        @ClusterConfigProperty(key = "log.retention.ms", value = "-1"),
        @ClusterConfigProperty(key = "log.retention.bytes", value = "-1"),
        @ClusterConfigProperty(key = "confluent.reporters.telemetry.auto.enable", value = "false"),
        @ClusterConfigProperty(key = "confluent.metrics.reporter.topic.replicas", value = "1"),
        @ClusterConfigProperty(key = "confluent.license.topic.replication.factor", value = "1"),
        }
)
public @interface K2ProxyClusterTestDefaults {}
