/*
 * Fakes an ad exchange's bid endpoint and asset host on one loopback server, whose port is only
 * chosen in start(), so base() and endpoint() need start() first. bid() keeps the request text,
 * looks up the Demand that demand() stored under the first imp's tagid, and picks the markup by
 * the imp's kind: native first, then video, then interstitial, else banner. serve() records every
 * other path and answers by its prefix with a 404, fake video bytes, a generated PNG or HTML.
 */
package com.melnoto.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the RTB ad exchange (an ad service, not rebuilt): an OpenRTB bid endpoint on
 * 127.0.0.1 that answers a bid request from the demand the run gave for its placement (tagid), its
 * size and its floor: a banner's HTML, an interstitial's MRAID markup, native JSON assets, or no bid
 * (204), or a rewarded video's VAST. It serves the trackers, landing page, images and media file its
 * answers name, and records each hit.
 */
public class StandInExchange implements AutoCloseable {

    /** What a placement's buyer bids. */
    public static class Demand {
        public float price;
        public String bidder = "exchange-demand";
        /** Interstitials: seconds before the native close button shows, and whether the creative closes itself. */
        public int closeDelay = 2;
        public boolean customClose;
        /** Rewarded video: its length, seconds before it may be skipped (0: never), its end card's text
         *  (null: none), and a media file URL that cannot be fetched. */
        public int videoSeconds = 3;
        public int skipSeconds;
        public String endCardText = "Thanks for watching";
        public boolean mediaMissing;

        public Demand(float price) {
            this.price = price;
        }
    }

    private final Map<Integer, Demand> demand = Collections.synchronizedMap(new HashMap<>());
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** Gives placementId a buyer at price; returns its demand for further settings. */
    public Demand demand(int placementId, float price) {
        Demand d = new Demand(price);
        demand.put(placementId, d);
        return d;
    }

    public StandInExchange start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bid", this::bid);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bid endpoint, for the SDK's setting. */
    public String endpoint() {
        return base() + "/bid";
    }

