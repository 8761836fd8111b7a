/*
 * Builds Netty SSL engines for HTTP/2 clients or servers from a Kafka SslFactory, which this
 * context owns and closes. The connection mode chosen by the factory methods decides which engine,
 * negotiator and session context each accessor returns. configure and reconfigure first check the
 * config map, then delegate to the SslFactory, and finally check that the resulting engine factory
 * is a NettySslEngineFactory, the type the accessors cast to. validateReconfiguration runs the
 * same checks against a separate engine factory built from the new configs and then closes it.
 */
package org.apache.kafka.common.network.netty.ssl;

import io.confluent.shaded.io.netty.buffer.ByteBufAllocator;
import io.confluent.shaded.io.netty.handler.ssl.ApplicationProtocolNegotiator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSessionContext;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.network.ListenerProtocol;
import org.apache.kafka.common.security.auth.SslEngineFactory;
import org.apache.kafka.common.security.ssl.NettySslEngineFactory;
import org.apache.kafka.common.security.ssl.SslFactory;
import org.apache.kafka.common.utils.Utils;

/**
 * Implements a {@link ReconfigurableSslContext} for HTTP/2 servers
 * and clients using {@link NettySslEngineFactory}.
 */
public class Http2SslContext extends ReconfigurableSslContext {

  private final SslFactory sslFactory;
  private final ConnectionMode mode;

  private Http2SslContext(ConnectionMode mode, String clientAuthConfigOverride) {
    this.mode = mode;
    this.sslFactory = new SslFactory(mode, clientAuthConfigOverride, false);
  }

  /**
   * Creates a new {@link Http2SslContext} for HTTP/2 client.
   */
  public static Http2SslContext forClient() {
    return new Http2SslContext(ConnectionMode.CLIENT, null);
  }

  /**
   * Creates a new {@link Http2SslContext} for HTTP/2 server.
   * @param clientAuthConfigOverride Overrides client auth config in SSL engine
   */
  public static Http2SslContext forServer(final String clientAuthConfigOverride) {
    return new Http2SslContext(ConnectionMode.SERVER, clientAuthConfigOverride);
  }

  /**
   * Creates a new {@link Http2SslContext} for HTTP/2 server.
   */
  public static Http2SslContext forServer() {
    return forServer(null);
  }

  @Override
  public boolean isClient() {
    return mode == ConnectionMode.CLIENT;
  }

  @Override
  public List<String> cipherSuites() {
    final String[] cipherSuites = sslEngineFactory().cipherSuites();
    // A null suite array from the engine factory becomes an empty list; otherwise the list is a
    // fixed-size view over the array.
    return cipherSuites == null ? Collections.emptyList() : Arrays.asList(cipherSuites);
  }

  @Override
  public ApplicationProtocolNegotiator applicationProtocolNegotiator() {
    if (isClient()) {
      return sslEngineFactory().clientApplicationProtocolNegotiator();
    } else {
      return sslEngineFactory().serverApplicationProtocolNegotiator();
    }
  }

  @Override
  public SSLEngine newEngine(ByteBufAllocator byteBufAllocator) {
    // No peer host or port is known here, so null and -1 are passed on.
    return newEngine(byteBufAllocator, null, -1);
  }

  @Override
  public SSLEngine newEngine(ByteBufAllocator byteBufAllocator, String peerHost, int peerPort) {
    if (isClient()) {
      // Only client engines get the endpoint identification algorithm, which controls host name
      // checking of the server certificate.
      return sslEngineFactory()
          .createClientSslEngine(byteBufAllocator, peerHost, peerPort,
              sslFactory.endpointIdentificationAlgorithm());
    } else {
      return sslEngineFactory().createServerSslEngine(byteBufAllocator, peerHost, peerPort);
    }
  }

  @Override
  public SSLSessionContext sessionContext() {
    if (isClient()) {
      return sslEngineFactory().clientSessionContext();
    } else {
      return sslEngineFactory().serverSessionContext();
    }
  }

