// A stand-in for the app's own server (API v3 and image server), which can't be had here;
// written from the calls the app makes. Entry point, and the API tests use to drive and read it.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

/**
 * Serves the API under http://127.0.0.1:{apiPort}/3/ and images under
 * http://127.0.0.1:{imagePort}/im/, state kept in memory. The app's Mock entry names
 * testenv.example:7000 and images-stage.example:80, which a hosts file points at 127.0.0.1.
 */
public final class StubServer {
    public static final int MOCK_API_PORT = 7000;
    public static final int MOCK_IMAGE_PORT = 80;
    /** The sender of the PIN SMS in PinMode.CONFIRM_PIN. */
    public static final String PIN_SENDER = AccountApi.SHORT_CODE;

    public enum PinMode {
        /** POST user/pin answers an empty "sc": the client marks itself verified (the default). */
        SELF_VERIFY,
        /** POST user/pin makes a PIN (see pendingPin) that the client confirms by DELETE user/pin/{pin}. */
        CONFIRM_PIN
    }

    private static final class Failure {
        final String method;
        final Pattern path;
        final int status;
        final int code;

        Failure(String method, String pathRegex, int status, int code) {
            this.method = method;
            this.path = Pattern.compile(pathRegex);
            this.status = status;
            this.code = code;
        }
    }

    private final Store store;
    private final Router router;
    private final HttpServer api;
    private final HttpServer images;
    private final ExecutorService executor;
    private final List<Failure> failures = new ArrayList<Failure>();
    private final List<String> requestLog = new ArrayList<String>();
    private int deviceCount;

    private StubServer(int apiPort, int imagePort) throws IOException {
        final InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        api = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        images = HttpServer.create(new InetSocketAddress(loopback, imagePort), 0);
        store = new Store("http://images-stage.example:" + images.getAddress().getPort() + "/im/");
        router = new Router(store);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        api.createContext("/", new ApiHandler(this));
        images.createContext("/", new ImageHandler(store));
        api.setExecutor(executor);
        images.setExecutor(executor);
    }

    /** Starts both servers on 127.0.0.1; a port of 0 takes a free one (see apiPort, imagePort). */
    public static StubServer start(int apiPort, int imagePort) throws IOException {
        final StubServer server = new StubServer(apiPort, imagePort);
        server.api.start();
        server.images.start();
        return server;
    }

    /** Releases held polls and stops both servers. */
    public void stop() {
        synchronized (store) {
            store.stopped = true;
            store.notifyAll();
        }
        api.stop(0);
        images.stop(0);
        executor.shutdownNow();
    }

    public int apiPort() {
        return api.getAddress().getPort();
    }

    public int imagePort() {
        return images.getAddress().getPort();
    }

    /** Runs one HTTP call: logged, failed if a test asked so, else routed. */
    JsonElement serve(Request r) throws InterruptedException {
        synchronized (failures) {
            requestLog.add(r.toString());
            for (Iterator<Failure> it = failures.iterator(); it.hasNext();) {
                final Failure f = it.next();
                if ((f.method == null || f.method.equalsIgnoreCase(r.method)) && f.path.matcher(r.path).matches()) {
                    it.remove();
                    throw new ApiError(f.status, f.code, "Injected", "Failure asked for by the test");
                }
            }
        }
        return router.handle(r);
    }

    // ----- driving it from a test -----

    public void setPinMode(PinMode mode) {
        synchronized (store) {
            store.pinBySms = mode == PinMode.CONFIRM_PIN;
        }
    }

    /** The PIN waiting for confirmation by that account, or null. */
    public String pendingPin(String uid) {
        synchronized (store) {
            final Account a = store.accounts.get(uid);
            return a == null ? null : a.pin;
        }
    }

    /**
     * The next call whose method (null for any) and path below "/3/" (without query, e.g.
     * "inbox", "user/register", "wall/.*") match gets this status and code instead, e.g. 401/201
     * (invalid key), 403/212 (COPPA lock), 503/-4 (overloaded), 404/-1 (not found).
     */
    public void failNext(String method, String pathRegex, int status, int code) {
        synchronized (failures) {
            failures.add(new Failure(method, pathRegex, status, code));
        }
    }

