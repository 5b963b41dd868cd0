/*
 * Stand-in for the deals API that the app checks (feed, getoffers, offers), which can't be
 * reached from here. Own code: a small HTTP server on this machine that builds its answers from
 * the offers in stubs/host/deals.json, and serves a plain placeholder image for each photo.
 * The tests and the start point the app at it through the wootApiUrlPref setting.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers every request in handle from deals.json, which is parsed once at construction. feature()
 * changes only which offer counts as featured for its site, so from the next request on it changes
 * the Featured feed and each item's IsFeatured; all other fields stay as the file gives them.
 */
public class DealsApiStandIn {
    private static final long HOUR = 3600 * 1000L;
    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final HttpServer server;
    /** Site -> offer id that a call to feature() made current there. */
    private final Map<String, String> current = new ConcurrentHashMap<>();

    public DealsApiStandIn() throws IOException {
        data = mapper.readTree(new File("stubs/host/deals.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the offer with this id its site's current offer, so the next check sees a new item. */
    public void feature(String id) {
        current.put(offer(id).get("site").asText(), id);
    }

    private JsonNode offer(String id) {
        for (JsonNode o : data.get("offers")) {
            if (o.get("id").asText().equals(id)) {
                return o;
            }
        }
        return null;
    }

    private boolean featured(JsonNode o) {
        String override = current.get(o.get("site").asText());
        return override != null ? override.equals(o.get("id").asText()) : o.path("featured").asBoolean();
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        byte[] body = null;
        String type = "application/json";
        if (path.length == 2 && path[0].equals("feed")) {
            ArrayNode items = mapper.createArrayNode();
            String site = data.get("feeds").path(path[1]).asText(null);
            for (JsonNode o : data.get("offers")) {
                if (path[1].equals("Featured") ? featured(o) : o.get("site").asText().equals(site)) {
                    items.add(item(o));
                }
            }
            body = mapper.writeValueAsBytes(mapper.createObjectNode().set("Items", items));
        } else if (path.length == 1 && path[0].equals("getoffers") && ex.getRequestMethod().equals("POST")) {
            String ids = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ArrayNode offers = mapper.createArrayNode();
            for (JsonNode id : mapper.readTree(ids)) {
                JsonNode o = offer(id.asText());
                if (o != null) {
                    offers.add(offerDetail(o));
                }
            }
            body = mapper.writeValueAsBytes(offers);
        } else if (path.length == 2 && path[0].equals("offers") && offer(path[1]) != null) {
            body = mapper.writeValueAsBytes(offerDetail(offer(path[1])));
        } else if (path.length == 2 && path[0].equals("images") && offer(path[1].replaceAll("-\\d+\\.png$", "")) != null) {
            body = png(Integer.parseInt(offer(path[1].replaceAll("-\\d+\\.png$", "")).get("color").asText(), 16));
            type = "image/png";
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("x-cache", "Miss from stand-in");
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private ObjectNode item(JsonNode o) {
        String id = o.get("id").asText();
        boolean ended = o.path("ended").asBoolean();
        long now = System.currentTimeMillis();
        ObjectNode item = mapper.createObjectNode();
        item.putArray("Categories");
        item.put("Condition", o.get("condition").asText());
        // Dates come from the clock at each request, not from deals.json: an offer flagged ended
        // closed an hour ago, and any other closes a day after the request, so an unflagged item
        // is still open whenever it is fetched.
        item.put("EndDate", date(ended ? now - HOUR : now + 24 * HOUR));
        item.put("ForumUrl", "https://www.woot.com/offers/" + id + "/discussion");
        item.put("IsAvailableOnMobileAppOnly", o.path("mobileOnly").asBoolean());
        item.put("IsFeatured", featured(o));
        item.put("IsFulfilledByAmazon", false);
        item.put("IsWootOff", o.path("wootOff").asBoolean());
        item.set("ListPrice", price(o.get("listPrice").asDouble(), o.get("listPrice").asDouble()));
        item.put("OfferId", id);
        item.put("Photo", image(id, 1));
        item.set("SalePrice", price(o.get("price").asDouble(), o.path("maxPrice").asDouble(o.get("price").asDouble())));
        item.put("Site", o.get("site").asText());
        item.put("StartDate", date(now - (ended ? 48 : 1) * HOUR));
        item.put("Title", o.get("title").asText());
        item.put("Url", "https://www.woot.com/offers/" + id);
        return item;
    }

    private ObjectNode offerDetail(JsonNode o) {
        String id = o.get("id").asText();
        boolean soldOut = o.path("soldOut").asBoolean();
        ObjectNode offer = mapper.createObjectNode();
        offer.put("Id", id);
        offer.put("Title", o.get("title").asText());
        offer.put("FullTitle", o.get("title").asText() + " (" + o.get("condition").asText() + ")");
        offer.put("Teaser", o.get("teaser").asText());
        offer.put("Subtitle", "List price $" + o.get("listPrice").asText());
        offer.put("Specs", o.get("specs").asText());
        offer.put("WriteUpBody", o.get("writeUp").asText());
        offer.put("IsSoldOut", soldOut);
        if (soldOut) {
            offer.put("SoldOutOn", date(System.currentTimeMillis() - HOUR));
        }
        offer.put("IsWootOff", o.path("wootOff").asBoolean());
        offer.put("PercentageRemainingBlurred", soldOut ? 0 : o.path("percentLeft").asInt(100));
        ArrayNode photos = offer.putArray("Photos");
        for (int n = 1; n <= 3; n++) {
            photos.addObject().put("Url", image(id, n)).putArray("Tags").add(n < 3 ? "gallery" : "thumbnail");
        }
        ArrayNode shipping = offer.putArray("ShippingMethods");
        o.get("shipping").forEach(s -> shipping.addObject().put("Name", s.asText()));
        offer.putArray("Items").addObject().put("Id", id + "-1");
        offer.put("Url", "https://www.woot.com/offers/" + id);
        return offer;
    }

    private ObjectNode price(double min, double max) {
        return mapper.createObjectNode().put("Minimum", min).put("Maximum", max);
    }

    private String image(String id, int n) {
        return baseUrl() + "images/" + id + "-" + n + ".png";
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A 64 x 64 PNG of one solid colour. */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 64; y++) {
                z.write(0);
                for (int x = 0; x < 64; x++) {
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(d);
        out.write(new byte[]{(byte) (d.length >> 24), (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length});
        out.write(t);
        out.write(d);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
