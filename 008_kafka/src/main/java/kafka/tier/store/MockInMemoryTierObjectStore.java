/*
 * Keeps tiered-storage objects in a JVM-wide in-memory map, keyed by object path, so code that
 * tiers segments can run without a real bucket. Each key holds a deque of uploaded versions with
 * the newest first. Uploads push to the front and segment deletes push a shared delete marker.
 * Plain reads and existence checks look at the front entry unless a version is named. Segment
 * uploads go through putSegment, which stores either one combined object or one object per
 * fragment, and may tag data with a data key from a mock key manager that getObject later checks.
 * Public hook functions force retriable or checksum failures at chosen points, and per-instance
 * maps record which fragments were uploaded and their checksums.
 */
package kafka.tier.store;

import io.confluent.kafka.storage.checksum.ChecksumInfo;
import io.confluent.kafka.storage.checksum.E2EChecksumStore;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.CombinedObjectStream;
import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.ThrottledSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kafka.server.ReplicaManager;
import kafka.tier.exceptions.E2EChecksumInvalidException;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.encryption.CleartextDataKey;
import kafka.tier.store.encryption.DataEncryptionKeyHolder;
import kafka.tier.store.encryption.GcsSingleTenantMetadata;
import kafka.tier.store.encryption.KeySha;
import kafka.tier.store.encryption.MockDedicatedTenantAwareEncryptionKeyManager;
import kafka.tier.store.encryption.TenantAwareEncryptionKeyManager;
import kafka.tier.store.objects.CompactedSegmentUpload;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.ByteBufferInputStream;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.apache.kafka.server.util.KafkaScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function3;

/**
 * Instances share KEY_TO_BLOB, so two stores see each other's data; only keyPrefix, which keyPath
 * prepends to every key, keeps them apart.
 */
