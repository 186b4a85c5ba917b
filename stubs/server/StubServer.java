// Stands in for the app's server (and WeChat's): one HTTPS listener answering every host the app calls
// (routed by path), and a CONNECT proxy that pipes each tunnel to it. start() points the JVM's
// https.proxyHost/https.proxyPort at the proxy and javax.net.ssl.trustStore at target/stub-truststore.p12
// (made by stubs/server/certs.sh at build time), so the app's URLs stay as they are.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;

/**
 * The server stand-in. Tests and the start command call {@link #start()} before the app's first request.
 * The state lives in this JVM once: a copy of this class loaded by another class loader (Robolectric's
 * sandbox) reaches it through a bridge kept in the system properties.
 */
public final class StubServer {
    private static final String BRIDGE = "server.stub.bridge";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The running server of this class loader, null when none (or when another loader runs it). */
    private static StubServer running;

    private final Rsa rsa = new Rsa();
    private Store store;
    private Api api;
    private HttpsServer https;
    private ServerSocket proxy;

    private StubServer() {
        load();
    }

    private void load() {
        store = new Store();
        api = new Api(store, rsa);
    }

    static void log(String line) {
        System.out.println("stub: " + line);
    }

    /**
     * Starts the HTTPS listener and the CONNECT proxy on 127.0.0.1 (free ports) and sets https.proxyHost,
     * https.proxyPort, javax.net.ssl.trustStore (absolute path of target/stub-truststore.p12),
     * trustStorePassword (changeit) and trustStoreType (PKCS12). Once per JVM; later calls do nothing.
     */
    public static synchronized void start() {
        if (running != null || System.getProperties().get(BRIDGE) != null) return;
        final StubServer server = new StubServer();
        final Exception[] failure = new Exception[1];
        // Made on a daemon thread so the listener's own threads are daemons too and never keep the JVM up.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server.listen();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        }, "stub-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("server stand-in did not start (target/stub-keystore.p12 is made by"
                    + " stubs/server/certs.sh at the build's process-resources): " + failure[0], failure[0]);
        }
        running = server;
        Properties p = System.getProperties();
        p.put(BRIDGE, new BiFunction<String, Object[], Object>() {
            @Override
            public Object apply(String op, Object[] args) {
                return running.local(op, args);
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", new File("target/stub-truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        log("server stand-in on https://127.0.0.1:" + server.https.getAddress().getPort()
                + ", CONNECT proxy on 127.0.0.1:" + server.proxy.getLocalPort()
                + " (every host of stubs/server/hosts.txt); seed user demo / demo1234, phone 13800138000");
    }

    private void listen() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        File keyStore = new File("target/stub-keystore.p12").getAbsoluteFile();
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables are built on the first engine: build them now, before Robolectric
        // puts Conscrypt first among the providers (the JDK's tables can't be built over it).
        ssl.createSSLEngine();

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::exchange);
        https.setExecutor(pool);
        https.start();

        proxy = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket client = proxy.accept();
                    pool.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** One CONNECT request: answers 200 and pipes the tunnel to the HTTPS listener, whatever host it names. */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int last4 = 0;
            int c;
            while (last4 != 0x0d0a0d0a && (c = in.read()) >= 0) {
                head.write(c);
                last4 = (last4 << 8) | c;
            }
            String request = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            OutputStream out = client.getOutputStream();
            if (!request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), https.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread back = new Thread(() -> pipe(upstream, client), "stub-tunnel");
            back.setDaemon(true);
            back.start();
            pipe(client, upstream);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(to);
            close(from);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            Req req = new Req(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body.toByteArray());
            synchronized (this) {
                try {
                    reply = api.handle(req);
                    if (reply == null) reply = Reply.envelope(404, "404", "接口不存在", null);
                } catch (Fail f) {
                    reply = Reply.envelope(200, f.code, f.getMessage(), null);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.envelope(500, "9999", "服务器内部错误", null);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        log(ex.getRequestMethod() + " " + host + " " + path + " -> " + reply.status + (reply.code == null ? "" : " " + reply.code));
    }

    // ---- test accessors (through the bridge, so any class loader's copy of this class works) -----

    private synchronized Object local(String op, Object[] a) {
        switch (op) {
            case "reset":
                load();
                log("state reset to the seed");
                return null;
            case "smsCode":
                return store.smsCodes.get((String) a[0]);
            case "pictureCode":
                return store.pictureCodes.get((String) a[0]);
            case "checkPassword": {
                Store.User u = store.byAccount((String) a[0]);
                return u != null && u.password != null && u.password.equals(a[1]);
            }
            case "userJson": {
                JsonObject o = api.userJson((String) a[0]);
                return o == null ? null : Reply.GSON.toJson(o);
            }
            case "storedPdfCount": {
                Store.User u = store.byAccount((String) a[0]);
                int count = 0;
                for (Store.Bill b : store.bills.values()) {
                    if (u != null && u.usercode.equals(b.usercode)) count++;
                }
                return count;
            }
            case "feedback": {
                List<String> list = new ArrayList<>();
                for (JsonObject f : store.feedback) list.add(Req.str(f, "phone") + ": " + Req.str(f, "content"));
                return list;
            }
            case "notice":
                store.notice.addProperty("showMsg", (String) a[0]);
                return null;
            case "releaseForce":
                store.release.addProperty("isforce", (String) a[0]);
                return null;
            default:
                throw new IllegalArgumentException(op);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object call(String op, Object... args) {
        Object bridge = System.getProperties().get(BRIDGE);
        if (bridge == null) return null;
        return ((BiFunction<String, Object[], Object>) bridge).apply(op, args);
    }

    /** Reloads the seed state (users, cards, codes, tokens, stored PDFs...). The RSA key pair stays. */
    public static synchronized void reset() {
        call("reset");
    }

    /** The latest SMS code sent to phone (what the phone would receive), null if none. */
    public static String smsCode(String phone) {
        return (String) call("smsCode", phone);
    }

    /** The picture code drawn for uuid (what a person would read off the picture), null if none. */
    public static String pictureCode(String uuid) {
        return (String) call("pictureCode", uuid);
    }

    /** Whether password is the current password of the user whose usercode or mobile is account. */
    public static boolean checkPassword(String account, String password) {
        return Boolean.TRUE.equals(call("checkPassword", account, password));
    }

    /** The profile's user object (as /piaoeda-web/mobile/profile gives it) of account, as JSON; null if no such user. */
    public static String userJson(String account) {
        return (String) call("userJson", account);
    }

    /** How many invoice PDFs the server keeps for account (the seed gives the demo user one). */
    public static int storedPdfCount(String account) {
        Object n = call("storedPdfCount", account);
        return n == null ? 0 : (Integer) n;
    }

    /** Sets the notice's showMsg ("Y" shows it, "N" hides it) until the next reset(). */
    public static void notice(String showMsg) {
        call("notice", showMsg);
    }

    /** Sets the release info's isforce ("Y" a forced update, "N" not) until the next reset(). */
    public static void releaseForce(String isforce) {
        call("releaseForce", isforce);
    }

    /** The feedback received, one "phone: content" line each. */
    @SuppressWarnings("unchecked")
    public static List<String> feedback() {
        Object list = call("feedback");
        return list == null ? new ArrayList<String>() : (List<String>) list;
    }
}
