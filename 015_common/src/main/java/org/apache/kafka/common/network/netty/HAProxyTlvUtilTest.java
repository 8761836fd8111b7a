/*
 * Unit tests for HAProxyTlvUtil.parseProxyPpv2Headers, which turns the TLVs of a PROXY protocol v2
 * message into HTTP/2 headers. Each test mocks a Logger and an HAProxyMessage, builds mock TLVs
 * through createMockTLV, and stubs tlvs() and sometimes the source address and port. It then
 * checks either the returned headers or the exact RuntimeException. The authority TLV becomes
 * x-k2p-sni-hostname, a TLV with type byte 0xE3 becomes a CFLTV2 network-context header, and TLVs
 * with type byte 0xEF become CFLTV1 headers keyed by their first content byte. Every header value
 * is base64 of the raw content bytes, and an empty TLV, a duplicate or a missing authority is
 * rejected.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyTLV;
import io.netty.handler.codec.http2.Http2Headers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The class holds no fields, and each test builds its own mocks, so the tests share no state and
 * can run in any order.
 */
public class HAProxyTlvUtilTest {

    @Test
    public void testParseProxyPpv2Headers_EmptyTlvContent() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        HAProxyTLV emptyTlv = mock(HAProxyTLV.class);
        when(emptyTlv.type()).thenReturn(HAProxyTLV.Type.PP2_TYPE_AUTHORITY);
        when(emptyTlv.typeByteValue()).thenReturn(HAProxyTLV.Type.byteValueForType(HAProxyTLV.Type.PP2_TYPE_AUTHORITY));
        // A null content() is what the utility treats as an empty TLV. Mockito would return null
        // without this stub anyway, but the stub makes the case explicit.
        when(emptyTlv.content()).thenReturn(null); // empty TLV

        when(mockMessage.tlvs()).thenReturn(Collections.singletonList(emptyTlv));

