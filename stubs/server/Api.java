// Stands in for the app's server: its endpoints (account, codes, profile, invoice-title cards, company
// look-up, OCR, invoice PDFs, notice, release info, logs), answering from the Store.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

final class Api {
    private static final String[] CARD_FIELDS = {"corpName", "taxPayerNo", "address", "phone", "bankname",
            "bankAccount", "revEmail", "revPhone", "isDefault", "type"};
    private static final long SMS_WINDOW_MS = 10 * 60 * 1000L;

    private final Store s;
    private final Rsa rsa;
    private final Wx wx;

    Api(Store store, Rsa rsa) {
        this.s = store;
        this.rsa = rsa;
        this.wx = new Wx(store);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The answer to r, or null when no endpoint has its method and path. */
    Reply handle(Req r) {
        String p = r.path;
        boolean get = "GET".equals(r.method);
        boolean post = "POST".equals(r.method);
        // account
        if (get && p.equals("/cas/v1/pubkey")) return pubkey();
        if (post && p.equals("/cas/v1/mobile/user/mobileloginV2")) return login(r);
        if (get && p.equals("/piaoeda-web/mobile/profile")) return profile(r);
        if (post && p.equals("/piaoeda-web/mobile/profile/avatar/upload")) return avatar(r);
        if (post && p.equals("/piaoeda-web/mobile/profile/changeName")) return changeName(r);
        if (get && p.equals("/piaoeda-web/mobile/queryUserInfo")) return queryUserInfo(r);
        if (get && p.equals("/cas/v1/verifycode/imageCode")) return imageCode();
        if (get && p.startsWith("/cas/v1/user/existphone/")) return existPhone(p.substring("/cas/v1/user/existphone/".length()));
        if (post && p.equals("/cas/v1/verifycode/msgCodeWithoutPicCode")) return smsWithoutPicture(r);
        if (get && p.equals("/cas/v1/verifycode/mobile")) return smsWithPicture(r);
        if (post && p.equals("/cas/v1/verifycode/validateCode")) return validateCode(r);
        if (post && p.equals("/cas/v1/user/registerpersonal")) return register(r);
        if (post && p.equals("/cas/v1/user/mobile/saveforgetpassV2")) return forgetPassword(r);
        if (post && p.equals("/cas/v1/mobile/user/passwordV2")) return changePassword(r);
        if (post && p.equals("/cas/v1/user/bindingMobile")) return bindMobile(r);
        if (post && p.equals("/piaoeda-web/mobile/feedback")) return feedback(r);
        if (get && p.equals("/mock/3058/sysmsg")) return Reply.ok("成功", s.notice.deepCopy());
        if (get && p.equals("/log/app/release/versions")) return Reply.json(s.release.deepCopy(), null);
        if (post && p.equals("/log/log/error")) return errorLog(r);
        // invoice-title cards and companies
        if (get && p.equals("/piaoeda-web/mobile/invcards")) return cards(r);
        if (get && p.equals("/piaoeda-web/mobile/invcard")) return card(r);
        if (post && p.equals("/piaoeda-web/mobile/invcard/add")) return saveCard(r, true);
        if (post && p.equals("/piaoeda-web/mobile/invcard/modify")) return saveCard(r, false);
        if ("DELETE".equals(r.method) && p.startsWith("/piaoeda-web/mobile/invcard/")) {
            return deleteCard(r, p.substring("/piaoeda-web/mobile/invcard/".length()));
        }
        if (get && p.equals("/taxinfo/autoComplete")) return autoComplete(r);
        if (get && p.equals("/taxinfo/detail-byid")) return companyDetail(r);
        // invoices and files
        if (post && p.equals("/piaoeda-web/mobile/ocr/recognise")) return ocr(r);
        if (post && (p.equals("/piaoeda-web/mobile/bill/uploadpdf") || p.equals("/invoice-web/mobile/bill/uploadpdf"))) {
            return uploadPdf(r);
        }
        if (get && p.equals("/piaoeda-web/mobile/bill/pdf")) return billPdf(r);
        if (get && p.equals("/piaoeda-web/mobile/bill/image")) return billImage(r);
        if (post && p.equals("/piaoeda-web/mobile/bill/uploadwxpdf")) return uploadWxPdf(r);
        return wx.handle(r);
    }

    // ---- account -------------------------------------------------------------------------------

    private Store.User auth(Req r) {
        String usercode = s.tokens.get(r.q("token"));
        Store.User u = usercode == null ? null : s.user(usercode);
        if (u == null) throw new Fail("1003", "登录已失效，请重新登录");
        return u;
    }

    /** The password sent as "<RSAUtils ciphertext>_encrypted". */
    private String password(String sent) {
        String plain = rsa.decrypt(sent);
        if (plain == null) throw new Fail("1005", "密码解密失败，请重试");
        return plain;
    }

    private Reply pubkey() {
        JsonObject d = new JsonObject();
        d.addProperty("modules", rsa.modulusHex());
        d.addProperty("exponent", rsa.exponentHex());
        return Reply.ok("成功", d);
    }

    private Reply login(Req r) {
        JsonObject b = r.json();
        String account = Req.str(b, "account");
        if (account.isEmpty()) throw new Fail("1001", "请输入用户名");
        Store.User u = s.byAccount(account);
        String plain = rsa.decrypt(Req.str(b, "password"));
        if (u == null || u.password == null || plain == null || !plain.equals(u.password)) {
            throw new Fail("1001", "用户名或密码错误");
        }
        JsonObject d = new JsonObject();
        d.addProperty("token", s.newToken(u));
        return Reply.ok("登录成功", d);
    }

    private JsonObject userJson(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userid", u.userid);
        o.addProperty("username", u.username);
        o.addProperty("usercode", u.usercode);
        o.addProperty("name", u.name == null ? "" : u.name);
        o.addProperty("mobile", u.mobile == null ? "" : u.mobile);
        o.addProperty("recinvemail", u.recinvemail == null ? "" : u.recinvemail);
        o.addProperty("logo", u.logo == null ? "" : u.logo);
        o.addProperty("unionid", u.unionid == null ? "" : u.unionid);
        o.add("corps", s.corpsOf(u));
        return o;
    }

    /** The profile's user object of account, for StubServer.userJson. */
    JsonObject userJson(String account) {
        Store.User u = s.byAccount(account);
        return u == null ? null : userJson(u);
    }

    private Reply profile(Req r) {
        JsonObject d = new JsonObject();
        d.add("user", userJson(auth(r)));
        return Reply.ok("成功", d);
    }

    private Reply avatar(Req r) {
        Store.User u = auth(r);
        String logo = Req.str(r.json(), "logo");
        if (logo.trim().isEmpty()) throw new Fail("2001", "请选择头像");
        try {
            Base64.getMimeDecoder().decode(logo);
        } catch (IllegalArgumentException e) {
            throw new Fail("2001", "头像格式不正确");
        }
        u.logo = logo;
        return Reply.ok("头像上传成功", null);
    }

    private Reply changeName(Req r) {
        Store.User u = auth(r);
        JsonObject b = r.json();
        String usercode = Req.str(b, "usercode");
        if (!usercode.isEmpty() && !usercode.equals(u.usercode)) throw new Fail("2003", "用户信息不一致");
        String newName = Req.str(b, "newUsername").trim();
        if (newName.isEmpty()) throw new Fail("2001", "请输入用户名");
        u.username = newName;
        return Reply.ok("修改成功", null);
    }

    private Reply queryUserInfo(Req r) {
        JsonObject d = new JsonObject();
        d.add("corps", s.corpsOf(auth(r)));
        return Reply.ok("成功", d);
    }

    private Reply imageCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(Images.CODE_CHARS.charAt(s.random.nextInt(Images.CODE_CHARS.length())));
        String uuid = UUID.randomUUID().toString();
        s.pictureCodes.put(uuid, code.toString());
        JsonObject d = new JsonObject();
        d.addProperty("img", Base64.getEncoder().encodeToString(Images.pictureCode(code.toString(), s.random)));
        d.addProperty("uuid", uuid);
        return Reply.ok("成功", d);
    }

