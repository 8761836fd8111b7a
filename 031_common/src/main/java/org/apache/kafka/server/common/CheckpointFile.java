package org.apache.kafka.server.common;

import io.confluent.kafka.availability.FilesWrapper;
import io.confluent.kafka.availability.ThreadCountersManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.kafka.common.utils.Utils;

/**
 * This class represents a utility to capture a checkpoint in a file. It writes down to the file in the below format.
 *
 * ========= File beginning =========
 * version: int
 * entries-count: int
 * entry-as-string-on-each-line
 * ========= File end ===============
 *
 * When checksum protection is enabled, a checksum line is appended after the entries and the file is
 * stored with the suffix .crc32c, while the file without checksum keeps the plain name.
 *
 * Checksum protection is off by default and can be configured by using CheckpointFileConfig.
 */
public class CheckpointFile<T> {
    private final int version;
    private final CheckpointFileConfig config;
    private final EntryFormatter<T> formatter;
    private final Object lock = new Object();

    private final Path fileWithoutCrc32cPath;
    private final Path fileWithCrc32cPath;

    public CheckpointFile(File file, int version, EntryFormatter<T> formatter) throws IOException {
        this(file, version, new CheckpointFileConfig(false), formatter);
    }

    public CheckpointFile(File file, int version, CheckpointFileConfig config, EntryFormatter<T> formatter) throws IOException {
        this.version = version;
        this.config = config;
        this.formatter = formatter;

        // Both paths share the absolute prefix; the protected one only adds ".crc32c".
        String filePathPrefix = file.toPath().toAbsolutePath().toString();
        this.fileWithCrc32cPath  = Paths.get(filePathPrefix + ".crc32c");
        this.fileWithoutCrc32cPath = Paths.get(filePathPrefix);

        // The variant for the current setting is created only when neither file exists, and an
        // existing file keeps its content.
        try {
            if (Files.exists(fileWithoutCrc32cPath) || Files.exists(fileWithCrc32cPath)) {
                // An existing file of either variant is read as it is
            } else if (config.checksumProtected()) {
                FilesWrapper.createFile(fileWithCrc32cPath);
            } else {
                FilesWrapper.createFile(fileWithoutCrc32cPath);
            }
        } catch (FileAlreadyExistsException e) {
            // An existing file is kept as it is
        }
    }

    /**
     * Updates the checksum protection setting for the file.
     * No existing file is deleted here; the file that no longer matches the setting is removed
     * on the next write or read.
     */
    public void updateChecksumProtection(boolean enable) {
        synchronized (lock) {
            config.setChecksumProtection(enable);
        }
    }

    public void write(Collection<T> entries) throws IOException {
        synchronized (lock) {
            Path tempFilePath;
            if (config.checksumProtected()) {
                // The temp name is derived from the target, so the two variants never share a temp
                // file.
                tempFilePath = Paths.get(fileWithCrc32cPath.toString() + ".tmp");
            } else {
                tempFilePath = Paths.get(fileWithoutCrc32cPath.toString() + ".tmp");
            }

            // The temp file is flushed and fsynced before the move, so the target path never
            // exposes a partially written checkpoint.
            ThreadCountersManager.wrapIOChecked(() -> {
                try (FileOutputStream fileOutputStream = new FileOutputStream(tempFilePath.toFile());
                     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8))) {
                    CheckpointWriteBuffer<T> checkpointWriteBuffer = new CheckpointWriteBuffer<>(writer, version, config, formatter);
                    checkpointWriteBuffer.write(entries);
                    writer.flush();
                    fileOutputStream.getFD().sync();
                }
            });

