package com.alnetro.extractor.iceberg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.Schema;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.parquet.ParquetSchemaUtil;
import org.apache.iceberg.types.Types;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/** Matches the columns of a table to those of one of its Parquet files by Iceberg field id. */
class IcebergSchemaUtil {
  /**
   * Gives the file schema the field ids Iceberg would read it with: its own, else those of the
   * table's name mapping, else ids by position (as Iceberg does for files without either).
   */
  static MessageType addColumnIdsIfNeeded(MessageType fileSchema, String nameMappingJson) {
    if (ParquetSchemaUtil.hasIds(fileSchema)) {
      return fileSchema;
    }
    if (nameMappingJson != null) {
      return ParquetSchemaUtil.applyNameMapping(
          fileSchema, NameMappingParser.fromJson(nameMappingJson));
    }
    return ParquetSchemaUtil.addFallbackIds(fileSchema);
  }

  /**
   * For each table column path (dotted, as Schema.findField takes it), the dotted path of the file
   * column with the same field id, or "" when the file has no such column.
   */
  static List<String> getSchemaMapping(Schema tableSchema, String[] colPaths,
      MessageType fileSchema) {
    Map<Integer, String> filePaths = new HashMap<>();
    collectPaths(fileSchema, "", filePaths);
    List<String> result = new ArrayList<>();
    for (String colPath : colPaths) {
      Types.NestedField field = tableSchema.findField(colPath);
      if (field == null) {
        throw new IllegalArgumentException("column " + colPath + " is not in the table schema");
      }
      result.add(filePaths.getOrDefault(field.fieldId(), ""));
    }
    return result;
  }

  private static void collectPaths(GroupType group, String prefix, Map<Integer, String> paths) {
    for (Type type : group.getFields()) {
      String path = prefix + type.getName();
      if (type.getId() != null) {
        paths.put(type.getId().intValue(), path);
      }
      if (!type.isPrimitive()) {
        collectPaths(type.asGroupType(), path + ".", paths);
      }
    }
  }
}
