// Stands in for WeChat's server (api.weixin.qq.com) and the company's wx-service: access tokens, the
// wx_card ticket, sign-in codes, user info with a generated avatar, and the card-package invoices
// seeded in data/wxcards.json. A plain sign-in stand-in: no real WeChat accounts.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Routes WeChat-style requests by method and path to handlers that share the Store: the service
 * token, one cached ticket per type, single-use sign-in codes mapped to sns tokens, and the seeded
 * invoice cards. handle returns null for any path it does not match, and invoiceInfo accepts
 * either kind of token.
 */
final class Wx {
    private final Store s;

    Wx(Store store) {
        this.s = store;
    }

    Reply handle(Req r) {
        String p = r.path;
        boolean get = "GET".equals(r.method);
        if (get && p.equals("/wxservice/weixin/oldToken")) return serviceToken(r);
        if (get && p.equals("/cgi-bin/ticket/getticket")) return ticket(r);
        if (get && p.equals("/sns/oauth2/access_token")) return signIn(r);
        if (get && p.equals("/sns/userinfo")) return userInfo(r);
        if (get && p.startsWith("/headimg/") && p.endsWith(".png")) {
            return Reply.file("image/png", Images.avatar(p.substring("/headimg/".length(), p.length() - 4)));
        }
        if ("POST".equals(r.method) && p.equals("/card/invoice/reimburse/getinvoiceinfo")) return invoiceInfo(r);
        if (get && p.startsWith("/card/invoice/pdf/")) return invoicePdf(p.substring("/card/invoice/pdf/".length()));
        return null;
    }

    private static Reply error(int errcode, String errmsg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", errcode);
        o.addProperty("errmsg", errmsg);
        return Reply.json(o, String.valueOf(errcode));
    }

    /** The company's wx-service hands its current WeChat access token to the app. */
    private Reply serviceToken(Req r) {
        if (r.q("random_code").isEmpty()) throw new Fail("2001", "缺少参数random_code");
        if (s.wxAccessToken == null) s.wxAccessToken = s.hex(24);
        return Reply.ok("成功", new com.google.gson.JsonPrimitive(s.wxAccessToken));
    }

    private boolean issued(String token) {
        return !token.isEmpty() && (token.equals(s.wxAccessToken) || s.snsTokens.containsKey(token));
    }

    private Reply ticket(Req r) {
        String token = r.q("access_token");
        if (!token.equals(s.wxAccessToken) || token.isEmpty()) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        String type = r.q("type");
        if (!"wx_card".equals(type) && !"jsapi".equals(type)) return error(40097, "invalid args");
        String ticket = s.wxTickets.get(type);
        if (ticket == null) {
            ticket = s.hex(32);
            s.wxTickets.put(type, ticket);
        }
        JsonObject o = new JsonObject();
        o.addProperty("errcode", 0);
        o.addProperty("errmsg", "ok");
        o.addProperty("ticket", ticket);
        o.addProperty("expires_in", 7200);
        return Reply.json(o, "0");
    }

    private static String derive(String prefix, String code) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((prefix + "|" + code).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder(prefix);
            for (int i = 0; i < 13; i++) s.append(String.format("%02x", d[i] & 0xff));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A sign-in code from the WeChat app, exchanged (once) for a token and the person's ids. */
    private Reply signIn(Req r) {
        if (!"authorization_code".equals(r.q("grant_type"))) return error(40002, "invalid grant_type");
        // Only appid is checked here; WeChat also requires the app secret, which this class
        // ignores.
        if (r.q("appid").isEmpty()) return error(41002, "appid missing");
        String code = r.q("code");
        if (code.isEmpty() || !s.usedAuthCodes.add(code)) return error(40029, "invalid code");
        // Unlike WeChat, where one person keeps the same openid across sign-ins, these ids are
        // hashed from the code, so every new code yields a new person.
        String openid = derive("o", code);
        String unionid = derive("u", code);
        String token = s.hex(24);
        s.snsTokens.put(token, new String[]{openid, unionid});
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        // WeChat rejects tokens once this lifetime passes, but nothing in this class checks the
        // 7200 seconds it reports.
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", s.hex(24));
        o.addProperty("openid", openid);
        o.addProperty("scope", "snsapi_userinfo");
        o.addProperty("unionid", unionid);
        return Reply.json(o, "0");
    }

    private Reply userInfo(Req r) {
        String[] ids = s.snsTokens.get(r.q("access_token"));
        if (ids == null) return error(40001, "invalid credential, access_token is invalid or not latest");
        if (!ids[0].equals(r.q("openid"))) return error(40003, "invalid openid");
        JsonObject o = new JsonObject();
        o.addProperty("openid", ids[0]);
        o.addProperty("nickname", "微信用户" + ids[0].substring(ids[0].length() - 4));
        o.addProperty("sex", 0);
        o.addProperty("language", "zh_CN");
        o.addProperty("city", "");
        o.addProperty("province", "");
        o.addProperty("country", "CN");
        o.addProperty("headimgurl", "https://api.weixin.qq.com/headimg/" + ids[0] + ".png");
        o.add("privilege", new JsonArray());
        o.addProperty("unionid", ids[1]);
        return Reply.json(o, "0");
    }

    /** The card-package invoice with that card_id (and encrypt_code when given). */
    Store.WxCard card(String cardId, String encryptCode) {
        for (Store.WxCard c : s.wxCards) {
            if (c.card_id.equals(cardId) && (encryptCode.isEmpty() || c.encrypt_code.equals(encryptCode))) return c;
        }
        return null;
    }

    private Reply invoiceInfo(Req r) {
        if (!issued(r.q("access_token"))) return error(40001, "invalid credential, access_token is invalid or not latest");
        JsonObject b = r.json();
        String cardId = Req.str(b, "card_id");
        String encryptCode = Req.str(b, "encrypt_code");
        if (cardId.isEmpty() || encryptCode.isEmpty()) return error(41011, "missing card_id or encrypt_code");
        Store.WxCard c = card(cardId, encryptCode);
        if (c == null) return error(40056, "invalid card_id or encrypt_code");
        JsonObject info = new JsonObject();
        info.addProperty("fee", c.fee);
        info.addProperty("title", c.title);
        info.addProperty("billing_time", c.billing_time);
        info.addProperty("billing_no", c.billing_no);
        info.addProperty("billing_code", c.billing_code);
        info.addProperty("check_code", c.check_code);
        info.addProperty("pdf_url", "https://api.weixin.qq.com/card/invoice/pdf/" + c.card_id);
        info.addProperty("reimburse_status", "INVOICE_REIMBURSE_INIT");
        JsonObject o = new JsonObject();
        o.addProperty("errcode", 0);
        o.addProperty("errmsg", "ok");
        o.addProperty("card_id", c.card_id);
        o.addProperty("begin_time", c.billing_time);
        o.addProperty("end_time", c.billing_time + 365L * 24 * 3600);
        o.addProperty("type", "增值税电子普通发票");
        o.addProperty("payee", c.payee);
        o.add("user_info", info);
        return Reply.json(o, "0");
    }

    private Reply invoicePdf(String cardId) {
        Store.WxCard c = card(cardId, "");
        if (c == null) return error(40056, "invalid card_id");
        return Reply.file("application/pdf", c.pdf);
    }
}
