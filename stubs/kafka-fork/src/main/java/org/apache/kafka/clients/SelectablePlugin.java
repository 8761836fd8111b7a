// Stand-in for SelectablePlugin of a kafka-clients fork (not in Apache kafka-clients): makes the
// Selectable that a NetworkClient sends and receives through.
package org.apache.kafka.clients;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.utils.LogContext;

public interface SelectablePlugin {

    Selectable newSelectable(Metrics metrics, String metricGrpPrefix, LogContext logContext);
}
