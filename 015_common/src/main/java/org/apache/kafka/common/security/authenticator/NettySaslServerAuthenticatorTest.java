/*
 * Tests how SaslServerAuthenticator behaves on a SASL_SSL listener over a Netty-backed transport.
 * It checks that mTLS is never reported as the client's authentication, and that IP filtering is
 * enabled or skipped depending on mechanism, network id, config and properties negotiated from a
 * LAT. It also checks that the client address can come from the SASL server, and that ignored mTLS
 * credentials are reported to the transport. Tests stub one serialized request at a time as the
 * transport's next received bytes and call authenticate once per request, handshake first. Static
 * mocks of Sasl and ChannelBuilders stay open in try-with-resources, so the authenticator gets the
 * mocked SaslServer and principal builder.
 */
package org.apache.kafka.common.security.authenticator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.message.ApiMessageType;
import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.DefaultChannelMetadataRegistry;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.MockAsyncAuthExecutor;
import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SaslAuthenticateRequest;
import org.apache.kafka.common.requests.SaslHandshakeRequest;
import org.apache.kafka.common.security.DefaultRequestCallbackManager;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.KafkaPrincipalBuilder;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.kerberos.KerberosShortNamer;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslServer;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;
import org.apache.kafka.common.security.ssl.SslPrincipalMapper;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Each test builds its own authenticator, transport and mocks; the only state shared between tests
 * is the constant client id.
 */
public class NettySaslServerAuthenticatorTest {

  /**
   * Client id written into every request header built by mockRequest.
   */
  private final String clientId = "clientId";

  @Test
  public void testSaslNettyTransportNeverUsesMTls() {
    // Uses a real SaslNettyTransport over a mocked NettyStream, unlike the later tests, which mock
    // the transport itself.
    LogContext logContext = mock(LogContext.class);
    InetAddress clientAddress = mock(InetAddress.class);
    Integer clientPort = 12345;
    NettyStream stream = mock(NettyStream.class);
    // Stubbed so the stream hands back mock socket addresses rather than Mockito's default null.
    when(stream.remoteAddress()).thenReturn(mock(InetSocketAddress.class));
    when(stream.localAddress()).thenReturn(mock(InetSocketAddress.class));

    SaslAuthenticatorTransport transportLayer = new SaslNettyTransport(logContext, stream, clientAddress, clientPort,
      false);
    // setup authenticator and state
    Map<String, Object> configs = new HashMap<>();
    configs.put("sasl.enabled.mechanisms", singletonList(ScramMechanism.SCRAM_SHA_256.mechanismName()));
    // mTLS is switched on and tied to the listener named ssl, which matches the ListenerName that
    // setupAuthenticator passes, so the assertion tests the transport rather than a disabled or
    // mismatched mTLS config.
    configs.put("confluent.mtls.enable", "true");
    configs.put("confluent.mtls.listener.name", "ssl");
    SaslServerAuthenticator authenticator = setupAuthenticator(
      configs,
      transportLayer,
      ScramMechanism.SCRAM_SHA_256.mechanismName(),
      new DefaultChannelMetadataRegistry(),
      new MockTime(),
      null,
      false);
    // The SSL session is stubbed only after the authenticator is built; even with a session on the
    // stream, the authenticator must not report mTLS authentication.
    SSLSession sslSession = mock(SSLSession.class);
    when(stream.sslSession()).thenReturn(Optional.of(sslSession));

    assertFalse(authenticator.isClientMTlsAuthenticated());
  }