    /** Tracker, landing and image hits so far (path and query). */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** Bid requests received so far (their JSON text). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }

    private void bid(HttpExchange http) throws IOException {
        String body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        try {
            JSONObject request = new JSONObject(body);
            // Only the first imp is answered and any others are ignored, although OpenRTB lets one
            // bid request carry several impressions.
            JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
            int placement = Integer.parseInt(imp.getString("tagid"));
            Demand d = demand.get(placement);
            if (d == null || d.price < imp.optDouble("bidfloor", 0)) {
                send(http, 204, "", null);
                return;
            }
            String track = base() + "/track/";
            String q = "?p=" + placement + "&price=${AUCTION_PRICE}";
            String landing = base() + "/landing?p=" + placement;
            JSONObject ext = new JSONObject()
                    .put("bidder", d.bidder)
                    .put("nwm", "StandInNetwork")
                    .put("clickthrough", landing)
                    .put("imptracker", track + "imp" + q)
                    .put("clicktracker", track + "click" + q);
            String adm;
            if (imp.has("native")) {
                adm = nativeAssets(placement, landing, track, q).toString();
            } else if (imp.has("video")) {
                adm = vast(placement, d, landing, track, q);
            } else if (imp.optInt("instl") == 1) {
                ext.put("close_delay", d.closeDelay);
                adm = "<html><head><script src=\"mraid.js\"></script></head><body>"
                        + (d.customClose ? "<script>mraid.useCustomClose(true);</script><a href=\"mraid://close\">close</a>" : "")
                        + "<a href=\"" + landing + "\">Interstitial for placement " + placement + "</a></body></html>";
            } else {
                JSONObject banner = imp.getJSONObject("banner");
                int w = banner.getInt("w"), h = banner.getInt("h");
                if (w == 0 || h == 0) {
                    send(http, 204, "", null);
                    return;
                }
                adm = "<html><body style=\"margin:0\"><a href=\"" + landing + "\"><div style=\"width:" + w + "px;height:" + h
                        + "px;background:#1e88e5;color:#fff\">Banner " + w + "x" + h + " at ${AUCTION_PRICE}</div></a></body></html>";
            }
            JSONObject bid = new JSONObject()
                    .put("id", "bid-" + requests.size())
                    .put("impid", imp.getString("id"))
                    .put("price", d.price)
                    .put("adm", adm)
                    .put("crid", "creative-" + placement)
                    .put("burl", track + "burl" + q)
                    .put("ext", ext);
            JSONObject answer = new JSONObject()
                    .put("id", request.getString("id"))
                    .put("cur", "USD")
                    .put("seatbid", new JSONArray().put(new JSONObject().put("seat", d.bidder).put("bid", new JSONArray().put(bid))));
            send(http, 200, answer.toString(), "application/json");
        } catch (Exception e) {
            send(http, 400, String.valueOf(e.getMessage()), "text/plain");
        }
    }

    private String vast(int placement, Demand d, String landing, String track, String q) {
        StringBuilder events = new StringBuilder();
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "close"}) {
            events.append("<Tracking event=\"").append(event).append("\">").append(cdata(track + "vast-" + event + q)).append("</Tracking>");
        }
        String media = base() + (d.mediaMissing ? "/missing/ad.mp4" : "/media/ad.mp4");
        return "<VAST version=\"4.0\"><Ad id=\"vast-" + placement + "\"><InLine><AdSystem>StandInExchange</AdSystem>"
                + "<AdTitle>Rewarded " + placement + "</AdTitle><Impression>" + cdata(track + "vast-imp" + q) + "</Impression>"
                + "<Error>" + cdata(track + "vast-error" + q) + "</Error><Creatives><Creative><Linear"
                + (d.skipSeconds > 0 ? " skipoffset=\"00:00:" + String.format("%02d", d.skipSeconds) + "\">" : ">")
                + "<Duration>00:00:" + String.format("%02d", d.videoSeconds) + "</Duration><TrackingEvents>" + events + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + cdata(landing) + "</ClickThrough><ClickTracking>" + cdata(track + "vast-click" + q)
                + "</ClickTracking></VideoClicks><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\">"
                + cdata(media) + "</MediaFile></MediaFiles></Linear></Creative><Creative><CompanionAds>"
                + "<Companion width=\"320\" height=\"480\"><StaticResource creativeType=\"image/png\">" + cdata(base() + "/img/endcard.png")
                + "</StaticResource><CompanionClickThrough>" + cdata(landing) + "</CompanionClickThrough>"
                + (d.endCardText == null ? "" : "<AltText>" + d.endCardText + "</AltText>")
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static String cdata(String text) {
        return "<![CDATA[" + text + "]]>";
    }

    private JSONObject nativeAssets(int placement, String landing, String track, String q) throws Exception {
        JSONArray assets = new JSONArray()
                .put(new JSONObject().put("id", 1).put("title", new JSONObject().put("text", "Native ad " + placement)))
                .put(new JSONObject().put("id", 2).put("img", new JSONObject().put("url", base() + "/img/icon.png")))
                .put(new JSONObject().put("id", 3).put("img", new JSONObject().put("url", base() + "/img/main.png")))
                .put(new JSONObject().put("id", 4).put("data", new JSONObject().put("value", "Stand-in sponsor")))
                .put(new JSONObject().put("id", 5).put("data", new JSONObject().put("value", "4")))
                .put(new JSONObject().put("id", 7).put("data", new JSONObject().put("value", "Served by the stand-in exchange")))
                .put(new JSONObject().put("id", 8).put("data", new JSONObject().put("value", "Open")));
        return new JSONObject()
                .put("link", new JSONObject().put("url", landing)
                        .put("clicktrackers", new JSONArray().put(track + "native-click" + q)))
                .put("imptrackers", new JSONArray().put(track + "native-imp" + q))
                .put("assets", assets);
    }

    private void serve(HttpExchange http) throws IOException {
        String path = http.getRequestURI().getPath();
        String query = http.getRequestURI().getRawQuery();
        hits.add(path + (query == null ? "" : "?" + query));
        if (path.startsWith("/missing/")) {
            send(http, 404, "", null);
        } else if (path.startsWith("/media/")) {
            // The bytes of the "video": the SDK caches them; playing is the device's part.
            send(http, 200, "stand-in video for the RTB SDK".getBytes(StandardCharsets.UTF_8), "video/mp4");
        } else if (path.startsWith("/img/")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            int color = path.contains("icon") ? 0xE53935 : 0x43A047;
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, color);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(http, 200, png.toByteArray(), "image/png");
        } else {
            send(http, 200, path.startsWith("/landing") ? "<html><body>Landing page</body></html>" : "", "text/html");
        }
    }

    private static void send(HttpExchange http, int code, String body, String type) throws IOException {
        send(http, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange http, int code, byte[] body, String type) throws IOException {
        if (type != null) http.getResponseHeaders().add("Content-Type", type);
        http.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream out = http.getResponseBody()) {
            if (code != 204) out.write(body);
        }
    }
}
