/*
 * Stand-in for the game's top list server, which is not part of this project: a small HTTP
 * server on 127.0.0.1 that keeps what it is sent in memory and answers from it.
 * Start it with: java stubs/server/TopListServer.java 8080
 *
 *   /terms                    the registration's terms, a page a line
 *   /register?name=N          registers a player: answers the new id
 *   /score?id=I&score=S       keeps the player's score (404: no such id)
 *   /top                      "name score" a line, best first
 *   /player?id=I, /profile?id=I, /top?id=I   the player's place: "rank. name score"
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TopListServer {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new TopListServer().start(Integer.parseInt(args[0]));
    }

    /** Starts on the port (0: a free one) and gives the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String name = param(query, "name");
        int id = parse(param(query, "id"));
        int code = 200;
        StringBuilder answer = new StringBuilder();
        if (path.equals("/terms")) {
            answer.append("Your name and score are shown on the top list.\nYou can play on without registering.\n");
        } else if (path.equals("/register") && name != null && !name.isEmpty()) {
            names.add(name);
            scores.add(0);
            answer.append(names.size()).append('\n');
        } else if (path.equals("/top") && id == 0) {
            List<Integer> order = ranked();
            for (int i : order) {
                answer.append(names.get(i)).append(' ').append(scores.get(i)).append('\n');
            }
        } else if (id < 1 || id > names.size()) {
            code = 404;
        } else if (path.equals("/score")) {
            scores.set(id - 1, parse(param(query, "score")));
            answer.append("ok\n");
        } else if (path.equals("/player") || path.equals("/profile") || path.equals("/top")) {
            answer.append(ranked().indexOf(id - 1) + 1).append(". ").append(names.get(id - 1)).append(' ')
                    .append(scores.get(id - 1)).append('\n');
        } else {
            code = 404;
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Indexes of the players, best score first. */
    private List<Integer> ranked() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> scores.get(b) - scores.get(a));
        return order;
    }

    private static String param(String query, String key) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
