/*
 * Converts AlterClusterLinksRequestData to and from JSON trees. read requires the
 * alterClusterLinks array and timeoutMs and hands each array element to the nested converter.
 * write builds an object node with the same field names. The nested converter requires linkId and
 * alterClusterLinkOp and fills zero or empty defaults for the other fields. Its write omits any
 * field still at that default, so reading the output back restores the same values. The _version
 * argument appears only in error messages.
 */
package org.apache.kafka.common.message;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.IntNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.LongNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ShortNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.protocol.MessageUtil;

public class AlterClusterLinksRequestDataJsonConverter {
    /**
     * Reads fields in declaration order and throws a RuntimeException on the first mandatory field
     * that is missing or has the wrong shape. No partially filled object is returned.
     */
    public static AlterClusterLinksRequestData read(JsonNode _node, short _version) {
        AlterClusterLinksRequestData _object = new AlterClusterLinksRequestData();
        JsonNode _alterClusterLinksNode = _node.get("alterClusterLinks");
        if (_alterClusterLinksNode == null) {
            throw new RuntimeException("AlterClusterLinksRequestData: unable to locate field 'alterClusterLinks', which is mandatory in version " + _version);
        } else {
            if (!_alterClusterLinksNode.isArray()) {
                throw new RuntimeException("AlterClusterLinksRequestData expected a JSON array, but got " + _node.getNodeType());
            }
            // The list is sized to the array's element count and attached to the object before it
            // is filled.
            ArrayList<AlterClusterLinksRequestData.AlterClusterLinkData> _collection = new ArrayList<AlterClusterLinksRequestData.AlterClusterLinkData>(_alterClusterLinksNode.size());
            _object.alterClusterLinks = _collection;
            for (JsonNode _element : _alterClusterLinksNode) {
                // Each element is parsed with the same version. A failure in any element aborts
                // the whole read.
                _collection.add(AlterClusterLinkDataJsonConverter.read(_element, _version));
            }
        }
        JsonNode _timeoutMsNode = _node.get("timeoutMs");
        if (_timeoutMsNode == null) {
            throw new RuntimeException("AlterClusterLinksRequestData: unable to locate field 'timeoutMs', which is mandatory in version " + _version);
        } else {
            // MessageUtil does the numeric conversion and its checks. The class name is passed for
            // use in error messages.
            _object.timeoutMs = MessageUtil.jsonNodeToInt(_timeoutMsNode, "AlterClusterLinksRequestData");
        }
        return _object;
    }
    /**
     * Both top-level fields are always written, unlike the optional fields of each link entry.
     * _serializeRecords is forwarded unchanged to every element.
     */
    public static JsonNode write(AlterClusterLinksRequestData _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        ArrayNode _alterClusterLinksArray = new ArrayNode(JsonNodeFactory.instance);
        for (AlterClusterLinksRequestData.AlterClusterLinkData _element : _object.alterClusterLinks) {
            _alterClusterLinksArray.add(AlterClusterLinkDataJsonConverter.write(_element, _version, _serializeRecords));
        }
        _node.set("alterClusterLinks", _alterClusterLinksArray);
        _node.set("timeoutMs", new IntNode(_object.timeoutMs));
        return _node;
    }
    /**
     * Convenience overload that sets _serializeRecords to true.
     */
    public static JsonNode write(AlterClusterLinksRequestData _object, short _version) {
        return write(_object, _version, true);
    }

