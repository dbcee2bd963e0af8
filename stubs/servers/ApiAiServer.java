// Stand-in for the retired API.AI (Dialogflow V1) query service that the ai.api SDK calls: a small
// NanoHTTPD server answering POST <serviceUrl>query with a response computed from the query text.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Understands two kinds of sentence:
 * "turn on|off NAME[, NAME and NAME]" gives intent {@code alexa} with {@code power-toggle} and
 * {@code device}; "run NAME[ and NAME]" gives intent {@code macro} with {@code macro}. One name is
 * sent as a JSON string, several as an array. Anything else gets the fallback intent. The
 * speech says what was understood. The queries received are kept for tests to read.
 */
public class ApiAiServer extends NanoHTTPD {
    public static final String FALLBACK_INTENT = "Default Fallback Intent";

    private static final Pattern TURN = Pattern.compile("^(?:please )?(?:turn|switch) (on|off) (.+)$");
    private static final Pattern RUN = Pattern.compile("^(?:please )?(?:run|start) (.+)$");
    private static final Pattern SEPARATORS = Pattern.compile("\\s*,\\s*(?:and\\s+)?|\\s+and\\s+");

    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    public ApiAiServer(String bindAddress, int port) {
        super(bindAddress, port);
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the port it listens on. */
    public static ApiAiServer startOn(int port) throws IOException {
        ApiAiServer server = new ApiAiServer("127.0.0.1", port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    /** The service URL to give the SDK (AIConfiguration.setServiceUrl). */
    public String getServiceUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    public List<String> getQueries() {
        synchronized (queries) {
            return new ArrayList<>(queries);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Only a POST to a path ending in /query is answered, and no Authorization header is
        // checked, unlike API.AI, which required the agent's client access token on each query.
        if (session.getMethod() != Method.POST || !session.getUri().endsWith("/query")) {
            return json(Response.Status.NOT_FOUND, error(404, "not_found", "Unknown endpoint " + session.getUri()));
        }
        String body;
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            body = files.get("postData");
        } catch (IOException | ResponseException e) {
            return json(Response.Status.BAD_REQUEST, error(400, "bad_request", e.getMessage()));
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body == null ? "" : body).getAsJsonObject();
        } catch (RuntimeException e) {
            return json(Response.Status.BAD_REQUEST, error(400, "bad_request", "The request is not a JSON object"));
        }
        String query = firstQuery(request.get("query"));
        if (query == null) {
            return json(Response.Status.BAD_REQUEST, error(400, "bad_request", "Query is required"));
        }
        queries.add(query);

        String sessionId = session.getParms().get("sessionId");
        if (sessionId == null && request.has("sessionId")) {
            sessionId = request.get("sessionId").getAsString();
        }
        JsonObject response = new JsonObject();
        response.addProperty("id", UUID.randomUUID().toString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        response.addProperty("timestamp", format.format(new Date()));
        response.addProperty("lang", request.has("lang") ? request.get("lang").getAsString() : "en");
        response.add("result", understand(query));
        response.add("status", status(200, "success", null));
        response.addProperty("sessionId", sessionId);
        return json(Response.Status.OK, response);
    }

    /** The "result" object for one query. */
    static JsonObject understand(String query) {
        // Intents are found here by two fixed patterns over the lowercased text without end
        // punctuation, where API.AI matched against an agent's trained intents. For example, "Turn
        // on the lamp and fan." becomes "turn on the lamp and fan", which gives device [lamp, fan]
        // and power-toggle on.
        String text = query.trim().toLowerCase(Locale.US).replaceAll("[.!?]+$", "");
        JsonObject parameters = new JsonObject();
        String intent;
        String action;
        String speech;
        Matcher turn = TURN.matcher(text);
        Matcher run = RUN.matcher(text);
        if (turn.matches() && !names(turn.group(2)).isEmpty()) {
            List<String> names = names(turn.group(2));
            intent = "alexa";
            action = "alexa.power";
            parameters.add("device", value(names));
            parameters.addProperty("power-toggle", turn.group(1));
            speech = "Turning " + turn.group(1) + " " + join(names);
        } else if (run.matches() && !names(run.group(1)).isEmpty()) {
            List<String> names = names(run.group(1));
            intent = "macro";
            action = "macro.run";
            parameters.add("macro", value(names));
            speech = "Running " + join(names);
        } else {
            intent = FALLBACK_INTENT;
            action = "input.unknown";
            speech = "Sorry, I did not understand \"" + query.trim() + "\"";
        }

        JsonObject result = new JsonObject();
        result.addProperty("source", "agent");
        result.addProperty("resolvedQuery", query);
        result.addProperty("action", action);
        result.addProperty("actionIncomplete", false);
        result.add("parameters", parameters);
        // Contexts are always an empty array, whereas API.AI returned the contexts active after
        // the query.
        result.add("contexts", new JsonArray());
        JsonObject metadata = new JsonObject();
        // The intent id is a name-based UUID of the intent name, whereas API.AI returned the id
        // the agent had given that intent.
        metadata.addProperty("intentId", UUID.nameUUIDFromBytes(intent.getBytes()).toString());
        metadata.addProperty("webhookUsed", "false");
        metadata.addProperty("intentName", intent);
        result.add("metadata", metadata);
        JsonObject fulfillment = new JsonObject();
        fulfillment.addProperty("speech", speech);
        result.add("fulfillment", fulfillment);
        // The score is fixed at 1 for a matched intent and 0 for the fallback, where API.AI
        // returned a confidence that could fall between them.
        result.addProperty("score", FALLBACK_INTENT.equals(intent) ? 0f : 1f);
        return result;
    }

    /** "the lamp, fan and the tv" gives [lamp, fan, tv]. */
    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String part : SEPARATORS.split(list.trim())) {
            String name = part.trim().replaceFirst("^the\\s+", "").trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static JsonElement value(List<String> names) {
        if (names.size() == 1) {
            return new JsonPrimitive(names.get(0));
        }
        JsonArray array = new JsonArray();
        for (String name : names) {
            array.add(name);
        }
        return array;
    }

    private static String join(List<String> names) {
        if (names.size() == 1) {
            return names.get(0);
        }
        return String.join(", ", names.subList(0, names.size() - 1)) + " and " + names.get(names.size() - 1);
    }

    private static String firstQuery(JsonElement query) {
        if (query == null || query.isJsonNull()) {
            return null;
        }
        if (query.isJsonArray()) {
            JsonArray array = query.getAsJsonArray();
            return array.size() == 0 ? null : array.get(0).getAsString();
        }
        return query.getAsString();
    }

    private static JsonObject status(int code, String type, String details) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("errorType", type);
        if (details != null) {
            status.addProperty("errorDetails", details);
        }
        return status;
    }

    private static JsonObject error(int code, String type, String details) {
        JsonObject response = new JsonObject();
        response.add("status", status(code, type, details));
        return response;
    }

    private static Response json(Response.Status status, JsonObject body) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
    }

    /** {@code mvn -B -q -o compile exec:java -Dexec.mainClass=servers.ApiAiServer -Dexec.args="--port 8090"} */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 8090;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        ApiAiServer server = startOn(port);
        System.out.println("API.AI stand-in at " + server.getServiceUrl());
        Thread.currentThread().join();
    }
}
