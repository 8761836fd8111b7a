/*
 * Checks what EnhancedJsonConverter writes for values, configured as a value converter with
 * schemas.enable true. A struct comes out as its payload alone, without the schema envelope
 * JsonConverter adds; Decimal fields are plain JSON numbers and an unset optional field is null. A
 * null value stays null and a string is written as a JSON string. A plain BYTES field is still
 * Base64, so only Decimal values change form.
 */
package org.apache.kafka.connect.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.junit.jupiter.api.Test;

public class EnhancedJsonConverterTest {

    private static EnhancedJsonConverter converter() {
        EnhancedJsonConverter converter = new EnhancedJsonConverter();
        converter.configure(Map.of("schemas.enable", "true"), false);
        return converter;
    }

    @Test
    public void writesPayloadOnlyWithDecimalsAsNumbers() {
        Schema schema = SchemaBuilder.struct()
            .field("id", Schema.INT32_SCHEMA)
            .field("price", Decimal.schema(2))
            .field("discount", Decimal.builder(2).optional().build())
            .build();
        // discount is never put, so the optional field is written as null; 123.45 with scale 2
        // must appear as the number 123.45, not as Base64.
        Struct value = new Struct(schema).put("id", 7).put("price", new BigDecimal("123.45"));

        byte[] out = converter().fromConnectData("t", schema, value);

        assertEquals("{\"id\":7,\"price\":123.45,\"discount\":null}", new String(out, StandardCharsets.UTF_8));
    }

    @Test
    public void tombstoneComesOutAsTheParentGivesIt() {
        assertNull(converter().fromConnectData("t", null, null));
    }

    @Test
    public void writesOtherPayloadsAsTheyAre() {
        assertEquals("\"abc\"", new String(converter().fromConnectData("t", Schema.STRING_SCHEMA, "abc"), StandardCharsets.UTF_8));

        Schema schema = SchemaBuilder.struct().field("blob", Schema.BYTES_SCHEMA).build();
        byte[] out = converter().fromConnectData("t", schema, new Struct(schema).put("blob", new byte[] {1, 2}));
        // The bytes 1 and 2 encode to AQI= in Base64.
        assertEquals("{\"blob\":\"AQI=\"}", new String(out, StandardCharsets.UTF_8));
    }
}
