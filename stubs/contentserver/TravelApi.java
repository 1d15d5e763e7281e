/*
 * Serves the travel API and storage hosts from one synchronized handler: answer turns bad input
 * into a 400 around route, which builds "METHOD path" and tries each pattern through match in a
 * fixed order. Storage paths come first and need no token. Every other path then needs a known
 * traveller (401), whose id must equal the one the path names, where it names one (403). Records
 * live per traveller and kind in insertion order, and one lastId counter numbers records and
 * journal entries alike. Document and receipt links point back at the storage host, whose GETs
 * serve what a PUT or a document upload stored.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in, on this machine, for the travel API that a signed-in traveller's app calls, added to a
 * ContentServer: api.example (v1/guides: trips, activities, stays, transports, expenses, documents),
 * api.travelguide.example (location, flight-alert sharing, trip removal, presigned links, Firebase and
 * chat tokens, virtual cards) and api.travelapp.example (journals), and the S3 storage
 * (s3.amazonaws.com, path-style "/bucket/key") that the app's uploads and the presigned links reach.
 * A request counts as the traveller's when its Authorization header holds, Base64-encoded and with or
 * without "Basic ", the token of a traveller given to traveller(id, token); any other gets 401. What a
 * traveller creates is kept in memory with a new id and answered back, listed, changed and removed;
 * answers take the layout that the app's reader of each reads. The storage takes any PUT and answers
 * a GET with what was put, or 404.
 */
public final class TravelApi {
    private static final String STORAGE = "s3.amazonaws.com";
    /** The bucket of the files this API keeps: uploaded documents. */
    private static final String BUCKET = "cdn.travelguide.example";
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Integer> travellers = new HashMap<>();
    /** Per traveller and kind (voyages, activities, expenses, journals, ...), the records by id. */
    private final Map<Integer, Map<String, Map<Integer, ObjectNode>>> records = new HashMap<>();
    /** The stored files by "bucket/key". */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Integer, String> chatTokens = new HashMap<>();
    /** The virtual cards by "traveller/segment type/segment id". */
    private final Map<String, ObjectNode> cards = new HashMap<>();
    private int lastId;

    public TravelApi(ContentServer server) {
        for (String host : new String[] {"api.example", "api.travelguide.example", "api.travelapp.example", STORAGE}) {
            server.handle(host, this::answer);
        }
    }