public class MockInMemoryTierObjectStore
        extends TierObjectStore
        implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(MockInMemoryTierObjectStore.class);
    /**
     * One shared marker object stands for every deletion; most checks compare it by identity (==),
     * while listObject compares its version id string. Its data is null.
     */
    public static UploadedObject deleteMarker = new UploadedObject(new HashMap<String, String>(),
            null, null, new VersionInformation("delete-marker"), System.currentTimeMillis());

    private final MockInMemoryTierObjectStoreConfig config;
    private final String keyPrefix;
    /**
     * Consulted before each fragment fetch; returning true makes getObjectStoreFragment throw a
     * retriable exception, and setting it to null disables the check.
     */
    public Function<FragmentType, Boolean> throwOnFragmentFetchCondition = fragmentType -> false;
    /**
     * Failure hook keyed by an operation label (such as "putObject" or "E2EChecksumValidation"),
     * the object metadata and the object type; null, the default, disables it.
     */
    public Function3<String, ObjectStoreMetadata, ObjectType,
            Boolean> throwOnCondition = null;
    /**
     * Polled at the start of every listObject call; unlike the other hooks it is not null-checked.
     */
    public Supplier<Boolean> throwOnListCondition = () -> false;

    /**
     * Static, so every instance in the JVM shares it. It maps a full key path to its versions,
     * newest first; a key is removed entirely only by deleteVersions or clearForClusterId.
     */
    private static final ConcurrentHashMap<String, ConcurrentLinkedDeque<UploadedObject>> KEY_TO_BLOB =
            new ConcurrentHashMap<>();

    @Override
    public String keyPrefix() {
        return keyPrefix;
    }

    /**
     * Per-instance count of fragment uploads by type, read through fragmentCount;
     * clearForClusterId does not reset it.
     */
    private final ConcurrentHashMap<FragmentType, Integer> fragmentCounts = new ConcurrentHashMap<>();
    private final MockDedicatedTenantAwareEncryptionKeyManager encryptionKeyManager;
    private final Optional<E2EChecksumStore> checksumStoreOpt;
    /**
     * Holds the latest checksum seen per fragment type; a later upload of the same type overwrites
     * the earlier one.
     */
    private final ConcurrentHashMap<FragmentType, ChecksumInfo> checksums = new ConcurrentHashMap<>();

    /**
     * Wraps a stream over a copy of the requested byte range; close discards any IOException from
     * that stream.
     */
    private static class MockInMemoryTierObjectStoreResponse implements TierObjectStoreResponse {
        private final InputStream inputStream;

        MockInMemoryTierObjectStoreResponse(final InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public void close() {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * One stored version of a key. equals and hashCode leave out metadata, so two versions with
     * equal data key, data, version and timestamp compare equal even if their metadata maps
     * differ.
     */
    public static class UploadedObject {
        final HashMap<String, String> metadata;
        final CleartextDataKey cleartextDataKey;
        final byte[] data;
        VersionInformation versionInfo;
        /**
         * Not final, but nothing in this file reassigns versionInfo or timestamp after
         * construction.
         */
        long timestamp;

        private UploadedObject(HashMap<String, String> metadata,
                               CleartextDataKey cleartextDataKey,
                               byte[] data,
                               VersionInformation versionInfo,
                               long timestamp) {
            this.metadata = metadata;
            this.cleartextDataKey = cleartextDataKey;
            this.data = data;
            this.versionInfo = versionInfo;
            this.timestamp = timestamp;
        }

        public String getVersionId() {
            return versionInfo.getVersionId();
        }

        boolean encrypted() {
            // An object counts as encrypted when it was uploaded with a data key holder; getObject
            // refuses to return such an object when the caller passes zeroed opaque data.
            return cleartextDataKey != null;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            UploadedObject that = (UploadedObject) o;
            return timestamp == that.timestamp
                    && Objects.equals(cleartextDataKey, that.cleartextDataKey)
                    && Arrays.equals(data, that.data)
                    && Objects.equals(versionInfo, that.versionInfo);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(cleartextDataKey, versionInfo, timestamp);
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }
    }

    public MockInMemoryTierObjectStore(Time time,
                                       MockInMemoryTierObjectStoreConfig config) {
        // The shorter constructors pass null metrics and/or an empty checksum store to the full
        // constructor.
        this(time, null, config, Optional.empty());
    }

    public MockInMemoryTierObjectStore(Time time,
                                       MockInMemoryTierObjectStoreConfig config,
                                       Optional<E2EChecksumStore> checksumStoreOpt) {
        this(time, null, config, checksumStoreOpt);
    }

    public MockInMemoryTierObjectStore(Time time, Metrics metrics,
                                       MockInMemoryTierObjectStoreConfig config) {
        this(time, metrics, config, Optional.empty());
    }

    public MockInMemoryTierObjectStore(Time time, Metrics metrics,
                                       MockInMemoryTierObjectStoreConfig config,
                                       Optional<E2EChecksumStore> checksumStoreOpt) {
        // The prefix comes from the config and is prepended by keyPath to every key this instance
        // writes or reads.
        this.config = config;
        this.keyPrefix = config.prefix;
        // Each instance gets its own key manager, so keys registered through one store are not
        // seen by another, even though the object data is shared.
        this.encryptionKeyManager = new MockDedicatedTenantAwareEncryptionKeyManager(new GcsSingleTenantMetadata("keyId"),
                new KafkaScheduler(1, true, "mock-obj-store-", false), time, metrics);
        // When empty, updateChecksums records nothing.
        this.checksumStoreOpt = checksumStoreOpt;
    }


    /**
     * Builds on getStored, so deleted keys are left out, and the filter drops keys under other
     * prefixes.
     */
    public List<String> getStoredKeys() {
        // only return keys that belongs to this prefix
        return getStored().keySet().stream().filter(k -> k.startsWith(keyPrefix)).collect(Collectors.toList());
    }


    /**
     * Returns 0 for a type never uploaded, never null.
     */
    public Integer fragmentCount(FragmentType fragmentType) {
        return fragmentCounts.getOrDefault(fragmentType, 0);
    }

    /**
     * Returns the live map, not a copy, so callers see later updates.
     */
    public ConcurrentHashMap<FragmentType, ChecksumInfo> getChecksums() {
        return checksums;
    }

    private boolean shouldThrow(String method, ObjectStoreMetadata metadata, ObjectType objectType) {
        // A null hook means no injected failure; a non-null hook decides per call from the label,
        // metadata and type.
        return throwOnCondition != null && throwOnCondition.apply(method, metadata, objectType);
    }

    /**
     * Returns all keys and their most recently uploaded version of data.
     *  @return map from key path to byte array
     */
    public ConcurrentHashMap<String, byte[]> getStored() {
        // Unlike getStoredKeys, this covers every prefix in the shared map. A key whose front
        // entry is the delete marker is skipped.
        ConcurrentHashMap<String, byte[]> returnMap = new ConcurrentHashMap<>();
        // the first entry of each deque is the latest uploaded version.
        for (Map.Entry<String, ConcurrentLinkedDeque<UploadedObject>> entry : KEY_TO_BLOB.entrySet()) {
            // we might have marked this as deleted, so lets not return this entry
            if (!entry.getValue().isEmpty() && entry.getValue().getFirst() != deleteMarker) {
                returnMap.put(entry.getKey(), entry.getValue().getFirst().data);
            }
        }
        return returnMap;
    }

    /**
     * Generate new version id
     *
     * @return new version id
     */
    private String generateVersion() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        String digits = "0123456789";
        String lettersAndDigits = letters + digits;
        // Each id is 1024 characters drawn from the 62 letters and digits, so it can never equal
        // the marker's "delete-marker" id, which has a hyphen.
        Random random = new Random();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 1024; i++) {
            b.append(lettersAndDigits.charAt(random.nextInt(lettersAndDigits.length())));
        }
        return b.toString();
    }

    /**
     * Get backend for this tier object store.
     *
     * @return backend type
     */
    @Override
    public Backend getBackend() {
        return Backend.Mock;
    }

    /**
     * List objects in this tier object store.
     * Returns all keys that start with the given key prefix.
     *
     * @param keyPrefix key prefix
     * @return map from key to its versions
     */
    @Override
    public Map<String, List<VersionInformation>> listObject(String keyPrefix,
                                                            boolean getVersionInfo) {
        // The hook fires before any keys are read.
        if (throwOnListCondition.get()) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }
        // The keyPrefix parameter shadows the field, so the match uses the caller's prefix, not
        // this instance's.
        Map<String, List<VersionInformation>> blobKeysToVersions = new HashMap<>();
        for (Map.Entry<String, ConcurrentLinkedDeque<UploadedObject>> entry : KEY_TO_BLOB.entrySet()) {
            final String blobKey = entry.getKey();
            if (!blobKey.startsWith(keyPrefix)) {
                continue;
            }
            ConcurrentLinkedDeque<UploadedObject> uploadedObjects = entry.getValue();
            LinkedList<VersionInformation> versionInformation = new LinkedList<>();
            // With version info, every entry is listed, delete markers included, so a deleted key
            // still appears. Without it, a key whose latest entry is the marker is skipped and the
            // others map to an empty list. For example, a deque of [marker, v2, v1] lists as
            // [delete-marker, v2, v1] in the first case and is absent in the second.
            if (getVersionInfo) {
                uploadedObjects.forEach(blobWithMetadata -> versionInformation.add(blobWithMetadata.versionInfo));
                blobKeysToVersions.put(blobKey, versionInformation);
            } else if (!uploadedObjects.getFirst().getVersionId().equals("delete-marker")) {
                // only add this blobKey if the first entry is not a delete marker
                blobKeysToVersions.put(blobKey, versionInformation);
            }
        }

        return blobKeysToVersions;
    }

    /**
     * Get a fragment of a Tiered Log Segment.
     *
     * @param relativeByteOffsetStart - relative 0-indexed start offset of fragment to fetch
     * @param relativeByteOffsetEndExclusive - relative 0-indexed end offset fragment to fetch.
     * @return Fetch Response.
     * @throws IOException Should throw a IOException when the underlying InputStream throws an IOException.
     */
    @Override
    public TierObjectStoreResponse getObjectStoreFragment(ObjectStoreMetadata objectMetadata,
                                                          FragmentType fragmentType,
                                                          Long relativeByteOffsetStart,
                                                          Long relativeByteOffsetEndExclusive,
                                                          VersionInformation versionInformation) throws IOException {
        // The mocked failure replaces the fetch entirely; otherwise the superclass resolves the
        // fragment, which ends in getObject here.
        if (throwOnFragmentFetchCondition != null && throwOnFragmentFetchCondition.apply(fragmentType)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }
        return super.getObjectStoreFragment(objectMetadata, fragmentType, relativeByteOffsetStart,
                relativeByteOffsetEndExclusive, versionInformation);
    }

    @Override
    public TierObjectStoreResponse getObject(ObjectStoreMetadata objectMetadata,
                                             ObjectType objectType,
                                             Long byteOffsetStart,
                                             Long byteOffsetEndExclusive,
                                             VersionInformation versionInformation) throws TierObjectStoreRetriableException {

        // A named version is looked up below, but only after this check that the key has entries.
        String key = keyPath(objectMetadata, objectType);
        ConcurrentLinkedDeque<UploadedObject> uploadedObjectLinkedList = KEY_TO_BLOB.get(key);
        // A delete marker at the front hides the key only when no version is requested; a named
        // version can still be read after the key is deleted.
        if (uploadedObjectLinkedList == null || uploadedObjectLinkedList.isEmpty() ||
                (versionInformation == null && uploadedObjectLinkedList.getFirst() == deleteMarker)) {
            throw new TierObjectStoreRetriableException(String.format("Key not found: %s", key));
        }

        // just return first entry if no version is requested.
        UploadedObject uploadedObject = versionInformation != null ?
                KEY_TO_BLOB.get(key).stream()
                        .filter(obj -> Objects.equals(obj.getVersionId(), versionInformation.getVersionId()))
                        .findFirst().orElseThrow(() -> new TierObjectStoreRetriableException(
                                String.format("Key version not found: %s", key))) : uploadedObjectLinkedList.getFirst();

        // The stored array is only read from here; the response gets a copy of the range.
        byte[] blob = uploadedObject.data;

        // Non-zeroed opaque data carries the raw bytes of a key SHA naming the data key used at
        // upload; the checks below require the stored object to hold that same key.
        if (!objectMetadata.opaqueData().equals(OpaqueData.ZEROED)) {
            final KeySha keySha = KeySha.fromRawBytes(objectMetadata.opaqueData().intoByteArray());
            if (!(objectMetadata instanceof ObjectMetadata)) {
                throw new IllegalStateException(String.format("For ObjectType %s or %s expected an instance of "
                                + "ObjectMetadata to be supplied, but received: %s", ObjectType.SEGMENT,
                        ObjectType.SEGMENT_WITH_METADATA, objectMetadata.getClass()));
            }
            // The logical cluster id scopes the key lookup in the manager to the partition's
            // tenant.
            final String logicalClusterId =
                    encryptionKeyManager.maybeGetLogicalClusterId(((ObjectMetadata) objectMetadata).topicIdPartition());
            DataEncryptionKeyHolder holder =
                    encryptionKeyManager.key(logicalClusterId, keySha);
            if (holder == null) {
                // no key loaded yet: register it from the uploaded object's metadata
                final DataEncryptionKeyHolder registeredKeyHolder =
                        encryptionKeyManager
                                .registerKeyFromObjectMetadata(logicalClusterId, uploadedObject.metadata);
                // Registration reads the key from the stored object's metadata, so a differing SHA
                // means the object was written with another key than the caller named.
                if (!registeredKeyHolder.keySha.equals(keySha)) {
                    throw new IllegalStateException("key sha does not match");
                }

                holder = registeredKeyHolder;
            }

            // Even a key found in the manager must equal the one recorded on the object; otherwise
            // the read fails as if decryption had failed.
            if (!holder.cleartextDataKey.equals(uploadedObject.cleartextDataKey)) {
                throw new IllegalStateException("decryption failed, decrypted data keys do not match");
            }
        } else if (uploadedObject.encrypted()) {
            // Zeroed opaque data means the caller expects plaintext, so an object stored with a
            // data key cannot be returned.
            throw new IllegalStateException("tried to download an encrypted object without OpaqueData");
        }

        // A missing start means 0, a missing end means the end of the blob, and an end past the
        // blob is clamped. For a 100-byte blob, start 10 and end 50 copy 40 bytes; start 10 and no
        // end copy 90.
        int start = (byteOffsetStart != null) ? byteOffsetStart.intValue() : 0;
        int end = (int) Math.min(byteOffsetEndExclusive != null ? byteOffsetEndExclusive.longValue() :
                Long.MAX_VALUE, blob.length);

        int byteBufferSize = end - start;
        // The range is copied into a fresh buffer and flipped so the stream reads from its first
        // byte.
        final ByteBuffer buf = ByteBuffer.allocate(byteBufferSize);
        buf.put(blob, start, byteBufferSize);
        buf.flip();

        return new MockInMemoryTierObjectStoreResponse(new ByteBufferInputStream(buf));
    }

    @Override
    public ByteBuffer getSnapshot(ObjectStoreMetadata metadata,
                                  FragmentType fragmentType,
                                  int estimatedBufferSize) {
        // Only the three snapshot fragment types are accepted; this check is outside the try, so
        // its IllegalArgumentException is not wrapped.
        if (fragmentType != FragmentType.TIER_PARTITION_STATE_METADATA_SNAPSHOT
                && fragmentType != FragmentType.TIER_STATE_SNAPSHOT
                && fragmentType != FragmentType.PRODUCER_STATE) {
            throw new IllegalArgumentException("getSnapshot does not support the given fragmentType: " + fragmentType);
        }

        // Any failure in the fetch or the read, including the mocked fetch hook, is rethrown as a
        // retriable exception with the cause attached; try-with-resources closes the response
        // either way.
        try (final TierObjectStoreResponse response = getObjectStoreFragment(metadata, fragmentType)) {
            return ByteBuffer.wrap(Utils.readFullyToArray(response.getInputStream(), estimatedBufferSize));
        } catch (Exception e) {
            throw new TierObjectStoreRetriableException("Encountered an exception when fetching snapshot from "
                    + "object store.", e);
        }
    }

    /**
     * Prepares to upload a tiered message segment by performing any key management actions like rotating keys
     * and preparing to garbage collect key erasure metadata.
     * @throws TierObjectStoreRetriableException for any retriable exceptions
     * @param topicIdPartition
     * @return The key holder info
     */
    @Override
    public ByokKeyHolder prepPutSegment(TopicIdPartition topicIdPartition)
            throws TierObjectStoreRetriableException {
        // Key selection is delegated to the shared BYOK helper, given this instance's mock key
        // manager.
        return TierObjectStoreByokUtils.getByokKeyHolderForTopicIdPartition(
                topicIdPartition, Optional.of(encryptionKeyManager), log);
    }

    @Override
    public Optional<TenantAwareEncryptionKeyManager> initMultiTenantEncryptionSupport(
            MultiTenantMetadata multiTenantMetadata,
            ReplicaManager replicaManager
    ) {
        // Always empty; this store uses only the key manager built in its constructor.
        return Optional.empty();
    }

    private void incrementFragmentCount(FragmentType fragmentType) {
        // compute updates each type atomically, so concurrent uploads do not lose counts; the
        // first upload of a type starts at 1.
        fragmentCounts.compute(
                fragmentType,
                (key, integer) -> integer == null ? 1 : integer + 1
        );
    }

    private DataEncryptionKeyHolder getDataEncryptionKeyHolder(ObjectMetadata objectMetadata) {
        // Zeroed opaque data marks an unencrypted upload; returning null makes upload store no
        // data key and empty metadata.
        if (objectMetadata.opaqueData().equals(OpaqueData.ZEROED)) {
            return null;
        }
        final KeySha keySha = KeySha.fromRawBytes(objectMetadata.opaqueData().intoByteArray());
        final String logicalClusterId = encryptionKeyManager.maybeGetLogicalClusterId(objectMetadata.topicIdPartition());
        DataEncryptionKeyHolder holder =
                encryptionKeyManager.key(logicalClusterId, keySha);
        // Unlike getObject, the upload path does not register a missing key; the key must already
        // be loaded in the manager, or the upload fails as fatal.
        if (holder == null) {
            throw new TierObjectStoreFatalException(
                    String.format("no data encryption key holder on upload for '%s'", keySha));
        }
        return holder;
    }

    private void updateChecksums(FragmentType type, File file) {
        // Checksums are looked up by the file's absolute path; a file with no entry, or no
        // checksum store, leaves any earlier value for that type in place.
        checksumStoreOpt.flatMap(
                checksumStore -> checksumStore.store().get(file.getAbsolutePath())
        ).ifPresent(checksumInfo -> {
            checksums.put(type, checksumInfo);
        });
    }

    private void putSegmentAsCombinedObject(TierSegmentUpload<?> tierSegmentUpload) throws IOException {
        // Resolving the key first means a missing key fails before anything is stored.
        DataEncryptionKeyHolder keyHolder = getDataEncryptionKeyHolder(tierSegmentUpload.objectMetadata());
        String combinedObjectKeyPath = keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA);
        try (final CombinedObjectStream combinedObjectStream = tierSegmentUpload.makeCombinedObjectStream()) {
            // The object is held in a Java array, whose length is an int, so larger objects are
            // refused before any bytes are read.
            if (combinedObjectStream.length() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "MockInMemoryTierObjectStore does not support storing combined objects with size over Integer.MAX_VALUE");
            }
            // The whole combined stream is stored under the single SEGMENT_WITH_METADATA key.
            writeInputStreamToArray(combinedObjectKeyPath, combinedObjectStream, (int) combinedObjectStream.length(), keyHolder);
        }
        // The failure hooks run after the object is stored, so an injected failure leaves the data
        // in the map while counts and checksums stay unchanged.
        if (tierSegmentUpload instanceof ThrottledSegmentUpload &&
                shouldThrow("putSegment(ThrottledSegmentUpload)",
                        tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }

        if (tierSegmentUpload instanceof CompactedSegmentUpload &&
                shouldThrow("putSegment(CompactedSegmentUpload)",
                        tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }

        // Checksum failure has its own label, so it can be targeted apart from the upload-type
        // hooks.
        if (shouldThrow("E2EChecksumValidation", tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA)) {
            throw new E2EChecksumInvalidException(tierSegmentUpload.objectMetadata(), new Exception());
        }

        // One count per fragment packed into the combined object, taken from the upload's ordered
        // fragment map.
        for (FragmentType ft : tierSegmentUpload.orderedFragmentsForCombinedObject().keySet()) {
            incrementFragmentCount(ft);
        }

        // Only the segment and the two index files get checksums recorded.
        updateChecksums(FragmentType.SEGMENT, tierSegmentUpload.segment());
        updateChecksums(FragmentType.OFFSET_INDEX, tierSegmentUpload.offsetIdx());
        updateChecksums(FragmentType.TIMESTAMP_INDEX, tierSegmentUpload.timestampIdx());
    }

    private void putSegmentAsMultiObject(TierSegmentUpload<?> tierSegmentUpload) {
        // The same key holder, or null, applies to every object this upload writes.
        DataEncryptionKeyHolder keyCtx = getDataEncryptionKeyHolder(tierSegmentUpload.objectMetadata());
        String segmentKeyPath = keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT);
        // Only the segment is written before the hooks; an injected failure leaves the segment
        // stored but no index or state objects and no counts.
        writeFileToArray(segmentKeyPath, tierSegmentUpload.segment(), keyCtx);
        if (tierSegmentUpload instanceof ThrottledSegmentUpload &&
                shouldThrow("putSegment(ThrottledSegmentUpload)",
                        tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }

        if (tierSegmentUpload instanceof CompactedSegmentUpload &&
                shouldThrow("putSegment(CompactedSegmentUpload)",
                        tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }

        if (shouldThrow("E2EChecksumValidation", tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT)) {
            throw new E2EChecksumInvalidException(tierSegmentUpload.objectMetadata(), new Exception());
        }

        // From here each fragment is written, then counted, then its checksum is recorded where
        // one applies.
        incrementFragmentCount(FragmentType.SEGMENT);
        updateChecksums(FragmentType.SEGMENT, tierSegmentUpload.segment());
        writeFileToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.OFFSET_INDEX),
                tierSegmentUpload.offsetIdx(), keyCtx);
        incrementFragmentCount(FragmentType.OFFSET_INDEX);
        updateChecksums(FragmentType.OFFSET_INDEX, tierSegmentUpload.offsetIdx());
        writeFileToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TIMESTAMP_INDEX),
                tierSegmentUpload.timestampIdx(), keyCtx);
        incrementFragmentCount(FragmentType.TIMESTAMP_INDEX);
        updateChecksums(FragmentType.TIMESTAMP_INDEX, tierSegmentUpload.timestampIdx());
        // A producer snapshot may be a File or a ByteBuffer; any other type is skipped without
        // writing or counting.
        if (tierSegmentUpload.producerStateSnapshotOpt().isPresent()) {
            final Object producerState = tierSegmentUpload.producerStateSnapshotOpt().get();
            if (producerState instanceof File) {
                writeFileToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                        (File) producerState, keyCtx);
                incrementFragmentCount(FragmentType.PRODUCER_STATE);
            } else if (producerState instanceof ByteBuffer) {
                writeBufToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                        (ByteBuffer) producerState, keyCtx);
                incrementFragmentCount(FragmentType.PRODUCER_STATE);
            }
        }
        // The transaction index is stored only when present, and is counted but has no checksum
        // recorded.
        tierSegmentUpload.txnIdxOpt().ifPresent(data -> {
            writeBufToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TRANSACTION_INDEX), data, keyCtx);
            incrementFragmentCount(FragmentType.TRANSACTION_INDEX);
        });
        // The epoch state is cast to ByteBuffer, so any other type fails with ClassCastException.
        if (tierSegmentUpload.epochStateOpt().isPresent()) {
            writeBufToArray(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.EPOCH_STATE),
                    (ByteBuffer) tierSegmentUpload.epochStateOpt().get(), keyCtx);
            incrementFragmentCount(FragmentType.EPOCH_STATE);
        }
    }

    /**
     * Puts a tiered segment into the backing store.
     *
     * @param tierSegmentUpload {@link TierSegmentUpload} describing a tiered segment at this time.
     */
    @Override
    public void putSegment(TierSegmentUpload<?> tierSegmentUpload) throws IOException {
        // The upload's put mode picks the storage layout; any other mode is rejected.
        switch (tierSegmentUpload.putMode()) {
            case LegacyMultiObject:
                putSegmentAsMultiObject(tierSegmentUpload);
                break;
            case CombinedObject:
                putSegmentAsCombinedObject(tierSegmentUpload);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported segment PUT mode: " + tierSegmentUpload.putMode());
        }
    }

    @Override
    public String putObject(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType) {
        // Here the hook runs before writing, so an injected failure stores nothing, unlike the
        // segment paths.
        if (shouldThrow("putObject", objectMetadata, objectType)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }

        String key = keyPath(objectMetadata, objectType);
        // Stored with no data key; a later getObject with non-zeroed opaque data fails its
        // data-key comparison.
        writeFileToArray(key, file, null);
        return key;
    }

    @Override
    public String putBuffer(ObjectStoreMetadata objectMetadata, ByteBuffer buffer, ObjectType objectType) {
        if (shouldThrow("putBuffer", objectMetadata, objectType)) {
            throw new TierObjectStoreRetriableException("Mocked retriable");
        }

        String key = keyPath(objectMetadata, objectType);
        // Also stored with no data key, and the same key path is returned to the caller.
        writeBufToArray(key, buffer, null);
        return key;
    }

    @Override
    public void restoreObjectByCopy(ObjectMetadata objectMetadata, String key, VersionInformation lastLiveVersion) {
        // re-add the given version, if it exists, as the latest version.
        if (KEY_TO_BLOB.containsKey(key)) {
            // The version is matched by id; if the key or the version is missing, the call does
            // nothing.
            Optional<UploadedObject> toBeRestoredOpt = KEY_TO_BLOB.get(key)
                    .stream()
                    .filter(obj -> Objects.equals(obj.getVersionId(), lastLiveVersion.getVersionId()))
                    .findFirst();
            if (toBeRestoredOpt.isPresent()) {
                UploadedObject toBeRestored = toBeRestoredOpt.get();
                // The copy gets a new version id and timestamp and goes to the front, so it
                // becomes the live version ahead of any delete marker while older versions stay.
                // For example, restoring v2 in [marker, v2, v1] gives [v3, marker, v2, v1], with
                // v3 holding v2's data.
                KEY_TO_BLOB.get(key).addFirst(new UploadedObject(toBeRestored.metadata, toBeRestored.cleartextDataKey,
                        toBeRestored.data, new VersionInformation(generateVersion()), System.currentTimeMillis()));
            }
        }
    }

    private void markDelete(String keyPath) {
        // The key must already be present, since get would return null otherwise; callers check
        // containsKey first.
        KEY_TO_BLOB.get(keyPath).addFirst(deleteMarker);
    }

    @Override
    public void deleteSegment(ObjectMetadata objectMetadata) {
        // A combined object has one key; otherwise each per-segment object type present gets its
        // own marker. Keys never uploaded are skipped rather than marked.
        if (objectMetadata.isCombinedObject(keyPrefix)) {
            if (KEY_TO_BLOB.containsKey(keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA))) {
                markDelete(keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA));
            }
        } else {
            for (ObjectType type : TierObjectStore.getObjectTypesPerSegment()) {
                if (KEY_TO_BLOB.containsKey(keyPath(objectMetadata, type))) {
                    markDelete(keyPath(objectMetadata, type));
                }
            }
        }
    }

    @Override
    public void deleteVersions(List<KeyAndVersion> keys) {
        for (KeyAndVersion k : keys) {
            // Unknown keys are skipped. A null version id removes entries whose id is null and
            // then pushes a marker, so the key reads as deleted while older versions stay readable
            // by id. A non-null id removes the matching entries.
            if (!KEY_TO_BLOB.containsKey(k.key())) {
                continue;
            }
            // latest delete
            if (k.versionId() == null) {
                // remove data
                KEY_TO_BLOB.get(k.key()).removeIf(element -> element.getVersionId() == null);
                // add a delete marker
                markDelete(k.key());
            } else {
                // delete data with same versionId
                KEY_TO_BLOB.get(k.key()).removeIf(element -> element.versionInfo.getVersionId().equals(k.versionId()));

                // if after removing this version, we only have the delete marker left
                // we should just delete the entire entry
                if (KEY_TO_BLOB.get(k.key()).isEmpty()
                        || (KEY_TO_BLOB.get(k.key()).size() == 1 && KEY_TO_BLOB.get(k.key()).getFirst() == deleteMarker)) {
                    // If nothing but the marker is left, the whole key goes; for example, deleting
                    // v1 from [marker, v1] leaves [marker], so the key is removed.
                    KEY_TO_BLOB.remove(k.key());
                }
            }
        }
    }

    @Override
    public TierObjectAttribute objectExists(ObjectStoreMetadata objectMetadata, ObjectType type) {
        TierObjectAttribute result = new TierObjectAttribute(false);

        // A key counts as missing if absent or if its latest entry is the marker; otherwise size
        // is the latest version's length in bytes.
        if (!KEY_TO_BLOB.containsKey(keyPath(objectMetadata, type))
                || KEY_TO_BLOB.get(keyPath(objectMetadata, type)).getFirst() == deleteMarker) {
            // if first element in uploaded object linked list doesn't exist or it is a delete marker
            // this file has been deleted
            return result;
        }

        result.exist = true;
        result.size = KEY_TO_BLOB.get(keyPath(objectMetadata, type)).getFirst().data.length;

        return result;
    }

    /**
     * Check if we have good bucket health.
     */
    @Override
    public BucketHealthResult checkBucketHealth() {
        // The mock has no bucket to probe, so it always reports healthy.
        return BucketHealthResult.HEALTHY;
    }

    public void clearForClusterId() {
        // Removes only keys under this instance's prefix, with all their versions, from the shared
        // map; fragment counts and checksums are kept.
        getStoredKeys().forEach(KEY_TO_BLOB::remove);
    }

    /**
     * Construct a key path from the provided components.
     */
    private String keyPath(ObjectStoreMetadata objectMetadata,
                           ObjectType objectType) {
        // Every key this store reads or writes goes through this, so keyPrefix is the only thing
        // separating instances in the shared map.
        return TierObjectStoreUtils.keyPath(keyPrefix, objectMetadata, objectType);
    }

    private void upload(String filePath, DataEncryptionKeyHolder keyCtx, byte[] buf) {
        ConcurrentLinkedDeque<UploadedObject> uploadedObjects =
                KEY_TO_BLOB.computeIfAbsent(filePath, k -> new ConcurrentLinkedDeque<>());
        HashMap<String, String> metadata =
                keyCtx == null ? new HashMap<>() : encryptionKeyManager.keyToObjectMetadata(keyCtx);

        CleartextDataKey cleartextDataKey =
                keyCtx == null ? null : keyCtx.cleartextDataKey;
        UploadedObject obj =
                new UploadedObject(metadata, cleartextDataKey, buf, new VersionInformation(generateVersion()), System.currentTimeMillis());
        // Pushed to the front, it becomes the latest version and hides any earlier delete marker.
        uploadedObjects.addFirst(obj);
    }

    private void writeFileToArray(String filePath, File file, DataEncryptionKeyHolder keyCtx) {
        try (FileChannel sourceChan = FileChannel.open(file.toPath())) {
            // The array is sized from the file length cast to int and filled by one channel read.
            ByteBuffer buf = ByteBuffer.allocate((int) sourceChan.size());
            sourceChan.read(buf);
            upload(filePath, keyCtx, buf.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeInputStreamToArray(String filePath, InputStream stream, int contentLength,
                                         DataEncryptionKeyHolder keyCtx) {

        try {
            // Streams without mark support are wrapped in a buffered stream before reading.
            if (!stream.markSupported()) {
                stream = new BufferedInputStream(stream);
            }
            // The array is sized from the declared length, so contentLength must match the
            // stream's bytes; a combined stream of length 4096 gives a 4096-byte object.
            byte[] bs = new byte[contentLength];
            Utils.readFully(stream, bs, false);
            upload(filePath, keyCtx, bs);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    private void writeBufToArray(String filePath, ByteBuffer buf, DataEncryptionKeyHolder keyCtx) {
        final ByteBufferInputStream inputStream = new ByteBufferInputStream(buf);
        // The length is the buffer's limit, which equals its readable bytes when its position is
        // 0; a buffer with limit 64 becomes a 64-byte object.
        writeInputStreamToArray(filePath, inputStream, buf.limit(), keyCtx);
    }
}
