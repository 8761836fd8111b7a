/*
 * Accepts a log line only when the timestamp in its leading brackets falls within the inclusive
 * range set by the startDate and endDate properties. LogParser adds this filter when both
 * properties are non-empty.
 */
package org.apache.kafka.connect.runtime.logutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an error log filter.
 * Straps logs outside the specified date range.
 */
public class DateFilter implements ILogFilter{
    private static final Logger log = LoggerFactory.getLogger(DateFilter.class);
    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean accept(String logData, Map<String, String> props) {
        String startDateStr = props.get("startDate");
        String endDateStr = props.get("endDate");

        // With no leading bracket there is no timestamp to compare, so the line is rejected.
        if (!logData.startsWith("[")){
            return false;
        }

        String date = logData.substring(logData.indexOf("[")+1, logData.indexOf("]"));

        try {
            // The bounds put a dash between date and time, while the log timestamp uses a space,
            // so the two patterns differ in that one character.
            Date startDate = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").parse(startDateStr);
            Date endDate = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").parse(endDateStr);
            Date logDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);

            // Both ends are inclusive: a timestamp equal to either bound is accepted, as is one
            // strictly between them.
            if ((logDate.after(startDate) && logDate.before(endDate)) || logDate.equals(startDate) || logDate.equals(endDate)) {
                return true;
            }

        } catch (ParseException e) {
            // An unparseable bound or timestamp is logged, and the line is rejected instead of the
            // whole scan stopping.
            log.error("Parsing Date Failed with Exception:", e);
        }
        return false;
    }

    @Override
    public boolean isCondition() {
        return true;
    }

    @Override
    public void setCondition(boolean enable) {

    }
}
