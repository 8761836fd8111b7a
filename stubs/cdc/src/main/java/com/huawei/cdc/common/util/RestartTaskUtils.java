// Stand-in for the CDC common library's restart helpers (com.huawei.cdc.common.util.RestartTaskUtils).
package com.huawei.cdc.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.metadata.models.ConnectorTaskData;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the restart helpers of the CDC common library (outside code that cannot be had).
 * The datastore type follows from the identifier's field names: SCN is oracle, lsn or txId is
 * postgresql, file, pos or gtid is mysql.
 */
public final class RestartTaskUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private RestartTaskUtils() {
    }

    private static String datastoreType(Collection<String> names) {
        for (String name : names) {
            if (name.equalsIgnoreCase("scn")) {
                return "oracle";
            } else if (name.equalsIgnoreCase("lsn") || name.equalsIgnoreCase("txId")) {
                return "postgresql";
            } else if (name.equalsIgnoreCase("file") || name.equalsIgnoreCase("pos") || name.equalsIgnoreCase("gtid")) {
                return "mysql";
            }
        }
        return null;
    }

    /**
     * Puts "type" into the map when the identifier ("identifier JSON~timestamp") names a known datastore.
     */
    public static void updateDatastoreType(String identifier, Map<String, String> identifierMap) {
        Map<String, Object> fields;
        try {
            fields = MAPPER.readValue(identifier.split("~")[0], new TypeReference<Map<String, Object>>() { });
        } catch (JsonProcessingException e) {
            return;
        }
        String type = datastoreType(fields == null ? Collections.emptySet() : fields.keySet());
        if (type != null) {
            identifierMap.put("type", type);
        }
    }

    /**
     * Turns a checked restart body, {"start_record_identifier": [{"name": "SCN", "value": "42"}]}, into restart
     * data whose identifierJson is {"SCN":"42"} (names in the given order, values as text).
     */
    public static ConnectorTaskData parseIdentifierMap(Map<String, Object> identifierMap) {
        Map<String, String> identifier = new LinkedHashMap<>();
        for (Object item : (List<?>) identifierMap.get("start_record_identifier")) {
            Map<?, ?> pair = (Map<?, ?>) item;
            identifier.put(String.valueOf(pair.get("name")), String.valueOf(pair.get("value")));
        }
        ConnectorTaskData data = new ConnectorTaskData();
        data.setType(datastoreType(identifier.keySet()));
        data.setIdentifierJson(jsonConverter(identifier));
        return data;
    }

    public static String jsonConverter(String key, String value) {
        return jsonConverter(Collections.singletonMap(key, value));
    }

    private static String jsonConverter(Map<String, String> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
