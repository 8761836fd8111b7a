/*
 * Tests the LogParser singleton against files written into a temporary folder. parse builds one
 * property map, registers filters from it and then parses with the same map. reset clears the
 * filters after each test because the singleton outlives every test. The cases cover which files
 * and task lines are read and in what order, the inclusive date range, and the cap on returned
 * lines.
 */
package org.apache.kafka.connect.runtime.logutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogParserTest {

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        // The filters live on the shared INSTANCE, so without this a date range from one test
        // would still apply in the next.
        LogParser.INSTANCE.resetFilters();
    }

    private List<String> parse(String taskId, String startDate, String endDate) {
        Map<String, String> props = new HashMap<>();
        props.put("logPath", dir.toString());
        props.put("connector", "c");
        props.put("taskId", taskId);
        props.put("startDate", startDate);
        props.put("endDate", endDate);
        // registerFilters must run before parseLogs. A null date leaves that end of the range
        // open, as the first and third tests expect every matching line back.
        LogParser.INSTANCE.registerFilters(props);
        return LogParser.INSTANCE.parseLogs(props);
    }

    private void write(String name, long modified, String... lines) throws Exception {
        File file = Files.write(dir.resolve(name), List.of(lines)).toFile();
        // The modification times give each file a distinct age: connect.log.1 is older than
        // connect.log, and other.txt is the newest.
        file.setLastModified(modified);
    }

    @Test
    void taskLinesComeOldestFirstAcrossRolledFilesAndOnlyForThatTask() throws Exception {
        write("connect.log.1", 1_000_000L,
                "[2024-03-01 10:00:00,000] INFO [c|task-1] first (x)",
                "[2024-03-01 10:00:01,000] INFO [c|task-10] other task (x)");
        write("connect.log", 2_000_000L,
                "[2024-03-01 11:00:00,000] INFO [c|task-1|offsets] second (x)",
                "[2024-03-01 11:00:01,000] INFO [c|task-2] other task (x)",
                "[2024-03-01 11:00:02,000] INFO [c|task-1] third (x)");
        // other.txt is the newest file and names task-1, yet the expected list leaves its line
        // out, so only files named like connect.log are read.
        write("other.txt", 3_000_000L, "[2024-03-01 12:00:00,000] INFO [c|task-1] not a log file (x)");

        // task-10 must not match task-1, but a longer context such as task-1|offsets does. Lines
        // from the older rolled file come first.
        assertEquals(List.of("[2024-03-01 10:00:00,000] INFO [c|task-1] first (x)",
                "[2024-03-01 11:00:00,000] INFO [c|task-1|offsets] second (x)",
                "[2024-03-01 11:00:02,000] INFO [c|task-1] third (x)"), parse("1", null, null));
    }

    @Test
    void dateFilterKeepsTheInclusiveRangeAndDropsUndatedLines() throws Exception {
        // The stack-frame line has no leading timestamp, so with a date range set it is dropped
        // even though it names task-0.
        write("connect.log", 1_000_000L,
                "[2024-03-01 09:59:59,999] INFO [c|task-0] before (x)",
                "[2024-03-01 10:00:00,000] INFO [c|task-0] at start (x)",
                "\tat some.Frame([c|task-0])",
                "[2024-03-01 10:30:00,000] INFO [c|task-0] inside (x)",
                "[2024-03-01 11:00:00,500] INFO [c|task-0] at end (x)",
                "[2024-03-01 11:00:01,000] INFO [c|task-0] after (x)");

        // Both bounds are inclusive. The line exactly at the start is kept, a line half a second
        // past the end second is still kept, and the line a full second later is dropped.
        assertEquals(List.of("[2024-03-01 10:00:00,000] INFO [c|task-0] at start (x)",
                "[2024-03-01 10:30:00,000] INFO [c|task-0] inside (x)",
                "[2024-03-01 11:00:00,500] INFO [c|task-0] at end (x)"),
                parse("0", "2024-03-01-10:00:00", "2024-03-01-11:00:00"));
        // A range on the following day matches nothing in the file and yields an empty list, not
        // an error.
        assertEquals(List.of(), parse("0", "2024-03-02-10:00:00", "2024-03-02-11:00:00"));
    }

    @Test
    void atMostTheLineLimitIsReturnedAndAMissingFolderGivesNoLines() throws Exception {
        String[] lines = new String[1200];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "[2024-03-01 10:00:00,000] INFO [c|task-0] line " + i + " (x)";
        }
        write("connect.log", 1_000_000L, lines);

        List<String> parsed = parse("0", null, null);
        // 1200 lines are written and 1000 come back, with the file's last line last, so the cap
        // keeps the newest lines.
        assertEquals(1000, parsed.size());
        assertEquals(lines[1199], parsed.get(999));
        // A folder that does not exist gives an empty list. This call also skips registerFilters,
        // so parseLogs works without filters being registered first.
        assertEquals(List.of(), LogParser.INSTANCE.parseLogs(Map.of("logPath", dir.resolve("missing").toString())));
    }
}
