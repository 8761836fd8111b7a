/*
 * Builds a one-snapshot Iceberg table on disk and then drives IcebergExtractor the way the
 * pipeline engine would. The data path runs from the table schema to a Parquet file whose columns
 * carry the table's field ids, then to an append commit that creates the snapshot, then to
 * extractor calls that use the table location as the connection string. The cookie is the only
 * state carried from the first extractor instance to the second, which stands for a later run.
 */
package com.alnetro.extractor.example;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor.Partition;
import com.alnetro.extractor.iceberg.IcebergExtractor;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.parquet.ParquetSchemaUtil;
import org.apache.iceberg.types.Types;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;

/**
 * Plays the pipeline engine's part for the Iceberg extractor: writes a Hadoop path table of three
 * rows in one snapshot, lists its partition (command 2) and keeps the cookie, then, as a later run,
 * validates the cookie (command 0) and lists the snapshot's data files (command 4).
 */
public class IcebergListingExample {
  public static void main(String[] args) throws Exception {
    // Any argument count other than one exits with status 2.
    if (args.length != 1) {
      System.err.println("Usage: IcebergListingExample <directory for a new table>");
      System.exit(2);
    }
    ExtractorDriver.setupLogging(false, null);
    // The absolute path is used both as the table location and as the connection string, so the
    // two match.
    String location = new File(args[0]).getAbsolutePath();

    Schema schema = new Schema(
        Types.NestedField.required(1, "id", Types.LongType.get()),
        Types.NestedField.optional(2, "name", Types.StringType.get()));
    Table table = new HadoopTables(new Configuration())
        .create(schema, PartitionSpec.unpartitioned(), location);
    // convert writes the Iceberg field ids 1 and 2 into the Parquet schema.
    // IcebergSchemaUtil.addColumnIdsIfNeeded then keeps the file schema as it is, and the columns
    // match the table by id.
    MessageType fileType = ParquetSchemaUtil.convert(schema, "table");
    String dataFile = location + "/data/rows-0.parquet";
    SimpleGroupFactory rows = new SimpleGroupFactory(fileType);
    try (ParquetWriter<Group> writer =
        ExampleParquetWriter.builder(new Path(dataFile)).withType(fileType).build()) {
      writer.write(rows.newGroup().append("id", 1L).append("name", "ada"));
      writer.write(rows.newGroup().append("id", 2L).append("name", "bob"));
      writer.write(rows.newGroup().append("id", 3L).append("name", "cy"));
    }
    // The file size is read only after the writer has closed. The record count of 3 matches the
    // three rows written, and commit creates the table's single snapshot.
    table.newAppend().appendFile(DataFiles.builder(table.spec())
        .withPath(dataFile)
        .withFileSizeInBytes(new File(dataFile).length())
        .withRecordCount(3)
        .withFormat(FileFormat.PARQUET)
        .build()).commit();

    // A path table: the connection string is the table location, config and credentials are empty.
    IcebergExtractor extractor = new IcebergExtractor();
    // Command 2 with an empty cookie models the first run.
    for (Partition p : extractor.makeListPartitionsIterator(
        new PartitionInfo(2, new byte[0], location, "", ""))) {
      System.out.println("schema: " + p.metadata());
    }
    // The cookie is read after the listing, so it reflects the state the listing left behind.
    byte[] cookie = extractor.getCookie();
    // new String uses the platform's default charset.
    System.out.println("cookie: " + new String(cookie));

    IcebergExtractor nextRun = new IcebergExtractor();
    // Command 0 validates the cookie and its result is ignored. If validation throws, main ends
    // before printing "cookie valid".
    nextRun.makeListFilesIterator(new PartitionInfo(0, cookie, location, "", ""));
    System.out.println("cookie valid");
    // Command 4, with the same cookie, lists the snapshot's data files.
    for (String file : nextRun.makeListFilesIterator(
        new PartitionInfo(4, cookie, location, "", ""))) {
      System.out.println("file: " + file);
    }
  }
}