  @ParameterizedTest
  @CsvSource({
      "PLAIN, true, false, true, true",
      "PLAIN, false, false, true, true",
      "OAUTHBEARER, true, true, true, true",
      "OAUTHBEARER, true, false, true, true",
      "OAUTHBEARER, false, true, true, true",
      "OAUTHBEARER, false, false, true, true",
      "PLAIN, true, false, false, true",
      "PLAIN, false, false, false, true",
      "OAUTHBEARER, true, true, false, true",
      "OAUTHBEARER, true, false, false, true",
      "OAUTHBEARER, false, true, false, true",
      "OAUTHBEARER, false, false, false, true",
      "PLAIN, true, false, true, false",
      "PLAIN, false, false, true, false",
      "OAUTHBEARER, true, true, true, false",
      "OAUTHBEARER, true, false, true, false",
      "OAUTHBEARER, false, true, true, false",
      "OAUTHBEARER, false, false, true, false",
      "PLAIN, true, false, false, false",
      "PLAIN, false, false, false, false",
      "OAUTHBEARER, true, true, false, false",
      "OAUTHBEARER, true, false, false, false",
      "OAUTHBEARER, false, true, false, false",
      "OAUTHBEARER, false, false, false, false",
  })
  public void testInternalClientConnection(String mechanism,
                                           boolean isInternal,
                                           boolean hasPublicIpInLat,
                                           boolean ipFilteringConfig,
                                           boolean findInternalTrafficOrPrivateNetwork) throws IOException {
    MockTime time = new MockTime(0, 1, 1000);
    // setup authenticator and state
    SaslServer saslServer;
    // OAUTHBEARER gets a mock of the concrete OAuthBearerSaslServer class, so any code that checks
    // for that server type sees it; PLAIN uses a plain SaslServer mock.
    if (Objects.equals(mechanism, "OAUTHBEARER")) {
      saslServer = mock(OAuthBearerSaslServer.class);
    } else {
      saslServer = mock(SaslServer.class);
    }

    // A 2-second token lifetime, which mockSaslServer turns into the negotiated credential
    // lifetime.
    Duration tokenExpiryShorterThanMaxReauth = Duration.ofSeconds(2);
    long maxReauthMs = tokenExpiryShorterThanMaxReauth.multipliedBy(2).toMillis();

    SaslAuthenticatorTransport transportLayer = mockTransportLayer();

    // Both static mocks must be open while the authenticator is built and authenticates; closing
    // them at the end of the block keeps them from leaking into other tests.
    try (
        MockedStatic<?> ignored = mockSaslServer(saslServer, mechanism, time, tokenExpiryShorterThanMaxReauth);
        MockedStatic<?> ignored2 = mockKafkaPrincipal("[principal-type]", "[principal-name")
    ) {
      Map<String, Object> configs = new HashMap<>();
      // Only the IP filtering switch is overridden here; the helper adds the mechanism list and
      // LAT network-context verification.
      configs.put("confluent.ip.filtering.enable", Boolean.toString(ipFilteringConfig));
      // Passes 0 ms as the max reauth time for the mechanism.
      SaslServerAuthenticator authenticator = getSaslServerAuthenticatorForOAuth(mechanism, transportLayer, time, 0L, configs);

      // receive handshake request
      mockRequest(saslHandshakeRequest(mechanism), transportLayer);
      // The first authenticate call consumes the stubbed handshake; the next mockRequest replaces
      // that stub before the second call.
      authenticator.authenticate();


      // Once the server reports completion, the authenticate request below finishes SASL
      // authentication, with evaluateResponse returning the empty token.
      when(saslServer.isComplete()).thenReturn(true);
      SaslAuthenticateRequest saslAuthenticateRequest = null;
      // A network id on the authenticate request marks the connection as internal for this test,
      // and internal connections must never enable IP filtering.
      if (isInternal) {
        saslAuthenticateRequest = saslAuthenticateRequestWithNetworkId();
        mockRequest(saslAuthenticateRequest, transportLayer);
      } else {
        saslAuthenticateRequest = saslAuthenticateRequest();
        mockRequest(saslAuthenticateRequest, transportLayer);
      }
      authenticator.authenticate();

      // Filtering is expected only for non-internal connections with filtering configured. The LAT
      // flag for internal traffic or private network is stubbed false so that it does not block
      // filtering.
      if (!isInternal && ipFilteringConfig) {
        when(saslServer.getNegotiatedProperty(eq("__confluent_is_internal_traffic_or_private_network_from_lat")))
            .thenReturn(false);
        // Only OAUTHBEARER rows set hasPublicIpInLat. With a LAT client IP present, the
        // authenticator enables filtering itself without asking the transport, and reads the IP
        // property exactly once.
        if (hasPublicIpInLat) {
          when(saslServer.getNegotiatedProperty(eq("__confluent_client_ip_from_lat"))).thenReturn("192.168.1.1");
          assertTrue(authenticator.enableIpFiltering());
          verify(transportLayer, never()).enableIpFiltering();
          verify(saslServer, times(1)).getNegotiatedProperty(eq("__confluent_client_ip_from_lat"));
        } else {
          // Without a LAT IP, the unstubbed property returns Mockito's default null, so the
          // decision falls to the transport, which is called once and returns true.
          when(transportLayer.enableIpFiltering()).thenReturn(true);
          assertTrue(authenticator.enableIpFiltering());
          verify(transportLayer, times(1)).enableIpFiltering();
          // OAUTHBEARER still looks up the LAT client IP once before falling back to the
          // transport, while PLAIN never reads it.
          int clientIpPropertyCallCount = (Objects.equals(mechanism, "OAUTHBEARER") ? 1 : 0);

          verify(saslServer, times(clientIpPropertyCallCount)).getNegotiatedProperty(eq("__confluent_client_ip_from_lat"));
        }
      } else {
        // Internal connections and disabled filtering both give false without touching the
        // transport or the LAT IP.
        assertFalse(authenticator.enableIpFiltering());
        verify(transportLayer, never()).enableIpFiltering();
        verify(saslServer, never()).getNegotiatedProperty(eq("__confluent_client_ip_from_lat"));
      }

      // Runs after the verifications above, so its extra property reads do not change their
      // counts. When the LAT marks internal traffic or a private network, OAUTHBEARER filtering is
      // turned off, including rows that expected it on above.
      if (Objects.equals(mechanism, "OAUTHBEARER") && findInternalTrafficOrPrivateNetwork && ipFilteringConfig) {
        when(saslServer.getNegotiatedProperty(eq("__confluent_is_internal_traffic_or_private_network_from_lat")))
            .thenReturn(true);
        assertFalse(authenticator.enableIpFiltering());
      }
    }
  }

