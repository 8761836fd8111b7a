/*
 * Writes K2PStreamMetadata into HTTP/2 headers with serialize and reads it back with the headers
 * constructor. It checks every field after a full round trip, and checks what the reader yields
 * when values or the principal serde are absent.
 */
package org.apache.kafka.common.network.netty;

import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;

import java.util.Optional;

import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;
import org.apache.kafka.common.security.authenticator.DefaultKafkaPrincipalBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class K2PStreamMetadataTest {
    /**
     * DefaultKafkaPrincipalBuilder serves as the KafkaPrincipalSerde for both writing and reading
     * the principal.
     */
    private static final Optional<KafkaPrincipalSerde> SERDE = Optional.of(new DefaultKafkaPrincipalBuilder(null, null));

    @Test
    public void headersRoundTrip() {
        KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice");
        Http2Headers headers = new DefaultHttp2Headers();
        // A non-ASCII tenant and a client id containing a space and a slash check that the text
        // encoding survives the round trip.
        new K2PStreamMetadata(SERDE, principal, true, "tenant-é", "localhost", 50123,
            "apache-kafka-java", "4.3.1", "client 1/2").serialize(headers);
        // Text travels as URL-safe Base64.
        assertEquals("Y2xpZW50IDEvMg==", headers.get(K2PStreamMetadata.CLIENT_ID).toString());

        K2PStreamMetadata read = new K2PStreamMetadata(headers, SERDE);
        assertEquals(principal, read.principal());
        assertTrue(read.clientAuthenticated());
        assertEquals("tenant-é", read.tenant());
        assertEquals("localhost", read.clientAddress());
        assertEquals(50123, read.clientPort());
        assertEquals(new ClientInformation("apache-kafka-java", "4.3.1"), read.clientInformation());
        assertEquals("client 1/2", read.clientId());
        // Without a serde the principal is not read.
        assertNull(new K2PStreamMetadata(headers, Optional.empty()).principal());
    }

    @Test
    public void absentHeadersReadAsUnset() {
        Http2Headers headers = new DefaultHttp2Headers();
        // There is no serde at write time, so the principal is not written even though one is
        // given. All the text fields and the port are null.
        new K2PStreamMetadata(Optional.empty(), new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "bob"), false,
            null, null, null, null, null, null).serialize(headers);
        assertFalse(headers.contains(K2PStreamMetadata.PRINCIPAL_HEADER));

        // Even with a serde, the reader finds no principal header, so principal() is null.
        K2PStreamMetadata read = new K2PStreamMetadata(headers, SERDE);
        assertNull(read.principal());
        assertFalse(read.clientAuthenticated());
        assertNull(read.tenant());
        assertNull(read.clientPort());
        assertNull(read.clientId());
        // Missing client software name and version both read back as "unknown".
        assertEquals(new ClientInformation("unknown", "unknown"), read.clientInformation());
    }
}
