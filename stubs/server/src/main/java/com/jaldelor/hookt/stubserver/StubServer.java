// A stand-in for the app's own server (API v3, the older generation's API v2 and the image server),
// which can't be had here; written from the calls the app makes. Entry point, and the API tests use
// to drive and read it.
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
 * Serves the API under http://testenv.example:{apiPort}/3/, API v2 (with its tubes) under /2/ of
 * the same port, and images under http://images-stage.example:{imagePort}/im/, state kept in
 * memory and shared by both API versions. The app's Mock entry (and the older generation's config)
 * names testenv.example:7000 and images-stage.example:80, which a hosts file points at this machine.
 */
public final class StubServer {
    public static final String API_HOST = "testenv.example";
    public static final String IMAGE_HOST = "images-stage.example";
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
    private final List<Failure> v2Failures = new ArrayList<Failure>();
    private final List<String> requestLog = new ArrayList<String>();
    private int deviceCount;

    private StubServer(int apiPort, int imagePort) throws IOException {
        // listens where the hosts file points the app's host names (this machine)
        api = HttpServer.create(new InetSocketAddress(InetAddress.getByName(API_HOST), apiPort), 0);
        images = HttpServer.create(new InetSocketAddress(InetAddress.getByName(IMAGE_HOST), imagePort), 0);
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

    /** Starts both servers where the hosts file points API_HOST and IMAGE_HOST; a port of 0 takes a free one (see apiPort, imagePort). */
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
            fail(failures, r);
        }
        return router.handle(r, false);
    }

    /**
     * Runs one API v2 HTTP call, logged as "METHOD /2/path?query": failed if a test asked so or while
     * v2 is deprecated, else routed.
     */
    JsonElement serveV2(Request r) throws InterruptedException {
        synchronized (failures) {
            requestLog.add(r.method + " /2/" + r.toString().substring(r.method.length() + 1));
            fail(v2Failures, r);
        }
        synchronized (store) {
            if (store.v2.deprecated != null) {
                throw V2Api.deprecated(store);
            }
        }
        return router.handle(r, true);
    }

    private static void fail(List<Failure> list, Request r) {
        for (Iterator<Failure> it = list.iterator(); it.hasNext();) {
            final Failure f = it.next();
            if ((f.method == null || f.method.equalsIgnoreCase(r.method)) && f.path.matcher(r.path).matches()) {
                it.remove();
                throw new ApiError(f.status, f.code, "Injected", "Failure asked for by the test");
            }
        }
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
            return router.accounts.verified(a, phone, Account.VERIFIED);
        }
    }

    /**
     * Makes an API call as that user (null for none), the same as over HTTP but without failures
     * asked for. pathAndQuery is below "/3/", e.g. "message/user/" + uid; body is a JSON string or
     * JsonElement, or byte[] for images. Returns the JSON answer; errors are thrown as ApiError.
     */
    public JsonElement call(Account as, String method, String pathAndQuery, Object body) throws InterruptedException {
        return router.handle(request(as, method, pathAndQuery, body), false);
    }

    /** The request of call() or callV2(): a byte[] body as an image, else as JSON; as's key. */
    private Request request(Account as, String method, String pathAndQuery, Object body) {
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
        return new Request(method, pathAndQuery, bytes, type, key);
    }

    // ----- driving API v2 -----

    /**
     * The next v2 call whose method (null for any) and path below "/2/" (without query, e.g.
     * "users/login", "tubes/.*", "contacts/\w+/friends") match gets this status and code instead,
     * e.g. 400/302 (too many contacts), 400/-5 (queued), 400/208 (too many in a conversation),
     * 403/212 (locked), 405 (over capacity), 404 (tube not found).
     */
    public void failNextV2(String method, String pathRegex, int status, int code) {
        synchronized (failures) {
            v2Failures.add(new Failure(method, pathRegex, status, code));
        }
    }

    /**
     * With a message, every v2 call over HTTP (a held tube poll too) answers 410
     * {"code":214,"msg":message}: the service is deprecated, "no soup for you". Null switches it off.
     */
    public void setV2Deprecated(String message) {
        synchronized (store) {
            store.v2.deprecated = message;
            store.notifyAll();
        }
    }

    /**
     * A user registered over v2 (as POST users/register does) with this phone (digits, or null)
     * and/or e-mail, display name and the password "secret"; it has a tube. Act as that user through
     * callV2(), or over v3 through call().
     */
    public Account createUserV2(String phone, String email, String display) throws InterruptedException {
        final String device;
        synchronized (store) {
            device = "stub-device-" + (++deviceCount);
        }
        final JsonObject body = Json.of("phonenumber", phone == null ? null : "+" + phone, "email", email, "password",
                "secret", "deviceGuid", device, "display", display);
        final JsonObject session = callV2(null, "POST", "users/register", body).getAsJsonObject();
        return account(Json.str(session, "userId"));
    }

    /**
     * Makes a v2 call as that user (null for none), the same as over HTTP but without failures asked
     * for. pathAndQuery is below "/2/", e.g. "messages/" + cid; body is a JSON string or JsonElement,
     * or byte[] for images. Returns the JSON answer; errors are thrown as ApiError. A tube poll with
     * nothing queued is held as over HTTP: read a tube with v2TubeItems instead.
     */
    public JsonElement callV2(Account as, String method, String pathAndQuery, Object body) throws InterruptedException {
        return router.handle(request(as, method, pathAndQuery, body), true);
    }

    /**
     * Queues an item in the user's live tubes, as the server does on its own, e.g.
     * {"system":{"text":…}} (a notice), {"system":{"device","version","url","text","title","ok",
     * "cancel"}} (an update), {"ping":{…}} (answered by POST ping).
     */
    public void pushV2(String uid, JsonObject item) {
        synchronized (store) {
            router.v2.tubes.push(uid, item);
        }
    }

    /** The user confirms its pending v2 phone/e-mail change: it is made, and its tubes get userUpdated. */
    public void confirmV2Update(String uid) {
        synchronized (store) {
            router.v2.accounts.confirm(store.user(uid));
        }
    }

    // ----- reading its state -----

    /** The v2 data of the account (password, IM code, tubes, invites, pings…), or null if it has none. */
    public V2User v2User(String uid) {
        synchronized (store) {
            return store.v2.users.get(uid);
        }
    }

    /** Copies of the items the user's live tubes hold, as the next polls would answer them. */
    public List<JsonObject> v2TubeItems(String uid) {
        synchronized (store) {
            return router.v2.tubes.peek(uid);
        }
    }

    /** Name of a conversation set over v2, or null. */
    public String v2ConversationName(String cid) {
        synchronized (store) {
            return store.v2.names.get(cid);
        }
    }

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
        System.out.println("Stub server ready: API http://" + API_HOST + ":" + server.apiPort() + "/3/ and /2/, images "
                + "http://" + IMAGE_HOST + ":" + server.imagePort() + "/im/");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }
}
