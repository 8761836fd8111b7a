/*
 * Tests the metadata shell's snapshot command in two ways: its argument parsing, and the
 * checkpoint files it writes. The parsing checks are an output directory that must already exist
 * as a directory, a snapshot id given as offset-epoch, and a force flag that is false by default.
 * Each writing test builds a MetadataImage with a chosen highest offset and epoch and places it as
 * the root of a MetadataShellState. It then runs the handler and reads back what it printed.
 * Success means one "Wrote snapshot:" line and an existing file; failure means one line with an
 * error prefix and no file.
 */
package org.apache.kafka.shell.command;

import io.confluent.kafka.image.ConfluentKeyValueStreamsImage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.KRaftVersionRecord;
import org.apache.kafka.common.message.SnapshotHeaderRecord;
import org.apache.kafka.common.message.VotersRecord;
import org.apache.kafka.common.record.internal.FileRecords;
import org.apache.kafka.common.utils.internals.BufferSupplier;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.image.AclsImage;
import org.apache.kafka.image.BrokerReplicaExclusionsImage;
import org.apache.kafka.image.CellImage;
import org.apache.kafka.image.ClientQuotasImage;
import org.apache.kafka.image.ClusterImage;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.ConfigurationsImage;
import org.apache.kafka.image.DelegationTokenImage;
import org.apache.kafka.image.EndpointAliasesImage;
import org.apache.kafka.image.FeaturesImage;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.MetadataProvenance;
import org.apache.kafka.image.ProducerIdsImage;
import org.apache.kafka.image.ScramImage;
import org.apache.kafka.image.TenantImage;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.KafkaConfigSchema;
import org.apache.kafka.metadata.MetadataRecordSerde;
import org.apache.kafka.metadata.NoOpMetadataEncryptor;
import org.apache.kafka.raft.Batch;
import org.apache.kafka.raft.ControlRecord;
import org.apache.kafka.raft.VoterSet;
import org.apache.kafka.raft.VoterSetTest;
import org.apache.kafka.raft.internals.RecordsIterator;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.KRaftVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.common.OffsetAndEpoch;
import org.apache.kafka.shell.node.RootShellNode;
import org.apache.kafka.shell.state.MetadataShellState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SnapshotCommandHandlerTest {
    @ParameterizedTest
    @ValueSource(strings = {"--output-dir", "-o"})
    public void testSnapshotGenerationWithDefaultId(String argument) throws Exception {
        // A new temp directory with a random name keeps each run apart, so the file-exists checks
        // cannot see a file left by another test.
        Path tempDir = Files.createTempDirectory(Uuid.randomUuid().toString());

        SnapshotCommandHandler handler = newSnapshotCommandHandler(new String[] {argument, tempDir.toFile().toString()});
        // With no --snapshot-id, the expected name comes from the image: offset 9 + 1 = 10, padded
        // to 20 digits, and epoch 5, padded to 10 digits.
        MetadataImage image = imageWithMetadataVersionAndHighestOffsetAndEpoch(new OffsetAndEpoch(9L, 5));
        Path expectedPath = tempDir.resolve("00000000000000000010-0000000005.checkpoint");


        // true marks the image as complete (no faults counted), under KRaft version 0 with no
        // voter set.
        List<String> outputLines = runHandlerWithLoadedImage(handler, image, true, KRaftVersion.KRAFT_VERSION_0, Optional.empty());
        assertSuccessfulSnapshot(expectedPath, outputLines);
    }

    @Test
    public void testSnapshotGenerationWithSnapshotIdOverride() throws Exception {
        Path tempDir = Files.createTempDirectory(Uuid.randomUuid().toString());

        // The override "10001-16" is ahead of the image's 9/5, and the expected file name uses it
        // as given instead of deriving one from the image.
        SnapshotCommandHandler handler = newSnapshotCommandHandler(new String[] {"--output-dir", tempDir.toFile().toString(), "--snapshot-id", "10001-16"});
        MetadataImage image = imageWithMetadataVersionAndHighestOffsetAndEpoch(new OffsetAndEpoch(9L, 5));
        Path expectedPath = tempDir.resolve("00000000000000010001-0000000016.checkpoint");

        List<String> outputLines = runHandlerWithLoadedImage(handler, image, true, KRaftVersion.KRAFT_VERSION_0, Optional.empty());
        assertSuccessfulSnapshot(expectedPath, outputLines);
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "-f", "--force"})
    public void testSnapshotGenerationWithInvalidSnapshotIdOverride(String forceFlag) throws Exception {
        Path tempDir = Files.createTempDirectory(Uuid.randomUuid().toString());

        // The list is mutable so the force flag can be appended; the empty-string case means no
        // flag is passed.
        List<String> args = new ArrayList<>(Arrays.asList("--output-dir", tempDir.toFile().toString(), "--snapshot-id", "500-5"));
        if (!forceFlag.isEmpty()) {
            args.add(forceFlag);
        }

        // The override 500-5 has a larger offset but a smaller epoch than the image's 200/10. The
        // handler reports it invalid unless forced, and in both cases the file name would use the
        // override.
        MetadataImage image = imageWithMetadataVersionAndHighestOffsetAndEpoch(new OffsetAndEpoch(200, 10));
        Path expectedPath = tempDir.resolve("00000000000000000500-0000000005.checkpoint");
        SnapshotCommandHandler handler = newSnapshotCommandHandler(args.toArray(new String[0]));

        List<String> outputLines = runHandlerWithLoadedImage(handler, image, true, KRaftVersion.KRAFT_VERSION_0, Optional.empty());
        if (forceFlag.isEmpty()) {
            assertFailedSnapshot(expectedPath, outputLines, "Invalid snapshotId `OffsetAndEpoch[offset=500, epoch=5]`:");
        } else {
            // Force override should succeed
            assertSuccessfulSnapshot(expectedPath, outputLines);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "-f", "--force"})
    public void testSnapshotGenerationWithIncompleteLoadedImage(String forceFlag) throws Exception {
        Path tempDir = Files.createTempDirectory(Uuid.randomUuid().toString());

        List<String> args = new ArrayList<>(Arrays.asList("--output-dir", tempDir.toFile().toString()));
        if (!forceFlag.isEmpty()) {
            args.add(forceFlag);
        }

        // The derived id is 999 + 1 = 1000 with epoch 10, the name the forced run is expected to
        // write.
        MetadataImage image = imageWithMetadataVersionAndHighestOffsetAndEpoch(new OffsetAndEpoch(999, 10));
        Path expectedPath = tempDir.resolve("00000000000000001000-0000000010.checkpoint");
        SnapshotCommandHandler handler = newSnapshotCommandHandler(args.toArray(new String[0]));

        // false makes the helper count one fault in the state, which the handler treats as an
        // incomplete image and refuses unless forced.
        List<String> outputLines = runHandlerWithLoadedImage(handler, image, false, KRaftVersion.KRAFT_VERSION_0, Optional.empty());
        if (forceFlag.isEmpty()) {
            assertFailedSnapshot(expectedPath, outputLines, "Cannot generate snapshot from an incomplete image:");
        } else {
            // Force override should succeed
            assertSuccessfulSnapshot(expectedPath, outputLines);
        }
    }

    @Test
    public void testDefaultArguments() throws ArgumentParserException {
        // The parser alone is tested here: no handler is created and no file is written.
        ArgumentParser parser = newParserWithSnapshotCommandHandler();
        // An empty argument list shows the defaults: output-dir ".", no snapshot-id (null), and
        // force false.
        Namespace ns = parser.parseArgs(new String[0]);
        assertEquals(".", ns.getString("output-dir"));
        assertNull(ns.get("snapshot-id"));
        assertEquals(false, ns.getBoolean("force"));
    }

    @Test
    public void testForceArgument() throws ArgumentParserException {
        ArgumentParser parser = newParserWithSnapshotCommandHandler();

        assertEquals(true, parser.parseArgs(new String[] {"-f"}).getBoolean("force"));
        assertEquals(true, parser.parseArgs(new String[] {"--force"}).getBoolean("force"));
    }

    @Test
    public void testValidSnapshotId() throws ArgumentParserException {
        ArgumentParser parser = newParserWithSnapshotCommandHandler();
        Namespace ns = parser.parseArgs(new String[] {"--snapshot-id", "15-20"});
        // The snapshot-id argument type turns "15-20" into an OffsetAndEpoch, not a string, so the
        // value compares equal to new OffsetAndEpoch(15, 20).
        assertEquals(new OffsetAndEpoch(15, 20), ns.get("snapshot-id"));
    }

    /**
     * The cases cover a negative offset or epoch, a non-numeric part, and a missing offset, epoch
     * or separator. Each one must fail inside parseArgs.
     */
    @ParameterizedTest
    @ValueSource(strings = {"-15-20", "15--20", "15-foo", "foo-20", "foo", "15", "15-", "-20"})
    public void testInvalidSnapshotId(String invalidSnapshotId) {
        ArgumentParser parser = newParserWithSnapshotCommandHandler();

        assertThrows(
            ArgumentParserException.class,
            () -> parser.parseArgs(new String[] {"--snapshot-id", invalidSnapshotId})
        );
    }

    @Test
    public void testValidOutputDir() throws IOException, ArgumentParserException {
        Path tempDir = Files.createTempDirectory(Uuid.randomUuid().toString());

        ArgumentParser parser = newParserWithSnapshotCommandHandler();

        Namespace ns = parser.parseArgs(new String[] {"--output-dir", tempDir.toFile().toString()});
        assertEquals(tempDir.toFile().toString(), ns.getString("output-dir"));
    }

    @Test
    public void testNonExistingOutputDir() {
        ArgumentParser parser = newParserWithSnapshotCommandHandler();

        // A random UUID used as a relative path names a directory that does not exist, and the
        // parser rejects it while parsing.
        String outputDir = Uuid.randomUuid().toString();
        assertThrows(
            ArgumentParserException.class,
            () -> parser.parseArgs(new String[] {"--output-dir", outputDir})
        );
    }

    @Test
    public void testNonDirOutputDir() throws IOException {
        // An existing regular file is also rejected, so the output-dir check requires a directory
        // and not just an existing path.
        Path tempFile = Files.createTempFile(Uuid.randomUuid().toString(), ".tmp");
        ArgumentParser parser = newParserWithSnapshotCommandHandler();

        assertThrows(
                ArgumentParserException.class,
                () -> parser.parseArgs(new String[] {"--output-dir", tempFile.toFile().toString()})
        );
    }

    @Test
    public void testSnapshotSupportsKRaftVersion1() throws Exception {
        Path tempDir = Files.createTempDirectory(Uuid.randomUuid().toString());
        SnapshotCommandHandler handler = newSnapshotCommandHandler(new String[] {"--output-dir", tempDir.toFile().toString()});
        MetadataImage image = imageWithMetadataVersionAndHighestOffsetAndEpoch(new OffsetAndEpoch(9L, 5));
        Path expectedPath = tempDir.resolve("00000000000000000010-0000000005.checkpoint");
        // Voters 1, 2 and 3 come from the VoterSetTest helper. This set goes into the shell state
        // and must later come back out of the written file.
        VoterSet voterSet = VoterSet.fromMap(VoterSetTest.voterMap(IntStream.of(1, 2, 3), true));

        List<String> outputLines = runHandlerWithLoadedImage(handler, image, true, KRaftVersion.KRAFT_VERSION_1, Optional.of(voterSet));
        assertSuccessfulSnapshot(expectedPath, outputLines);

        // Opens the written checkpoint and decodes its batches with MetadataRecordSerde, to check
        // the control records the handler put at its start.
        try (
            RecordsIterator<ApiMessageAndVersion> recordItr = new RecordsIterator<>(
                FileRecords.open(expectedPath.toFile(), false),
                MetadataRecordSerde.INSTANCE,
                BufferSupplier.NO_CACHING,
                17,
                true,
                new LogContext()
            );
        ) {
            // The header, KRaft version and voters records are all expected among the control
            // records of the first batch.
            Batch<ApiMessageAndVersion> firstBatch = recordItr.next();
            List<ControlRecord> controlRecords = firstBatch.controlRecords();

            Optional<ControlRecord> snapshotHeaderOpt = controlRecords
                .stream()
                .filter(record -> record.message() instanceof SnapshotHeaderRecord)
                .findFirst();
            assertTrue(snapshotHeaderOpt.isPresent(), "SnapshotHeaderRecord not found");

            Optional<ControlRecord> kraftVersionOpt = controlRecords
                .stream()
                .filter(record -> record.message() instanceof KRaftVersionRecord)
                .findFirst();
            assertTrue(kraftVersionOpt.isPresent(), "KRaftVersionRecord not found");
            // The version written must match the state's KRAFT_VERSION_1, not a default.
            assertEquals(1, ((KRaftVersionRecord) kraftVersionOpt.get().message()).kRaftVersion());

            Optional<ControlRecord> votersRecordOpt = controlRecords
                .stream()
                .filter(record -> record.message() instanceof VotersRecord)
                .findFirst();
            assertTrue(votersRecordOpt.isPresent(), "VotersRecord not found");
            // Converting the VotersRecord back into a VoterSet and comparing checks that the
            // voters survive the write.
            assertEquals(voterSet, VoterSet.fromVotersRecord((VotersRecord) votersRecordOpt.get().message()));
        }
    }

    /**
     * Registers only the snapshot command's arguments on a standalone parser, so option validation
     * can be tested without a running shell.
     */
    private ArgumentParser newParserWithSnapshotCommandHandler() {
        ArgumentParser parser = ArgumentParsers.newArgumentParser("test-shell");
        SnapshotCommandHandler.TYPE.addArguments(parser);

        return parser;
    }

    /**
     * Parse errors come out here as ArgumentParserException, before any handler is created.
     */
    private SnapshotCommandHandler newSnapshotCommandHandler(String[] args) throws ArgumentParserException {
        ArgumentParser parser = newParserWithSnapshotCommandHandler();
        Namespace ns = parser.parseArgs(args);


        return SnapshotCommandHandler.TYPE.createHandler(ns);
    }

    private List<String> runHandlerWithLoadedImage(
        SnapshotCommandHandler handler,
        MetadataImage image,
        boolean isCompleteImage,
        KRaftVersion kraftVersion,
        Optional<VoterSet> voterSet
    ) throws Exception {
        // Handler output is captured in memory so the tests can check the exact text.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        PrintWriter out = new PrintWriter(outputStream);
        // An empty config schema is enough. The KRaft version and voter set given here are what
        // the version 1 test later finds in the file.
        MetadataShellState state = new MetadataShellState(KafkaConfigSchema.EMPTY, kraftVersion, voterSet);
        // One counted fault is how an incomplete image is simulated, and it is the state that the
        // incomplete-image tests rely on.
        if (!isCompleteImage) {
            state.numFaultsSeen().incrementAndGet();
        }
        // The handler takes the image from the state's root node, so the root must be set before
        // run.
        state.setRoot(new RootShellNode(image));
        // The error message or the confirmation is printed to out, not thrown, which is why the
        // tests check text.
        handler.run(Optional.empty(), out, state);

        // PrintWriter buffers its text, so without this flush the byte stream may be empty and
        // readLines would return no lines.
        out.flush();

        return readLines(outputStream);
    }

    /**
     * Decodes the captured bytes with the platform default charset and splits them at line breaks;
     * empty output gives an empty list.
     */
    private List<String> readLines(ByteArrayOutputStream outputStream) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        List<String> lines = new ArrayList<>();
        String line = null;
        // The loop stops at end of stream (null), and a trailing line without a newline is still
        // kept.
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }

        return lines;
    }

    private MetadataImage imageWithMetadataVersionAndHighestOffsetAndEpoch(OffsetAndEpoch highestOffsetAndEpoch) {
        // Only the provenance offset and epoch vary between tests; they set the image's highest
        // offset and epoch. Every other part is an empty sub-image or a no-op encryptor.
        return new MetadataImage(
            new MetadataProvenance(
                highestOffsetAndEpoch.offset(),
                highestOffsetAndEpoch.epoch(),
                0,
                true
            ),
            new FeaturesImage(
                Map.of(),
                MetadataVersion.MINIMUM_VERSION
            ),
            ClusterImage.EMPTY,
            TopicsImage.EMPTY,
            ConfigurationsImage.EMPTY,
            ClientQuotasImage.EMPTY,
            ProducerIdsImage.EMPTY,
            AclsImage.EMPTY,
            ClusterLinksImage.EMPTY,
            BrokerReplicaExclusionsImage.EMPTY,
            CellImage.EMPTY,
            TenantImage.EMPTY,
            ScramImage.EMPTY,
            DelegationTokenImage.EMPTY,
            NoOpMetadataEncryptor.INSTANCE,
            ConfluentKeyValueStreamsImage.EMPTY,
            EndpointAliasesImage.EMPTY
        );
    }

    private void assertSuccessfulSnapshot(Path expectedPath, List<String> outputLines) {
        // Exactly one line is allowed, so any warning printed alongside a success would fail the
        // test.
        assertEquals(1, outputLines.size());
        // The message holds the absolute path, so the relative temp path is made absolute before
        // comparing.
        assertEquals(
            "Wrote snapshot: " + expectedPath.toAbsolutePath().toFile(),
            outputLines.get(0)
        );
        // Checks that the file really exists on disk, not just that the message was printed.
        assertTrue(expectedPath.toFile().exists());
    }

    private void assertFailedSnapshot(Path expectedPath, List<String> outputLines, String errorMessagePrefix) {
        assertEquals(1, outputLines.size());
        // Only the prefix is compared because the message continues with details after the colon.
        assertTrue(outputLines.get(0).startsWith(errorMessagePrefix));
        // A rejected snapshot must leave no file at the name it would have used.
        assertFalse(expectedPath.toFile().exists());
    }
}
