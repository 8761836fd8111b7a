/*
 * Turns a connection string and a JSON config string into the catalog type, catalog name, table
 * identifier, region and catalog properties that IcebergExtractor uses. An empty config means a
 * path-only Hadoop table whose warehouse is the connection string. Otherwise each JSON key is
 * sorted into a field and catalog_type is required. The connection string then becomes either the
 * table identifier or the warehouse, depending on whether table_id was given.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.catalog.TableIdentifier;

class IcebergExtractorConfig {
    private static final String CATALOG_TYPE = "catalog_type";
    private static final String CATALOG_NAME = "catalog_name";
    private static final String TABLE_ID = "table_id";

    enum CatalogType {
      HADOOP, GLUE, REST, JDBC, SNOWFLAKE
    }

    /**
     * Read from catalogProperties, so it is null until from puts a warehouse there, either from
     * the connection string or from a catalog.warehouse key.
     */
    public String getWarehouseLocation() {
      return catalogProperties.get("warehouse");
    }

    CatalogType catalogType = null;
    String catalogName = null;
    TableIdentifier tableId = null;
    String region = null;
    Map<String, String> catalogProperties = new HashMap<>();

    static IcebergExtractorConfig from(String connectionStr, String configStr) {
      IcebergExtractorConfig extractorConfig = new IcebergExtractorConfig();

      if (configStr.isEmpty()) {
        // for simple hadoop tables
        extractorConfig.catalogType = CatalogType.HADOOP;
        extractorConfig.catalogProperties.put("warehouse", connectionStr);
        return extractorConfig;
      }

      JsonElement config = null;
      try {
        config = JsonParser.parseString(configStr);
      } catch (Exception e) {
        ExtractorDriver.exitOnException("parsing config JSON", e);
      }
      Set<Map.Entry<String, JsonElement>> entrySet = config.getAsJsonObject().entrySet();
      for (Map.Entry<String, JsonElement> object : entrySet) {
        String key = object.getKey();
        // Every value is read as a string, so a nested object or array as a value throws here.
        String value = object.getValue().getAsString();
        if (key.equals(CATALOG_TYPE)){
          try {
            // valueOf is case-sensitive, so catalog_type must be written in upper case, such as
            // REST.
            extractorConfig.catalogType = CatalogType.valueOf(value);
          } catch (IllegalArgumentException e) {
            ExtractorDriver.exitOnError("unsupported catalog_type(%s) in config JSON", value);
          }
        }
        else if (key.equals(CATALOG_NAME)) {
          extractorConfig.catalogName = value;
        }
        else if (key.equals(TABLE_ID)) {
          extractorConfig.tableId = TableIdentifier.parse(value);
        }
        else if (key.equals("region")) {
          extractorConfig.region = value;
        }
        else if (key.startsWith("catalog.")) {
          // A key like catalog.uri reaches the catalog as uri.
          extractorConfig.catalogProperties.put(key.substring("catalog.".length()), value);
        }
        // endpoint_url maps to the s3.endpoint catalog property
        else if (key.equals("endpoint_url")) {
          extractorConfig.catalogProperties.put("s3.endpoint", value);
        } else {
          assert(false);
        }
      }
      if (extractorConfig.catalogType == null) {
        ExtractorDriver.exitOnError("missing %s in config JSON", CATALOG_TYPE);
      }
      else if (extractorConfig.tableId == null && connectionStr.isEmpty()) {
        ExtractorDriver.exitOnError("missing %s in config JSON", TABLE_ID);
      }
      // With no table_id and connection db.orders, tableId becomes db.orders and the connection
      // string sets no warehouse.
      if (extractorConfig.tableId == null) {
        extractorConfig.tableId = TableIdentifier.parse(connectionStr);
      } else if (!connectionStr.isEmpty()) {
        extractorConfig.catalogProperties.put("warehouse", connectionStr);
      }
      if (extractorConfig.catalogName == null) {
        extractorConfig.catalogName = "ss_catalog";
      }

      return extractorConfig;
    }
}