    /** Invalidates the account's key: its calls get 401/201 until it recovers through user/apikey. */
    public void revokeApiKey(String uid) {
        synchronized (store) {
            store.revokeKeys(store.user(uid));
        }
    }

    /** "sl" of system/updates. */
    public void setViralLevel(int level) {
        synchronized (store) {
            store.viralLevel = level;
        }
    }

    /** "ud" of system/updates: {"tit","txt","ok","ccl","url","version","rpt","frc"}, or null for none. */
    public void setUpdateInfo(JsonObject updateInfo) {
        synchronized (store) {
            store.updateInfo = updateInfo;
        }
    }

    /**
     * A user on its own device with this verified phone (digits, e.g. "16045551234"); others who
     * have the number in their address book hear of it. Act as that user through call().
     */
    public Account createUser(String phone) {
        synchronized (store) {
            final Account a = store.newAccount("stub-device-" + (++deviceCount));
            return router.accounts.verified(a, phone, 1);
        }
    }

    /**
     * Makes an API call as that user (null for none), the same as over HTTP but without failures
     * asked for. pathAndQuery is below "/3/", e.g. "message/user/" + uid; body is a JSON string or
     * JsonElement, or byte[] for images. Returns the JSON answer; errors are thrown as ApiError.
     */
    public JsonElement call(Account as, String method, String pathAndQuery, Object body) throws InterruptedException {
        final byte[] bytes;
        final String type;
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
            type = "application/binary";
        } else {
            bytes = body == null ? null : body.toString().getBytes(Request.UTF8);
            type = "application/json";
        }
        String key = null;
        if (as != null) {
            synchronized (store) {
                key = as.apiKey;
            }
        }
        return router.handle(new Request(method, pathAndQuery, bytes, type, key));
    }

    // ----- reading its state -----

    public List<Account> accounts() {
        synchronized (store) {
            return new ArrayList<Account>(store.accounts.values());
        }
    }

    public Account account(String uid) {
        synchronized (store) {
            return store.accounts.get(uid);
        }
    }

    public Account accountByPhone(String phone) {
        synchronized (store) {
            return store.byPhone(phone);
        }
    }

    /** Stored chat messages in order, typing signals excepted. */
    public List<Message> messages() {
        synchronized (store) {
            return new ArrayList<Message>(store.messages);
        }
    }

    public List<Conversation> conversations() {
        synchronized (store) {
            return new ArrayList<Conversation>(store.conversations.values());
        }
    }

    public List<Post> posts() {
        synchronized (store) {
            return new ArrayList<Post>(store.posts.values());
        }
    }

    /** Bytes of an uploaded photo, or null. */
    public byte[] photo(String pid) {
        synchronized (store) {
            return store.photos.get(pid);
        }
    }

    /** Inbox items queued for the account and not yet acknowledged (copies). */
    public List<JsonObject> pendingInbox(String uid) {
        synchronized (store) {
            final List<JsonObject> out = new ArrayList<JsonObject>();
            final Account a = store.accounts.get(uid);
            if (a != null) {
                for (Inbox.Event e : a.inbox.events) {
                    out.add(e.item.deepCopy());
                }
            }
            return out;
        }
    }

    /** Every HTTP call received, as "METHOD path?query". */
    public List<String> requestLog() {
        synchronized (failures) {
            return Collections.unmodifiableList(new ArrayList<String>(requestLog));
        }
    }

    /**
     * Serves on the Mock entry's ports (or the two given as arguments) until killed.
     */
    public static void main(String[] args) throws IOException {
        final int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : MOCK_API_PORT;
        final int imagePort = args.length > 1 ? Integer.parseInt(args[1]) : MOCK_IMAGE_PORT;
        final StubServer server = start(apiPort, imagePort);
        System.out.println("Stub server ready: API http://127.0.0.1:" + server.apiPort() + "/3/, images http://127.0.0.1:"
                + server.imagePort() + "/im/");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }
}