            // This matches the branch taken above, because updateChecksumProtection takes the same
            // lock.
            if (config.checksumProtected()) {
                Utils.atomicMoveWithFallback(tempFilePath, fileWithCrc32cPath, true);
                // The other variant is deleted only after the move succeeds. If that deletion
                // never happens, both files exist and getFileToRead picks one by the current
                // setting.
                Files.deleteIfExists(fileWithoutCrc32cPath);
            } else {
                Utils.atomicMoveWithFallback(tempFilePath, fileWithoutCrc32cPath, true);
                Files.deleteIfExists(fileWithCrc32cPath);
            }
        }
    }

    /**
     * Builds the same content as write, using the current checksum setting, in memory and without
     * touching either file.
     */
    public byte[] writeToByteArray(Collection<T> entries) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedWriter bufferedWriter = new BufferedWriter(
            new OutputStreamWriter(byteArrayOutputStream, StandardCharsets.UTF_8)
        );

        try {
            CheckpointWriteBuffer<T> checkpointWriteBuffer = new CheckpointWriteBuffer<>(bufferedWriter, version, config, formatter);
            checkpointWriteBuffer.write(entries);
            bufferedWriter.flush();
            return byteArrayOutputStream.toByteArray();    
        } finally {
            bufferedWriter.close();
        }
    }

    public List<T> read() throws IOException {
        synchronized (lock) {
            final Path file = getFileToRead();
            return ThreadCountersManager.wrapIOChecked(() -> {
                try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    CheckpointReadBuffer<T> checkpointBuffer = new CheckpointReadBuffer<>(file.toString(), reader, version, formatter);
                    return checkpointBuffer.read();
                }
            });
        }
    }

    /**
     * If only the plain file exists, it is read even when protection is on. Otherwise the .crc32c
     * path is returned even if it is missing, and newBufferedReader then throws
     * NoSuchFileException.
     */
    private Path getFileToRead() throws IOException {
        Path path;

        /* The checksum protection may have been changed since the last write, so both files can exist.
         * In that case the file that does not match the current setting is deleted.
        */
        if (fileWithoutCrc32cPath.toFile().exists() && fileWithCrc32cPath.toFile().exists()) {
            // Both files exist. The checksum protection has been flipped.
            if (config.checksumProtected()) {
                Files.deleteIfExists(fileWithoutCrc32cPath);
                path = fileWithCrc32cPath;
            } else {
                Files.deleteIfExists(fileWithCrc32cPath);
                path = fileWithoutCrc32cPath;
            }
        } else if (fileWithoutCrc32cPath.toFile().exists()) {
            path = fileWithoutCrc32cPath;
        } else {
            path = fileWithCrc32cPath;
        }

        return path;
    }

    public interface EntryFormatter<T> {
        /**
         * Returns String representation for this entry.
         */
        String toString(T entry);

        /**
         * Returns Optional containing the entry for the string representation.
         * If the formatting of the string is incorrect then it should return Optional.empty.
         */
        Optional<T> fromString(String line);
    }

    public static class CheckpointWriteBuffer<T> {
        private final BufferedWriter writer;
        private final int version;
        private final EntryFormatter<T> formatter;
        private final CheckpointFileChecksumUtils checksumUtils;

        public CheckpointWriteBuffer(BufferedWriter writer, int version, CheckpointFileConfig config, EntryFormatter<T> formatter) {
            this.writer = writer;
            this.version = version;
            this.formatter = formatter;
            this.checksumUtils = new CheckpointFileChecksumUtils(config.checksumProtected());
        }

        /**
         * A buffer built this way never writes a checksum line.
         */
        public CheckpointWriteBuffer(BufferedWriter writer, int version, EntryFormatter<T> formatter) {
            this.writer = writer;
            this.version = version;
            this.formatter = formatter;
            this.checksumUtils = new CheckpointFileChecksumUtils(false);
        }

        public void write(Collection<T> entries) throws IOException {
            writer.write(Integer.toString(version));
            writer.newLine();
            
            writer.write(Integer.toString(entries.size()));
            writer.newLine();
            // The checksum covers the version and count first, then each formatted line in
            // iteration order.
            checksumUtils.mayUpdateChecksum(version, entries.size());

            for (T entry : entries) {
                String value = formatter.toString(entry);
                writer.write(value);
                writer.newLine();
                checksumUtils.mayUpdateChecksum(value);
            }

            checksumUtils.mayWriteChecksumLine(writer);
        }
    }

    public static class CheckpointReadBuffer<T> {
        private final String location;
        private final BufferedReader reader;
        private final int version;
        private final EntryFormatter<T> formatter;
        private final CheckpointFileChecksumUtils checksumUtils;

        public CheckpointReadBuffer(String location, BufferedReader reader, int version, EntryFormatter<T> formatter) {
            this.location = location;
            this.reader = reader;
            this.version = version;
            this.formatter = formatter;
            // Checksum mode on read comes from the file name, not from the config, so a file
            // written before the setting flipped is still validated the way it was written.
            this.checksumUtils = new CheckpointFileChecksumUtils(location.endsWith(".crc32c"));
        }

        public List<T> read() throws IOException {
            String line = reader.readLine();
            // The constructor may create an empty file, so an empty file reads as no entries
            // rather than an error.
            if (line == null) {
                return List.of();
            }
            final int readVersion = toInt(line);
            if (readVersion != version) {
                throw new IOException("Unrecognised version:" + readVersion + ", expected version: " + version +
                        " in checkpoint file at: " + this.location);
            }

            line = reader.readLine();
            // A file holding only the version line also reads as no entries.
            if (line == null) {
                return List.of();
            }
            final int expectedSize = toInt(line);
            // Must feed the same values in the same order as CheckpointWriteBuffer.write, or
            // validation fails on correct files.
            checksumUtils.mayUpdateChecksum(readVersion, expectedSize);
            // A negative count makes the ArrayList constructor throw IllegalArgumentException.
            List<T> entries = new ArrayList<>(expectedSize);
            line = reader.readLine();
            // The loop stops after expectedSize entries but has already read the line that follows
            // them, so afterwards line holds that next line or null. In a checksum-protected file
            // that line is the checksum line.
            while (line != null && entries.size() < expectedSize) {
                Optional<T> maybeEntry = formatter.fromString(line);
                if (maybeEntry.isEmpty()) {
                    throw buildMalformedLineException(line);
                } else {
                    entries.add(maybeEntry.get());
                    checksumUtils.mayUpdateChecksum(line);
                }
                line = reader.readLine();
            }
            // For example, a count line of 3 followed by two entry lines fails here with "found
            // only [2]".
            if (entries.size() < expectedSize) {
                throw new IOException("Expected [" + expectedSize + "] entries in checkpoint file [" + location +
                    "], but found only [" + entries.size() + "]");
            } else {
                // Only reached once all expected entries were parsed, so the checksum covers
                // exactly the version, the count and those entry lines.
                checksumUtils.mayValidateChecksum(line);
            }
            // Reads past the line already consumed above; anything further is rejected.
            if (reader.readLine() != null) {
                throw new IOException("Checkpoint file " + location + " has more lines than expected");
            }
            return entries;
        }

        private int toInt(String line) throws IOException {
            try {
                return Integer.parseInt(line);
            } catch (NumberFormatException e) {
                throw buildMalformedLineException(line);
            }
        }

        private IOException buildMalformedLineException(String line) {
            return new IOException(String.format("Malformed line in checkpoint file [%s]: %s", location, line));
        }
    }
}
