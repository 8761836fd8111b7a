/*
 * Produces the parent converter's JSON bytes and, when they hold a schema-and-payload envelope,
 * rewrites each Decimal field stored as base64 bytes into a plain JSON number, then writes out
 * only the payload without the schema. The parent output is parsed into a Jackson tree, edited in
 * place, and serialized again, so each call costs one extra parse and one extra write.
 */
package org.apache.kafka.connect.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Objects;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.DataException;

public class EnhancedJsonConverter extends JsonConverter {


    public static final String SCHEMA = "schema";
    public static final String PAYLOAD = "payload";

    public static final String SCHEMA_FIELDS = "fields";
    public static final String SCHEMA_FIELDS_TYPE = "type";
    public static final String SCHEMA_FIELDS_TYPE_BYTES = "bytes";
    public static final String CLASS_NAME_DECIMAL = "org.apache.kafka.connect.data.Decimal";
    public static final String SCHEMA_FIELDS_NAME = "name";
    public static final String SCHEMA_FIELDS_PARAMETERS = "parameters";
    public static final String SCHEMA_FIELDS_FIELD = "field";
    public static final String SCHEMA_FIELDS_PARAMETERS_SCALE = "scale";

    /**
     * Used to turn the parent's bytes into a mutable tree and back; it is not shared across
     * converter instances.
     */
    private final JsonDeserializer deserializer = new JsonDeserializer();
    private final JsonSerializer serializer = new JsonSerializer();

    @Override
    public byte[] fromConnectData(String topic, Schema schema, Object value) {

        byte[] data = super.fromConnectData(topic, schema, value);
        JsonNode jsonNode = deserializer.deserialize(topic, data);

        // The envelope exists only when schemas are enabled; otherwise (and for a null value) the
        // parent's bytes are returned unchanged.
        if (jsonNode != null && jsonNode.has(SCHEMA)) {

            JsonNode payloadNode = jsonNode.get(PAYLOAD);
            JsonNode schemaFields = jsonNode.get(SCHEMA).get(SCHEMA_FIELDS);

            if (payloadNode instanceof ObjectNode payload && schemaFields != null) {
            schemaFields.iterator().forEachRemaining(field -> {
                // Only top-level entries of the schema's fields array are checked; a field matches
                // when its type is bytes and its name is the Decimal class name.
                if (field.get(SCHEMA_FIELDS_TYPE).asText().equals(SCHEMA_FIELDS_TYPE_BYTES) &&
                        CLASS_NAME_DECIMAL.equals(field.path(SCHEMA_FIELDS_NAME).asText())) {

                    String decimalKey = field.get(SCHEMA_FIELDS_FIELD).asText();
                    JsonNode parameters = field.get(SCHEMA_FIELDS_PARAMETERS);

                    if (Objects.nonNull(parameters) && parameters.has(SCHEMA_FIELDS_PARAMETERS_SCALE)
                            && !payload.get(decimalKey).isNull()) {
                        try {
                            // The decoded bytes are read as a big-endian two's-complement unscaled
                            // value: ASw= gives 0x01 0x2C, which is 300, and with scale 2 becomes
                            // 3.00. A scale written as text such as "2" is parsed; an unparsable
                            // one becomes 0.
                            int scale = parameters.get(SCHEMA_FIELDS_PARAMETERS_SCALE).asInt(0);
                            String encodedValue = payload.get(decimalKey).asText();
                            byte[] decode = Base64.getDecoder().decode(encodedValue);
                            payload.put(decimalKey, new BigDecimal(new BigInteger(decode), scale));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

            });
            }


            try {
                // Writes only the payload node, so the schema envelope is dropped even when the
                // payload was not an object and nothing in it was rewritten.
                data = serializer.serialize(topic, payloadNode);
            } catch (SerializationException e) {
                throw new DataException("Converting Kafka Connect data to byte[] failed due to serialization error: ", e);
            }
        }
        return data;
    }

}
