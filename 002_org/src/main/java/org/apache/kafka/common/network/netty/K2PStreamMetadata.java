/*
 * Carries per-stream client identity and connection details (principal, tenant, authentication
 * flag, address, port, software name and version, client id) and converts them to and from HTTP/2
 * headers. serialize writes each non-null value under an x-k2p- header, Base64url-encoding strings
 * and the principal. The header-reading constructor reverses this, so a missing header comes back
 * as null, or as false for the authentication flag. The principal is carried only when a
 * KafkaPrincipalSerde is present; without one it is dropped on write and read as null.
 */
package org.apache.kafka.common.network.netty;

import io.netty.handler.codec.http2.Http2Headers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalSerde;

/**
 * Contains the metadata that are required for streaming K2P.
 */
public class K2PStreamMetadata {
    /**
     * All HTTP header fields related to K2P is prefixed with this string.
     */
    private static final String HEADER_FIELD_PREFIX = "x-k2p-";
    /**
     * Header names are all lowercase, as HTTP/2 requires of field names.
     */
    public static final String PRINCIPAL_HEADER = HEADER_FIELD_PREFIX + "principal";
    public static final String TENANT_HEADER = HEADER_FIELD_PREFIX + "tenant";
    public static final String CLIENT_AUTHED = HEADER_FIELD_PREFIX + "client-authed";
    public static final String CLIENT_ADDR = HEADER_FIELD_PREFIX + "client-addr";
    public static final String CLIENT_PORT = HEADER_FIELD_PREFIX + "client-port";
    public static final String CLIENT_SOFTWARE_NAME = HEADER_FIELD_PREFIX + "client-software-name";
    public static final String CLIENT_SOFTWARE_VERSION = HEADER_FIELD_PREFIX + "client-software-version";
    public static final String CLIENT_ID = HEADER_FIELD_PREFIX + "client-id";

    /**
     * ISO-8859-1 maps each char below 256 to one byte, so the ASCII output of the Base64 encoder
     * converts to and from bytes unchanged.
     */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;
    /**
     * Empty means principals are neither written nor read.
     */
    private final Optional<KafkaPrincipalSerde> principalSerde;

    private final KafkaPrincipal principal;
    private final boolean clientAuthenticated;
    private final String tenant;


    private final String clientAddress;
    /**
     * Boxed so that an absent port stays null and is not written.
     */
    private final Integer clientPort;
    private final String clientSoftwareName;
    private final String clientSoftwareVersion;

    private final String clientId;

    public K2PStreamMetadata(Optional<KafkaPrincipalSerde> principalSerde,
                             KafkaPrincipal principal,
                             boolean clientAuthenticated,
                             String tenant,
                             String clientAddress,
                             Integer clientPort,
                             String clientSoftwareName,
                             String clientSoftwareVersion,
                             String clientId) {
        this.principalSerde = principalSerde;
        this.principal = principal;
        this.clientAuthenticated = clientAuthenticated;
        this.tenant = tenant;
        this.clientAddress = clientAddress;
        this.clientPort = clientPort;
        this.clientSoftwareName = clientSoftwareName;
        this.clientSoftwareVersion = clientSoftwareVersion;
        this.clientId = clientId;
    }

    public K2PStreamMetadata(Http2Headers http2Headers, Optional<KafkaPrincipalSerde> principalSerde) {
        this.principalSerde = principalSerde;
        // Yields null if the header is missing or no serde was given.
        this.principal = base64DecodeKafkaPrincipal(http2Headers.get(PRINCIPAL_HEADER), principalSerde);
        // A missing header reads as false.
        this.clientAuthenticated = http2Headers.getBoolean(CLIENT_AUTHED, false);
        this.tenant = base64Decode(http2Headers.get(TENANT_HEADER));
        this.clientAddress = base64Decode(http2Headers.get(CLIENT_ADDR));
        // The port header is a plain integer, not Base64; getInt yields null when the header is
        // absent.
        this.clientPort = http2Headers.getInt(CLIENT_PORT);
        this.clientSoftwareName = base64Decode(http2Headers.get(CLIENT_SOFTWARE_NAME));
        this.clientSoftwareVersion = base64Decode(http2Headers.get(CLIENT_SOFTWARE_VERSION));
        this.clientId = base64Decode(http2Headers.get(CLIENT_ID));
    }

