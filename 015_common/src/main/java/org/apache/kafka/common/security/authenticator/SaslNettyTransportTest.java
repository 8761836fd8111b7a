/*
 * Unit tests for SaslNettyTransport, run against a mocked NettyStream, a mocked
 * DirectSendTransport and a mocked LogContext. The @BeforeEach setup builds a fresh transport for
 * each test, with a mocked client address, port 8080 and loopback filtering off, then attaches the
 * mocked send transport. The tests cover address and TLS-session lookups, peer principal fallback,
 * response sending, and reading client tokens from request bytes or from a reauthentication
 * receive. They also cover IP-filtering decisions and their logging, the mTLS-ignored callback,
 * and the auth-resolved hook chain. Tests that need other constructor arguments or a logger they
 * can verify build their own stream and transport.
 */
package org.apache.kafka.common.security.authenticator;

import io.netty.channel.local.LocalAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.ProxyTlvProvider;
import org.apache.kafka.common.network.ReauthenticationContext;
import org.apache.kafka.common.network.Send;
import org.apache.kafka.common.network.netty.DirectSendTransport;
import org.apache.kafka.common.network.netty.DirectSendTransport.DirectSend;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.internals.LogContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;
import org.slf4j.Logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

public class SaslNettyTransportTest {
  private LogContext logContext;
  private NettyStream stream;
  private InetSocketAddress remoteAddress;
  private InetSocketAddress localAddress;
  private InetAddress clientAddress;
  private Integer clientPort;
  private DirectSendTransport sendTransport;
  private SaslNettyTransport saslNettyTransport;

  /**
   * The order of these steps matters. The address and logger stubs must exist before the
   * constructor runs, because the constructor rejects endpoints that are not InetSocketAddress and
   * takes its logger from the log context. The send transport is attached only afterwards, through
   * its setter.
   */
  @BeforeEach
  public void mockStream() {
    stream = mock(NettyStream.class);
    remoteAddress = mock(InetSocketAddress.class);
    when(stream.remoteAddress()).thenReturn(remoteAddress);
    localAddress = mock(InetSocketAddress.class);
    when(stream.localAddress()).thenReturn(localAddress);
    sendTransport = mock(DirectSendTransport.class);
    logContext = mock(LogContext.class);
    when(logContext.logger(SaslNettyTransport.class)).thenReturn(mock(Logger.class));
    clientAddress = mock(InetAddress.class);
    clientPort = 8080;
    saslNettyTransport = new SaslNettyTransport(logContext, stream, clientAddress, clientPort, false);
    saslNettyTransport.sendTransport(sendTransport);
  }

  @Test
  public void testNonSocketAddressNotSupported() {
    // A LocalAddress is not an InetSocketAddress. Each half of this test makes one endpoint
    // invalid while the other stays valid, so a rejection must come from the endpoint under test.
    when(stream.remoteAddress()).thenReturn(mock(LocalAddress.class));
    assertThrows(IllegalArgumentException.class, () -> new SaslNettyTransport(logContext, stream, null, null, false));

    when(stream.remoteAddress()).thenReturn(mock(InetSocketAddress.class));
    when(stream.localAddress()).thenReturn(mock(LocalAddress.class));
    assertThrows(IllegalArgumentException.class, () -> new SaslNettyTransport(logContext, stream, null, null, false));
  }

  @Test
  public void testFinishInProgressSend() {
    assertTrue(saslNettyTransport.finishInProgressSend());
  }

  @Test
  public void testIsSendInProgress() {
    assertFalse(saslNettyTransport.isSendInProgress());
  }

  @Test
  public void testSslSession() {
    Optional<SSLSession> sslSession = Optional.of(mock(SSLSession.class));
    // The chained stubs return an empty Optional on the first call and the session on the second.
    // Both assertions pass only if the transport asks the stream each time rather than keeping the
    // first answer.
    when(stream.sslSession()).thenReturn(Optional.empty()).thenReturn(sslSession);
    assertTrue(saslNettyTransport.sslSession().isEmpty());
    assertEquals(saslNettyTransport.sslSession(), sslSession);
  }

  @Test
  public void testServerAddress() {
    InetAddress inetAddress = mock(InetAddress.class);
    when(localAddress.getAddress()).thenReturn(inetAddress);
    assertEquals(inetAddress, saslNettyTransport.serverAddress());
  }