  @Test
  public void testGetIpFromLat() throws IOException {
    String mechanism = "OAUTHBEARER";

    OAuthBearerSaslServer saslServer = mock(OAuthBearerSaslServer.class);

    MockTime time = new MockTime(0, 1, 1000);

    Duration tokenExpiryShorterThanMaxReauth = Duration.ofSeconds(2);
    long maxReauthMs = tokenExpiryShorterThanMaxReauth.multipliedBy(2).toMillis();

    SaslAuthenticatorTransport transportLayer = mockTransportLayer();

    try (
        MockedStatic<?> ignored = mockSaslServer(saslServer, mechanism, time, tokenExpiryShorterThanMaxReauth);
        MockedStatic<?> ignored2 = mockKafkaPrincipal("[principal-type]", "[principal-name")
    ) {
      // Built with a max reauth of 4000 ms, twice the 2-second token lifetime.
      SaslServerAuthenticator authenticator = getSaslServerAuthenticatorForOAuth(mechanism, transportLayer, time, maxReauthMs);
      // receive handshake request
      mockRequest(saslHandshakeRequest(mechanism), transportLayer);
      authenticator.authenticate();
      when(saslServer.isComplete()).thenReturn(true);
      mockRequest(saslAuthenticateRequest(), transportLayer);
      authenticator.authenticate();
      // The LAT IP is stubbed only after authentication finishes, so clientAddress must read it at
      // call time and parse it into an InetAddress instead of returning the transport's loopback
      // address.
      when(saslServer.getNegotiatedProperty(eq("__confluent_client_ip_from_lat"))).thenReturn("192.168.1.1");
      InetAddress expectedInetAddress = InetAddress.getByName("192.168.1.1");
      assertEquals(expectedInetAddress, authenticator.clientAddress());
    }
  }

