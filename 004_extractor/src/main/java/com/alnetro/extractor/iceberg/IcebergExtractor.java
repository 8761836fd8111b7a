/*
 * Lists the data files of an Iceberg table for the extractor driver and, when run as its own
 * program, maps requested column paths onto a Parquet file's schema. For command 2,
 * makeListPartitionsIterator loads the catalog and table, pins m_snapshotId to the current
 * snapshot and returns the table schema (plus any name mapping) as JSON. getCookie encodes that ID
 * as {"snap_id":N}. makeListFilesIterator reads the ID back from the cookie and, for command 4,
 * lists every data file path of exactly that snapshot, refusing tables with delete manifests. main
 * reads schema JSON, column paths and a Parquet footer from stdin and writes the matched paths to
 * the real stdout.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.AwsCredentials;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.hdfs.GlobalConfig;
import com.alnetro.hdfs.StdHelper;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.ManifestReader;
import org.apache.iceberg.RowLevelOperationMode;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.aws.glue.GlueCatalog;
import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.io.CloseableIterator;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.jdbc.JdbcCatalog;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.snowflake.SnowflakeCatalog;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.schema.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergExtractor implements Extractor {
  /**
   * Set from the table's current snapshot by getSchema or from the cookie by
   * makeListFilesIterator, and written out by getCookie; it is null until one of those runs.
   */
  private Long m_snapshotId = null;

  protected static final Logger LOGGER = LoggerFactory.getLogger(IcebergExtractor.class);

  private static final String S3_ROOT = "s3://";

  // JSON key carrying the table's schema.name-mapping.default property
  private static final String NAME_MAPPING = "name_mapping";

  /**
   * Puts the region and any access-key credentials into JVM system properties, where the AWS SDK's
   * default providers read them. Every property named in AwsCredentials.SYSTEM_PROPERTIES is
   * cleared first, so values from an earlier configuration do not carry over.
   */
  private static void parseSetS3ExtractorCreds(
      IcebergExtractorConfig config, String credentialsStr) {
    // warehouse path should start with s3://
    var warehouse = config.getWarehouseLocation();

    if (warehouse != null && !warehouse.startsWith(S3_ROOT)) {
      ExtractorDriver.exitOnError("warehouse path should start with %s, got %s", S3_ROOT, warehouse);
    }

    for (var key : AwsCredentials.SYSTEM_PROPERTIES) System.clearProperty(key);

    for (var key : AwsCredentials.SYSTEM_PROPERTIES) System.clearProperty(key);

    if (config.region != null) {
      System.setProperty("aws.region", config.region);
    }

    AwsCredentials creds = null;
    try {
      creds = AwsCredentials.createAwsCredentials(credentialsStr);
    } catch (Exception e) {
      ExtractorDriver.exitOnException("Failed to create AwsCredentials", e);
    }

    // Other credential types set no key properties; the session token property is set only when
    // the credentials carry one.
    if (creds != null && creds.getType() == AwsCredentials.Type.ACCESS_KEY) {
      System.setProperty("aws.accessKeyId", creds.getAccessKeyId());
      System.setProperty("aws.secretAccessKey", creds.getSecretAccessKey());

      String sessionToken = creds.getSessionToken();
      if (sessionToken != null) {
        System.setProperty("aws.sessionToken", sessionToken);
      }
    }
  }

  private void resetState() { m_snapshotId = null; }

  @Override
  public InputStream extractFile(PartitionInfo partitionInfo) throws Exception {
    throw new UnsupportedOperationException("Unimplemented and unused method 'extractFile' "
        + "because parquet/avro extractors are used instead.");
  }

  @Override
  public byte[] getCookie() throws Exception {
    var sb = new StringBuilder();
    // m_snapshotId must already be set; e.g. snapshot 42 yields the bytes of {"snap_id":42}, the
    // form makeListFilesIterator parses back.
    sb.append("{\"snap_id\":").append(m_snapshotId.longValue()).append("}");
    return (sb.toString()).getBytes();
  }

  @Override
  public Iterable<Partition> makeListPartitionsIterator(PartitionInfo partitionInfo) throws Exception {
    // Returns one partition whose name is empty and whose numeric fields are zero, carrying the
    // schema JSON from getSchema; that call also pins m_snapshotId to the table's current
    // snapshot.
    assert (partitionInfo.commandId == 2);
    return Collections.singletonList(new Partition("", 0L, 0L, 0L, getSchema(partitionInfo)));
  }

  @Override
  public Iterable<String> makeListFilesIterator(PartitionInfo partitionInfo) throws Exception {
    // Any snapshot ID left from an earlier call, including one recorded by getSchema, is dropped
    // here, so below only the cookie can supply it.
    resetState();

    // Command 2 lists no files here; its result comes from makeListPartitionsIterator.
    if (partitionInfo.commandId == 2) return null;

    // Restartable file listing, tracking changes by snapshot ID.
    var cookie = partitionInfo.getCookie();

    // The cookie is empty on the first load
    if (cookie.length != 0) {
      // A cookie of {"snap_id":42} sets m_snapshotId to 42; malformed JSON or a missing snap_id
      // key throws and ends the process.
      try {
        var iceberg_state = JsonParser.parseString(new String(cookie)).getAsJsonObject();
        m_snapshotId = iceberg_state.get("snap_id").getAsLong();
      } catch (Exception e) {
        ExtractorDriver.exitOnException("parsing pipeline state(cookie) JSON", e);
      }
    }

    // Command 0 touches no catalog; it only requires that the cookie carried a snapshot ID.
    if (partitionInfo.commandId == 0) {
      // return empty list signalling everything is good
      if (m_snapshotId == null) {
        ExtractorDriver.exitOnError("Failed to load table metadata, please recreate the pipeline.");
      }
      return Collections.emptyList();
    }
    assert (partitionInfo.commandId == 4);

    String warehousePath = partitionInfo.getConnectionString();

    IcebergExtractorConfig config = IcebergExtractorConfig.from(
        warehousePath, partitionInfo.getConfig());

    // A null catalog here means a path-based Hadoop table, which loadTableForCatalog opens from
    // the warehouse location.
    Catalog catalog = loadCatalog(config, partitionInfo.getCredentials());
    Table table = loadTableForCatalog(catalog, config);

    if (m_snapshotId == null) {
      ExtractorDriver.exitOnError("Failed to load table metadata, please recreate the pipeline.");
    }
    Iterable<String> resultFiles = null;
    try {
      // The catalog is closed only after the file list is built; if listing throws, the process
      // ends through exitOnException.
      resultFiles = makeListFilesIterator(table);
      if (catalog != null) {
        ((Closeable)catalog).close();
      }
    } catch (Exception e) {
      ExtractorDriver.exitOnException("listing data files", e);
    }

    return resultFiles;
  }

  /**
   * With no catalog, the table is opened by its warehouse path using a default Hadoop
   * Configuration; otherwise it is looked up by config.tableId. Any failure ends the process
   * through exitOnException.
   */
  private static Table loadTableForCatalog(Catalog catalog, IcebergExtractorConfig config) {
    Table table = null;
    try {
      if (catalog == null) {
        assert (config.tableId == null);
        HadoopTables tables = new HadoopTables(new Configuration());
        table = tables.load(config.getWarehouseLocation());
      } else {
        table = catalog.loadTable(config.tableId);
      }
    } catch (Exception e) {
      ExtractorDriver.exitOnException("loading table", e);
    }

    return table;
  }

  /**
   * Builds the catalog class chosen by config.catalogType and initializes it with
   * config.catalogProperties, which it amends in place with S3 FileIO settings. Returns null for a
   * Hadoop config without a table identifier, which tells loadTableForCatalog to open the table by
   * path.
   */
  private static Catalog loadCatalog(
    IcebergExtractorConfig config, String credentialsStr) {
    // Only the property keys are logged, not their values.
    LOGGER.info("Catalog configuration: "
      + "catalogType = {}, catalogName = {}, tableIdentifier = {}, additionalProperties = {}\n",
        config.catalogType.name(), config.catalogName, config.tableId,
        config.catalogProperties.keySet());
    Catalog catalog = null;
    try {
      var properties = config.catalogProperties;

      // Set the core properties for a catalog to acquire S3 objects, which will be used
      // by all the catalogs, except for a Hadoop catalog.
      if (config.catalogType == IcebergExtractorConfig.CatalogType.HADOOP) {
        if (config.tableId == null) {
          assert(config.catalogName == null);
          return null;
        }

        // The Hadoop catalog skips the S3 credential setup and uses a default Hadoop Configuration
        // for its file access.
        HadoopCatalog hadoopCatalog = new HadoopCatalog();
        hadoopCatalog.setConf(new org.apache.hadoop.conf.Configuration());
        catalog = hadoopCatalog;  
      } else  {
        parseSetS3ExtractorCreds(config, credentialsStr);
        // These two entries make every non-Hadoop catalog read table files through S3FileIO with
        // the default AWS client factory, which can pick up the region and keys just placed in
        // system properties.
        properties.put("io-impl", S3FileIO.class.getName());
        properties.put("s3.client-factory-impl",
            "org.apache.iceberg.aws.s3.DefaultS3FileIOAwsClientFactory");

        if (config.catalogType == IcebergExtractorConfig.CatalogType.GLUE) {
          catalog = new GlueCatalog();
        } else if (config.catalogType == IcebergExtractorConfig.CatalogType.JDBC) {
          catalog = new JdbcCatalog(null, null, false);
        } else if (config.catalogType == IcebergExtractorConfig.CatalogType.SNOWFLAKE) {
          catalog = new SnowflakeCatalog();
        } else {
          assert config.catalogType == IcebergExtractorConfig.CatalogType.REST;
          catalog = new RESTCatalog();
        }
      }
      // The name comes from the config, which defaults it to ss_catalog when none was given.
      catalog.initialize(config.catalogName, properties);
    } catch (Exception e) {
      ExtractorDriver.exitOnException("initializing catalog", e);
    }

    return catalog;
  }

  /**
   * Lists the pinned snapshot, not the current one, so a restart with the same cookie returns the
   * same files.
   */
  private Iterable<String> makeListFilesIterator(Table table) throws Exception {
    // Extract snapshot
    var snapshot = table.snapshot(m_snapshotId);

    if (snapshot == null) {
      ExtractorDriver.exitOnError("Snapshot %d missing in the table(%s) metadata, probably deleted",
          m_snapshotId, table.name());
    }

    var fileIO = table.io();
    var deleteManifest = snapshot.deleteManifests(fileIO);

    // Delete files would have to be merged with data files, which this listing does not do, so any
    // delete manifest stops the run and points the user to copy-on-write mode.
    if (!deleteManifest.isEmpty()) {
      ExtractorDriver.exitOnError(
          "Unsupported Iceberg V2 delete manifests for Table %s(snapshot=%d). "
              + "Please change table write merge/update/delete properties to be %s or use Iceberg V1.",
          table.name(), m_snapshotId, RowLevelOperationMode.COPY_ON_WRITE.modeName());
    }

    ArrayList<String> resultFiles = new ArrayList<>();
    // Each data manifest is read with the table's partition specs, and the reader's iterator
    // yields only live entries. Every such entry's path is kept, and a manifest read failure ends
    // the process.
    for (var manifest : snapshot.dataManifests(fileIO)) {
      var reader = ManifestFiles.read(manifest, fileIO, table.specs());
      try (CloseableIterator<DataFile> it = reader.iterator()) {
        while (it.hasNext()) {
          DataFile f = it.next();
          String filePath = f.path().toString();
          resultFiles.add(filePath);
        }
      } catch (IOException e) {
        ExtractorDriver.exitOnError("Failed to read a manifest file. Exception: %s", e.getMessage());
      }
    }

    return resultFiles;
  }

  /**
   * Loads the table, pins m_snapshotId to its current snapshot and returns
   * {"schema":"...","name_mapping":"..."}, with each value Java-escaped into a JSON string.
   * name_mapping appears only when the table sets schema.name-mapping.default; these are the keys
   * getSchemaMapping reads.
   */
  private String getSchema(PartitionInfo partitionInfo) throws Exception {
    String warehousePath = partitionInfo.getConnectionString();

    IcebergExtractorConfig config = IcebergExtractorConfig.from(
        warehousePath, partitionInfo.getConfig());
    Catalog catalog = loadCatalog(config, partitionInfo.getCredentials());
    Table table = loadTableForCatalog(catalog, config);
    // Grab the latest snapshot for the time, the refresh in between cookies is
    // indicated by snapshot.
    var snapshot = table.currentSnapshot();

    if (snapshot == null) {
      ExtractorDriver.exitOnError("No snapshots in the table %s", table.name());
    }
    // Use the snapshot to query the files during sync phase
    m_snapshotId = snapshot.snapshotId();

    var schema = table.schema();
    String nameMappingStr = table.properties().get("schema.name-mapping.default");

    var sb = new StringBuilder();
    sb.append("{\"schema\":\"")
        .append(StringEscapeUtils.escapeJava(SchemaParser.toJson(schema)))
        .append("\"");
    if (nameMappingStr != null) {
      sb.append(",\"")
          .append(NAME_MAPPING)
          .append("\":\"");
      sb.append(StringEscapeUtils.escapeJava(nameMappingStr)).append("\"");
    }
    sb.append("}");
    
    if (catalog != null) {
      ((Closeable)catalog).close();
    }

    return sb.toString();
  }

  /**
   * Reads three values from stdin in order: the schema JSON as built by getSchema, a
   * comma-separated list of column paths, and a Parquet footer. The file schema goes through
   * addColumnIdsIfNeeded with the name mapping (null when absent) before the paths are matched,
   * and the result is returned comma-joined.
   */
  public static byte[] getSchemaMapping() throws Exception {
    Schema tableSchema = null;
    String nameMappingStr = null;
    String tableSchemaMappingStr = StdHelper.readString(System.in);
    if (GlobalConfig.getDebugLogging()) {
      LOGGER.info("Table schema mapping str: {}\n", tableSchemaMappingStr);
    }

    var rootNode = JsonParser.parseString(tableSchemaMappingStr).getAsJsonObject();

    tableSchema = SchemaParser.fromJson(rootNode.get("schema").getAsString());
    if (rootNode.has(NAME_MAPPING)) {
      nameMappingStr = rootNode.get(NAME_MAPPING).getAsString();
    }
    // Then read the paths
    String colPathsStr = StdHelper.readString(System.in);
    // An empty paths string yields one empty element, not an empty array.
    String[] colPaths = colPathsStr.split(",");
    // And read the file footer
    byte[] fileFooter = StdHelper.readBytes(System.in);
    InputStream fileFooterStream = new ByteArrayInputStream(fileFooter);
    // Only the footer's file schema is needed, so row group metadata is skipped.
    MessageType fileSchema = new ParquetMetadataConverter()
        .readParquetMetadata(fileFooterStream, ParquetMetadataConverter.SKIP_ROW_GROUPS)
        .getFileMetaData()
        .getSchema();
    fileSchema = IcebergSchemaUtil.addColumnIdsIfNeeded(fileSchema, nameMappingStr);
    // And now call the matching mechanism
    var resPaths = IcebergSchemaUtil.getSchemaMapping(tableSchema, colPaths, fileSchema);
    if (GlobalConfig.getDebugLogging()) {
      LOGGER.info("Result paths: {}\n", String.join(",", resPaths));
    }
    return String.join(",", resPaths).getBytes();
  }

  /**
   * Accepts only --get-schema-projection and --debug-logging, in any order and repeated; any other
   * argument ends the process with usage text. The schema mapping runs whether or not the first
   * flag is given.
   */
  public static void main(String[] args) {
    boolean debugLogging = false;

    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--get-schema-projection")) {
      } else if (args[i].equals("--debug-logging")) {
        debugLogging = true;
      } else {
        ExtractorDriver.exitOnError(
            "Usage: IcebergExtractor --get-schema-projection, received %s", String.join(" ", args));
      }
    }

    // The real stdout is kept so that only the result bytes reach it; logging and any other prints
    // go to stderr and cannot mix into the output.
    PrintStream realOut = System.out;

    // Change stdout pointer to force it all go to the stderr
    System.setOut(System.err);

    try {
      ExtractorDriver.setupLogging(debugLogging, null);
      StdHelper.outputBytes(getSchemaMapping(), realOut);
    } catch (Exception e) {
      ExtractorDriver.exitOnException("processing schema projection request", e);
    }
  }
}