        RuntimeException exception = assertThrows(RuntimeException.class, () -> {
            HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);
        });

        // The exact text is pinned: the type name followed by 2, the byte value of
        // PP2_TYPE_AUTHORITY. Any change to the message wording in the utility must be mirrored
        // here.
        assertEquals("HAProxyMessage contains an empty TLV of type PP2_TYPE_AUTHORITY 2", exception.getMessage());
    }

    @Test
    public void testParseProxyPpv2Headers_DuplicateTlvType() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        HAProxyTLV authorityTlv1 = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example1.com");
        HAProxyTLV authorityTlv2 = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example2.com");

        // Both TLVs share a standard type but differ in content, so the rejection depends on the
        // type alone.
        when(mockMessage.tlvs()).thenReturn(Arrays.asList(authorityTlv1, authorityTlv2));

        RuntimeException exception = assertThrows(RuntimeException.class, () -> {
            HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);
        });

        assertEquals("HAProxyMessage contains multiple TLVs of type PP2_TYPE_AUTHORITY 2", exception.getMessage());
    }

    @Test
    public void testParseProxyPpv2Headers_DuplicateCfltV2TlvSubType() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        // Create mock TLVs
        HAProxyTLV authorityTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example.com");
        // String.replace swaps the leading 'x' for byte 0x01, so the content is 0x01 followed by
        // "acme-network". In UTF-8, 0x01 stays a single byte.
        String networkContextValue = "xacme-network".replace('x', (char) 0x01);
        HAProxyTLV cfltV2NetworkContextTlv = createMockTLV(null, networkContextValue, (byte) 0xE3); // CFLTV2_NETWORK_CONTEXT
        String networkContextValue2 = networkContextValue + "2";
        // This is a second TLV with the same 0xE3 type byte. Only the exception type is asserted
        // here, not its message.
        HAProxyTLV cfltV2NetworkContextTlv2 = createMockTLV(null, networkContextValue2, (byte) 0xE3); // CFLTV2_NETWORK_CONTEXT

        when(mockMessage.tlvs()).thenReturn(Arrays.asList(authorityTlv, cfltV2NetworkContextTlv, cfltV2NetworkContextTlv2));
        // The source address and port are stubbed so that any read of them during parsing gets
        // real values instead of Mockito defaults.
        when(mockMessage.sourceAddress()).thenReturn("192.168.1.1");
        when(mockMessage.sourcePort()).thenReturn(8080);

        // Call the method and verify the result
        assertThrows(RuntimeException.class, () -> HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage));
    }

    @Test
    public void testParseProxyPpv2Headers_MissingAuthority() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        HAProxyTLV sslVersionTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_SSL_VERSION, "TLSv1.2");

        when(mockMessage.tlvs()).thenReturn(Collections.singletonList(sslVersionTlv));

        RuntimeException exception = assertThrows(RuntimeException.class, () -> {
            HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);
        });

        assertEquals("HAProxyMessage does not contain the required authority TLV of type PP2_TYPE_AUTHORITY",
                exception.getMessage());
        // Before throwing, the missing-authority path logs at error level with the message itself
        // as the single placeholder argument.
        verify(mockLogger).error(anyString(), eq(mockMessage));
    }

    @Test
    public void testParseProxyPpv2Headers_OnlyRequiredAuthority() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        // Only authority TLV (minimal requirement)
        HAProxyTLV authorityTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "minimal.com");

        // A lone authority TLV is enough for success; no CFLTV1 or CFLTV2 TLV is required.
        when(mockMessage.tlvs()).thenReturn(Collections.singletonList(authorityTlv));
        when(mockMessage.sourceAddress()).thenReturn("10.0.0.1");
        when(mockMessage.sourcePort()).thenReturn(443);

        Http2Headers result = HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);
        assertNotNull(result);
        // The value is compared with K2PStreamMetadata.base64Encode of the hostname, not with the
        // plain hostname, so the authority content is stored encoded.
        assertEquals(K2PStreamMetadata.base64Encode("minimal.com"), result.get("x-k2p-sni-hostname"));
    }

    @Test
    public void testParseProxyPpv2Headers_ValidInput() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        // Create mock TLVs
        HAProxyTLV authorityTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example.com");
        String networkContextValue = "xacme-network".replace('x', (char) 0x01);
        HAProxyTLV cfltV2NetworkContextTlv = createMockTLV(null, networkContextValue, (byte) 0xE3); // CFLTV2_NETWORK_CONTEXT

        when(mockMessage.tlvs()).thenReturn(Arrays.asList(authorityTlv, cfltV2NetworkContextTlv));

        when(mockMessage.sourceAddress()).thenReturn("192.168.1.1");
        when(mockMessage.sourcePort()).thenReturn(8080);

        // Call the method and verify the result
        Http2Headers result = HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);

        assertNotNull(result);
        assertEquals(K2PStreamMetadata.base64Encode("example.com"), result.get("x-k2p-sni-hostname"));
        // The whole content is encoded, including its leading 0x01 byte. The 0xE3 type byte alone
        // selects the header name.
        assertEquals(K2PStreamMetadata.base64Encode(networkContextValue),
                result.get("x-k2p-pp2-cfltv2-network-context"));
    }

    @Test
    public void testParseProxyPpv2Headers_MultipleCfltV1Tlvs() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        // Create mock TLVs with multiple CFLTV1 TLVs
        HAProxyTLV authorityTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example.com");

        String lkcIdValue = "xlkc-12345".replace('x', (char) 0x01);
        // All three CFLTV1 TLVs share type byte 0xEF and are told apart only by their first
        // content byte.
        HAProxyTLV cfltV1LkcIdTlv = createMockTLV(null, lkcIdValue, (byte) 0xEF); // CFLTV1_LKC_ID

        String ingressGatewayIdValue = "xgw-abc123".replace('x', (char) 0x10);
        HAProxyTLV cfltV1IngressGatewayIdTlv = createMockTLV(null, ingressGatewayIdValue, (byte) 0xEF); // CFLTV1_INGRESS_GATEWAY_ID

        // replace changes every 'x', so "xap-xyz789" becomes 0x11 "ap-" 0x11 "yz789". Only the
        // first byte acts as the subtype, and the expected value below is built from the same
        // string.
        String accessPointIdValue = "xap-xyz789".replace('x', (char) 0x11);
        HAProxyTLV cfltV1AccessPointIdTlv = createMockTLV(null, accessPointIdValue, (byte) 0xEF); // CFLTV1_ACCESS_POINT_ID

        when(mockMessage.tlvs()).thenReturn(Arrays.asList(authorityTlv, cfltV1LkcIdTlv,
                cfltV1IngressGatewayIdTlv, cfltV1AccessPointIdTlv));
        when(mockMessage.sourceAddress()).thenReturn("192.168.1.1");
        when(mockMessage.sourcePort()).thenReturn(8080);

        // Call the method and verify the result
        Http2Headers result = HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);

        assertNotNull(result);
        assertEquals(K2PStreamMetadata.base64Encode("example.com"), result.get("x-k2p-sni-hostname"));
        // The header suffix is the subtype as two hex digits (0x01 gives "01", 0x10 gives "10",
        // 0x11 gives "11"). The value still includes the subtype byte.
        assertEquals(K2PStreamMetadata.base64Encode(lkcIdValue),
                result.get("x-k2p-pp2-cfltv1-tlv-01"));
        assertEquals(K2PStreamMetadata.base64Encode(ingressGatewayIdValue),
                result.get("x-k2p-pp2-cfltv1-tlv-10"));
        assertEquals(K2PStreamMetadata.base64Encode(accessPointIdValue),
                result.get("x-k2p-pp2-cfltv1-tlv-11"));
    }

    @Test
    public void testParseProxyPpv2Headers_UnknownCfltV1Subtype() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        // Create CFLTV1 TLV with unknown subtype
        HAProxyTLV authorityTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example.com");

        // Subtype 0x00 exercises the unrecognised-subtype path.
        char unknownSubtype = 0x00;
        String unknownValue = "xunknown-value".replace('x', unknownSubtype);
        HAProxyTLV cfltV1UnknownTlv = createMockTLV(null, unknownValue, (byte) 0xEF); // CFLTV1 with unknown subtype

        when(mockMessage.tlvs()).thenReturn(Arrays.asList(authorityTlv, cfltV1UnknownTlv));

        when(mockMessage.sourceAddress()).thenReturn("192.168.1.1");
        when(mockMessage.sourcePort()).thenReturn(8080);

        // Call the method and verify the result
        Http2Headers result = HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);

        assertNotNull(result);
        assertEquals(K2PStreamMetadata.base64Encode("example.com"), result.get("x-k2p-sni-hostname"));
        assertEquals(K2PStreamMetadata.base64Encode(unknownValue),
                result.get("x-k2p-pp2-cfltv1-tlv-00"));

        // Verify warning was logged for unknown subtype
        verify(mockLogger).warn(eq("HAProxyMessage contains an unrecognized CFLTV1 TLV of subtype 0x{}, processing it anyway"),
                eq("00"));
    }

    @Test
    public void testParseProxyPpv2Headers_DuplicateCfltV1TlvSubtype() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        // Create mock TLVs with duplicate CFLTV1 LKC_ID TLVs
        HAProxyTLV authorityTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example.com");

        String lkcIdValue1 = "xlkc-12345".replace('x', (char) 0x01);
        HAProxyTLV cfltV1LkcIdTlv1 = createMockTLV(null, lkcIdValue1, (byte) 0xEF); // CFLTV1_LKC_ID

        String lkcIdValue2 = "xlkc-67890".replace('x', (char) 0x01);
        // This value has the same leading 0x01 subtype as the previous TLV with a different
        // remainder, so only the subtype collides.
        HAProxyTLV cfltV1LkcIdTlv2 = createMockTLV(null, lkcIdValue2, (byte) 0xEF); // CFLTV1_LKC_ID (duplicate)

        when(mockMessage.tlvs()).thenReturn(Arrays.asList(authorityTlv, cfltV1LkcIdTlv1, cfltV1LkcIdTlv2));
        when(mockMessage.sourceAddress()).thenReturn("192.168.1.1");
        when(mockMessage.sourcePort()).thenReturn(8080);

        // Verify that RuntimeException is thrown for duplicate CFLTV1 TLV subtypes
        RuntimeException exception = assertThrows(RuntimeException.class, () -> {
            HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);
        });

        // The exact message text is pinned, including "null" followed by the subtype 1.
        assertEquals("HAProxyMessage contains multiple CFLTV1 TLVs of subtype null 1", exception.getMessage());
    }

    @Test
    public void testParseProxyPpv2Headers_BinaryProtobufPreservesBytes() {
        Logger mockLogger = mock(Logger.class);
        HAProxyMessage mockMessage = mock(HAProxyMessage.class);

        // Create binary data with bytes invalid in UTF-8
        // 0xFF, 0xFE are not valid UTF-8 sequences - would be corrupted by charset conversion
        byte[] binaryProtobuf = new byte[] {
            0x01, (byte) 0xFF, (byte) 0xFE, 0x00,  // Leading byte + invalid UTF-8 bytes
            (byte) 0xAB, (byte) 0xCD, (byte) 0x80, (byte) 0x81  // More binary data
        };

        // Create mock: SNI hostname header (required) + CFLTV2 with raw binary content
        HAProxyTLV authorityTlv = createMockTLV(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, "example.com");
        // The TLV is built by hand because createMockTLV takes only String content, which it
        // encodes as UTF-8 and which could not carry these bytes unchanged.
        HAProxyTLV cfltV2NetworkContextTlv = mock(HAProxyTLV.class);
        when(cfltV2NetworkContextTlv.type()).thenReturn(null);
        when(cfltV2NetworkContextTlv.typeByteValue()).thenReturn((byte) 0xE3);  // CFLTV2_NETWORK_CONTEXT type byte

        // Create ByteBuf with raw binary protobuf bytes
        ByteBuf binaryContent = Unpooled.wrappedBuffer(binaryProtobuf);
        // Unpooled.wrappedBuffer exposes the array directly, so the utility reads exactly these
        // eight bytes.
        when(cfltV2NetworkContextTlv.content()).thenReturn(binaryContent);

        when(mockMessage.tlvs()).thenReturn(Arrays.asList(authorityTlv, cfltV2NetworkContextTlv));
        when(mockMessage.sourceAddress()).thenReturn("192.168.1.1");
        when(mockMessage.sourcePort()).thenReturn(8080);

        Http2Headers result = HAProxyTlvUtil.parseProxyPpv2Headers(mockLogger, mockMessage);

        // Verify Base64 decoding returns EXACT original bytes (no charset corruption)
        assertNotNull(result, "Result should not be null");
        assertNotNull(result.get("x-k2p-pp2-cfltv2-network-context"),
                "NetworkContext header should exist");

        String base64Value = result.get("x-k2p-pp2-cfltv2-network-context").toString();
        // The URL-safe decoder is used, so the value must use the URL-safe base64 alphabet; a '+'
        // or '/' in it would make decode throw IllegalArgumentException.
        byte[] decodedBytes = Base64.getUrlDecoder().decode(base64Value);

        // If the content went through a String, 0xFF and 0xFE would become U+FFFD
        // (3 bytes when re-encoded) and this comparison would fail
        assertArrayEquals(binaryProtobuf, decodedBytes,
                "Base64 encoding should preserve original binary bytes exactly (no charset corruption)");
    }

    /**
     * Helper method to create a mock HAProxyTLV with a specific type and content.
     */
    private HAProxyTLV createMockTLV(HAProxyTLV.Type type, String content) {
        // Without a HAProxyTLV.Type the type byte defaults to 0x00
        byte typeByte = (type != null) ? HAProxyTLV.Type.byteValueForType(type) : 0x00;
        // Both overloads go through the three-argument version so that type(), typeByteValue() and
        // content() are stubbed the same way. No test calls this overload with a null type;
        // null-type TLVs use the explicit-byte form.
        return createMockTLV(type, content, typeByte);
    }

    /**
     * Helper method to create a mock HAProxyTLV with explicit type byte value for testing unknown types.
     */
    private HAProxyTLV createMockTLV(HAProxyTLV.Type type, String content, byte typeByte) {
        // A type of null mimics a TLV whose type byte Netty does not map to an enum constant. The
        // utility then has to rely on typeByteValue(), such as 0xE3 or 0xEF.
        HAProxyTLV tlv = mock(HAProxyTLV.class);
        when(tlv.type()).thenReturn(type);
        when(tlv.typeByteValue()).thenReturn(typeByte);

        // With null content, content() stays unstubbed and returns null, which the utility treats
        // as an empty TLV.
        if (content != null) {
            // copiedBuffer writes the UTF-8 bytes into a fresh buffer for each TLV. Control
            // characters below 0x80 encode as single bytes, so the first byte equals the subtype
            // character used in the tests.
            ByteBuf contentBuf = Unpooled.copiedBuffer(content, StandardCharsets.UTF_8);
            when(tlv.content()).thenReturn(contentBuf);
        }
        return tlv;
    }
}
