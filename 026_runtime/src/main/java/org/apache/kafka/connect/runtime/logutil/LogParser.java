/*
 * Collects matching lines from the connector log files under a folder. The single enum instance
 * keeps one shared filter list. Callers are expected to call resetFilters, then registerFilters
 * with the request properties, then parseLogs with the same properties. parseLogs walks the newest
 * files first and each file from its last line backwards, keeping a line only if every registered
 * filter accepts it. It stops at a fixed line cap and returns the kept lines reversed, so the
 * newest matches come out in file order.
 */
package org.apache.kafka.connect.runtime.logutil;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.huawei.cdc.common.conf.CommonConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LogParser {
    INSTANCE;

    /**
     * Caps how many of the most recently modified log files are read.
     */
    private static final int FILE_LIMIT = 7;
    /**
     * Caps the number of lines returned. Because collection starts from the newest line, the cap
     * keeps the latest matches.
     */
    private static final int LOG_LINE_LIMIT = 1000;
    private static final Logger log = LoggerFactory.getLogger(LogParser.class);

    /**
     * Shared by all callers of INSTANCE, and registerFilters only appends to it. Without
     * resetFilters between requests, filters from earlier requests stay active and duplicates pile
     * up.
     */
    List<ILogFilter> filters = new ArrayList<>();

    /**
     * Adds a TaskFilter when taskId is non-empty, and a DateFilter only when both startDate and
     * endDate are non-empty. With neither, every line passes.
     */
    public void registerFilters(Map<String, String> props){
        if (props.get("taskId") != null && !props.get("taskId").isEmpty()) {
            filters.add(new TaskFilter());
        }

        if (props.get("startDate") != null && !props.get("startDate").isEmpty() &&
                props.get("endDate") != null && !props.get("endDate").isEmpty()) {
            filters.add(new DateFilter());
        }
    }

    private File[] parseFolder( String logFolder) {
        File dir = new File(logFolder);
        // Only the file-name part of the configured log path is matched, so rolled files whose
        // names contain it are picked up too.
        String logFileName = Paths.get(CommonConfiguration.CONNECTOR_LOG_PATH).getFileName().toString();

        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.contains(logFileName);
            }
        });

        if (files != null) {
            // Newest first, so the cap below keeps the most recent files. For example, with 10
            // matches, the 7 latest are kept.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            if (files.length > FILE_LIMIT) {
                return Arrays.copyOfRange(files, 0, FILE_LIMIT);
            }
        }

        return files;
    }

    public List<String> parseLogs(Map<String, String> props) {
        String logFilePath = props.get("logPath");

        List<String> logs = new ArrayList<>();

        try {
            File[] filesList = parseFolder(logFilePath);
            // listFiles gives null when the folder cannot be listed, and an empty result is
            // returned then.
            if (filesList == null) return logs;

            for (File inputFile : filesList) {
                // Reversing puts each file's last line first, so the scan runs from newest to
                // oldest.
                List<String> lines = Lists.reverse(Files.readLines(inputFile, Charsets.UTF_8));

                for (String line : lines) {
                    boolean acceptLine = true;
                    // Checked before each line, so at most 1000 lines are kept. On reaching the
                    // cap, the list is reversed back to oldest-first order and returned.
                    if (logs.size() >= LOG_LINE_LIMIT) return Lists.reverse(logs);
                    for (ILogFilter filter : filters) {
                        if (!filter.accept(line, props)) {
                            acceptLine = false;
                            break;
                        }
                    }
                    if (acceptLine) logs.add(line);
                }
            }

        } catch (IOException e) {
            // A read failure ends the scan, but the lines gathered so far are still returned
            // below.
            log.error("Parsing Log Failed with Exception:", e);
        }

        return Lists.reverse(logs);
    }

    /**
     * Empties the shared list. Call this before registerFilters for each new request.
     */
    public void resetFilters() {
        filters.clear();
    }

}