  @Override
  public void configure(Map<String, ?> configs) {
    // The map is checked before sslFactory.configure sees it, so a rejected map never reaches the
    // factory; the type check needs the factory that configure produced.
    ensureValidConfigs(configs);
    sslFactory.configure(configs);
    ensureNettySslEngineFactory(sslFactory.sslEngineFactory());
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return sslFactory.reconfigurableConfigs();
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    ensureValidConfigs(configs);
    SslEngineFactory newSslEngineFactory = null;
    try {
      // This engine factory exists only to be inspected, and the finally block closes it whether
      // the checks pass or fail.
      newSslEngineFactory = sslFactory.createNewSslEngineFactory(configs);
      ensureNettySslEngineFactory(newSslEngineFactory);

    } catch (IllegalStateException e) {
      // Only IllegalStateException is turned into a ConfigException here; the ConfigException from
      // the type check passes through unchanged.
      throw new ConfigException("SSL reconfiguration failed due to " + e);
    } finally {
      Utils.closeQuietly(newSslEngineFactory, "close ssl engine factory for validation");
    }
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    ensureValidConfigs(configs);
    // Same order as configure: check the map, apply it, then check the resulting engine factory
    // type.
    sslFactory.reconfigure(configs);
    ensureNettySslEngineFactory(sslFactory.sslEngineFactory());
  }

  @Override
  public void close() throws IOException {
    sslFactory.close();
  }

  private void ensureValidConfigs(Map<String, ?> configs) {
    // Checks run in this order and the first failure throws; an empty map is refused before any
    // key is read.
    if (configs == null || configs.isEmpty()) {
      throw new ConfigException("SSL configuration cannot be null or empty");
    }

    if (ConfluentConfigs.getListenerProtocol(configs) != ListenerProtocol.HTTP2) {
      throw new ConfigException(
          Http2SslContext.class.getSimpleName() + " can only be used with HTTP/2 protocol");
    }

    // String.valueOf turns a missing key into "null", which parses as false, so only an explicit
    // true value is refused.
    if (Boolean.parseBoolean(String.valueOf(configs.get("confluent.accp.enabled")))) {
      throw new ConfigException(
          "ACCP is not compatible with " + NettySslEngineFactory.class.getSimpleName());
    }

    // Only servers need a keystore here; clients may run without one.
    if (mode == ConnectionMode.SERVER && !NettySslEngineFactory.configsContainKeystore(configs)) {
      throw new ConfigException("SSL keystore must be configured for server mode");
    }

    final Class<? extends SslEngineFactory> sslEngineFactoryClass =
        (Class<? extends SslEngineFactory>) configs.get("ssl.engine.factory.class");
    // Exact class equality: a missing key gives null and fails, and so does a subclass of
    // NettySslEngineFactory.
    if (!NettySslEngineFactory.class.equals(sslEngineFactoryClass)) {
      throw new ConfigException(
          "SSL engine factory must be of type " + NettySslEngineFactory.class.getSimpleName());
    }

    if (!NettySslEngineFactory.isConfigurable(configs, mode)) {
      throw new ConfigException(
          NettySslEngineFactory.class.getSimpleName() + " is not configurable in " + mode
              + " mode");
    }
  }

  private static void ensureNettySslEngineFactory(SslEngineFactory sslEngineFactory) {
    // Unlike the class check in ensureValidConfigs, instanceof accepts subclasses, while a null
    // factory is refused.
    if (!(sslEngineFactory instanceof NettySslEngineFactory)) {
      throw new ConfigException(
          "SSL engine factory must be of type " + NettySslEngineFactory.class.getSimpleName());
    }
  }

  private NettySslEngineFactory sslEngineFactory() {
    // The cast holds once configure or reconfigure has succeeded, since both paths check the type.
    return (NettySslEngineFactory) sslFactory.sslEngineFactory();
  }
}
