// Stand-in for the TBDS portal's sign-in service (the server behind PortalCommonService.authenticate). It listens on
// localhost, holds the accounts it is started with (secure id, secure key, user name), recomputes the client's
// signature - Base64 of HmacSHA256, keyed with the secure key, over "<secureId> <timeMs> <nonce>" - and answers the
// account's user, or refuses an unknown id or a wrong signature.
// Start: java stubs.tbds.PortalServer <port> <secureId>:<secureKey>:<userName> ...
package stubs.tbds;

import com.tencent.tbds.rpc.portal.PortalCommonService;
import com.tencent.tbds.rpc.portal.UserDocument;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PortalServer implements PortalCommonService.Iface, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PortalServer.class);

    /** secure id -> {secure key, user name} */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final TServerSocket serverSocket;
    private final TServer server;

    /** Starts serving at once; port 0 takes a free port (see {@link #port()}). */
    public PortalServer(int port, List<String> accounts) throws TTransportException {
        for (String account : accounts) {
            String[] parts = account.split(":", 3);
            if (parts.length != 3) {
                throw new IllegalArgumentException("Account must be <secureId>:<secureKey>:<userName>: " + account);
            }
            this.accounts.put(parts[0], new String[] {parts[1], parts[2]});
        }
        serverSocket = new TServerSocket(new InetSocketAddress("localhost", port));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(serverSocket)
                .processor(new PortalCommonService.Processor(this))
                .protocolFactory(new TBinaryProtocol.Factory()));
        Thread serving = new Thread(server::serve, "portal-server");
        serving.setDaemon(true);
        serving.start();
    }

    public int port() {
        return serverSocket.getServerSocket().getLocalPort();
    }

    @Override
    public UserDocument authenticate(String secureId, long timestamp, int nonce, String signature, String module)
            throws TException {
        String[] account = secureId == null ? null : accounts.get(secureId);
        if (account == null || signature == null || !MessageDigest.isEqual(
                sign(secureId, timestamp, nonce, account[0]).getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8))) {
            LOG.info("Refused secure id {} (module {})", secureId, module);
            throw new TException("authentication refused for secure id " + secureId);
        }
        LOG.info("Signed in secure id {} as user {} (module {})", secureId, account[1], module);
        return new UserDocument(account[1]);
    }

    private static String sign(String secureId, long timestamp, int nonce, String secureKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secureKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((secureId + " " + timestamp + " " + nonce).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: PortalServer <port> <secureId>:<secureKey>:<userName> ...");
            System.exit(1);
        }
        PortalServer portal = new PortalServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Portal stand-in listening on localhost:" + portal.port());
        Thread.currentThread().join();
    }
}
