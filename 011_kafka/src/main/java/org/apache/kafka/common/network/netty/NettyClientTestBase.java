/*
 * Shared setup for Netty client tests. Before each test it starts a fresh HTTP/2 echo server,
 * using TLS unless the method carries DisableSsl. It also creates an event loop group whose size
 * comes from EventLoopGroupCount, or 4 when that annotation is absent. After each test it shuts
 * the group down and then stops the server. After all tests it releases the shared accept-all
 * SslContext. Its helpers build CreateStreamRequests aimed at the current server's address.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.ssl.SslContext;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.ResourceLeakDetector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.utils.LogContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.TestInstance;
import org.slf4j.Logger;

/**
 * A per-class lifecycle lets the AfterAll method cleanupAll be an instance method instead of a
 * static one.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class NettyClientTestBase {
    protected static final LogContext logContext = new LogContext("NettyHttp2Test");
    private static final Logger log = logContext.logger(NettyClientTestBase.class);

    /**
     * Created once per class and shared by every test; cleanupAll releases it once at the end.
     */
    private static final SslContext acceptAllSslContext = TestUtils.trustAllCertsSSlContext();

    protected NettyHttp2EchoServer server;
    protected EventLoopGroup eventLoopGroup;

    @BeforeEach
    void setup(TestInfo info) throws Exception {
        // When TestInfo carries no test method, orElse(true) keeps TLS switched on.
        boolean testSsl = info.getTestMethod().map(m -> !m.isAnnotationPresent(DisableSsl.class)).orElse(true);
        server = new NettyHttp2EchoServer();
        server.start(testSsl);
        // Without the annotation the group gets 4 event loops; with it, the annotation's value is
        // used.
        int eventLoopGroupCount = info.getTestMethod().map(method -> method.getAnnotation(EventLoopGroupCount.class))
                .map(EventLoopGroupCount::value).orElse(4);
        eventLoopGroup = Utils.createEventLoopGroup(eventLoopGroupCount, "test");
        // report buffer leaks detected while tests run
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
    }

    @AfterEach
    void teardown() {
        if (eventLoopGroup != null) {
            // Shutdown uses no quiet period and a 5-second timeout, and waits up to 10 seconds
            // without being interruptible. A timeout only logs a warning, so the server is still
            // stopped.
            final boolean terminated = eventLoopGroup.shutdownGracefully(0L, 5L, TimeUnit.SECONDS).awaitUninterruptibly(10L, TimeUnit.SECONDS);
            if (!terminated) {
                log.warn("EventLoopGroup shutdown timed out after 10 seconds");
            }
        }
        server.stop();
    }

    @AfterAll
    void cleanupAll() {
        ReferenceCountUtil.release(acceptAllSslContext);
    }

    public InetSocketAddress serverAddress() {
        return server.address();
    }

    /**
     * Each call creates its own empty DefaultHttp2Headers, so requests never share a headers
     * object.
     */
    public NettyClient.CreateStreamRequest createStreamRequest(NettyStream.StreamHandler streamHandler) {
        return new NettyClient.CreateStreamRequest(serverAddress(), 1048576, 1048576,
                streamHandler, new DefaultHttp2Headers());
    }

    /**
     * Same as the overload above, but also passes the given event loop through to the request.
     */
    public NettyClient.CreateStreamRequest createStreamRequest(NettyStream.StreamHandler streamHandler, EventLoop eventLoop) {
        return new NettyClient.CreateStreamRequest(serverAddress(), 1048576, 1048576,
            streamHandler, new DefaultHttp2Headers(), eventLoop);
    }

    public static SslContext acceptAllSslContext() {
        return acceptAllSslContext;
    }

    /**
     * Runtime retention is required because setup reads this annotation by reflection while the
     * tests run.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface EventLoopGroupCount {
        int value() default 4;
    }

}