  @Test
  public void testClientAddress() {
    assertEquals(clientAddress, saslNettyTransport.clientAddress());
  }

  @Test
  public void testClientPort() {
    assertEquals(8080, saslNettyTransport.clientPort());
  }

  @Test
  public void testIsProxyModeLocal() {
    // Only the trailing boolean of requestInfo is checked here. Passing true is what
    // isProxyModeLocal then reports, and the null byte array does not stop the flag from being
    // recorded.
    saslNettyTransport.requestInfo(1L, 2, ApiKeys.API_VERSIONS, (short) 3, null, true);
    assertTrue(saslNettyTransport.isProxyModeLocal());
  }

  @Test
  public void testPeerPrincipalWithSslSessionAndPeerCert() throws Exception {
    SSLSession sslSession = mock(SSLSession.class);
    Principal expectedPrincipal = mock(Principal.class);
    when(sslSession.getPeerPrincipal()).thenReturn(expectedPrincipal);
    when(stream.sslSession()).thenReturn(Optional.of(sslSession));
    assertEquals(expectedPrincipal, saslNettyTransport.peerPrincipal());
  }

  @Test
  public void testPeerPrincipalWithSslSessionButNoPeerCert() throws Exception {
    SSLSession sslSession = mock(SSLSession.class);
    // The session exists but getPeerPrincipal throws SSLPeerUnverifiedException. The transport is
    // expected to catch this and fall back to ANONYMOUS, the same result as having no TLS session
    // at all.
    when(sslSession.getPeerPrincipal()).thenThrow(new SSLPeerUnverifiedException("no peer cert"));
    when(stream.sslSession()).thenReturn(Optional.of(sslSession));
    assertEquals(KafkaPrincipal.ANONYMOUS, saslNettyTransport.peerPrincipal());
  }

  @Test
  public void testPeerPrincipalWithNoSslSession() {
    when(stream.sslSession()).thenReturn(Optional.empty());
    assertEquals(KafkaPrincipal.ANONYMOUS, saslNettyTransport.peerPrincipal());
  }

  @Test
  public void testProxyTlvProviderReturnsNullWhenNotSet() {
    // A transport that never had setProxyTlvProvider called reports null, not an empty default.
    assertNull(saslNettyTransport.proxyTlvProvider());
  }

  @Test
  public void testProxyTlvProviderReturnsSetValue() {
    ProxyTlvProvider provider = mock(ProxyTlvProvider.class);
    saslNettyTransport.setProxyTlvProvider(provider);
    assertEquals(provider, saslNettyTransport.proxyTlvProvider());
  }

  @Test
  public void testSendResponse() throws IOException {
    Send send = mock(Send.class);
    saslNettyTransport.sendResponse(send);
    // The captor grabs the DirectSend wrapper that sendResponse handed to the send transport, so
    // the test can check that it wraps the very Send that was passed in.
    ArgumentCaptor<DirectSend> sendCaptor = ArgumentCaptor.forClass(DirectSend.class);
    verify(sendTransport).send((DirectSend) sendCaptor.capture());
    DirectSend directSend = sendCaptor.getValue();
    assertEquals(send, directSend.send());
  }

  @Test
  public void testStartReauthenticationWithoutNetworkReceive() {
    ReauthenticationContext reauthenticationContext = mock(ReauthenticationContext.class);
    // An unstubbed Mockito mock returns null from networkReceive(). With nothing to read the token
    // from, startReauthentication is expected to throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> saslNettyTransport.startReauthentication(reauthenticationContext));
  }

  @Test
  public void testStartReauthentication() {
    byte[] authBytes = new byte[]{1, 2, 3, 4, 5, 6, 7};
    ByteBuffer payload = ByteBuffer.wrap(authBytes);
    NetworkReceive networkReceive = mock(NetworkReceive.class);
    when(networkReceive.payload()).thenReturn(payload);
    ReauthenticationContext reauthenticationContext = mock(ReauthenticationContext.class);
    when(reauthenticationContext.networkReceive()).thenReturn(networkReceive);
    saslNettyTransport.startReauthentication(reauthenticationContext);
    // The 7-byte payload from the reauthentication receive fits under the 1024-byte limit, so it
    // comes back as the client token byte for byte.
    byte[] clientTokens = saslNettyTransport.receiveClientTokenOrKafkaRequest(1024);
    assertArrayEquals(authBytes, clientTokens);
  }

