/*
 * Tests IcebergExtractor's partition listing, file listing and schema projection against real
 * Iceberg tables in a temporary directory, and IcebergExtractorConfig's parsing. Partition listing
 * leaves a cookie that names the current snapshot. A later extractor lists files with that cookie
 * and sees only the files of that snapshot. Calls that end the process on error, and the
 * projection program that reads stdin, run in a child JVM through run(). That JVM enters through
 * this class's main or IcebergExtractor's, and the test checks its exit code, stdout and stderr.
 * The append helper writes a one-row Parquet file and commits it as a new snapshot.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor.Partition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileMetadata;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.mapping.MappedField;
import org.apache.iceberg.mapping.NameMapping;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.types.Types;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcebergExtractorTest {
  /**
   * The default table schema has field id 1 for "id" and field id 2 for the optional "name".
   */
  private static final Schema SCHEMA = new Schema(
      Types.NestedField.required(1, "id", Types.LongType.get()),
      Types.NestedField.optional(2, "name", Types.StringType.get()));

  @TempDir
  Path dir;

  @Test
  void listsPartitionCookieAndFilesOfTheCookieSnapshot() throws Exception {
    String location = dir.resolve("t").toString();
    Table table = new HadoopTables(new Configuration())
        .create(SCHEMA, PartitionSpec.unpartitioned(), location);
    // The file holds only id, which is allowed because name is optional; its path is kept to
    // compare with later listings.
    String first = append(table, "message t { required int64 id = 1; }", "a.parquet");

    IcebergExtractor extractor = new IcebergExtractor();
    List<Partition> partitions = new ArrayList<>();
    // Partition listing runs with an empty cookie; the cookie it builds is read afterwards through
    // getCookie().
    extractor.makeListPartitionsIterator(info(2, "", location, "")).forEach(partitions::add);
    assertEquals(1, partitions.size());
    // The partition metadata is JSON whose schema field holds the table schema as an escaped JSON
    // string.
    assertTrue(partitions.get(0).metadata().startsWith("{\"schema\":\"{\\\"type\\\":\\\"struct\\\""));
    byte[] cookie = extractor.getCookie();
    // The cookie is {"snap_id":N}, where N is the table's current snapshot id at listing time.
    assertEquals("{\"snap_id\":" + table.currentSnapshot().snapshotId() + "}", new String(cookie));

    // A newer snapshot does not change what the cookie's listing returns.
    append(table, "message t { required int64 id = 1; }", "b.parquet");
    IcebergExtractor nextRun = new IcebergExtractor();
    // A fresh extractor uses only the cookie: command 0 gives an empty list, and command 4 gives
    // a.parquet alone, even though b.parquet was committed afterwards.
    assertEquals(List.of(), nextRun.makeListFilesIterator(info(0, new String(cookie), location, "")));
    assertEquals(List.of(first), nextRun.makeListFilesIterator(info(4, new String(cookie), location, "")));

    // The same through a Hadoop catalog named in the config.
    String warehouse = dir.resolve("wh").toString();
    // The catalog is closed after creating the table, but the returned Table object is still used
    // to append.
    HadoopCatalog catalog = new HadoopCatalog(new Configuration(), warehouse);
    Table inCatalog = catalog.createTable(TableIdentifier.of("db", "t"), SCHEMA);
    catalog.close();
    String file = append(inCatalog, "message t { required int64 id = 1; }", "c.parquet");
    // In the catalog form the connection is the warehouse path, and the config JSON gives the
    // catalog type and the table id "db.t".
    String config = "{\"catalog_type\":\"HADOOP\",\"table_id\":\"db.t\"}";
    extractor = new IcebergExtractor();
    extractor.makeListPartitionsIterator(info(2, "", warehouse, config));
    String catalogCookie = new String(extractor.getCookie());
    assertEquals(List.of(file), new IcebergExtractor().makeListFilesIterator(
        info(4, catalogCookie, warehouse, config)));
  }

  @Test
  void projectsTableColumnsOntoFileColumnsByIdOrNameMapping() throws Exception {
    String location = dir.resolve("t").toString();
    // Field ids 1 to 4 are fixed here, so the renames below keep ids 2 and 4 and only change their
    // names.
    Schema schema = new Schema(
        Types.NestedField.required(1, "id", Types.LongType.get()),
        Types.NestedField.optional(2, "name", Types.StringType.get()),
        Types.NestedField.optional(3, "addr", Types.StructType.of(
            Types.NestedField.optional(4, "city", Types.StringType.get()))));
    // The name mapping pairs each field id with the name that files use. The table stores it as
    // schema.name-mapping.default, and files without Parquet field ids are matched through it.
    NameMapping mapping = NameMapping.of(MappedField.of(1, "id"), MappedField.of(2, "name"),
        MappedField.of(3, "addr", NameMapping.of(MappedField.of(4, "city")).asMappedFields()));
    Table table = new HadoopTables(new Configuration()).create(schema, PartitionSpec.unpartitioned(),
        Map.of("schema.name-mapping.default", NameMappingParser.toJson(mapping)), location);
    // The first file declares the Parquet field ids 1 to 4. The second declares none, so only its
    // column names can match.
    String withIds = append(table, "message t { required int64 id = 1; optional binary name (STRING) = 2;"
        + " optional group addr = 3 { optional binary city (STRING) = 4; } }", "ids.parquet");
    String withoutIds = append(table, "message t { required int64 id; optional binary name (STRING);"
        + " optional group addr { optional binary city (STRING); } }", "names.parquet");
    // Columns renamed and added after the files were written.
    table.updateSchema().renameColumn("name", "full_name").renameColumn("addr.city", "town")
        .addColumn("age", Types.IntegerType.get()).commit();

    IcebergExtractor extractor = new IcebergExtractor();
    String schemaJson = extractor.makeListPartitionsIterator(info(2, "", location, ""))
        .iterator().next().metadata();
    // full_name, id and addr.town map back to the file names name, id and addr.city. age was added
    // later, is in neither file, and adds nothing after the last comma.
    String expected = "name,id,addr.city,";

    // The program, with the footer of a file that has field ids.
    byte[] stdin = stdin(schemaJson, "full_name,id,addr.town,age", withIds);
    String[] result = run(stdin, IcebergExtractor.class.getName(), "--get-schema-projection");
    // The exit code must be "0"; stderr is the assertion message if it is not.
    assertEquals("0", result[0], result[2]);
    assertEquals(expected, result[1]);

    // A file without field ids is matched through the table's name mapping.
    InputStream in = System.in;
    // getSchemaMapping reads System.in in this JVM, so stdin is swapped here and restored in
    // finally for later tests.
    try {
      System.setIn(new ByteArrayInputStream(stdin(schemaJson, "full_name,id,addr.town,age", withoutIds)));
      assertEquals(expected, new String(IcebergExtractor.getSchemaMapping()));
    } finally {
      System.setIn(in);
    }
  }

  @Test
  void parsesCatalogTypeTableIdAndCatalogProperties() throws Exception {
    // Parsing is traced by the expected map below. The connection "/wh" becomes warehouse,
    // "catalog.uri" loses its prefix and becomes uri, and endpoint_url becomes s3.endpoint.
    IcebergExtractorConfig config = IcebergExtractorConfig.from("/wh", "{\"catalog_type\":\"GLUE\","
        + "\"table_id\":\"db.t\",\"catalog.uri\":\"http://localhost:1\",\"endpoint_url\":\"http://e\"}");
    assertEquals(IcebergExtractorConfig.CatalogType.GLUE, config.catalogType);
    assertEquals(TableIdentifier.of("db", "t"), config.tableId);
    assertEquals("ss_catalog", config.catalogName);
    assertEquals(Map.of("warehouse", "/wh", "uri", "http://localhost:1", "s3.endpoint", "http://e"),
        config.catalogProperties);

    // Without table_id the connection string names the table, and there is no warehouse.
    config = IcebergExtractorConfig.from("db.tbl", "{\"catalog_type\":\"REST\"}");
    // Without table_id, the connection "db.tbl" is split into namespace db and table tbl.
    assertEquals(TableIdentifier.of("db", "tbl"), config.tableId);
    assertNull(config.getWarehouseLocation());

    // The catalog type is matched by case: "GLUE" passes above, and "glue" ends the process.
    assertExits("unsupported catalog_type(glue)", "config", "/wh", "{\"catalog_type\":\"glue\"}");
    assertExits("missing catalog_type", "config", "/wh", "{\"table_id\":\"db.t\"}");
    // With an empty connection and no table_id, there is nothing to name the table.
    assertExits("missing table_id", "config", "", "{\"catalog_type\":\"REST\"}");
  }

  @Test
  void refusesBadCookiesAndSnapshotsWithDeleteManifests() throws Exception {
    String location = dir.resolve("t").toString();
    // Format version 2 is needed so the row delta below can commit a delete file.
    Table table = new HadoopTables(new Configuration()).create(SCHEMA, PartitionSpec.unpartitioned(),
        Map.of("format-version", "2"), location);
    append(table, "message t { required int64 id = 1; }", "a.parquet");

    // Each case runs main's list branch in a child JVM, with the arguments command, cookie and
    // connection.
    assertExits("Failed to load table metadata", "list", "0", "", location);
    // The cookie stops partway through its JSON.
    assertExits("parsing pipeline state(cookie) JSON", "list", "4", "{\"snap", location);
    // The cookie names a snapshot id the table does not have.
    assertExits("Snapshot 7 missing", "list", "4", "{\"snap_id\":7}", location);

    // Only the delete file's metadata is committed; nothing is written at its path.
    table.newRowDelta().addDeletes(FileMetadata.deleteFileBuilder(table.spec())
        .ofPositionDeletes()
        .withPath(location + "/data/deletes.parquet")
        .withFileSizeInBytes(100)
        .withRecordCount(1)
        .withFormat(FileFormat.PARQUET)
        .build()).commit();
    // The cookie names the snapshot that now carries the delete manifest.
    assertExits("Unsupported Iceberg V2 delete manifests", "list", "4",
        "{\"snap_id\":" + table.currentSnapshot().snapshotId() + "}", location);
  }

  /** Entry of the child JVM for calls that end the process: config CONN JSON | list CMD COOKIE CONN. */
  public static void main(String[] args) throws Exception {
    // Any first argument other than "config" takes the list branch.
    if (args[0].equals("config")) {
      IcebergExtractorConfig.from(args[1], args[2]);
    } else {
      // args[1] must parse as an int, or parseInt throws before listing starts.
      new IcebergExtractor().makeListFilesIterator(
          info(Integer.parseInt(args[1]), args[2], args[3], ""));
    }
  }

  private void assertExits(String message, String... args) throws Exception {
    // The child gets empty stdin and starts at this class's main.
    String[] result = run(new byte[0], IcebergExtractorTest.class.getName(), args);
    assertEquals("1", result[0], result[2]);
    // The "ERROR: " prefix is what ExtractorDriver's exit helpers write to stderr before exiting
    // with code 1.
    assertTrue(result[2].contains("ERROR: " + message), result[2]);
  }

  /** Runs a main class in a new JVM on the test class path: exit code, stdout, stderr. */
  private String[] run(byte[] stdin, String mainClass, String... args) throws Exception {
    // The child uses the java binary of the running JDK. Its class path is Surefire's test class
    // path when that is set, and java.class.path otherwise.
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        mainClass));
    command.addAll(Arrays.asList(args));
    // Output goes to files in the temp directory, so the child cannot stall on a full pipe while
    // the parent waits in waitFor().
    File out = Files.createTempFile(dir, "out", "").toFile();
    File err = Files.createTempFile(dir, "err", "").toFile();
    Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
    process.getOutputStream().write(stdin);
    // Closing stdin lets the child's reads reach the end of the stream.
    process.getOutputStream().close();
    int code = process.waitFor();
    return new String[] {String.valueOf(code), Files.readString(out.toPath()),
        Files.readString(err.toPath())};
  }

  private static PartitionInfo info(int command, String cookie, String connection, String config) {
    // The cookie is passed as UTF-8 bytes, and the last PartitionInfo field is left empty.
    return new PartitionInfo(command, cookie.getBytes(StandardCharsets.UTF_8), connection, config, "");
  }

  /** What the engine writes to the projection program: schema JSON line, paths line, footer. */
  private static byte[] stdin(String schemaJson, String paths, String parquetFile) throws Exception {
    byte[] file = Files.readAllBytes(Path.of(parquetFile));
    // A Parquet file ends with a 4-byte little-endian footer length and 4 magic bytes. In a
    // 1000-byte file with a 200-byte footer, the length sits at bytes 992 to 995 and the footer at
    // bytes 792 to 991.
    int footerLength = ByteBuffer.wrap(file, file.length - 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write((schemaJson + "\n" + paths + "\n").getBytes(StandardCharsets.UTF_8));
    out.write(file, file.length - 8 - footerLength, footerLength);
    return out.toByteArray();
  }

  /** Writes one row of null-or-1 values in the given Parquet schema and appends the file. */
  private static String append(Table table, String parquetSchema, String name) throws Exception {
    MessageType type = MessageTypeParser.parseMessageType(parquetSchema);
    String path = table.location() + "/data/" + name;
    // The writer is closed before the file size is read, so the footer is in the file when its
    // length is taken.
    try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(
        new org.apache.hadoop.fs.Path(path)).withType(type).build()) {
      // Only id is set to 1; every other column in the Parquet schema is left null.
      writer.write(new SimpleGroupFactory(type).newGroup().append("id", 1L));
    }
    DataFile file = DataFiles.builder(table.spec()).withPath(path)
        .withFileSizeInBytes(new File(path).length()).withRecordCount(1)
        .withFormat(FileFormat.PARQUET).build();
    // Each append commits a new snapshot, which becomes the table's current one.
    table.newAppend().appendFile(file).commit();
    return path;
  }
}
