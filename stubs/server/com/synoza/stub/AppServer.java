/*
 * Stand-in for the app's server (https://sync.service.example/app/app.php in the code, not to
 * be had here): a small working server on this machine that keeps its state in memory.
 * server.xml in the app's data folder points the app at it. It serves, on one port:
 *   POST ?action=fcm&method=share|activate|deactivate|check  (app, uuid, token)
 *   POST ?action=sync  (app, uuid, lang): the news kept for that uuid, once, else {}
 *   the live channel: a WebSocket on ?action=ws&uuid=...
 * and, for a person or a test:
 *   POST ?action=news  (uuid, landingPage, script, welcomeToast): news for the next sync
 *   POST ?action=send  (script): sends the script to every connected app
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.synoza.stub.AppServer -Dexec.args=8080
 */
package com.synoza.stub;

import fi.iki.elonen.NanoWSD;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer extends NanoWSD {
    /** Per uuid: the tokens shared. */
    public final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    /** Per uuid: whether push messages are active. */
    public final Map<String, Boolean> active = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> news = new ConcurrentHashMap<>();
    private final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();

    public AppServer(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(0, false);
        System.out.println("app server stand-in on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + "/app/app.php";
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        Map<String, String> params = new HashMap<>();
        try {
            session.parseBody(new HashMap<>());
        } catch (Exception e) {
            return answer(Response.Status.BAD_REQUEST, "{\"error\":\"unreadable request\"}");
        }
        session.getParameters().forEach((name, values) -> params.put(name, values.get(0)));
        String uuid = params.getOrDefault("uuid", "");
        JSONObject result = new JSONObject();
        try {
            switch (params.getOrDefault("action", "")) {
                case "fcm":
                    result.put("fcm", fcm(params.getOrDefault("method", ""), uuid, params.get("token")));
                    break;
                case "sync":
                    JSONObject kept = news.remove(uuid);
                    if (kept != null) result = kept;
                    break;
                case "news":
                    for (String name : new String[] {"landingPage", "script", "welcomeToast"}) {
                        if (params.containsKey(name)) result.put(name, params.get(name));
                    }
                    news.put(uuid, result);
                    break;
                case "send":
                    int sent = 0;
                    for (WebSocket socket : sockets) {
                        socket.send(params.get("script"));
                        sent++;
                    }
                    result.put("sent", sent);
                    break;
                default:
                    return answer(Response.Status.BAD_REQUEST, "{\"error\":\"no such action\"}");
            }
        } catch (Exception e) {
            return answer(Response.Status.INTERNAL_ERROR, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        return answer(Response.Status.OK, result.toString());
    }

    private String fcm(String method, String uuid, String token) {
        if (method.equals("check")) {
            return tokens.containsKey(uuid) && active.getOrDefault(uuid, true) ? "active" : "inactive";
        }
        if (token == null || token.equals("")) return "error";
        switch (method) {
            case "share":
                break;
            case "activate":
                active.put(uuid, true);
                break;
            case "deactivate":
                active.put(uuid, false);
                break;
            default:
                return "error";
        }
        tokens.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(token);
        return "success";
    }

    private static Response answer(Response.Status status, String json) {
        return newFixedLengthResponse(status, "application/json", json);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                sockets.add(this);
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                sockets.remove(this);
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
                sockets.remove(this);
            }
        };
    }

    /** The number of apps connected to the live channel. */
    public int connected() {
        return sockets.size();
    }
}