    private Reply existPhone(String phone) {
        if (s.byMobile(phone) != null) throw new Fail("1004", "该手机号已注册");
        return Reply.ok("该手机号可以注册", null);
    }

    private static void checkMobile(String mobile) {
        if (!mobile.matches("1\\d{10}")) throw new Fail("2001", "请输入正确的手机号");
    }

    /**
     * No text message goes out here: the six-digit code is only written to the stub server's log,
     * whereas the real service texts it to the phone, so a run or test has to read the code from
     * that log.
     */
    private void sendSms(String mobile) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(s.random.nextInt(10));
        s.smsCodes.put(mobile, code.toString());
        s.smsAskedAt.put(mobile, System.currentTimeMillis());
        StubServer.log("SMS to " + mobile + ": " + code + " (验证码)");
    }

    private Reply smsWithoutPicture(Req r) {
        String mobile = Req.str(r.json(), "mobile");
        checkMobile(mobile);
        Long last = s.smsAskedAt.get(mobile);
        if (last != null && System.currentTimeMillis() - last < SMS_WINDOW_MS) {
            throw new Fail("4005", "请输入图形验证码");
        }
        sendSms(mobile);
        return Reply.ok("短信验证码已发送", null);
    }

    private Reply smsWithPicture(Req r) {
        String mobile = r.q("mobile");
        checkMobile(mobile);
        String uuid = r.q("uuid");
        String code = s.pictureCodes.get(uuid);
        if (code == null || !s.usedPictures.add(uuid)) throw new Fail("4001", "图形验证码已失效，请刷新");
        if (!code.equalsIgnoreCase(r.q("picCode").trim())) throw new Fail("4002", "图形验证码错误");
        sendSms(mobile);
        return Reply.ok("短信验证码已发送", null);
    }

    private void checkSmsCode(String mobile, String validcode) {
        String latest = s.smsCodes.get(mobile);
        if (latest == null || !latest.equals(validcode)) throw new Fail("4003", "短信验证码错误");
    }

    private Reply validateCode(Req r) {
        JsonObject b = r.json();
        checkSmsCode(Req.str(b, "mobile"), Req.str(b, "validcode"));
        return Reply.ok("验证成功", null);
    }

    private Reply register(Req r) {
        JsonObject b = r.json();
        String mobile = Req.str(b, "mobile");
        checkMobile(mobile);
        checkSmsCode(mobile, Req.str(b, "validcode"));
        if (b.has("userpassword")) {
            String usercode = Req.str(b, "usercode");
            if (usercode.isEmpty()) usercode = mobile;
            if (s.byMobile(mobile) != null) throw new Fail("1004", "该手机号已注册");
            if (s.byAccount(usercode) != null) throw new Fail("1004", "该账号已注册");
            String plain = password(Req.str(b, "userpassword"));
            Store.User u = newUser(mobile, usercode, Req.str(b, "username"));
            u.password = plain;
            s.smsCodes.remove(mobile);
            return Reply.ok("注册成功", null);
        }
        String unionid = Req.str(b, "unionid");
        if (unionid.isEmpty()) throw new Fail("2001", "缺少微信用户信息");
        Store.User u = s.byMobile(mobile);
        for (Store.User other : s.users) {
            if (other != u && unionid.equals(other.unionid)) throw new Fail("1006", "该微信已绑定其他账号");
        }
        if (u == null) u = newUser(mobile, mobile, mobile);
        u.unionid = unionid;
        u.openid = Req.str(b, "openid");
        s.smsCodes.remove(mobile);
        return Reply.ok("绑定成功", new JsonPrimitive(s.newToken(u)));
    }

    private Store.User newUser(String mobile, String usercode, String username) {
        Store.User u = new Store.User();
        u.userid = "U" + (10001 + s.users.size());
        u.usercode = usercode;
        u.username = username.isEmpty() ? usercode : username;
        u.name = "";
        u.mobile = mobile;
        u.recinvemail = "";
        u.logo = "";
        u.unionid = "";
        u.openid = "";
        s.users.add(u);
        return u;
    }

    private Reply forgetPassword(Req r) {
        JsonObject b = r.json();
        Store.User u = s.byAccount(Req.str(b, "userCode"));
        if (u == null) throw new Fail("1002", "用户不存在");
        u.password = password(Req.str(b, "passWord"));
        return Reply.ok("密码重置成功", null);
    }

    private Reply changePassword(Req r) {
        Store.User u = auth(r);
        JsonObject b = r.json();
        String old = password(Req.str(b, "oldpassword"));
        String confirm = password(Req.str(b, "confirmpassword"));
        String next = password(Req.str(b, "userpassword"));
        if (u.password == null || !u.password.equals(old)) throw new Fail("1001", "原密码错误");
        if (!next.equals(confirm)) throw new Fail("2001", "两次输入的密码不一致");
        u.password = next;
        return Reply.ok("密码修改成功，请重新登录", null);
    }

    private Reply bindMobile(Req r) {
        JsonObject b = r.json();
        Store.User u = s.user(Req.str(b, "userCode"));
        if (u == null) throw new Fail("1002", "用户不存在");
        String mobile = Req.str(b, "mobile");
        checkMobile(mobile);
        Store.User owner = s.byMobile(mobile);
        if (owner != null && owner != u) throw new Fail("1004", "该手机号已注册");
        u.mobile = mobile;
        return Reply.ok("绑定成功", null);
    }

    private Reply feedback(Req r) {
        Store.User u = auth(r);
        JsonObject f = new JsonObject();
        for (Req.Part part : r.parts()) {
            if ("phone".equals(part.name) || "content".equals(part.name)) f.addProperty(part.name, part.text());
        }
        if (Req.str(f, "content").trim().isEmpty()) throw new Fail("2001", "请输入反馈内容");
        f.addProperty("usercode", u.usercode);
        f.addProperty("time", now());
        s.feedback.add(f);
        return Reply.ok("提交成功", null);
    }

    private Reply errorLog(Req r) {
        JsonObject e = r.json();
        e.addProperty("received", now());
        s.errorLogs.add(e);
        return Reply.ok("已记录", null);
    }

    // ---- invoice-title cards and companies -----------------------------------------------------

    private Reply cards(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject c : s.cardsOf(auth(r).usercode)) a.add(c.deepCopy());
        return Reply.ok("成功", a);
    }

    private JsonObject findCard(Store.User u, String pk) {
        for (JsonObject c : s.cardsOf(u.usercode)) {
            if (c.get("invCardPk").getAsString().equals(pk)) return c;
        }
        throw new Fail("2002", "发票抬头不存在");
    }

    /** The invoice-title QR the app's scanner reads: "$01" + Base64(fields joined by "</>" and their CRC) + "$". */
    static String cardQrText(JsonObject c) {
        String text = Req.str(c, "corpName") + "</>" + Req.str(c, "taxPayerNo") + "</>"
                + join(Req.str(c, "address"), Req.str(c, "phone")) + "</>"
                + join(Req.str(c, "bankname"), Req.str(c, "bankAccount")) + "</>";
        text += crc16(text);
        return "$01" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "$";
    }

    private static String join(String a, String b) {
        return a.isEmpty() || b.isEmpty() ? a + b : a + " " + b;
    }

    /** CRC-16/CCITT-FALSE of the UTF-8 bytes, four lower-case hex digits. */
    private static String crc16(String text) {
        int crc = 0xFFFF;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return String.format("%04x", crc);
    }

    private Reply card(Req r) {
        JsonObject c = findCard(auth(r), r.q("invCardPk")).deepCopy();
        c.addProperty("qrimage", Base64.getEncoder().encodeToString(Images.qr(cardQrText(c))));
        return Reply.ok("成功", c);
    }

    private Reply saveCard(Req r, boolean add) {
        Store.User u = auth(r);
        JsonObject b = r.json();
        if (Req.str(b, "corpName").trim().isEmpty()) throw new Fail("2001", "请输入名称");
        JsonObject c;
        if (add) {
            c = new JsonObject();
            c.addProperty("invCardPk", ++s.lastCardPk);
            c.addProperty("cuserid", u.userid);
        } else {
            c = findCard(u, Req.str(b, "invCardPk"));
        }
        for (String f : CARD_FIELDS) {
            if (b.has(f) && !b.get(f).isJsonNull()) c.add(f, b.get(f).deepCopy());
            else if (!c.has(f)) c.add(f, "isDefault".equals(f) ? new JsonPrimitive(false) : new JsonPrimitive(""));
        }
        c.addProperty("ts", now());
        if (add) s.cardsOf(u.usercode).add(c);
        return Reply.ok(add ? "添加成功" : "修改成功", c.deepCopy());
    }

    private Reply deleteCard(Req r, String pk) {
        Store.User u = auth(r);
        s.cardsOf(u.usercode).remove(findCard(u, pk));
        return Reply.ok("删除成功", null);
    }

    private Reply autoComplete(Req r) {
        auth(r);
        String mc = r.q("mc").trim();
        JsonArray a = new JsonArray();
        for (JsonObject c : s.companies) {
            if (a.size() < 10 && Req.str(c, "corpname").contains(mc)) {
                JsonObject o = new JsonObject();
                o.addProperty("companyid", Req.str(c, "companyid"));
                o.addProperty("corpname", Req.str(c, "corpname"));
                a.add(o);
            }
        }
        return Reply.ok("成功", a);
    }

    private Reply companyDetail(Req r) {
        auth(r);
        for (JsonObject c : s.companies) {
            if (Req.str(c, "companyid").equals(r.q("corpid"))) {
                JsonObject o = new JsonObject();
                o.addProperty("creditcode", Req.str(c, "creditcode"));
                o.addProperty("corpname", Req.str(c, "corpname"));
                o.addProperty("invBank", Req.str(c, "invBank"));
                o.addProperty("invContact", Req.str(c, "invContact"));
                return Reply.ok("成功", o);
            }
        }
        throw new Fail("2002", "未找到该企业");
    }

    // ---- invoices and files --------------------------------------------------------------------

    private Reply ocr(Req r) {
        auth(r);
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(Req.str(r.json(), "file"));
        } catch (IllegalArgumentException e) {
            throw new Fail("5001", "未识别到发票");
        }
        String text = Images.readQr(image);
        // invoice QR: 01,<type>,<fpdm>,<fphm>,<amount>,<yyyyMMdd>,<check code>,...
        String[] f = text == null ? new String[0] : text.split(",", -1);
        if (f.length < 7 || !"01".equals(f[0]) || f[2].isEmpty() || f[3].isEmpty()) throw new Fail("5001", "未识别到发票");
        JsonObject d = new JsonObject();
        d.addProperty("fpdm", f[2]);
        d.addProperty("fphm", f[3]);
        d.addProperty("kprq", f[5]);
        try {
            d.addProperty("hjje", new BigDecimal(f[4]));
        } catch (NumberFormatException e) {
            throw new Fail("5001", "未识别到发票");
        }
        d.addProperty("jym", f[6]);
        return Reply.ok("识别成功", new JsonPrimitive(Reply.GSON.toJson(d)));
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder s = new StringBuilder("sha256:");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b & 0xff));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPdf(byte[] data) {
        return data.length >= 4 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F';
    }

    /** Checks then stores bills of u; "3001" when one is already stored (or sent twice). */
    private Reply store(Store.User u, List<Store.Bill> incoming, String msg) {
        if (incoming.isEmpty()) throw new Fail("2001", "请选择文件");
        List<String> keys = new ArrayList<>();
        for (Store.Bill b : incoming) {
            if (!isPdf(b.pdf)) throw new Fail("2004", "文件不是PDF格式");
            String key = u.usercode + "|" + (b.fpdm.isEmpty() || b.fphm.isEmpty() ? sha256(b.pdf) : b.fpdm + "/" + b.fphm);
            if (s.bills.containsKey(key) || keys.contains(key)) throw new Fail("3001", "发票已存在");
            keys.add(key);
        }
        JsonArray a = new JsonArray();
        for (int i = 0; i < incoming.size(); i++) {
            Store.Bill b = incoming.get(i);
            b.usercode = u.usercode;
            s.bills.put(keys.get(i), b);
            JsonObject o = new JsonObject();
            o.addProperty("fpdm", b.fpdm);
            o.addProperty("fphm", b.fphm);
            o.addProperty("fileName", b.fileName);
            a.add(o);
        }
        return Reply.ok(msg, a);
    }

    private static Store.Bill bill(String fpdm, String fphm, String fileName, byte[] pdf) {
        Store.Bill b = new Store.Bill();
        b.fpdm = fpdm;
        b.fphm = fphm;
        b.amount = "";
        b.kprq = "";
        b.jym = "";
        String name = fileName == null ? "" : fileName;
        b.fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        b.pdf = pdf;
        return b;
    }

    private Reply uploadPdf(Req r) {
        Store.User u = auth(r);
        List<Req.Part> parts = r.parts();
        String fpdm = "";
        String fphm = "";
        for (Req.Part part : parts) {
            if ("fpDm".equals(part.name)) fpdm = part.text().trim();
            if ("fpHm".equals(part.name)) fphm = part.text().trim();
        }
        List<Store.Bill> incoming = new ArrayList<>();
        for (Req.Part part : parts) {
            if ("file".equals(part.name)) incoming.add(bill(fpdm, fphm, part.fileName, part.data));
        }
        return store(u, incoming, "上传成功");
    }

    private Store.Bill findBill(Req r) {
        Store.User u = auth(r);
        Store.Bill b = s.bills.get(u.usercode + "|" + r.q("fpdm") + "/" + r.q("fphm"));
        if (b == null) throw new Fail("2002", "发票不存在");
        return b;
    }

    private Reply billPdf(Req r) {
        return Reply.file("application/pdf", findBill(r).pdf);
    }

    private Reply billImage(Req r) {
        Store.Bill b = findBill(r);
        String text = "01,10," + b.fpdm + "," + b.fphm + "," + b.amount + "," + b.kprq + "," + b.jym + ",";
        return Reply.ok("成功", new JsonPrimitive(Base64.getEncoder().encodeToString(Images.qr(text))));
    }

    private Reply uploadWxPdf(Req r) {
        Store.User u = auth(r);
        List<Store.Bill> incoming = new ArrayList<>();
        for (JsonElement item : r.jsonArray()) {
            JsonObject f = item.getAsJsonObject();
            byte[] pdf;
            try {
                pdf = Base64.getMimeDecoder().decode(Req.str(f, "content"));
            } catch (IllegalArgumentException e) {
                throw new Fail("2004", "文件不是PDF格式");
            }
            Store.WxCard card = wx.card(Req.str(f, "cardId"), Req.str(f, "encryptCode"));
            Store.Bill b = bill(card == null ? "" : card.billing_code, card == null ? "" : card.billing_no, Req.str(f, "fileName"), pdf);
            if (card != null) {
                b.amount = new BigDecimal(card.fee).movePointLeft(2).toPlainString();
                SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
                day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                b.kprq = day.format(new Date(card.billing_time * 1000));
                b.jym = card.check_code;
            }
            incoming.add(b);
        }
        return store(u, incoming, "导入成功");
    }
}
