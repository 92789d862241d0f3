/*
 * Stand-in for the app's REST backend (http://www.chat-backend.example:5000/), which cannot be had
 * here. It serves, in memory, the calls that the app's bc/request/* and ServerManager make: users
 * (register, login with a session cookie, logout, get, list, update), friend requests and
 * messages. The confirmation code made at registration is printed, since it stands for the email.
 * Start it with: mvn -q test-compile exec:java   (the JVM's hosts file points the name here)
 */
package com.norrevia.safemessenger.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each HTTP exchange goes through handle, which reads the body and calls route while holding this
 * object's lock, so the maps, sessions and the id counter are changed by one request at a time. A
 * Status thrown on the way becomes that code, and any other runtime failure becomes 500, both with
 * "{}" as the body. Apart from registering and logging in, every call must carry a session cookie
 * that maps to a stored user. The ids for users, friend requests and messages all come from the
 * one counter.
 */
public class BackendServer {

    private final HttpServer server;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> friendRequests = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    /** An answer other than 200 OK. */
    private static class Status extends Exception {
        final int code;

        Status(int code) {
            super(String.valueOf(code));
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        start(port);
        System.out.println("Backend stand-in listening on port " + port);
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(exchange, body).toString();
            }
        } catch (Status s) {
            status = s.code;
            answer = "{}";
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange, String body) throws Status {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String resource = path[0];
        String id = path.length > 1 ? path[1] : null;

        if (resource.equals("users") && id == null && method.equals("POST")) {
            return register(JsonParser.parseString(body).getAsJsonObject());
        }
        if (resource.equals("users") && "login".equals(id) && method.equals("POST")) {
            return login(exchange, form(body));
        }

        String session = session(exchange);
        String uid = sessions.get(session);
        if (uid == null || !users.containsKey(uid)) {
            throw new Status(401);
        }
        JsonObject me = users.get(uid);

        if (resource.equals("users")) {
            if ("logout".equals(id) && method.equals("POST")) {
                sessions.remove(session);
                return new JsonObject();
            } else if ("test".equals(id) && method.equals("GET")) {
                return new JsonObject();
            } else if (id == null && method.equals("GET")) {
                return listUsers(me);
            } else if (id != null && method.equals("GET")) {
                return publicUser(find(users, id));
            } else if (id != null && method.equals("PUT")) {
                if (!id.equals(uid)) {
                    throw new Status(403);
                }
                return publicUser(merge(find(users, id), body));
            }
        } else if (resource.equals("friendrequests")) {
            if (id == null && method.equals("POST")) {
                return add(friendRequests, JsonParser.parseString(body).getAsJsonObject());
            } else if (id == null && method.equals("GET")) {
                JsonArray pending = new JsonArray();
                for (JsonObject request : friendRequests.values()) {
                    if (text(request, "toEmail").equalsIgnoreCase(query.getOrDefault("toEmail", ""))
                            && !flag(request, "accepted") && !flag(request, "rejected")) {
                        pending.add(request);
                    }
                }
                return pending;
            } else if (id != null && method.equals("PUT")) {
                return merge(find(friendRequests, id), body);
            }
        } else if (resource.equals("messages")) {
            if (id == null && method.equals("POST")) {
                JsonObject message = JsonParser.parseString(body).getAsJsonObject();
                message.addProperty("createdAt", System.currentTimeMillis());
                return add(messages, message);
            } else if (id == null && method.equals("GET")) {
                if (!uid.equals(query.get("toUserID"))) {
                    throw new Status(403);
                }
                JsonArray mine = new JsonArray();
                for (JsonObject message : messages.values()) {
                    if (uid.equals(text(message, "toUserID"))) {
                        mine.add(message);
                    }
                }
                return mine;
            } else if (id != null && method.equals("PUT")) {
                JsonObject message = find(messages, id);
                if (!uid.equals(text(message, "toUserID"))) {
                    throw new Status(403);
                }
                return messages.remove(id);
            }
        }
        throw new Status(404);
    }

    private JsonElement register(JsonObject user) throws Status {
        for (JsonObject other : users.values()) {
            if (text(other, "username").equalsIgnoreCase(text(user, "username"))) {
                throw new Status(400);
            }
            if (text(other, "email").equalsIgnoreCase(text(user, "email"))) {
                throw new Status(410);
            }
        }
        String code = String.format("%06d", random.nextInt(1000000));
        user.addProperty("confirmCode", code);
        user.addProperty("confirmed", false);
        add(users, user);
        System.out.println("Confirmation code for " + text(user, "username") + " <" + text(user, "email") + ">: " + code);
        return publicUser(user);
    }

    private JsonElement login(HttpExchange exchange, Map<String, String> form) throws Status {
        for (JsonObject user : users.values()) {
            if (text(user, "username").equals(form.get("username")) && text(user, "password").equals(form.get("password"))) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String session = new java.math.BigInteger(1, bytes).toString(16);
                sessions.put(session, text(user, "id"));
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                JsonObject answer = new JsonObject();
                answer.addProperty("uid", text(user, "id"));
                return answer;
            }
        }
        throw new Status(401);
    }

    /** Me, and the users that share an accepted friend request with me. */
    private JsonElement listUsers(JsonObject me) {
        JsonArray list = new JsonArray();
        list.add(publicUser(me));
        for (JsonObject user : users.values()) {
            for (JsonObject request : friendRequests.values()) {
                if (flag(request, "accepted") && user != me
                        && (isLink(request, me, user) || isLink(request, user, me))) {
                    list.add(publicUser(user));
                    break;
                }
            }
        }
        return list;
    }

    private boolean isLink(JsonObject request, JsonObject from, JsonObject to) {
        return text(from, "id").equals(text(request, "fromUserID")) && text(to, "email").equalsIgnoreCase(text(request, "toEmail"));
    }

    private JsonObject add(Map<String, JsonObject> table, JsonObject object) {
        String id = String.valueOf(nextId++);
        object.addProperty("id", id);
        table.put(id, object);
        return object;
    }

    private static JsonObject find(Map<String, JsonObject> table, String id) throws Status {
        JsonObject object = table.get(id);
        if (object == null) {
            throw new Status(404);
        }
        return object;
    }

    /** Sets the fields sent, and only those: the app leaves out the ones it holds no value for. */
    private static JsonObject merge(JsonObject stored, String body) {
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
            if (!field.getKey().equals("id")) {
                stored.add(field.getKey(), field.getValue());
            }
        }
        return stored;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean flag(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }
}