    public void serialize(Http2Headers http2Headers) {
        // Null when there is no principal or no serde, in which case the header is left out.
        String principalHeader = base64EncodeKafkaPrincipal(principal, principalSerde);
        if (principalHeader != null) {
            http2Headers.set(PRINCIPAL_HEADER, principalHeader);
        }
        // Written on every call, unlike the other fields, so the reader sees an explicit true or
        // false.
        http2Headers.setBoolean(CLIENT_AUTHED, clientAuthenticated);
        if (tenant != null) {
            http2Headers.set(TENANT_HEADER, base64Encode(tenant));
        }
        if (clientAddress != null) {
            http2Headers.set(CLIENT_ADDR, base64Encode(clientAddress));
        }
        if (clientPort != null) {
            http2Headers.setInt(CLIENT_PORT, clientPort);
        }
        if (clientSoftwareName != null) {
            http2Headers.set(CLIENT_SOFTWARE_NAME, base64Encode(clientSoftwareName));
        }
        if (clientSoftwareVersion != null) {
            http2Headers.set(CLIENT_SOFTWARE_VERSION, base64Encode(clientSoftwareVersion));
        }
        if (clientId != null) {
            http2Headers.set(CLIENT_ID, base64Encode(clientId));
        }
    }

    public KafkaPrincipal principal() {
        return principal;
    }

    public String tenant() {
        return tenant;
    }

    public boolean clientAuthenticated() {
        return clientAuthenticated;
    }

    public String clientAddress() {
        return clientAddress;
    }

    public Integer clientPort() {
        return clientPort;
    }

    public ClientInformation clientInformation() {
        // A missing software name or version is reported as "unknown" instead of null.
        return new ClientInformation(clientSoftwareName == null ? "unknown" : clientSoftwareName,
                clientSoftwareVersion == null ? "unknown" : clientSoftwareVersion);
    }

    public String clientId() {
        return clientId;
    }

    /**
     * URL-safe Base64 with padding, so "ab" becomes "YWI="; the value must be non-null, which
     * serialize ensures by checking each field first.
     */
    static CharSequence base64Encode(String value) {
        return new String(Base64.getUrlEncoder().encode(value.getBytes(DEFAULT_CHARSET)), DEFAULT_CHARSET);
    }

    /**
     * Null passes through so absent headers become null fields; malformed Base64 makes the decoder
     * throw IllegalArgumentException.
     */
    static String base64Decode(CharSequence value) {
        if (value == null) {
            return null;
        }
        return new String(Base64.getUrlDecoder().decode(charSequenceToBytes(value)), DEFAULT_CHARSET);
    }

    /**
     * Header values are CharSequences, so the text is turned back into bytes with the same
     * single-byte charset before decoding.
     */
    static byte[] charSequenceToBytes(CharSequence value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
        return value.toString().getBytes(DEFAULT_CHARSET);
    }

    /**
     * Serializes the principal with the serde, then Base64url-encodes the bytes into text usable
     * as a header value.
     */
    static String base64EncodeKafkaPrincipal(final KafkaPrincipal principal, final Optional<KafkaPrincipalSerde> kafkaPrincipalSerde) {
        if (principal == null) {
            return null;
        } else if (kafkaPrincipalSerde.isEmpty()) {
            return null;
        }
        final byte[] data = kafkaPrincipalSerde.get().serialize(principal);
        return new String(Base64.getUrlEncoder().encode(data), DEFAULT_CHARSET);
    }

    /**
     * Reverse of base64EncodeKafkaPrincipal; the decoded bytes are handed to the serde's
     * deserialize.
     */
    static KafkaPrincipal base64DecodeKafkaPrincipal(final CharSequence principalHeader, final Optional<KafkaPrincipalSerde> kafkaPrincipalSerde) {
        if (principalHeader == null) {
            return null;
        } else if (kafkaPrincipalSerde.isEmpty()) {
            return null;
        }
        final byte[] data = Base64.getUrlDecoder().decode(charSequenceToBytes(principalHeader));
        return kafkaPrincipalSerde.get().deserialize(data);
    }
}
