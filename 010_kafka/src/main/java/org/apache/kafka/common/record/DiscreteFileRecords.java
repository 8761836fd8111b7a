/*
 * Presents several FileRecords as one record set. The constructor sums the members' byte sizes
 * into a single total, and close releases each member in list order. Deep iteration goes through
 * one shared Iterable that asks deepIterator for a new iterator on every call.
 */
package org.apache.kafka.common.record;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.GatheringByteChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DiscreteFileRecords extends AbstractRecords implements Closeable {
    /**
     * Total bytes of all members, summed once at construction; nothing in this class changes it
     * afterwards.
     */
    private final AtomicInteger size;
    private final List<FileRecords> fileRecordsList;

    private final Iterable<LogEntry> deepEntries = new Iterable<LogEntry>() {
        @Override
        public Iterator<LogEntry> iterator() {
            return deepIterator();
        }
    };

    /**
     * The list is kept as given, not copied. For example, members of 100 and 250 bytes give a size
     * of 350.
     */
    public DiscreteFileRecords(List<FileRecords> fileRecordsList) throws IOException {
        this.size = new AtomicInteger();
        this.fileRecordsList = fileRecordsList;

        for (FileRecords fileRecords : fileRecordsList) {
            size.addAndGet(fileRecords.sizeInBytes());
        }
    }

    @Override
    public int sizeInBytes() {
        return size.get();
    }


    @Override
    public void close() throws IOException {
        for (FileRecords fileRecords: fileRecordsList) {
            fileRecords.close();
        }
    }


    public List<FileRecords> fileRecordsList() {
        return fileRecordsList;
    }

    @Override
    public long writeTo(GatheringByteChannel destChannel, long offset, int length) throws IOException {
        return 0;
    }

    @Override
    public Iterable<FileLogInputStream.FileChannelLogEntry> shallowEntries() {
        return null;
    }

    @Override
    public Iterable<LogEntry> deepEntries() {
        return deepEntries;
    }

    private Iterator<LogEntry> deepIterator() {
        return null;
    }

}