    /**
     * Converts a single link entry. Mandatory fields throw when absent, and optional ones fall
     * back to zero, 0L or an empty string.
     */
    public static class AlterClusterLinkDataJsonConverter {
        public static AlterClusterLinksRequestData.AlterClusterLinkData read(JsonNode _node, short _version) {
            AlterClusterLinksRequestData.AlterClusterLinkData _object = new AlterClusterLinksRequestData.AlterClusterLinkData();
            JsonNode _linkIdNode = _node.get("linkId");
            if (_linkIdNode == null) {
                throw new RuntimeException("AlterClusterLinkData: unable to locate field 'linkId', which is mandatory in version " + _version);
            } else {
                if (!_linkIdNode.isTextual()) {
                    throw new RuntimeException("AlterClusterLinkData expected a JSON string type, but got " + _node.getNodeType());
                }
                // The text must also parse as a Uuid. A malformed string fails inside
                // Uuid.fromString rather than with this class's messages.
                _object.linkId = Uuid.fromString(_linkIdNode.asText());
            }
            JsonNode _alterClusterLinkOpNode = _node.get("alterClusterLinkOp");
            if (_alterClusterLinkOpNode == null) {
                throw new RuntimeException("AlterClusterLinkData: unable to locate field 'alterClusterLinkOp', which is mandatory in version " + _version);
            } else {
                _object.alterClusterLinkOp = MessageUtil.jsonNodeToByte(_alterClusterLinkOpNode, "AlterClusterLinkData");
            }
            JsonNode _switchoverTypeNode = _node.get("switchoverType");
            if (_switchoverTypeNode == null) {
                // Example: {"linkId": "...", "alterClusterLinkOp": 1} yields switchoverType 0,
                // both timestamps 0L, switchoverState 0, errorCode 0 and errorMessage "".
                _object.switchoverType = (byte) 0;
            } else {
                _object.switchoverType = MessageUtil.jsonNodeToByte(_switchoverTypeNode, "AlterClusterLinkData");
            }
            JsonNode _switchoverTimestampNode = _node.get("switchoverTimestamp");
            if (_switchoverTimestampNode == null) {
                _object.switchoverTimestamp = 0L;
            } else {
                _object.switchoverTimestamp = MessageUtil.jsonNodeToLong(_switchoverTimestampNode, "AlterClusterLinkData");
            }
            JsonNode _switchoverStateNode = _node.get("switchoverState");
            if (_switchoverStateNode == null) {
                _object.switchoverState = (byte) 0;
            } else {
                _object.switchoverState = MessageUtil.jsonNodeToByte(_switchoverStateNode, "AlterClusterLinkData");
            }
            JsonNode _errorCodeNode = _node.get("errorCode");
            if (_errorCodeNode == null) {
                _object.errorCode = (short) 0;
            } else {
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "AlterClusterLinkData");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            if (_errorMessageNode == null) {
                // The default is the empty string rather than null, which lets write call equals
                // on it directly.
                _object.errorMessage = "";
            } else {
                // A JSON null or a number is not textual, so it is rejected here instead of being
                // read as a string.
                if (!_errorMessageNode.isTextual()) {
                    throw new RuntimeException("AlterClusterLinkData expected a string type, but got " + _node.getNodeType());
                }
                _object.errorMessage = _errorMessageNode.asText();
            }
            JsonNode _controlPlaneTimestampNode = _node.get("controlPlaneTimestamp");
            if (_controlPlaneTimestampNode == null) {
                _object.controlPlaneTimestamp = 0L;
            } else {
                _object.controlPlaneTimestamp = MessageUtil.jsonNodeToLong(_controlPlaneTimestampNode, "AlterClusterLinkData");
            }
            return _object;
        }
        /**
         * linkId and alterClusterLinkOp are always emitted. Every other field is emitted only when
         * it differs from the default that read would supply, so an entry holding only defaults
         * serializes to just those two keys.
         */
        public static JsonNode write(AlterClusterLinksRequestData.AlterClusterLinkData _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            // linkId must be non-null here, because toString is called on it.
            _node.set("linkId", new TextNode(_object.linkId.toString()));
            // The byte is widened to a short, which keeps its sign. For example, byte -1 is
            // written as -1, and jsonNodeToByte reads it back on input.
            _node.set("alterClusterLinkOp", new ShortNode((short) _object.alterClusterLinkOp));
            if (_object.switchoverType != (byte) 0) {
                _node.set("switchoverType", new ShortNode((short) _object.switchoverType));
            }
            if (_object.switchoverTimestamp != 0L) {
                _node.set("switchoverTimestamp", new LongNode(_object.switchoverTimestamp));
            }
            if (_object.switchoverState != (byte) 0) {
                _node.set("switchoverState", new ShortNode((short) _object.switchoverState));
            }
            if (_object.errorCode != (short) 0) {
                _node.set("errorCode", new ShortNode(_object.errorCode));
            }
            // errorMessage must be non-null, because equals is called on it.
            if (!_object.errorMessage.equals("")) {
                _node.set("errorMessage", new TextNode(_object.errorMessage));
            }
            if (_object.controlPlaneTimestamp != 0L) {
                _node.set("controlPlaneTimestamp", new LongNode(_object.controlPlaneTimestamp));
            }
            return _node;
        }
        /**
         * Same output as the three-argument write with _serializeRecords set to true.
         */
        public static JsonNode write(AlterClusterLinksRequestData.AlterClusterLinkData _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