  @Test
  public void testNoIpFromLat() throws IOException {
    String mechanism = "OAUTHBEARER";

    OAuthBearerSaslServer saslServer = mock(OAuthBearerSaslServer.class);

    MockTime time = new MockTime(0, 1, 1000);

    Duration tokenExpiryShorterThanMaxReauth = Duration.ofSeconds(2);
    long maxReauthMs = tokenExpiryShorterThanMaxReauth.multipliedBy(2).toMillis();

    SaslAuthenticatorTransport transportLayer = mockTransportLayer();

    try (
        MockedStatic<?> ignored = mockSaslServer(saslServer, mechanism, time, tokenExpiryShorterThanMaxReauth);
        MockedStatic<?> ignored2 = mockKafkaPrincipal("[principal-type]", "[principal-name")
    ) {
      SaslServerAuthenticator authenticator = getSaslServerAuthenticatorForOAuth(mechanism, transportLayer, time, maxReauthMs);
      // receive handshake request
      mockRequest(saslHandshakeRequest(mechanism), transportLayer);
      authenticator.authenticate();
      when(saslServer.isComplete()).thenReturn(true);
      mockRequest(saslAuthenticateRequest(), transportLayer);
      authenticator.authenticate();
      // With no LAT IP, the authenticator falls back to the transport's client address, which
      // mockTransportLayer stubs as loopback.
      when(saslServer.getNegotiatedProperty(eq("__confluent_client_ip_from_lat"))).thenReturn(null);
      InetAddress expectedInetAddress = InetAddress.getLoopbackAddress();
      assertEquals(expectedInetAddress, authenticator.clientAddress());
    }
  }

  /**
   * Transport mock for the IP tests: filtering on, both addresses loopback, and
   * finishInProgressSend returning true, so every response send counts as complete at once.
   */
  private SaslAuthenticatorTransport mockTransportLayer()
      throws IOException {
    SaslAuthenticatorTransport transportLayer = mock(SaslAuthenticatorTransport.class);
    when(transportLayer.enableIpFiltering()).thenReturn(true);
    when(transportLayer.clientAddress()).thenReturn(InetAddress.getLoopbackAddress());
    when(transportLayer.serverAddress()).thenReturn(InetAddress.getLoopbackAddress());
    when(transportLayer.finishInProgressSend()).thenReturn(true);
    return transportLayer;
  }

  /**
   * Overload with no config overrides.
   */
  private SaslServerAuthenticator getSaslServerAuthenticatorForOAuth(String mechanism, SaslAuthenticatorTransport transportLayer, Time time, Long maxReauth) throws IOException {
    return getSaslServerAuthenticatorForOAuth(mechanism, transportLayer, time, maxReauth, Collections.emptyMap());
  }

  /**
   * Builds configs with the single enabled mechanism and LAT network-context verification on.
   * Overrides are applied last, so they win over both keys. It is used for PLAIN as well as
   * OAUTHBEARER.
   */
  private SaslServerAuthenticator getSaslServerAuthenticatorForOAuth(String mechanism, SaslAuthenticatorTransport transportLayer, Time time, Long maxReauth, Map<String, Object> overrides) {
    Map<String, Object> configs = new HashMap<>(Collections.singletonMap("sasl.enabled.mechanisms", Collections.singletonList(mechanism)));
    configs.put("confluent.lat.network.context.verification.enable", true);
    configs.putAll(overrides);
    ChannelMetadataRegistry metadataRegistry = new DefaultChannelMetadataRegistry();
    SaslServerAuthenticator authenticator = setupAuthenticator(configs, transportLayer, mechanism, metadataRegistry, time, maxReauth, false);
    return authenticator;
  }

  /**
   * Stubs the server's mechanism name, answers every response with an empty token, and sets the
   * negotiated credential lifetime to the mock clock plus the duration (2000 ms ahead for 2
   * seconds). Every static call on Sasl then answers with this server, so the authenticator's
   * server creation returns it. The caller must close the returned mock.
   */
  private MockedStatic<?> mockSaslServer(SaslServer saslServer, String mechanism, Time time, Duration tokenExpirationDuration)
      throws SaslException {
    when(saslServer.getMechanismName()).thenReturn(mechanism);
    when(saslServer.evaluateResponse(any())).thenReturn(new byte[0]);
    long millisToExpiration = tokenExpirationDuration.toMillis();
    when(saslServer.getNegotiatedProperty(eq(SaslInternalConfigs.CREDENTIAL_LIFETIME_MS_SASL_NEGOTIATED_PROPERTY_KEY)))
        .thenReturn(time.milliseconds() + millisToExpiration);
    return mockStatic(Sasl.class, invocation -> saslServer);
  }

