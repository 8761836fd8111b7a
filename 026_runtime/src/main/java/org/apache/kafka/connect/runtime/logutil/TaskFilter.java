/*
 * Keeps only log lines tagged with the requested connector and task. accept looks for the
 * bracketed context "[connector|task-N]" or its open form "[connector|task-N|" built from the
 * connector and taskId properties. LogParser registers this filter when taskId is non-empty.
 */
package org.apache.kafka.connect.runtime.logutil;

import java.util.Map;

/**
 * This class is an error log filter.
 * Collects log of the specific task
 */
public class TaskFilter implements ILogFilter{

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean accept(String logData, Map<String, String> props) {
        String connector = props.get("connector");
        String  task = props.get("taskId");
        // The two forms cover a tag that closes right after the task number and one followed by
        // more context. The trailing delimiter stops task-1 from matching task-10.
        return logData.contains("[" + connector + "|task-" + task + "]") || logData.contains("[" + connector + "|task-" + task + "|");
    }

    @Override
    public boolean isCondition() {
        // Returns a fixed value, and setCondition below does not change it.
        return false;
    }

    @Override
    public void setCondition(boolean enable) {

    }

}
