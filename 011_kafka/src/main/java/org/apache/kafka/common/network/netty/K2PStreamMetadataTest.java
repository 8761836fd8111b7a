package org.apache.kafka.common.network.netty;

import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.network.ProxyTlv;
import org.apache.kafka.common.network.ProxyTlvType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class K2PStreamMetadataTest {

    @ParameterizedTest
    @ValueSource(strings = {"test", "12345", "!@#$%^&*()"})
    void encodesStringToBase64Correctly(String input) {
        String encoded = K2PStreamMetadata.base64Encode(input).toString();
        assertEquals(Base64.getUrlEncoder().encodeToString(input.getBytes(K2PStreamMetadata.DEFAULT_CHARSET)), encoded);
    }

    @Test
    void encodesEmptyStringToBase64() {
        String encoded = K2PStreamMetadata.base64Encode("").toString();
        assertEquals("", encoded);
    }

    @Test
    void throwsExceptionWhenEncodingNullValue() {
        assertThrows(NullPointerException.class, () -> K2PStreamMetadata.base64Encode(null));
    }

    @ParameterizedTest
    @ValueSource(strings = {"dGVzdA==", "MTIzNDU=", "IUAjJCVeJiooKQ=="})
    void decodesValidBase64StringCorrectly(String encodedValue) {
        String decoded = K2PStreamMetadata.base64Decode(encodedValue);
        assertEquals(new String(Base64.getUrlDecoder().decode(encodedValue), K2PStreamMetadata.DEFAULT_CHARSET), decoded);
    }

    @Test
    void returnsNullWhenDecodingNullValue() {
        assertNull(K2PStreamMetadata.base64Decode(null));
    }

    @ParameterizedTest
    @ValueSource(strings = {"test", "12345", "!@#$%^&*()"})
    void convertsCharSequenceToBytesCorrectly(String input) {
        byte[] result = K2PStreamMetadata.charSequenceToBytes(input);
        assertArrayEquals(input.getBytes(K2PStreamMetadata.DEFAULT_CHARSET), result);
    }

    @Test
    void throwsExceptionWhenCharSequenceIsNull() {
        assertThrows(IllegalArgumentException.class, () -> K2PStreamMetadata.charSequenceToBytes(null));
    }

    @Test
    void convertsEmptyCharSequenceToBytes() {
        byte[] result = K2PStreamMetadata.charSequenceToBytes("");
        assertArrayEquals(new byte[0], result);
    }

    @Test
    void deserializesAllFieldsCorrectlyFromHttp2Headers() {
        Http2Headers headers = mock(Http2Headers.class);
        KafkaPrincipal expectedPrincipal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "test-user");
        KafkaPrincipalSerde serde = mock(KafkaPrincipalSerde.class);
        when(headers.get("x-k2p-tenant")).thenReturn("dGVuYW50LWlk");
        when(headers.get("x-k2p-client-addr")).thenReturn("MTI3LjAuMC4x");
        when(headers.getInt("x-k2p-client-port")).thenReturn(8080);
        when(headers.get("x-k2p-sni-hostname")).thenReturn("b3JpZ2luYWwtc25pLWFkZHJlc3M=");
        when(headers.get("x-k2p-pp2-cfltv2-network-context")).thenReturn("bmV0d29yay1jb250ZXh0LWluLXByb3RvYnVm");
        when(headers.getInt("x-k2p-broker-id")).thenReturn(1);
        when(headers.iterator()).thenReturn(Collections.emptyIterator());
        when(serde.deserialize(Base64.getUrlDecoder().decode("serialized-principal".getBytes(K2PStreamMetadata.DEFAULT_CHARSET))))
            .thenReturn(expectedPrincipal);

        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(headers);

        assertEquals("tenant-id", k2PStreamMetadata.tenant());
        assertEquals("127.0.0.1", k2PStreamMetadata.clientAddress());
        assertEquals(8080, k2PStreamMetadata.clientPort());
        assertEquals("original-sni-address", k2PStreamMetadata.sniHostname());
        assertArrayEquals("network-context-in-protobuf".getBytes(StandardCharsets.UTF_8), k2PStreamMetadata.pp2Cfltv2NetworkContext());
        assertEquals(1, k2PStreamMetadata.brokerId());
    }

    @Test
    void skipsNullFieldsWhenDeserializingFromHttp2Headers() {
        Http2Headers headers = mock(Http2Headers.class);
        KafkaPrincipalSerde serde = mock(KafkaPrincipalSerde.class);
        when(headers.get("x-k2p-tenant")).thenReturn(null);
        when(headers.get("x-k2p-client-addr")).thenReturn(null);
        when(headers.getInt("x-k2p-client-port")).thenReturn(null);
        when(headers.get("x-k2p-sni-hostname")).thenReturn(null);
        when(headers.get("x-k2p-pp2-cfltv2-network-context")).thenReturn(null);
        when(headers.getInt("x-k2p-broker-id")).thenReturn(null);
        when(headers.iterator()).thenReturn(Collections.emptyIterator());

        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(headers);

        assertNull(k2PStreamMetadata.tenant());
        assertNull(k2PStreamMetadata.clientAddress());
        assertNull(k2PStreamMetadata.clientPort());
        assertNull(k2PStreamMetadata.sniHostname());
        assertNull(k2PStreamMetadata.pp2Cfltv2NetworkContext());
        assertNull(k2PStreamMetadata.brokerId());
    }

    @Test
    void serializesAllFieldsCorrectlyToHttp2Headers() {
        Http2Headers headers = mock(Http2Headers.class);
        KafkaPrincipalSerde serde = mock(KafkaPrincipalSerde.class);
        KafkaPrincipal principal = mock(KafkaPrincipal.class);

        when(serde.serialize(principal)).thenReturn("serialized-principal".getBytes(K2PStreamMetadata.DEFAULT_CHARSET));
        
        // Use a simple string as network context for test
        byte[] networkContextBytes = "network-context-in-protobuf".getBytes(K2PStreamMetadata.DEFAULT_CHARSET);
        
        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "original-sni-address", null, networkContextBytes, Collections.emptySet());

        k2PStreamMetadata.serialize(headers);

        verify(headers).setShort("x-k2p-version", (short) 1);
        verify(headers).set("x-k2p-tenant", K2PStreamMetadata.base64Encode("tenant-id"));
        verify(headers).set("x-k2p-client-addr", Base64.getUrlEncoder().encodeToString("127.0.0.1".getBytes(K2PStreamMetadata.DEFAULT_CHARSET)));
        verify(headers).setInt("x-k2p-client-port", 8080);
        verify(headers).set("x-k2p-sni-hostname", Base64.getUrlEncoder().encodeToString("original-sni-address".getBytes(K2PStreamMetadata.DEFAULT_CHARSET)));
        String expectedBase64 = K2PStreamMetadata.base64EncodeBytes(networkContextBytes);
        verify(headers).set("x-k2p-pp2-cfltv2-network-context", expectedBase64);
        verify(headers).setInt("x-k2p-broker-id", 1);
    }

    @Test
    void skipsNullFieldsWhenSerializingToHttp2Headers() {
        Http2Headers headers = mock(Http2Headers.class);
        KafkaPrincipalSerde serde = mock(KafkaPrincipalSerde.class);
        KafkaPrincipal principal = mock(KafkaPrincipal.class);
        when(serde.serialize(principal)).thenReturn("serialized-principal".getBytes(K2PStreamMetadata.DEFAULT_CHARSET));

        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(
            "pkc-123", null, "tenant-id", null, null, null, null, null, Collections.emptySet());

        k2PStreamMetadata.serialize(headers);

        verify(headers).setShort("x-k2p-version", (short) 1);
        verify(headers).set("x-k2p-tenant", K2PStreamMetadata.base64Encode("tenant-id"));
        verify(headers, never()).set(eq("x-k2p-client-addr"), (CharSequence) any());
        verify(headers, never()).set(eq("x-k2p-client-port"), (CharSequence) any());
        verify(headers, never()).set(eq("x-k2p-sni-hostname"), (CharSequence) any());
        verify(headers, never()).set(eq("x-k2p-pp2-cfltv2-network-context"), (CharSequence) any());
        verify(headers, never()).setInt(eq("x-k2p-broker-id"), any(Integer.class));
    }

    @Test
    void doesNotSerializePrincipalWhenSerdeIsEmpty() {
        Http2Headers headers = mock(Http2Headers.class);
        
        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(
            "pkc-123", 3, "tenant-id", "127.0.0.1", 8080, "original-sni-address", null, null, Collections.emptySet());

        k2PStreamMetadata.serialize(headers);

        verify(headers).setShort("x-k2p-version", (short) 1);
        verify(headers).set("x-k2p-tenant", K2PStreamMetadata.base64Encode("tenant-id"));
        verify(headers).set("x-k2p-sni-hostname", Base64.getUrlEncoder().encodeToString("original-sni-address".getBytes(K2PStreamMetadata.DEFAULT_CHARSET)));
        verify(headers, never()).set(eq("x-k2p-pp2-cfltv2-network-context"), anyString());
        verify(headers).setInt("x-k2p-broker-id", 3);
    }

    @Test
    void serializesPp2CfltV1TlvsToHttp2Headers() {
        Http2Headers headers = new DefaultHttp2Headers();
        Set<ProxyTlv> pp2CfltV1Tlvs = new HashSet<>();
        
        // Add TLVs with valid subtypes
        pp2CfltV1Tlvs.add(ProxyTlv.createForSubType(ProxyTlvType.LKC_ID, "lkc-12345".getBytes(K2PStreamMetadata.DEFAULT_CHARSET)));
        pp2CfltV1Tlvs.add(ProxyTlv.createForSubType(ProxyTlvType.INGRESS_GATEWAY_ID, "gw-abc123".getBytes(K2PStreamMetadata.DEFAULT_CHARSET)));
        
        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "original-sni-address", null, null, pp2CfltV1Tlvs);

        k2PStreamMetadata.serialize(headers);

        // Verify TLV 0x01 (subtype 01)
        CharSequence lkcHeaderValue = headers.get("x-k2p-pp2-cfltv1-tlv-01");
        assertEquals(K2PStreamMetadata.base64Encode("\u0001lkc-12345"), lkcHeaderValue);

        // Verify TLV 0x10 (subtype 10)
        CharSequence ingressHeaderValue = headers.get("x-k2p-pp2-cfltv1-tlv-10");
        assertEquals(K2PStreamMetadata.base64Encode("\u0010gw-abc123"), ingressHeaderValue);
    }

    @Test
    void deserializesPp2CfltV1TlvsFromHttp2Headers() {
        Http2Headers headers = new DefaultHttp2Headers();
        headers.set("x-k2p-pp2-cfltv1-tlv-01", K2PStreamMetadata.base64Encode("\u0001lkc-12345"));
        headers.set("x-k2p-pp2-cfltv1-tlv-10", K2PStreamMetadata.base64Encode("\u0010gw-abc123"));

        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(headers);

        Set<ProxyTlv> tlvs = k2PStreamMetadata.pp2CfltV1Tlvs();
        assertEquals(2, tlvs.size());
        
        List<ProxyTlv> tlvList = new ArrayList<>(tlvs);
        
        // Check for LKC ID TLV
        boolean foundLkcId = false;
        boolean foundIngressGatewayId = false;
        
        for (ProxyTlv tlv : tlvList) {
            assertEquals(0xEF, tlv.type().type());
            if (tlv.type().subtype().orElse(-1) == 0x01) {
                assertEquals("\u0001lkc-12345", new String(tlv.rawValue(), K2PStreamMetadata.DEFAULT_CHARSET));
                foundLkcId = true;
            } else if (tlv.type().subtype().orElse(-1) == 0x10) {
                assertEquals("\u0010gw-abc123", new String(tlv.rawValue(), K2PStreamMetadata.DEFAULT_CHARSET));
                foundIngressGatewayId = true;
            }
        }
        
        assertTrue(foundLkcId);
        assertTrue(foundIngressGatewayId);
    }

    @Test
    void skipsEmptyPp2CfltV1TlvsWhenSerializing() {
        Http2Headers headers = new DefaultHttp2Headers();
        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "original-sni-address", null, null, Collections.emptySet());

        k2PStreamMetadata.serialize(headers);

        // Verify no TLV headers are present
        boolean hasCfltv1Headers = false;
        for (Map.Entry<CharSequence, CharSequence> entry : headers) {
            if (entry.getKey().toString().startsWith("x-k2p-pp2-cfltv1-tlv-")) {
                hasCfltv1Headers = true;
                break;
            }
        }
        assertFalse(hasCfltv1Headers);
    }

    @Test
    void returnsEmptySetWhenNoPp2CfltV1TlvsInHeaders() {
        Http2Headers headers = new DefaultHttp2Headers();
        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(headers);
        
        Set<ProxyTlv> tlvs = k2PStreamMetadata.pp2CfltV1Tlvs();
        assertTrue(tlvs.isEmpty());
    }

    @Test
    void headersWithUnknownTlvSubtypeAreParsed() {
        Http2Headers headers = new DefaultHttp2Headers();
        
        // Add known TLV to headers
        headers.set("x-k2p-pp2-cfltv1-tlv-01", K2PStreamMetadata.base64Encode("\u0001lkc-12345"));
        
        // Add unknown TLV to headers
        headers.set("x-k2p-pp2-cfltv1-tlv-ff", K2PStreamMetadata.base64Encode("\u00ffunknown-value-1"));
        
        // Add another unknown TLV to headers
        headers.set("x-k2p-pp2-cfltv1-tlv-ab", K2PStreamMetadata.base64Encode("\u00abunknown-value-2"));

        K2PStreamMetadata k2PStreamMetadata = new K2PStreamMetadata(headers);

        Set<ProxyTlv> tlvs = k2PStreamMetadata.pp2CfltV1Tlvs();
        assertEquals(3, tlvs.size());
        
        boolean foundLkcId = false;
        boolean foundUnknown1 = false;
        boolean foundUnknown2 = false;
        
        for (ProxyTlv tlv : tlvs) {
            assertEquals(0xEF, tlv.type().type());
            
            var subtype = tlv.type().subtype().orElse(-1);
            if (subtype == 0x01) {
                // Known TLV
                assertEquals("\u0001lkc-12345", new String(tlv.rawValue(), K2PStreamMetadata.DEFAULT_CHARSET));
                foundLkcId = true;
            } else if (subtype == 0xFF) {
                // Unknown TLV 1
                assertEquals("\u00ffunknown-value-1", new String(tlv.rawValue(), K2PStreamMetadata.DEFAULT_CHARSET));
                foundUnknown1 = true;
            } else if (subtype == 0xAB) {
                // Unknown TLV 2
                assertEquals("\u00abunknown-value-2", new String(tlv.rawValue(), K2PStreamMetadata.DEFAULT_CHARSET));
                foundUnknown2 = true;
            }
        }
        
        assertTrue(foundLkcId);
        assertTrue(foundUnknown1);
        assertTrue(foundUnknown2);
    }

    @Test
    void deserializeHandlesBase64EncodedBytes() {
        var headers = new DefaultHttp2Headers();
        byte[] expectedBytes = "base64-network-context".getBytes(K2PStreamMetadata.DEFAULT_CHARSET);
        String base64Value = Base64.getUrlEncoder().encodeToString(expectedBytes);
        headers.set("x-k2p-pp2-cfltv2-network-context", base64Value);

        var metadata = new K2PStreamMetadata(headers);

        assertArrayEquals(expectedBytes, metadata.pp2Cfltv2NetworkContext());
    }

    @Test
    void deserializeMissingNetworkContextHandledGracefully() {
        var headers = new DefaultHttp2Headers();
        headers.set("x-k2p-tenant", K2PStreamMetadata.base64Encode("tenant-id"));

        var metadata = new K2PStreamMetadata(headers);

        assertNull(metadata.pp2Cfltv2NetworkContext());
    }

    @Test
    void serializesNetworkContextAsBase64EncodedBytes() {
        var headers = new DefaultHttp2Headers();
        byte[] networkContextBytes = "base64-data".getBytes(K2PStreamMetadata.DEFAULT_CHARSET);

        var metadata = new K2PStreamMetadata(
            null, null, null, "127.0.0.1", 8080, "sni.example.com", null, networkContextBytes, Collections.emptySet());

        metadata.serialize(headers);

        assertNotNull(headers.get("x-k2p-pp2-cfltv2-network-context"));
        String expectedBase64 = K2PStreamMetadata.base64EncodeBytes(networkContextBytes);
        assertEquals(expectedBase64, headers.get("x-k2p-pp2-cfltv2-network-context").toString());
    }

    @Test
    void versionRoundTripWithBadUtf8() {
        // Create metadata with non-UTF8 bytes in network context
        byte[] binaryProtobuf = new byte[]{0x00, (byte)0xFF, 0x01, (byte)0xFE, 0x02};

        var original = new K2PStreamMetadata(
            null, null, null, "127.0.0.1", 8080, "sni.example.com", null, binaryProtobuf, Collections.emptySet()
        );

        // Simulate wire transport
        var headers = new DefaultHttp2Headers();
        original.serialize(headers);
        var deserialized = new K2PStreamMetadata(headers);

        // Verify binary data preserved exactly
        assertArrayEquals(binaryProtobuf, deserialized.pp2Cfltv2NetworkContext());
    }

    @Test
    void versionRoundTrip() {
        var headers = new DefaultHttp2Headers();

        // Create metadata with all fields populated
        byte[] networkContextBytes = "network-context".getBytes(K2PStreamMetadata.DEFAULT_CHARSET);
        var original = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "original-sni-address",
            "conn-id", networkContextBytes, Collections.emptySet()
        );

        // Serialize to headers
        original.serialize(headers);

        // Deserialize back
        var deserialized = new K2PStreamMetadata(headers);

        // Verify version round-trips correctly
        assertEquals(original.version(), deserialized.version());

        // Verify all other fields round-trip correctly
        assertEquals(original.pkc(), deserialized.pkc());
        assertEquals(original.brokerId(), deserialized.brokerId());
        assertEquals(original.tenant(), deserialized.tenant());
        assertEquals(original.clientAddress(), deserialized.clientAddress());
        assertEquals(original.clientPort(), deserialized.clientPort());
        assertEquals(original.sniHostname(), deserialized.sniHostname());
        assertEquals(original.clientConnectionId(), deserialized.clientConnectionId());
        assertArrayEquals(original.pp2Cfltv2NetworkContext(), deserialized.pp2Cfltv2NetworkContext());
    }

    @Test
    void forwardCompatibilityNewK2ProxyWithNewFieldToOldBroker() {
        // Simulate a new K2Proxy (v2) sending headers to an OLD Broker that only understands v1

        // Create headers with x-k2p-version = 2 (simulating a new K2Proxy)
        Http2Headers headers = new DefaultHttp2Headers();
        headers.setShort("x-k2p-version", (short) 2);
        headers.set("x-k2p-tenant", K2PStreamMetadata.base64Encode("tenant-id"));
        headers.set("x-k2p-client-addr", K2PStreamMetadata.base64Encode("127.0.0.1"));

        // Add an unknown header that an old broker would not recognize
        // (e.g., if v2 added a new x-k2p-request-timeout header)
        String unknownHeader = "x-k2p-request-timeout";
        headers.set(unknownHeader, "5000");

        // Old broker should successfully parse the headers, recognizing known fields
        K2PStreamMetadata metadata = new K2PStreamMetadata(headers);

        // Verify old broker correctly reads version 2 header
        assertEquals(2, metadata.version());

        // Verify old broker correctly reads all known v1 fields
        assertEquals("tenant-id", metadata.tenant());
        assertEquals("127.0.0.1", metadata.clientAddress());

        // Verify unknown header is silently ignored (not stored/accessed)
        // By re-serializing headers to verify serialization drops the unknown field.
        var reserializedHeaders = new DefaultHttp2Headers();
        metadata.serialize(reserializedHeaders);
        assertNull(reserializedHeaders.get(unknownHeader));
    }

    @Test
    void backwardCompatibilityOldK2ProxyMissingFieldToNewBroker() {
        // Simulate an old K2Proxy (v1) sending headers to a NEW Broker that understands v2

        // Create headers without x-k2p-version (simulating an old K2Proxy)
        // and missing the optional client-port field
        Http2Headers headers = new DefaultHttp2Headers();
        headers.set("x-k2p-tenant", K2PStreamMetadata.base64Encode("tenant-id"));
        headers.set("x-k2p-client-addr", K2PStreamMetadata.base64Encode("127.0.0.1"));
        // Note: no client-port, no version header (defaults to v1)

        // New broker should successfully parse the headers
        K2PStreamMetadata metadata = new K2PStreamMetadata(headers);

        // Verify new broker defaults to v1 when version header is missing
        assertEquals((short) 1, metadata.version());

        // Verify new broker correctly reads available fields
        assertEquals("tenant-id", metadata.tenant());
        assertEquals("127.0.0.1", metadata.clientAddress());

        // Verify new broker handles missing optional field gracefully
        assertNull(metadata.clientPort());
    }
}