  /**
   * Static mock of ChannelBuilders: unstubbed statics return mocks, and createPrincipalBuilder
   * returns a builder whose build always yields a principal with the given type and name. The
   * caller must close it.
   */
  private MockedStatic<?> mockKafkaPrincipal(String principalType, String name) {
    KafkaPrincipalBuilder kafkaPrincipalBuilder = Mockito.mock(KafkaPrincipalBuilder.class);
    when(kafkaPrincipalBuilder.build(any())).thenReturn(new KafkaPrincipal(principalType, name));
    MockedStatic<ChannelBuilders> channelBuilders =
        mockStatic(ChannelBuilders.class, RETURNS_MOCKS);
    channelBuilders.when(() -> ChannelBuilders.createPrincipalBuilder(
            anyMap(), any(KerberosShortNamer.class), any(SslPrincipalMapper.class)))
        .thenReturn(kafkaPrincipalBuilder);
    return channelBuilders;
  }

  /**
   * Authenticate request with empty data at the newest version, used as the non-internal client
   * case.
   */
  private SaslAuthenticateRequest saslAuthenticateRequest() {
    SaslAuthenticateRequestData authenticateRequestData = new SaslAuthenticateRequestData();
    return new SaslAuthenticateRequest.Builder(authenticateRequestData)
        .build(ApiKeys.SASL_AUTHENTICATE.latestVersion());
  }

  /**
   * The same request carrying a network id, which the tests use to mark the connection as
   * internal.
   */
  private SaslAuthenticateRequest saslAuthenticateRequestWithNetworkId() {
    SaslAuthenticateRequestData authenticateRequestData = new SaslAuthenticateRequestData();
    authenticateRequestData.setNetworkId("network-foo");
    return new SaslAuthenticateRequest.Builder(authenticateRequestData)
        .build(ApiKeys.SASL_AUTHENTICATE.latestVersion());
  }

  /**
   * Handshake request naming the mechanism, which in these tests matches the one mechanism enabled
   * in the configs.
   */
  private SaslHandshakeRequest saslHandshakeRequest(String mechanism) {
    SaslHandshakeRequestData handshakeRequestData = new SaslHandshakeRequestData();
    handshakeRequestData.setMechanism(mechanism);
    return new SaslHandshakeRequest.Builder(handshakeRequestData)
        .build(ApiKeys.SASL_HANDSHAKE.latestVersion());
  }

  private void mockRequest(AbstractRequest request,
                           SaslAuthenticatorTransport transportLayer)
      throws IOException {
    // The header uses the request's own API key at its latest version, the shared client id and
    // correlation id 0.
    RequestHeader header = new RequestHeader(request.apiKey(), request.apiKey().latestVersion(), clientId, 0);
    mockRequest(header, request, transportLayer);
  }

  /**
   * Makes the transport return the request, serialized with the given header, as the next received bytes
   */
  private void mockRequest(RequestHeader header,
                           AbstractRequest request,
                           SaslAuthenticatorTransport transportLayer)
      throws IOException {
    // Serializes header and body together; the rewind makes the copy start at the first byte,
    // whatever position serialization left.
    ByteBuffer requestBuffer = request.serializeWithHeader(header);
    requestBuffer.rewind();
    byte[] requestBytes = new byte[requestBuffer.remaining()];
    requestBuffer.get(requestBytes, 0, requestBytes.length);
    // Any receive size returns these bytes, and a later call replaces the stub, so each
    // authenticate sees only the most recently mocked request.
    when(transportLayer.receiveClientTokenOrKafkaRequest(anyInt())).thenReturn(requestBytes);
  }

