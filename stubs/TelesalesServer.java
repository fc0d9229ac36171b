// Stand-in for the telesales server the app calls (https://telesales.example in the code), which can't be had
// here. Run: java stubs/TelesalesServer.java <port> <token>...  It serves the app's three endpoints on 127.0.0.1
// and prints each record it takes.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelesalesServer {
    public static void main(String[] args) throws Exception {
        List<String> tokens = List.of(args).subList(1, args.length);
        Set<String> clientRefs = new HashSet<>();
        Path recordings = Files.createTempDirectory("recordings");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/merchant/telesales/", ex -> {
            try (ex) {
                String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
                String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"); // one char a byte
                Map<String, String> form = multipart(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body);
                String path = ex.getRequestURI().getPath(), ref = form.getOrDefault("client_ref", "");
                String callId = form.getOrDefault("call_id", "");
                int code = 200;
                String reply = "{\"success\":true}";
                if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    code = 401;
                    reply = "{\"success\":false,\"error\":\"unauthorized\"}";
                } else if (path.endsWith("/attendance")) {
                    reply = "{\"success\":true,\"event\":" + body + "}";
                    System.out.println("attendance " + reply);
                } else if (path.endsWith("/calls") && form.getOrDefault("target_id", "").isEmpty()
                        || path.endsWith("/recordings") && (callId.isEmpty() || !form.containsKey("recording"))) {
                    code = 422;
                    reply = "{\"success\":false,\"error\":\"missing target_id, call_id or recording\"}";
                } else if (path.endsWith("/calls")) {
                    if (ref.isEmpty() || clientRefs.add(ref)) System.out.println("call " + form);
                } else if (path.endsWith("/recordings")) {
                    Path file = recordings.resolve((callId + "-" + ref).replaceAll("[^\\w-]", "_"));
                    Files.write(file, form.get("recording").getBytes("ISO-8859-1"));
                    System.out.println("recording call_id=" + callId + " client_ref=" + ref + " file=" + file);
                } else {
                    code = 404;
                    reply = "{\"success\":false,\"error\":\"not found\"}";
                }
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(code, reply.length());
                ex.getResponseBody().write(reply.getBytes("ISO-8859-1"));
            }
        });
        server.start();
    }

    /** The fields of a multipart body. */
    static Map<String, String> multipart(String type, String body) {
        Map<String, String> fields = new HashMap<>();
        if (!type.contains("boundary=")) return fields;
        for (String part : body.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split > 0 && name.find() && name.start() < split)
                fields.put(name.group(1), part.substring(split + 4, Math.max(split + 4, part.length() - 2)));
        }
        return fields;
    }
}
