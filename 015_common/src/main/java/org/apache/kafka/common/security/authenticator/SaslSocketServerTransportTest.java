/*
 * Checks that SaslSocketServerTransport, built over a mocked TransportLayer and a connection id,
 * lets notifyMtlsCredentialsIgnored return without throwing. The cast to Executable picks that
 * assertDoesNotThrow overload for the lambda.
 */
package org.apache.kafka.common.security.authenticator;

import org.apache.kafka.common.network.TransportLayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.Mockito.mock;

public class SaslSocketServerTransportTest {

  @Test
  public void testNotifyMtlsCredentialsIgnoredIsNoOp() {
    TransportLayer mockTransportLayer = mock(TransportLayer.class);
    SaslSocketServerTransport transport = new SaslSocketServerTransport(mockTransportLayer, "connection-1");
    assertDoesNotThrow((Executable) () -> transport.notifyMtlsCredentialsIgnored());
  }
}