  private SaslServerAuthenticator setupAuthenticator(Map<String, ?> configs,
                                                     SaslAuthenticatorTransport transport,
                                                     String mechanism,
                                                     ChannelMetadataRegistry metadataRegistry,
                                                     Time time,
                                                     Long maxReauth,
                                                     boolean isInterBrokerListener) {
    // The JAAS entry uses PlainLoginModule with no options, whatever the mechanism under test.
    TestJaasConfig jaasConfig = new TestJaasConfig();
    jaasConfig.addEntry("jaasContext", PlainLoginModule.class.getName(), new HashMap<>());
    // The subject and callback handler are keyed by the one mechanism under test.
    Map<String, Subject> subjects = Collections.singletonMap(mechanism, new Subject());
    Map<String, AuthenticateCallbackHandler> callbackHandlers =
        Collections.singletonMap(mechanism, new SaslServerCallbackHandler());
    // The API versions supplier ignores the requested version and always returns this broker
    // response.
    ApiVersionsResponse apiVersionsResponse =
        TestUtils.confluentCloudApiVersionsResponse(ApiMessageType.ListenerType.BROKER);
    // A null maxReauth leaves the map empty, so it holds no entry for the mechanism.
    // testInternalClientConnection passes 0 and the LAT IP tests pass 4000.
    Map<String, Long> connectionsMaxReauthMsByMechanism =
        maxReauth != null ? Collections.singletonMap(mechanism, maxReauth) : Collections.emptyMap();
    // Every test gets listener name ssl, SASL_SSL and a mock async executor; only configs,
    // transport, mechanism, registry, clock and reauth vary.
    return new SaslServerAuthenticator(configs,
        callbackHandlers,
        "node",
        -1L,
        subjects,
        null,
        new ListenerName("ssl"),
        isInterBrokerListener,
        SecurityProtocol.SASL_SSL,
        connectionsMaxReauthMsByMechanism,
        Collections.emptyMap(),
        Collections.emptyMap(),
        Collections.singletonMap(
            mechanism,
            Integer.MAX_VALUE
        ),
        new MockAsyncAuthExecutor(),
        metadataRegistry,
        time,
        version -> apiVersionsResponse,
        new DefaultRequestCallbackManager(),
      transport
    );
  }

  @Test
  public void testMtlsCredentialsIgnoredCallbackNotInvokedWhenNoClientCert() throws Exception {
    InetAddress clientAddress = InetAddress.getLoopbackAddress();
    Integer clientPort = 12345;

    // Setup transport layer WITHOUT client certificate
    ProxyTlvProvider tlvProvider = mock(ProxyTlvProvider.class);
    // The transport has an SSL session and an anonymous peer principal, but its proxy TLV provider
    // reports no client certificate.
    when(tlvProvider.hasClientCertificate()).thenReturn(false);

    SaslNettyTransport transportLayer = mock(SaslNettyTransport.class);
    when(transportLayer.sslSession()).thenReturn(Optional.of(mock(SSLSession.class)));
    when(transportLayer.peerPrincipal()).thenReturn(KafkaPrincipal.ANONYMOUS);
    when(transportLayer.proxyTlvProvider()).thenReturn(tlvProvider);
    when(transportLayer.serverAddress()).thenReturn(InetAddress.getLoopbackAddress());
    when(transportLayer.clientAddress()).thenReturn(clientAddress);
    when(transportLayer.clientPort()).thenReturn(clientPort);

    // Setup authenticator with MTLS enabled
    Map<String, Object> configs = new HashMap<>();
    configs.put("sasl.enabled.mechanisms",
                Collections.singletonList(ScramMechanism.SCRAM_SHA_256.mechanismName()));
    configs.put("confluent.mtls.enable", "true");
    // Enables the s2s listener alongside mTLS, the same settings as the positive test below, so
    // only the missing certificate differs.
    configs.put("confluent.s2s.enabled.listener", "true");

    SaslServerAuthenticator authenticator = setupAuthenticator(
        configs,
        transportLayer,
        ScramMechanism.SCRAM_SHA_256.mechanismName(),
        new DefaultChannelMetadataRegistry(),
        new MockTime(),
        null, // maxReauthMs
        false // isInterBrokerListener
    );

    // Send SaslHandshakeRequest (triggers authentication flow)
    mockRequest(saslHandshakeRequest(ScramMechanism.SCRAM_SHA_256.mechanismName()), transportLayer);
    // The handshake drives the authentication flow far enough for any ignored-credential
    // notification to happen.
    authenticator.authenticate();

    // Verify notifyMtlsCredentialsIgnored() was NOT called
    // (no client certificate, so no credentials were ignored)
    verify(transportLayer, never()).notifyMtlsCredentialsIgnored();
  }

