// Stands in for the app's server (and WeChat's): everything it keeps, in memory, seeded from the data
// files under stubs/server/data/ (classpath resources "server/data/...").
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    /** An account. */
    static final class User {
        String userid;
        String usercode;
        String username;
        String name;
        String mobile;
        String recinvemail;
        String password;
        String logo;
        String unionid;
        String openid;
    }

    /** A stored invoice PDF of a user. */
    static final class Bill {
        String usercode;
        String fpdm;
        String fphm;
        String amount;
        String kprq;
        String jym;
        String fileName;
        transient byte[] pdf;
    }

    /** A WeChat card-package invoice. */
    static final class WxCard {
        String card_id;
        String encrypt_code;
        String title;
        long fee;
        long billing_time;
        String billing_code;
        String billing_no;
        String check_code;
        String payee;
        String fileName;
        transient byte[] pdf;
    }

    final SecureRandom random = new SecureRandom();

    final List<User> users;
    /** token -> usercode */
    final Map<String, String> tokens = new HashMap<>();
    /** CasCorp rows; "usercode" names their user. */
    final List<JsonObject> corps;
    /** usercode -> that user's invoice-title cards (Invoicecard fields) */
    final Map<String, List<JsonObject>> cards = new HashMap<>();
    int lastCardPk;
    final List<JsonObject> companies;
    final JsonObject notice;
    final JsonObject release;
    /** uuid -> picture code drawn for it; used ones are in usedPictures */
    final Map<String, String> pictureCodes = new HashMap<>();
    final Set<String> usedPictures = new HashSet<>();
    /** phone -> latest SMS code, and when the phone last asked for one */
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Long> smsAskedAt = new HashMap<>();
    /** "usercode|key" -> stored invoice PDF; key is "fpdm/fphm" or "sha256:<hex>" */
    final Map<String, Bill> bills = new LinkedHashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final List<JsonObject> errorLogs = new ArrayList<>();

    /** WeChat: the access token issued to the company's wx-service (one at a time), and its tickets */
    String wxAccessToken;
    final Map<String, String> wxTickets = new HashMap<>();
    /** WeChat: sign-in codes already used, and sns access token -> {openid, unionid} */
    final Set<String> usedAuthCodes = new HashSet<>();
    final Map<String, String[]> snsTokens = new HashMap<>();
    final List<WxCard> wxCards;

    Store() {
        users = Reply.GSON.fromJson(text("users.json"), new TypeToken<List<User>>() {
        }.getType());
        corps = objects("corps.json");
        for (JsonObject seed : objects("cards.json")) {
            String owner = Req.str(seed, "usercode");
            seed.remove("usercode");
            seed.addProperty("invCardPk", ++lastCardPk);
            seed.addProperty("cuserid", user(owner).userid);
            seed.addProperty("ts", Api.now());
            cardsOf(owner).add(seed);
        }
        companies = objects("companies.json");
        notice = JsonParser.parseString(text("notice.json")).getAsJsonObject();
        release = JsonParser.parseString(text("release.json")).getAsJsonObject();
        List<Bill> seededBills = Reply.GSON.fromJson(text("bills.json"), new TypeToken<List<Bill>>() {
        }.getType());
        for (Bill b : seededBills) {
            b.pdf = bytes(b.fileName);
            bills.put(b.usercode + "|" + b.fpdm + "/" + b.fphm, b);
        }
        wxCards = Reply.GSON.fromJson(text("wxcards.json"), new TypeToken<List<WxCard>>() {
        }.getType());
        for (WxCard c : wxCards) {
            c.pdf = bytes(c.fileName);
        }
    }

    User user(String usercode) {
        for (User u : users) {
            if (u.usercode.equals(usercode)) return u;
        }
        return null;
    }

    /** The user whose usercode or mobile is account. */
    User byAccount(String account) {
        if (account == null || account.isEmpty()) return null;
        for (User u : users) {
            if (account.equals(u.usercode)) return u;
        }
        for (User u : users) {
            if (account.equals(u.mobile)) return u;
        }
        return null;
    }

    User byMobile(String mobile) {
        for (User u : users) {
            if (mobile.equals(u.mobile)) return u;
        }
        return null;
    }

    List<JsonObject> cardsOf(String usercode) {
        List<JsonObject> list = cards.get(usercode);
        if (list == null) {
            list = new ArrayList<>();
            cards.put(usercode, list);
        }
        return list;
    }

    JsonArray corpsOf(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject c : corps) {
            if (u.usercode.equals(Req.str(c, "usercode"))) a.add(c.deepCopy());
        }
        return a;
    }

    String newToken(User u) {
        String token = hex(16);
        tokens.put(token, u.usercode);
        return token;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static List<JsonObject> objects(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(text(name)).getAsJsonArray()) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static String text(String name) {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    /** A seed file: the classpath resource server/data/name, or stubs/server/data/name from the project root. */
    static byte[] bytes(String name) {
        try (InputStream in = open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("stub seed file " + name + ": " + e, e);
        }
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = Store.class.getClassLoader().getResourceAsStream("server/data/" + name);
        return in != null ? in : new FileInputStream(new File("stubs/server/data/" + name));
    }
}
