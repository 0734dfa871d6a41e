/*
 * Stand-in server (see README): a small working replacement for the app's backend, which can't be
 * had. It speaks the server side of the app's TwistedKnot protocol on one loopback port and serves
 * HTTP on another, answering from its embedded database. Run it on its own with main(), on the ports
 * the app's settings name, or start it in-process on free ports.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFLNWInterface;

public final class StandInServer {
    /** Answers one kind of packet, told apart by the payload's first two bytes. */
    public interface PacketHandler {
        byte[] handle(byte[] payload, Session session);
    }

    final Map<Integer, PacketHandler> packets = new HashMap<>();
    final Map<Integer, Call.Handler<List<String>>> functions = new HashMap<>();
    final Map<String, Call.Handler<List<List<String>>>> queries = new HashMap<>();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private boolean held = false;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger connections = new AtomicInteger();
    private final ServerSocket knot;
    private final HttpServer http;
    private final Store store;
    private final PrivateKey key;
    private final int keyLength;
    private final File dataDir;
    private final File filesDir;

    private StandInServer(int knotPort, int httpPort, File dataDir, File filesDir) throws Exception {
        this.dataDir = dataDir;
        this.filesDir = filesDir;
        byte[] pkcs8 = Base64.getDecoder().decode(new String(Files.readAllBytes(new File(dataDir, "server-private-key.txt").toPath()), StandardCharsets.US_ASCII).trim());
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        keyLength = (((RSAPrivateKey) key).getModulus().bitLength() + 7) / 8;
        store = new Store(dataDir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        knot = new ServerSocket(knotPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);

        packets.put(OZFLNWInterface.OZFLNWInterfaceID, this::function);
        packets.put((int) OZFDimension.OZFDimensionID, this::query);
        Accounts.register(this);
        Menus.register(this);
        Boards.register(this);
        Personal.register(this);
        Uploads.register(this);
        Web.register(this);

        http.start();
        Thread acceptor = new Thread(this::accept, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts a server. Port 0 takes a free port. Data files (schema, starting data, key, starting
     * images) come from dataDir; uploads go to filesDir.
     */
    public static StandInServer start(int knotPort, int httpPort, File dataDir, File filesDir) throws Exception {
        filesDir.mkdirs();
        return new StandInServer(knotPort, httpPort, dataDir, filesDir);
    }

    private static StandInServer shared;

    /**
     * The server of an in-process host such as the tests: started once, on free loopback ports, with
     * the settings that point the app at it set before the app reads them.
     */
    public static synchronized StandInServer shared() {
        if (shared == null) {
            try {
                shared = start(0, 0, new File(System.getProperty("standin.data", "stubs/server")),
                        Files.createTempDirectory("standin-files").toFile());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String base = shared.httpBase();
            System.setProperty("lnwmobile.server.port", String.valueOf(shared.knotPort()));
            System.setProperty("lnwmobile.http", base);
            System.setProperty("lnwmobile.map", base + "maps/api/staticmap");
            System.setProperty("lnwmobile.push", base.substring(0, base.length() - 1));
        }
        return shared;
    }

    /** Runs on the ports of the app's settings: lnwmobile.server.port and the port of lnwmobile.http. */
    public static void main(String[] args) throws Exception {
        int knotPort = Integer.getInteger("lnwmobile.server.port", 18090);
        int httpPort = URI.create(System.getProperty("lnwmobile.http", "http://127.0.0.1:18091/")).getPort();
        File dataDir = new File(System.getProperty("standin.data", "stubs/server"));
        File filesDir = new File(System.getProperty("standin.files", "target/standin-files"));
        StandInServer server = start(knotPort, httpPort, dataDir, filesDir);
        System.out.println("stand-in server: TwistedKnot on 127.0.0.1:" + server.knotPort() + ", HTTP on " + server.httpBase());
        Thread.currentThread().join();
    }

    public int knotPort() {
        return knot.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The base of every address the server serves over HTTP, ending with "/". */
    public String httpBase() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    public Store store() {
        return store;
    }

    File dataDir() {
        return dataDir;
    }

    File filesDir() {
        return filesDir;
    }

    HttpServer http() {
        return http;
    }

    public void stop() {
        try {
            knot.close();
        } catch (IOException e) {
            // closing anyway
        }
        http.stop(0);
        store.close();
    }

    int keyLength() {
        return keyLength;
    }

    byte[] openHandshake(byte[] sealed) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        return rsa.doFinal(sealed);
    }

    /** The session a returning client names by its salt, or null. */
    Session resume(byte[] salt) {
        return sessions.get(Base64.getEncoder().encodeToString(salt));
    }

    Session newSession() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        Session session = new Session(salt);
        sessions.put(Base64.getEncoder().encodeToString(salt), session);
        return session;
    }

    /** While held the server reads requests and answers them only once let go, as a busy server would. */
    public synchronized void hold(boolean held) {
        this.held = held;
        notifyAll();
    }

    private synchronized void waitWhileHeld() {
        while (held) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    byte[] handle(byte[] payload, Session session) {
        waitWhileHeld();
        int id = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        PacketHandler handler = packets.get(id);
        return handler == null ? null : handler.handle(payload, session);
    }

    private byte[] function(byte[] payload, Session session) {
        OZFLNWInterface request = new OZFLNWInterface(payload);
        int functionID = request.getFunctinoID();
        Call.Handler<List<String>> handler = functions.get(functionID);
        List<String> items = request.getItemList() == null ? Collections.<String>emptyList() : request.getItemList();
        if (handler == null) {
            return Reply.lnw(functionID, OZFLNWInterface.OZFLNWInterfaceErrorCodeUndefined, Collections.<String>emptyList());
        }
        try {
            return Reply.lnw(functionID, 0, handler.run(new Call(this, session, items)));
        } catch (Call.Refusal refusal) {
            return Reply.lnw(functionID, refusal.code, Collections.<String>emptyList());
        }
    }

    private byte[] query(byte[] payload, Session session) {
        OZFDimension request = new OZFDimension(payload);
        String queryID = request.getQueryID();
        Call.Handler<List<List<String>>> handler = queryID == null ? null : queries.get(queryID.substring(7));
        List<String> args = request.getTable() == null ? Collections.<String>emptyList() : request.getTable().get(0);
        if (handler == null) {
            return Reply.dimension(queryID, OZFDimension.OZFDimensionErrorCodeNotImplemented, Collections.<List<String>>emptyList());
        }
        // The digit after LNWMOBI says whether a query acts for the signed-in user.
        if (queryID.charAt(7) == '1' && session.userSeq == null) {
            return Reply.dimension(queryID, OZFDimension.OZFDimensionErrorCodePermissionNotLogin, Collections.<List<String>>emptyList());
        }
        try {
            return Reply.dimension(queryID, 0, handler.run(new Call(this, session, args)));
        } catch (Call.Refusal refusal) {
            return Reply.dimension(queryID, refusal.code, Collections.<List<String>>emptyList());
        }
    }

    private void accept() {
        while (!knot.isClosed()) {
            try {
                Socket socket = knot.accept();
                Thread thread = new Thread(new KnotConnection(this, socket, connections.incrementAndGet()), "standin-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Rows with their row number put in front, counting down to 1 over the whole list. */
    static List<List<String>> numbered(List<List<String>> page, int total, int offset) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < page.size(); i++) {
            List<String> row = new ArrayList<>();
            row.add(String.valueOf(total - offset - i));
            row.addAll(page.get(i));
            rows.add(row);
        }
        return rows;
    }
}