    /** Makes a traveller known, as after a login that gave this token to the user with this id. */
    public synchronized void traveller(int id, String token) {
        travellers.put(token, id);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (IOException | RuntimeException e) {
            // A body that is not the JSON object the path takes.
            send(exchange, 400, null);
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher m;
        if ((m = match("(PUT|GET) /" + STORAGE + "/(.+)", route)) != null) {
            // Any PUT is stored here without checking a signature or credentials, unlike S3, which
            // refuses a write to a bucket that does not allow anonymous writes unless the request
            // carries a valid signature.
            if (m.group(1).equals("PUT")) {
                files.put(m.group(2), body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                send(exchange, 200, null);
            } else {
                // A missing key gives a 404 with an empty body here, unlike S3, which sends an XML
                // error document (code NoSuchKey) with its 404.
                send(exchange, files.containsKey(m.group(2)) ? 200 : 404, files.get(m.group(2)));
            }
            return;
        }
        Integer traveller = travellers.get(credentials(exchange.getRequestHeaders().getFirst("Authorization")));
        if (traveller == null) {
            send(exchange, 401, null);
            return;
        }
        if ((m = match("\\w+ /[^/]+/v1/travelers/(\\d+)/.*", route)) != null && Integer.parseInt(m.group(1)) != traveller) {
            send(exchange, 403, null);
            return;
        }
        Map<String, Map<Integer, ObjectNode>> mine = records.computeIfAbsent(traveller, t -> new HashMap<>());
        if (match("POST /api.example/v1/guides/traveler", route) != null) {
            ObjectNode voyage = add(mine, "voyages", json.readTree(body));
            send(exchange, 201, voyage.put("voyage_id", voyage.path("id").asInt()));
        } else if ((m = match("PUT /api.example/v1/guides/(-?\\d+)/traveler", route)) != null) {
            ObjectNode voyage = Integer.parseInt(m.group(1)) > 0 ? find(mine, "voyages", m.group(1)) : newest(mine, "voyages");
            send(exchange, voyage == null ? 404 : 200, voyage == null ? null : voyage.setAll((ObjectNode) json.readTree(body)));
        } else if ((m = match("DELETE /api.travelguide.example/v1/travelers/\\d+/guides/(\\d+)", route)) != null) {
            send(exchange, kind(mine, "voyages").remove(Integer.parseInt(m.group(1))) == null ? 404 : 204, null);
        } else if ((m = match("POST /api.example/v1/guides/(-?\\d+)/(activities|accommodations|transports|expenses)", route)) != null) {
            ObjectNode item = add(mine, m.group(2), json.readTree(body));
            if (!item.has("voyage_id")) {
                item.put("voyage_id", Integer.parseInt(m.group(1)));
            }
            send(exchange, 201, wrap(m.group(2), stamp(m.group(2), item)));
        } else if ((m = match("(PUT|DELETE) /api.example/v1/guides/-?\\d+/(activities|accommodations|transports|expenses|documents)/(\\d+)", route)) != null) {
            ObjectNode item = find(mine, m.group(2), m.group(3));
            if (item == null || m.group(1).equals("PUT") && m.group(2).equals("documents")) {
                send(exchange, 404, null);
            } else if (m.group(1).equals("PUT")) {
                send(exchange, 200, wrap(m.group(2), stamp(m.group(2), item.setAll((ObjectNode) json.readTree(body)))));
            } else {
                kind(mine, m.group(2)).remove(item.path("id").asInt());
                send(exchange, 204, null);
            }
        } else if ((m = match("GET /api.example/v1/guides/(-?\\d+)/expenses", route)) != null) {
            ObjectNode list = json.createObjectNode();
            ArrayNode expenses = list.putArray("expense");
            for (ObjectNode expense : kind(mine, "expenses").values()) {
                if (expense.path("voyage_id").asText().equals(m.group(1))) {
                    expenses.add(expense);
                }
            }
            list.set("expense_categories", json.readTree("[{\"id\": 1, \"active\": true, \"name\": \"Meals\", \"symbol\": 77, \"translations\": {}},"
                    + " {\"id\": 2, \"active\": true, \"name\": \"Transport\", \"symbol\": 84, \"translations\": {}},"
                    + " {\"id\": 3, \"active\": true, \"name\": \"Lodging\", \"symbol\": 76, \"translations\": {}}]"));
            list.set("payment_modes", json.readTree("[{\"id\": 1, \"name\": \"Cash\", \"symbol\": 67, \"translations\": {}},"
                    + " {\"id\": 2, \"name\": \"Card\", \"symbol\": 75, \"translations\": {}}]"));
            send(exchange, 200, list);
        } else if ((m = match("POST /api.example/v1/guides/(-?\\d+)/documents", route)) != null) {
            Map<String, String> names = new HashMap<>();
            Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body, names);
            if (!parts.containsKey("document")) {
                send(exchange, 400, null);
                return;
            }
            ObjectNode document = add(mine, "documents", json.createObjectNode().put("voyage_id", Integer.parseInt(m.group(1)))
                    .put("name", new String(parts.getOrDefault("name", new byte[0]), StandardCharsets.UTF_8))
                    .put("file_name", names.get("document")));
            String key = "documents/" + traveller + "/" + document.path("id").asInt() + "/" + names.get("document");
            files.put(BUCKET + "/" + key, parts.get("document"));
            send(exchange, 201, document.put("key", key).put("presigned_url", presigned(BUCKET, key)));
        } else if ((m = match("GET /api.travelguide.example/v1/documents/(\\d+)/presigned_url", route)) != null) {
            ObjectNode document = find(mine, "documents", m.group(1));
            send(exchange, document == null ? 404 : 200, document == null ? null : presigned(BUCKET, document.path("key").asText()));
        } else if ((m = match("GET /api.travelguide.example/v1/guides/-?\\d+/expenses/(\\d+)/receipt_presigned_url", route)) != null) {
            ObjectNode expense = find(mine, "expenses", m.group(1));
            send(exchange, expense == null || !expense.hasNonNull("presigned_url") ? 404 : 200,
                    expense == null ? null : expense.path("presigned_url").asText(null));
        } else if ((m = match("POST /api.travelguide.example/v1/travelers/\\d+/(location)/", route)) != null
                || (m = match("POST /api.travelguide.example/v1/travelers/\\d+/guides/-?\\d+/(share_flight_alerts)", route)) != null) {
            send(exchange, 201, add(mine, m.group(1), json.readTree(body)));
        } else if (match("GET /api.travelguide.example/v1/travelers/firebase_auth_token", route) != null) {
            // A custom token as Firebase Auth takes it: a JWT whose claims name the user's uid.
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            long now = Instant.now().getEpochSecond();
            // The token here is unsigned, with "alg" "none" and an empty signature part, and its
            // claims hold only uid, iat and exp. Custom tokens made by the Firebase Admin SDK are
            // RS256-signed with a service account key and also carry the iss, sub and aud claims.
            send(exchange, 200, base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(json.createObjectNode().put("uid", String.valueOf(traveller)).put("iat", now)
                    .put("exp", now + 3600).toString().getBytes(StandardCharsets.UTF_8)) + ".");
        } else if (match("GET /api.travelguide.example/v1/travelers/claire_token", route) != null) {
            send(exchange, 200, chatTokens.computeIfAbsent(traveller, t -> UUID.randomUUID().toString()));
        } else if ((m = match("GET /api.travelguide.example/v1/guides/-?\\d+/segments/(\\w+)/(\\d+)/vcc", route)) != null) {
            // One virtual card per segment, made on the first request and kept: its front and back
            // as pictures in Base64, which the app's card viewer shows side by side.
            send(exchange, 200, cards.computeIfAbsent(traveller + "/" + m.group(1) + "/" + m.group(2), k -> json.createObjectNode()
                    .put("front_image", card(0x1565c0)).put("back_image", card(0x37474f))));
        } else if (match("GET /api.travelapp.example/v1/travelers/\\d+/journals", route) != null) {
            ObjectNode list = json.createObjectNode();
            list.putArray("journals").addAll(kind(mine, "journals").values());
            send(exchange, 200, list);
        } else if (match("POST /api.travelapp.example/v1/travelers/\\d+/journals", route) != null) {
            send(exchange, 201, journal(traveller, json.createObjectNode().put("id", ++lastId), json.readTree(body), mine));
        } else if ((m = match("(GET|PUT|DELETE) /api.travelapp.example/v1/travelers/\\d+/journals/(\\d+)", route)) != null) {
            ObjectNode journal = find(mine, "journals", m.group(2));
            if (journal == null || m.group(1).equals("GET")) {
                send(exchange, journal == null ? 404 : 200, journal);
            } else if (m.group(1).equals("PUT")) {
                send(exchange, 200, journal(traveller, journal, json.readTree(body), mine));
            } else {
                kind(mine, "journals").remove(journal.path("id").asInt());
                send(exchange, 204, null);
            }
        } else if ((m = match("GET /api.travelapp.example/v1/travelers/\\d+/journals/(\\d+)/journal_entries/(\\d+)/presigned_url", route)) != null) {
            ObjectNode journal = find(mine, "journals", m.group(1));
            String url = null;
            for (JsonNode entry : journal == null ? List.<JsonNode>of() : journal.path("journal_entries")) {
                if (entry.path("id").asText().equals(m.group(2))) {
                    url = entry.path("presigned_url").asText(null);
                }
            }
            send(exchange, url == null ? 404 : 200, url);
        } else {
            send(exchange, 404, null);
        }
    }

    /**
     * The journal as the app reads it (dao/journal/Journal) from what the app sends (poi/Journal
     * exportJournal): times in seconds become UTC texts, removed entries go, the others keep their id
     * or get one, and pictures get their presigned link.
     */
    private ObjectNode journal(int traveller, ObjectNode journal, JsonNode sent, Map<String, Map<Integer, ObjectNode>> mine) {
        JsonNode from = sent.path("journal");
        Map<String, Integer> entryIds = new HashMap<>();
        for (JsonNode entry : journal.path("journal_entries")) {
            entryIds.put(entry.path("id_local").asText(), entry.path("id").asInt());
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        journal.put("user_id", traveller).put("name", from.path("name").asText()).put("is_active", true)
                .put("privacy", from.path("journal_privacy").asInt()).put("voyage_id", from.path("voyage_id").asInt())
                .put("id_local", from.path("id_local").asText()).put("updated_at", now)
                .put("created_at", journal.path("created_at").asText(time(from.path("created_at").asLong())));
        journal.remove("first_picture_url");
        ArrayNode entries = journal.putArray("journal_entries");
        ObjectNode count = journal.putObject("entries_count").put("notes", 0).put("pictures", 0).put("check_in", 0);
        for (JsonNode sentEntry : from.path("journal_entries")) {
            if (sentEntry.path("removed").asBoolean()) {
                continue;
            }
            String type = sentEntry.path("type").asText();
            ObjectNode entry = entries.addObject().put("id", entryIds.containsKey(sentEntry.path("id_local").asText())
                    ? entryIds.get(sentEntry.path("id_local").asText()) : ++lastId);
            for (String field : new String[] {"id_local", "poi_id", "user_poi_id", "text", "latitude", "longitude",
                    "image_file_name", "video_file_name", "creator_id", "creator_name"}) {
                if (sentEntry.has(field)) {
                    entry.set(field, sentEntry.get(field));
                }
            }
            entry.put("journal_id", journal.path("id").asInt()).put("entry_type", type).put("updated_at", now)
                    .put("created_at", time(sentEntry.path("created_at").asLong())).put("time", time(sentEntry.path("date").asLong()))
                    .put("date", time(sentEntry.path("date").asLong()).substring(0, 10));
            if (!sentEntry.path("image_file_name").asText().isEmpty()) {
                entry.put("presigned_url", presigned("cdn.guidebook.example",
                        ("user_pictures/" + traveller + "/journal/" + sentEntry.path("image_file_name").asText()).toLowerCase()));
                if (!journal.has("first_picture_url")) {
                    journal.put("first_picture_url", entry.path("presigned_url").asText());
                }
            }
            String counted = "note".equals(type) ? "notes" : "picture".equals(type) || "video".equals(type) ? "pictures" : "check_in";
            count.put(counted, count.path(counted).asInt() + 1);
        }
        if (sent.has("user_pois")) {
            journal.set("user_pois", sent.get("user_pois"));
        }
        kind(mine, "journals").put(journal.path("id").asInt(), journal);
        return journal;
    }

    /** Keeps the item as the traveller's new record of this kind, with a new id. */
    private ObjectNode add(Map<String, Map<Integer, ObjectNode>> mine, String kind, JsonNode item) {
        ObjectNode record = ((ObjectNode) item).put("id", ++lastId);
        kind(mine, kind).put(lastId, record);
        return record;
    }

    /** An expense gets its change time and, for a receipt ("https://bucket/key"), the receipt's link. */
    private ObjectNode stamp(String kind, ObjectNode item) {
        if (kind.equals("expenses")) {
            item.put("updated_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            Matcher receipt = Pattern.compile("https?://([^/]+)/(.+)").matcher(item.path("receipt").asText());
            if (receipt.matches()) {
                item.put("presigned_url", presigned(receipt.group(1), receipt.group(2)));
            }
        }
        return item;
    }

    /** An expense is answered inside "expense"; any other record as it is. */
    private JsonNode wrap(String kind, JsonNode item) {
        return kind.equals("expenses") ? json.createObjectNode().set("expense", item) : item;
    }

    private static Map<Integer, ObjectNode> kind(Map<String, Map<Integer, ObjectNode>> mine, String kind) {
        return mine.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private static ObjectNode find(Map<String, Map<Integer, ObjectNode>> mine, String kind, String id) {
        return kind(mine, kind).get(Integer.parseInt(id));
    }

    private static ObjectNode newest(Map<String, Map<Integer, ObjectNode>> mine, String kind) {
        List<ObjectNode> all = new ArrayList<>(kind(mine, kind).values());
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** One side of a card: a card-sized PNG picture of one colour, in Base64. */
    private static String card(int rgb) {
        int width = 86;
        int height = 54;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DeflaterOutputStream pixels = new DeflaterOutputStream(rows)) {
            for (int y = 0; y < height; y++) {
                pixels.write(0);
                for (int x = 0; x < width; x++) {
                    pixels.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // 8 bits a channel, RGB, no interlace.
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", rows.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A link to the stored file, as the app reaches the storage's host. */
    private static String presigned(String bucket, String key) {
        // The link here is a plain path-style address with no query, unlike an S3 presigned URL,
        // which carries the signing algorithm, credential, date, expiry and signature as X-Amz-*
        // query parameters and stops working once it expires.
        return "https://" + STORAGE + "/" + bucket + "/" + key;
    }

    private static String time(long seconds) {
        return Instant.ofEpochSecond(seconds).toString();
    }

    /** The token in the header, or null when it holds none. */
    private static String credentials(String authorization) {
        try {
            String token = new String(Base64.getDecoder().decode(String.valueOf(authorization).replaceFirst("^Basic ", "")),
                    StandardCharsets.UTF_8);
            return token.isEmpty() ? null : token;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The parts of a multipart/form-data body by name; the file names go to fileNames. */
    private static Map<String, byte[]> parts(String contentType, byte[] body, Map<String, String> fileNames) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + String.valueOf(contentType).replaceFirst(".*boundary=", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (start < 0 || !name.find() || name.start() > start) {
                continue;
            }
            Matcher fileName = FILE_NAME.matcher(part.substring(0, start));
            if (fileName.find()) {
                fileNames.put(name.group(1), fileName.group(1));
            }
            parts.put(name.group(1), part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Matcher match(String pattern, String route) {
        Matcher matcher = Pattern.compile(pattern).matcher(route);
        return matcher.matches() ? matcher : null;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body
                : body instanceof JsonNode ? json.writeValueAsBytes(body) : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JsonNode ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