  @Test
  public void testNetworkReceiveLargerThanMaxBufferSize() {
    byte[] authBytes = new byte[]{1, 2, 3, 4, 5, 6, 7};
    saslNettyTransport.requestInfo(1L, 2, ApiKeys.API_VERSIONS, (short) 3, authBytes, false);
    // The 7 request bytes exceed the 4-byte maximum, so the read fails with
    // SaslAuthenticationException instead of returning a cut-down token.
    assertThrows(SaslAuthenticationException.class, () -> saslNettyTransport.receiveClientTokenOrKafkaRequest(4));
  }

  @Test
  public void testReceiveClientTokenOrKafkaRequest() {
    byte[] authBytes = new byte[]{1, 2, 3, 4, 5, 6, 7};
    saslNettyTransport.requestInfo(1L, 2, ApiKeys.API_VERSIONS, (short) 3, authBytes, false);
    // Without a reauthentication context, the token is read from the bytes recorded by
    // requestInfo; 7 bytes under 1024 come back unchanged.
    byte[] clientTokens = saslNettyTransport.receiveClientTokenOrKafkaRequest(1024);
    assertArrayEquals(authBytes, clientTokens);
  }

  @Test
  void testEnableIpFilteringEnabled() {
    NettyStream stream = mock(NettyStream.class);
    when(stream.remoteAddress()).thenReturn(mock(InetSocketAddress.class));
    when(stream.localAddress()).thenReturn(mock(InetSocketAddress.class));
    Logger logger = mock(Logger.class);
    // This replaces the logger stub from setup, so the transport built below logs to a mock that
    // this test can verify.
    when(logContext.logger(SaslNettyTransport.class)).thenReturn(logger);
    // The client address mock is not stubbed, so isLoopbackAddress returns false. Filtering is
    // therefore expected to be on even though the loopback flag is false, and no warning should be
    // logged.
    SaslAuthenticatorTransport transportLayer = new SaslNettyTransport(logContext, stream, clientAddress, clientPort, false);
    assertTrue(transportLayer.enableIpFiltering());
    verify(logger, never()).warn(anyString(), (Object) any(InetAddress.class));
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void testEnableIpFilteringEnablementForLoopBackAddress(boolean enableIPFilteringForLoopbackAddress) {
    NettyStream stream = mock(NettyStream.class);
    when(stream.remoteAddress()).thenReturn(mock(InetSocketAddress.class));
    when(stream.localAddress()).thenReturn(mock(InetSocketAddress.class));
    Logger logger = mock(Logger.class);
    when(logContext.logger(SaslNettyTransport.class)).thenReturn(logger);
    // For a loopback client, whether filtering is enabled follows the constructor flag in both
    // runs. A debug line records the address and the word enabled or disabled.
    when(clientAddress.isLoopbackAddress()).thenReturn(true);
    SaslAuthenticatorTransport transportLayer = new SaslNettyTransport(logContext, stream, clientAddress, clientPort, enableIPFilteringForLoopbackAddress);
    assertEquals(enableIPFilteringForLoopbackAddress, transportLayer.enableIpFiltering());
    verify(logger).debug(eq("Client address is {}. IP filtering for loopback address is {}"), eq(clientAddress),
      eq(enableIPFilteringForLoopbackAddress ? "enabled" : "disabled"));
  }

  @Test
  public void testNotifyMtlsCredentialsIgnoredInvokesCallback() {
    AtomicInteger callbackCount = new AtomicInteger(0);
    Runnable callback = callbackCount::incrementAndGet;

    NettyStream stream = mock(NettyStream.class);
    when(stream.remoteAddress()).thenReturn(mock(InetSocketAddress.class));
    when(stream.localAddress()).thenReturn(mock(InetSocketAddress.class));

    // The six-argument constructor takes the runnable that notifyMtlsCredentialsIgnored should
    // call. One notify must lead to exactly one call.
    SaslNettyTransport transport = new SaslNettyTransport(logContext, stream, clientAddress, clientPort,
        false, callback);
    transport.notifyMtlsCredentialsIgnored();
    assertEquals(1, callbackCount.get(), "Callback should be invoked exactly once");
  }

  @Test
  public void testNotifyMtlsCredentialsIgnoredWithNullCallback() {
    NettyStream stream = mock(NettyStream.class);
    when(stream.remoteAddress()).thenReturn(mock(InetSocketAddress.class));
    when(stream.localAddress()).thenReturn(mock(InetSocketAddress.class));

    SaslNettyTransport transport = new SaslNettyTransport(logContext, stream, clientAddress, clientPort,
        false, null);
    // With a null callback, the test passes only if notifying raises no exception.
    transport.notifyMtlsCredentialsIgnored();
  }

  @Test
  public void testOnAuthResolvedFiresAllHooksInRegistrationOrder() {
    KafkaPrincipal principal = new KafkaPrincipal("User", "u-abc");
    List<String> order = new ArrayList<>();
    // Each hook receives the AuthResult built by the supplier. The recorded order shows that hooks
    // run in the order they were added.
    saslNettyTransport.addAuthResolvedHook(r -> order.add("first:" + r.lkc()));
    saslNettyTransport.addAuthResolvedHook(r -> order.add("second:" + r.lkc()));

    saslNettyTransport.handleAuthResolved(() -> new AuthResult("lkc-abc", principal));

    assertEquals(List.of("first:lkc-abc", "second:lkc-abc"), order);
  }

  @Test
  public void testOnAuthResolvedNoOpWhenNoHooksRegistered() {
    // Supplier must not be invoked when no hook is registered.
    saslNettyTransport.handleAuthResolved(() -> {
      throw new AssertionError("supplier must not be called when no hooks registered");
    });
  }

  @Test
  public void testOnAuthResolvedSkipsAllHooksWhenResolutionIsNull() {
    AtomicInteger fired = new AtomicInteger();
    saslNettyTransport.addAuthResolvedHook(r -> fired.incrementAndGet());

    // A supplier that returns null means nothing was resolved, so no hook is called.
    saslNettyTransport.handleAuthResolved(() -> null);

    assertEquals(0, fired.get());
  }

  @Test
  public void testOnAuthResolvedReFiresOnEachInvocation() {
    KafkaPrincipal principal = new KafkaPrincipal("User", "u-abc");
    AtomicInteger fired = new AtomicInteger();
    saslNettyTransport.addAuthResolvedHook(r -> fired.incrementAndGet());

    saslNettyTransport.handleAuthResolved(() -> new AuthResult("lkc-abc", principal));
    // Results are not cached or deduplicated. Each handleAuthResolved call runs the hooks again,
    // so two calls give a count of 2.
    saslNettyTransport.handleAuthResolved(() -> new AuthResult("lkc-abc", principal));

    assertEquals(2, fired.get());
  }

  @Test
  public void testOnAuthResolvedRejectsNullHook() {
    // A null hook is refused when it is registered, rather than failing later when the hooks fire.
    assertThrows(NullPointerException.class, () -> saslNettyTransport.addAuthResolvedHook(null));
  }

  @Test
  public void testOnAuthResolvedHookExceptionDoesNotBlockOtherHooks() {
    KafkaPrincipal principal = new KafkaPrincipal("User", "u-abc");
    AtomicInteger afterCount = new AtomicInteger();
    // The first hook always throws. The test expects that exception to be contained inside
    // handleAuthResolved, so the second hook still runs and the call itself does not throw.
    saslNettyTransport.addAuthResolvedHook(r -> {
      throw new RuntimeException("synthetic hook failure");
    });
    saslNettyTransport.addAuthResolvedHook(r -> afterCount.incrementAndGet());

    saslNettyTransport.handleAuthResolved(() -> new AuthResult("lkc-abc", principal));

    // The second hook still fired despite the first hook throwing.
    assertEquals(1, afterCount.get());
  }

  @Test
  public void testHandleAuthResolvedSwallowsSupplierException() {
    AtomicInteger fired = new AtomicInteger();
    saslNettyTransport.addAuthResolvedHook(r -> fired.incrementAndGet());

    // An exception from the supplier is caught inside handleAuthResolved. No hook fires, and the
    // exception does not escape to the caller.
    saslNettyTransport.handleAuthResolved(() -> {
      throw new RuntimeException("synthetic supplier failure");
    });

    assertEquals(0, fired.get());
  }
}
