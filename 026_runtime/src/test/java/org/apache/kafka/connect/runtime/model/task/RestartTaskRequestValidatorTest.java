/*
 * Tests RestartTaskRequestValidator.validateBasicParameters on request bodies parsed from JSON
 * text into plain maps and lists with Jackson. A rejection is a ConfigException whose message
 * names either the start_record_identifier parameter or the offending field name. The cases cover
 * the shape of the parameter, which names are allowed for one, two and three fields, and bodies
 * with too many fields or a field without a name.
 */
package org.apache.kafka.connect.runtime.model.task;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;

class RestartTaskRequestValidatorTest {

    private static Map<String, Object> body(String json) throws Exception {
        return new ObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() { });
    }

    private static String rejection(String json) throws Exception {
        Map<String, Object> body = body(json);
        // assertThrows also fails the test when nothing is thrown, so rejection returns a message
        // only for bodies the validator refuses.
        return assertThrows(ConfigException.class, () -> RestartTaskRequestValidator.validateBasicParameters(body)).getMessage();
    }

    @Test
    void theShapeOfStartRecordIdentifierIsChecked() throws Exception {
        // The four cases each hit a different message or check: the key is absent, the value is an
        // object rather than a list, the list is empty, or the list holds a string instead of a
        // name/value object.
        assertEquals("Missing parameter : start_record_identifier", rejection("{\"identifier\":[]}"));
        assertEquals("Wrong Input : start_record_identifier", rejection("{\"start_record_identifier\":{\"name\":\"SCN\"}}"));
        assertEquals("Invalid Parameter Error start_record_identifier", rejection("{\"start_record_identifier\":[]}"));
        assertEquals("Invalid Parameter Error start_record_identifier", rejection("{\"start_record_identifier\":[\"SCN\"]}"));
    }

    @Test
    void theNumberOfFieldsSelectsTheDatabaseWhoseNamesAreAllowed() throws Exception {
        // The lower-case scn is accepted here, and lsn is accepted next to the upper-case TXID
        // below, so names are matched without regard to case.
        assertDoesNotThrow(() -> RestartTaskRequestValidator.validateBasicParameters(
                body("{\"start_record_identifier\":[{\"name\":\"scn\",\"value\":\"42\"}]}")));
        assertDoesNotThrow(() -> RestartTaskRequestValidator.validateBasicParameters(
                body("{\"start_record_identifier\":[{\"name\":\"lsn\",\"value\":\"7\"},{\"name\":\"TXID\",\"value\":\"8\"}]}")));
        assertDoesNotThrow(() -> RestartTaskRequestValidator.validateBasicParameters(body("{\"start_record_identifier\":["
                + "{\"name\":\"file\",\"value\":\"bin.000001\"},{\"name\":\"pos\",\"value\":\"4\"},"
                + "{\"name\":\"gtid\",\"value\":\"3e11fa47-71ca-11e1-9e33-c80aa9429562:1-5\"}]}")));

        // lsn is refused on its own but accepted in a pair, so the number of fields decides which
        // names pass. The message then names the offending field.
        assertEquals("Invalid Parameter Error lsn", rejection("{\"start_record_identifier\":[{\"name\":\"lsn\",\"value\":\"7\"}]}"));
        assertEquals("Invalid Parameter Error SCN",
                rejection("{\"start_record_identifier\":[{\"name\":\"SCN\",\"value\":\"7\"},{\"name\":\"lsn\",\"value\":\"8\"}]}"));
        // With three fields, file and pos pass, but lsn in the third place is reported.
        assertEquals("Invalid Parameter Error lsn", rejection("{\"start_record_identifier\":["
                + "{\"name\":\"file\",\"value\":\"bin.000001\"},{\"name\":\"pos\",\"value\":\"4\"},{\"name\":\"lsn\",\"value\":\"5\"}]}"));
    }

    @Test
    void moreThanThreeFieldsOrAFieldWithoutANameAreRefused() throws Exception {
        // Four fields are more than the largest accepted count. The message names the parameter
        // rather than a field, even though SCN passes on its own.
        assertEquals("Invalid Parameter Error start_record_identifier", rejection("{\"start_record_identifier\":["
                + "{\"name\":\"SCN\",\"value\":\"x\"},{\"name\":\"SCN\",\"value\":\"x\"},"
                + "{\"name\":\"SCN\",\"value\":\"x\"},{\"name\":\"SCN\",\"value\":\"x\"}]}"));
        // A field that has a value but no name gets the same parameter-level message.
        assertEquals("Invalid Parameter Error start_record_identifier",
                rejection("{\"start_record_identifier\":[{\"value\":\"42\"}]}"));
    }
}