  @Test
  public void testMtlsCredentialsIgnoredCallbackNotInvokedWhenMtlsDisabled() throws Exception {
    InetAddress clientAddress = InetAddress.getLoopbackAddress();
    Integer clientPort = 12345;

    // Setup transport layer WITH client certificate
    ProxyTlvProvider tlvProvider = mock(ProxyTlvProvider.class);
    // A certificate is present here, so only the disabled mTLS setting can keep the notification
    // from firing.
    when(tlvProvider.hasClientCertificate()).thenReturn(true);

    SaslNettyTransport transportLayer = mock(SaslNettyTransport.class);
    when(transportLayer.sslSession()).thenReturn(Optional.of(mock(SSLSession.class)));
    when(transportLayer.peerPrincipal()).thenReturn(KafkaPrincipal.ANONYMOUS);
    when(transportLayer.proxyTlvProvider()).thenReturn(tlvProvider);
    when(transportLayer.serverAddress()).thenReturn(InetAddress.getLoopbackAddress());
    when(transportLayer.clientAddress()).thenReturn(clientAddress);
    when(transportLayer.clientPort()).thenReturn(clientPort);

    // Setup authenticator with MTLS DISABLED
    Map<String, Object> configs = new HashMap<>();
    configs.put("sasl.enabled.mechanisms",
                Collections.singletonList(ScramMechanism.SCRAM_SHA_256.mechanismName()));
    configs.put("confluent.mtls.enable", "false");

    SaslServerAuthenticator authenticator = setupAuthenticator(
        configs,
        transportLayer,
        ScramMechanism.SCRAM_SHA_256.mechanismName(),
        new DefaultChannelMetadataRegistry(),
        new MockTime(),
        null, // maxReauthMs
        false // isInterBrokerListener
    );

    // Send SaslHandshakeRequest
    mockRequest(saslHandshakeRequest(ScramMechanism.SCRAM_SHA_256.mechanismName()), transportLayer);
    authenticator.authenticate();

    // Verify notifyMtlsCredentialsIgnored() was NOT called
    // (MTLS is disabled, so we don't care about credentials being "ignored")
    verify(transportLayer, never()).notifyMtlsCredentialsIgnored();
  }

  @Test
  public void testMtlsCredentialsIgnoredCallbackInvokedWhenClientCertPresent() throws Exception {
    InetAddress clientAddress = InetAddress.getLoopbackAddress();
    Integer clientPort = 12345;

    // Setup transport layer WITH client certificate
    ProxyTlvProvider tlvProvider = mock(ProxyTlvProvider.class);
    // The same certificate as the disabled case, but with mTLS and the s2s listener enabled.
    when(tlvProvider.hasClientCertificate()).thenReturn(true);

    SaslNettyTransport transportLayer = mock(SaslNettyTransport.class);
    when(transportLayer.sslSession()).thenReturn(Optional.of(mock(SSLSession.class)));
    when(transportLayer.peerPrincipal()).thenReturn(KafkaPrincipal.ANONYMOUS);
    when(transportLayer.proxyTlvProvider()).thenReturn(tlvProvider);
    when(transportLayer.serverAddress()).thenReturn(InetAddress.getLoopbackAddress());
    when(transportLayer.clientAddress()).thenReturn(clientAddress);
    when(transportLayer.clientPort()).thenReturn(clientPort);
    // Unlike the two tests above, finishInProgressSend is stubbed true here.
    when(transportLayer.finishInProgressSend()).thenReturn(true);

    // Setup authenticator with MTLS ENABLED
    Map<String, Object> configs = new HashMap<>();
    configs.put("sasl.enabled.mechanisms",
                Collections.singletonList(ScramMechanism.SCRAM_SHA_256.mechanismName()));
    configs.put("confluent.mtls.enable", "true");
    configs.put("confluent.s2s.enabled.listener", "true");

    // No request is sent in this test, so the single expected notification must come from
    // construction or from the isClientMTlsAuthenticated call, not from authenticate.
    SaslServerAuthenticator authenticator = setupAuthenticator(
        configs,
        transportLayer,
        ScramMechanism.SCRAM_SHA_256.mechanismName(),
        new DefaultChannelMetadataRegistry(),
        new MockTime(),
        null, // maxReauthMs
        false // isInterBrokerListener
    );

    // Verify that MTLS client authentication is NOT detected
      // The client certificate should be ignored for SASL
      assertFalse(authenticator.isClientMTlsAuthenticated());

      // Verify transport.notifyMtlsCredentialsIgnored() WAS called
      // because a client certificate was present but not used for authentication
    verify(transportLayer, times(1)).notifyMtlsCredentialsIgnored();
  }

}
