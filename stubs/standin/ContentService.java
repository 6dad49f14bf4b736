/*
 * Stand-in for the app's content service (the sticker store: packs, their downloads, purchases,
 * subscriber tokens, promotions and subscriptions), which can't be had here. It is served by the
 * backend stand-in (StandIn) under /content: the value for config.sketch.content_url is
 * StandIn.baseUrl() + "/content".
 *
 * The packs are built when the service starts, from placeholder images drawn here:
 *  - "doodles": free, 10 stickers, their data AES-encrypted with the pack's key;
 *  - "shapes": free for signed-in users (auth_required);
 *  - "premium": paid (product_id "sketch.pack.premium"), also encrypted.
 * A pack downloads as a zip in the layout StickerManager unpacks: "version" (1.0), "meta.json",
 * and folders numbered from 1, zero-padded to the width of item_count ("01" ... "10"), with
 * "meta.json", "thumb.png" and "data". Packs that need sign-in or a
 * purchase list no url: GET packs/{id} gives one only to a signed-in caller, and for a paid pack
 * only with a download_token, which a registered purchase (POST packs/{id}/purchases) or an
 * active subscription (GET packs/{id}/subscriber_token) issues.
 *
 * Receipts are the Play purchase data the app forwards; their signature must be present but is
 * never checked (there is no Play key here). The SimpleToken tag is accepted as it comes; the
 * sketch-token is a token of StandIn's sign-in. Errors that are not a lost token come as 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentService implements HttpHandler {

    public static final String PATH = "/content";
    public static final String PLAN = "sketch.subscription.monthly";
    public static final String[] FEATURES = {"custom-canvas", "no-ads", "paid-content", "transparent-background"};
    private static final long DAY = 24L * 3600 * 1000;
    private static final Pattern AUTH = Pattern.compile("sketch-token=([^,\\s]+)");

    static final class Pack {
        String id, name, productId, key;
        boolean authRequired;
        long created;
        byte[] zip, icon, banner;
        final List<byte[]> thumbs = new ArrayList<>();
    }

    private final StandIn mStandIn;
    private final String mBase;
    /** Part of the download path of packs that need sign-in or a purchase. */
    private final String mSecret = UUID.randomUUID().toString();
    final Map<String, Pack> packs = new LinkedHashMap<>();
    /** Issued download tokens: token to pack id. */
    final Map<String, String> downloadTokens = new HashMap<>();
    /** Active subscriptions by user id, as the "sub" object GET subscriptions returns. */
    final Map<String, Map<String, Object>> subscriptions = new HashMap<>();

    public ContentService(StandIn standIn) {
        mStandIn = standIn;
        mBase = standIn.baseUrl() + PATH;
        long now = System.currentTimeMillis();
        addPack("doodles", "Doodles", null, false, true, 10, now - 3 * DAY);
        addPack("shapes", "Shapes", null, true, false, 2, now - 2 * DAY);
        addPack("premium", "Premium", "sketch.pack.premium", false, true, 2, now - DAY);
    }

    // ---------------------------------------------------------------------------------------
    // Packs

    private void addPack(String id, String name, String productId, boolean auth, boolean encrypted, int count, long created) {
        Pack p = new Pack();
        p.id = id;
        p.name = name;
        p.productId = productId;
        p.authRequired = auth;
        p.created = created;
        byte[] key = Arrays.copyOf(id.getBytes(StandardCharsets.UTF_8), 16);
        p.key = encrypted ? Base64.getEncoder().encodeToString(key) : null;
        int color = id.hashCode() | 0xFF000000;
        p.icon = png(64, 64, color);
        p.banner = png(160, 64, color);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                put(zip, "version", "1.0".getBytes(StandardCharsets.UTF_8));
                put(zip, "icon.png", p.icon);
                put(zip, "banner.png", p.banner);
                put(zip, "meta.json", StandIn.json(StandIn.obj("id", id, "type", "sticker", "item_count", count,
                        "icon", "icon.png", "icon_small", "icon.png", "banner_image", "banner.png",
                        "default_name", name, "name", List.of(StandIn.obj("region", "en", "value", name)),
                        "created_date", created)).getBytes(StandardCharsets.UTF_8));
                for (int i = 1; i <= count; i++) {
                    String stickerId = id + "-" + i;
                    byte[] thumb = png(32, 32, color ^ (i * 0x3050A0));
                    byte[] data = png(128, 128, color ^ (i * 0x3050A0));
                    p.thumbs.add(thumb);
                    String folder = String.format(Locale.US, "%0" + String.valueOf(count).length() + "d/", i);
                    put(zip, folder + "meta.json", StandIn.json(StandIn.obj("id", stickerId, "thumb", "thumb.png",
                            "data", "data")).getBytes(StandardCharsets.UTF_8));
                    put(zip, folder + "thumb.png", thumb);
                    put(zip, folder + "data", encrypted ? encrypt(data, key, stickerId) : data);
                }
            }
            p.zip = bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        packs.put(id, p);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** AES/CBC/PKCS5 with the IV the app uses: the sticker id's UTF-8, cut or zero-padded to 16. */
    static byte[] encrypt(byte[] data, byte[] key, String stickerId) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOf(stickerId.getBytes(StandardCharsets.UTF_8), 16)));
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A placeholder image: a PNG of one color (ARGB) with a lighter frame. */
    static byte[] png(int w, int h, int argb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean frame = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                int c = frame ? argb | 0x808080 : argb;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
                raw.write(c >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private boolean gated(Pack p) {
        return p.authRequired || p.productId != null;
    }

    private String zipUrl(Pack p) {
        return mBase + "/files/" + (gated(p) ? mSecret + "/" : "") + p.id + ".zip";
    }

    private Map<String, Object> packJson(Pack p, String url) {
        return StandIn.obj("id", p.id, "url", url != null ? url : new StandIn.Raw("null"),
                "icon", mBase + "/files/" + p.id + "/icon.png", "banner_image", mBase + "/files/" + p.id + "/banner.png",
                "name", p.name, "type", "sticker", "created_date", p.created, "size", (long) p.zip.length,
                "auth_required", p.authRequired, "purchase_required", p.productId != null,
                "product_id", p.productId, "encryption_key", p.key);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status;
        Object body;
        try {
            String path = ex.getRequestURI().getPath().substring(PATH.length()).replaceAll("^/+|/+$", "");
            byte[] in = ex.getRequestBody().readAllBytes();
            Map<String, String> params = StandIn.parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(StandIn.parseForm(new String(in, StandardCharsets.UTF_8)));
            Matcher m = AUTH.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            synchronized (mStandIn) {
                body = route(ex.getRequestMethod(), path.split("/"), params, m.find() ? user(m.group(1)) : null);
            }
            status = 200;
        } catch (StandIn.Http e) {
            status = e.status;
            body = e.body;
        } catch (RuntimeException e) {
            status = 500;
            body = StandIn.error(500, String.valueOf(e), null);
        }
        byte[] out;
        if (body instanceof byte[]) {
            out = (byte[]) body;
            ex.getResponseHeaders().set("Content-Type", StandIn.contentType(out));
        } else {
            out = StandIn.json(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The user id of a sign-in token; a token that is unknown or expired is a lost token (401). */
    private String user(String token) {
        StandIn.Token t = mStandIn.tokens.get(token);
        if (t == null || t.expires < System.currentTimeMillis()) {
            throw new StandIn.Http(401, StandIn.obj("error", "invalid_token"));
        }
        return t.userId;
    }

    private static String need(String user) {
        if (user == null) {
            throw new StandIn.Http(401, StandIn.obj("error", "invalid_token"));
        }
        return user;
    }

    private Pack pack(String id) {
        Pack p = packs.get(id);
        if (p == null) {
            throw StandIn.notFound("pack " + id);
        }
        return p;
    }

    private Object route(String method, String[] s, Map<String, String> params, String user) {
        boolean get = method.equals("GET");
        String a = s[0], b = s.length > 1 ? s[1] : null, c = s.length > 2 ? s[2] : null;
        if (get && a.equals("packs") && b == null) {
            List<Object> data = new ArrayList<>();
            for (Pack p : packs.values()) {
                data.add(packJson(p, gated(p) ? null : zipUrl(p)));
            }
            return StandIn.obj("data", data);
        }
        if (get && a.equals("packs") && c == null) {
            Pack p = pack(b);
            boolean allowed = p.productId != null ? p.id.equals(downloadTokens.get(params.get("download_token")))
                    : !p.authRequired || user != null;
            return packJson(p, allowed ? zipUrl(p) : null);
        }
        if (get && a.equals("packs") && c.equals("thumbs")) {
            Pack p = pack(b);
            List<Object> thumbs = new ArrayList<>();
            for (int i = 1; i <= p.thumbs.size(); i++) {
                thumbs.add(StandIn.obj("id", p.id + "-" + i, "url", mBase + "/files/" + p.id + "/thumbs/" + i + ".png"));
            }
            return StandIn.obj("id", p.id, "thumbs", thumbs);
        }
        if (!get && a.equals("packs") && "purchases".equals(c)) {
            Pack p = pack(b);
            Map<String, Object> receipt = receipt(params, p.productId);
            if (receipt == null || p.productId == null) {
                throw StandIn.fail(4000, "purchase not valid");
            }
            return StandIn.obj("download_token", issue(p.id));
        }
        if (get && a.equals("packs") && "subscriber_token".equals(c)) {
            Pack p = pack(b);
            if (!subscribed(need(user))) {
                throw StandIn.fail(4001, "no active subscription");
            }
            return StandIn.obj("download_token", issue(p.id));
        }
        if (get && a.equals("promotions")) {
            long now = System.currentTimeMillis();
            List<Object> data = new ArrayList<>();
            for (String id : new String[]{"doodles", "premium"}) {
                data.add(StandIn.obj("id", "promo-" + id, "pack_id", id, "type", "banner",
                        "banner_image", mBase + "/files/" + id + "/banner.png", "action", "notification",
                        "start_date", now - DAY, "end_date", now + 30 * DAY));
            }
            return StandIn.obj("data", data);
        }
        if (get && a.equals("subscription_plans")) {
            return StandIn.obj("data", List.of(StandIn.obj("doc-version", "1.0", "subscription-id", PLAN)));
        }
        if (!get && a.equals("subscriptions") && b != null) {
            String u = need(user);
            if (!b.equals(PLAN) || receipt(params, PLAN) == null) {
                throw StandIn.fail(4002, "subscription not valid");
            }
            long now = System.currentTimeMillis();
            List<Object> features = new ArrayList<>();
            for (String f : FEATURES) {
                features.add(StandIn.obj("feature", f, "state", "enabled"));
            }
            subscriptions.put(u, StandIn.obj("subscription-id", PLAN, "title", "Sketch subscription",
                    "payment-state", 1, "start-time", now, "expiry-time", now + 30 * DAY,
                    "auto-renewing", true, "feature-set", features));
            return StandIn.obj();
        }
        if (get && a.equals("subscriptions")) {
            String u = need(user);
            return StandIn.obj("data", subscribed(u) ? List.of(subscriptions.get(u)) : List.of());
        }
        if (get && a.equals("files")) {
            return file(s);
        }
        throw StandIn.notFound(method + " " + String.join("/", s));
    }

    private boolean subscribed(String user) {
        Map<String, Object> sub = subscriptions.get(user);
        return sub != null && (Long) sub.get("expiry-time") > System.currentTimeMillis();
    }

    private String issue(String packId) {
        String token = UUID.randomUUID().toString();
        downloadTokens.put(token, packId);
        return token;
    }

    /**
     * The purchase data of a receipt (base64 of the Play purchase JSON) when it is for productId,
     * in the purchased state, and comes with a signature; otherwise null.
     */
    private static Map<String, Object> receipt(Map<String, String> params, String productId) {
        String receipt = params.get("receipt");
        if (StandIn.empty(receipt) || StandIn.empty(params.get("signature")) || productId == null) {
            return null;
        }
        String data;
        try {
            data = new String(Base64.getUrlDecoder().decode(receipt.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        boolean ok = data.matches("(?s).*\"productId\"\\s*:\\s*\"" + Pattern.quote(productId) + "\".*")
                && data.matches("(?s).*\"purchaseState\"\\s*:\\s*0\\b.*")
                && data.matches("(?s).*\"purchaseToken\"\\s*:\\s*\"[^\"]+\".*");
        return ok ? StandIn.obj("productId", productId) : null;
    }

    /** files/{id}.zip, files/{secret}/{id}.zip, files/{id}/icon.png|banner.png, files/{id}/thumbs/{n}.png */
    private Object file(String[] s) {
        if (s.length == 2 && s[1].endsWith(".zip")) {
            Pack p = pack(s[1].substring(0, s[1].length() - 4));
            if (!gated(p)) return p.zip;
        } else if (s.length == 3 && s[1].equals(mSecret) && s[2].endsWith(".zip")) {
            return pack(s[2].substring(0, s[2].length() - 4)).zip;
        } else if (s.length == 3 && s[2].equals("icon.png")) {
            return pack(s[1]).icon;
        } else if (s.length == 3 && s[2].equals("banner.png")) {
            return pack(s[1]).banner;
        } else if (s.length == 4 && s[2].equals("thumbs")) {
            List<byte[]> thumbs = pack(s[1]).thumbs;
            int n = StandIn.intParam(s[3].replace(".png", ""), 0);
            if (n >= 1 && n <= thumbs.size()) return thumbs.get(n - 1);
        }
        throw StandIn.notFound("file " + String.join("/", s));
    }
}
