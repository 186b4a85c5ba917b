// Stands in for the app's server (and WeChat's): one answer (status, content type, bytes).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class Reply {
    /** Keeps null members, so the envelope always carries "datas". */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final int status;
    final String type;
    final byte[] body;
    /** The envelope's or WeChat's code, for the log line (null for files). */
    final String code;

    Reply(int status, String type, byte[] body, String code) {
        this.status = status;
        this.type = type;
        this.body = body;
        this.code = code;
    }

    /** The app's envelope {code, msg, datas}. */
    static Reply envelope(int status, String code, String msg, JsonElement datas) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("datas", datas == null ? JsonNull.INSTANCE : datas);
        return new Reply(status, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8), code);
    }

    static Reply ok(String msg, JsonElement datas) {
        return envelope(200, "0000", msg, datas);
    }

    /** A plain JSON object (WeChat's answers, the release info). */
    static Reply json(JsonObject o, String code) {
        return new Reply(200, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8), code);
    }

    static Reply file(String type, byte[] data) {
        return new Reply(200, type, data, null);
    }
}
