/*
 * Stands in for the certification server's flow calls (authcenter.example, auth.example and
 * api.example under /authcenter/<item>/...), the CDN of the face check's archives and the analytics
 * collector. It keeps per user (the userId of the request's cookie) the face type it hands out
 * (faceType() sets it), the face sessions and what their checks brought in (a WeBank check as
 * WeBank keeps it), the identity each user has proved, the bank-card codes sent by SMS, the
 * corporate account's submission, remittance code and state, the licence images (each for an
 * order) and submissions, the legal-person check, the pay orders and the appeals, and answers from that.
 * sms() and remittance() read what a phone or a bank statement would show.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CertifyFlowServer {

    static final int BAD_INPUT = 600002;
    static final int IDCARD_MORE = 600001;
    static final int NEED_CAPTCHA = 600003;
    static final int BAD_CODE = 600004;
    static final int BAD_VIDEO = 600005;
    static final int BAD_CARD = 600006;
    static final int FACE_FAILED = 600007;
    static final int PUB_DONE = 700001, PUB_FAILED = 700002, PUB_AWAIT_CODE = 700004, PUB_BAD_CODE = 700010;

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String[][] BANKS = {{"icbc", "工商银行", "G"}, {"abc", "农业银行", "N"},
            {"boc", "中国银行", "Z"}, {"ccb", "建设银行", "J"}, {"bocom", "交通银行", "J"}, {"cmb", "招商银行", "Z"}};
    private static final Map<String, String[]> ARCHIVES = Map.of(
            "wbassets0808.zip", new String[]{"ufat.bin", "ufdmtcc.bin"},
            "wblibs0807.zip", new String[]{"libyoutulivecheck.so", "libYTFaceReflect.so", "libYTNextCV.so", "libYTFaceReflectWrap.so"},
            "aliyunlibs.zip", new String[]{"libdeviceid_1.0.so"},
            "zm1.0.11.zip", new String[]{"libdeviceid_1.0.so", "libtoyger.so"});
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    /** identityCard -> userId who proved it */
    private static final Map<String, String> ID_OWNERS = new ConcurrentHashMap<>();
    /** mobile -> last code sent to it */
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    private static final List<JSONObject> ANALYTICS = new ArrayList<>();

    private static final class Face {
        String bizNO, sign, cwToken, cwLabels, name, id, faceType, orderId;
        int type;
        boolean checked;
    }

    private static final class User {
        final Map<String, Face> faces = new ConcurrentHashMap<>();
        JSONObject identity;
        boolean facePassed;
        String faceType = "zhima";
        final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();  // rid -> {mobile, code}
        final Map<String, Integer> states = new ConcurrentHashMap<>();
        JSONObject bankAccount;
        String remittance;
        int backfillTries;
        String licenseSession;
        JSONObject license;
        final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
        final List<Map<String, String>> complaints = new ArrayList<>();
    }

    static void register() {
        for (String item : new String[]{"zhima", "faceauth", "bank", "license", "legalauth", "wxpay", "pubaccount", "challenge", "faceid", "complaint"}) {
            for (String host : new String[]{"authcenter.example", "auth.example", "api.example"}) {
                StandInServer.route(host, "/authcenter/" + item + "/", CertifyFlowServer::handle);
            }
        }
        StandInServer.route("sdl.cdn.example", "/sdk/", CertifyFlowServer::archive);
        StandInServer.route("cdata.example", "/sdkdata", CertifyFlowServer::analytics);
    }

    /** Sets the face type that this user's face checks get: "zhima" (at first) or "tencent". */
    public static void faceType(String userId, String type) {
        USERS.computeIfAbsent(userId, u -> new User()).faceType = type;
    }

    /** The last code sent by SMS to this mobile number, as the phone shows it. */
    public static String sms(String mobile) {
        return SMS.get(mobile);
    }

    /** The code in the memo of the remittance to this user's corporate account. */
    public static String remittance(String userId) {
        return USERS.containsKey(userId) ? USERS.get(userId).remittance : null;
    }

    private static void handle(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().split("/");  // "", authcenter, item, call[, id]
        String item = path[2], call = path.length > 3 ? path[3] : "";
        if (item.equals("license") && call.equals("image")) {
            byte[] image = IMAGES.get(path.length > 4 ? path[4] : "");
            StandInServer.send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
            return;
        }
        if (call.equals("help")) {
            StandInServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><p>营业执照认证帮助</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> p = params(ex, parts);
        if (item.equals("zhima") && call.equals("face")) {
            Face face = findFace(p.get("bizNO"));
            if (face != null && face.faceType.equals("zhima")) {
                face.checked = true;
            }
            StandInServer.json(ex, 200, new JSONObject().put("passed", face != null && face.checked));
            return;
        }
        String userId = cookie(ex, "userId");
        if (userId == null || userId.isEmpty() || userId.equals("null")) {
            answer(ex, 401, "未登录", new JSONObject());
            return;
        }
        User user = USERS.computeIfAbsent(userId, u -> new User());
        synchronized (user) {
            route(ex, userId, user, item, call, p, parts);
        }
    }

    private static void route(HttpExchange ex, String userId, User user, String item, String call, Map<String, String> p,
                              Map<String, byte[]> parts) throws Exception {
        switch (item + "/" + call) {
            case "zhima/auth": case "legalauth/auth": faceAuth(ex, userId, user, item, p); break;
            case "zhima/getAuthState": case "faceauth/getAuthState": authState(ex, userId, user, p); break;
            case "zhima/uploadVideo": uploadVideo(ex, user, p, parts); break;
            case "bank/getCaptcha": bankCaptcha(ex, user, p); break;
            case "bank/auth": bankAuth(ex, userId, user, p); break;
            case "pubaccount/index": pubIndex(ex, user); break;
            case "pubaccount/banklist": banks(ex); break;
            case "pubaccount/submitverify": pubSubmit(ex, user, p); break;
            case "pubaccount/backfill": backfill(ex, user, p); break;
            case "pubaccount/fillInfo": answer(ex, 0, "", user.bankAccount == null ? new JSONObject() : user.bankAccount); break;
            case "license/upload": licenseUpload(ex, p, parts); break;
            case "license/authv2": licenseAuth(ex, user, p); break;
            case "legalauth/submitLicense": legalSubmit(ex, user, p); break;
            case "legalauth/getAuthResult": answer(ex, 0, "", new JSONObject().put("status", state(user, "legalauth"))); break;
            case "wxpay/getAppPay": payOrder(ex, userId, user, p); break;
            case "complaint/submit": complaint(ex, user, p); break;
            default:
                if (call.equals("index")) {
                    index(ex, user, item);
                } else {
                    StandInServer.json(ex, 404, new JSONObject().put("status", 404).put("msg", "no such call"));
                }
        }
    }

    /** What a page starts from: the item's state and the identity the user has proved. */
    private static void index(HttpExchange ex, User user, String item) throws Exception {
        JSONObject data = new JSONObject(user.identity == null ? "{}" : user.identity.toString())
                .put("status", state(user, item)).put("facePass", user.facePassed);
        if (item.equals("wxpay")) {
            data.put("hint", "支付0.01元完成微信认证，费用立即返还").put("pass", user.identity != null);
        } else if (item.equals("license")) {
            data.put("state", user.license == null ? 2 : state(user, "license") == 1 ? 1 : 3).put("reason", user.license == null ? "" : "审核中");
        }
        answer(ex, 0, "", data);
    }

    /** A face check is asked for: the identity is checked and a session handed out. */
    private static void faceAuth(HttpExchange ex, String userId, User user, String item, Map<String, String> p) throws Exception {
        boolean legal = item.equals("legalauth");
        String name = p.getOrDefault(legal ? "legalPersonName" : "name", "").trim();
        String id = p.getOrDefault(legal ? "legalPersonIdNo" : "identityCard", "").toUpperCase();
        int type = legal ? 4 : parseInt(p.get("faceAuthType"));
        String owner = ID_OWNERS.get(id);
        if (name.length() < 2 || !validId(id) || legal && (p.getOrDefault("corpName", "").length() < 2
                || !p.getOrDefault("corpNumber", "").matches("[0-9A-Za-z]{15,18}"))) {
            answer(ex, BAD_INPUT, "信息填写不正确", new JSONObject());
        } else if (owner != null && !owner.equals(userId) && type != 2 && type != 5) {
            answer(ex, IDCARD_MORE, "该身份证已认证过其他账号，是否本人操作？", new JSONObject().put("shen", true).put("tuid", owner));
        } else {
            Face face = new Face();
            face.bizNO = hex(8);
            face.sign = md5(face.bizNO + userId);
            face.cwToken = hex(8);
            face.cwLabels = String.format("%04d", RANDOM.nextInt(10000));
            face.name = name;
            face.id = id;
            face.type = type;
            face.faceType = type == 8 ? "wuba" : user.faceType;
            face.orderId = p.getOrDefault("orderId", "");
            user.faces.put(face.bizNO, face);
            answer(ex, 0, "", new JSONObject().put("faceType", face.faceType).put("bizNO", face.bizNO).put("apiSign", face.sign)
                    .put("apiNonce", hex(4)).put("apiAppId", "standin").put("agreementNo", face.bizNO).put("cwToken", face.cwToken)
                    .put("cwLabels", face.cwLabels).put("orderId", face.orderId).put("name", name).put("identityCard", id)
                    .put("idType", "01").put("keyLicence", hex(8)).put("apiUserId", userId)
                    .put("zmUrl", "https://authcenter.example/authcenter/zhima/face?bizNO=" + face.bizNO));
        }
    }

    /** A face session passes once its check came in; passing proves (or, type 5, cancels) the identity. */
    private static void authState(HttpExchange ex, String userId, User user, Map<String, String> p) throws Exception {
        Face face = user.faces.get(p.getOrDefault("bizNO", ""));
        if (face != null && face.faceType.equals("tencent") && WbCloudFaceVerifySdk.passed(face.bizNO)) {
            face.checked = true;
        }
        boolean passed = face != null && face.checked && face.sign.equals(p.get("apiSign"));
        if (passed) {
            user.faces.remove(face.bizNO);
            if (face.type == 5) {
                ID_OWNERS.remove(face.id, userId);
                user.identity = null;
                user.facePassed = false;
                user.states.remove("zhima");
            } else {
                prove(userId, user, face.name, face.id);
                user.facePassed = true;
                user.states.put("zhima", 1);
            }
        }
        answer(ex, 0, "", new JSONObject().put("status", passed ? 1 : 0).put("doubt", face != null && !passed ? 1 : 0));
    }

    /** The in-app video: the session's token and digits, and a video that is not empty. */
    private static void uploadVideo(HttpExchange ex, User user, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
        Face face = null;
        for (Face f : user.faces.values()) {
            if (f.cwToken.equals(p.get("cwToken"))) face = f;
        }
        byte[] video = parts.get("video");
        if (face == null || !face.cwLabels.equals(p.get("cwLabels")) || video == null || video.length == 0) {
            answer(ex, BAD_VIDEO, "视频无效，请重新录制", new JSONObject());
        } else {
            face.checked = true;
            answer(ex, 0, "", new JSONObject().put("status", 1).put("bizNO", face.bizNO));
        }
    }

    private static void bankCaptcha(HttpExchange ex, User user, Map<String, String> p) throws Exception {
        String mobile = p.getOrDefault("mobile", "");
        if (!mobile.matches("1\\d{10}")) {
            answer(ex, BAD_INPUT, "手机号不正确", new JSONObject());
            return;
        }
        String rid = hex(8), code = String.format("%06d", RANDOM.nextInt(1000000));
        user.smsCodes.put(rid, new String[]{mobile, code});
        SMS.put(mobile, code);
        answer(ex, 0, "", new JSONObject().put("rid", rid));
    }

    private static void bankAuth(HttpExchange ex, String userId, User user, Map<String, String> p) throws Exception {
        String[] sent = user.smsCodes.get(p.getOrDefault("rid", ""));
        String name = p.getOrDefault("name", "").trim(), id = p.getOrDefault("identityCard", "").toUpperCase();
        String owner = ID_OWNERS.get(id);
        if (sent == null || !sent[0].equals(p.get("mobile")) || !sent[1].equals(p.get("code"))) {
            answer(ex, BAD_CODE, "验证码错误", new JSONObject());
        } else if (name.length() < 2 || !validId(id)) {
            answer(ex, BAD_INPUT, "姓名或身份证号不正确", new JSONObject());
        } else if (!luhn(p.getOrDefault("bankNo", ""))) {
            answer(ex, BAD_CARD, "银行卡号不正确", new JSONObject());
        } else if (owner != null && !owner.equals(userId)) {
            answer(ex, IDCARD_MORE, "该身份证已认证过其他账号，是否本人操作？", new JSONObject().put("shen", false).put("tuid", owner));
        } else {
            user.smsCodes.remove(p.get("rid"));
            prove(userId, user, name, id);
            user.states.put("bank", 1);
            answer(ex, 0, "", new JSONObject().put("status", 1));
        }
    }

    /** The corporate account's state: 0 with the form's data until submitted. */
    private static void pubIndex(HttpExchange ex, User user) throws Exception {
        int state = state(user, "pubaccount");
        JSONObject body = user.bankAccount != null ? user.bankAccount
                : new JSONObject().put("accountName", user.identity == null ? "" : user.identity.optString("name"));
        StandInServer.json(ex, 200, new JSONObject().put("status", state).put("msg", state == PUB_FAILED ? "打款备注多次填写错误" : "").put("body", body));
    }

    private static void banks(HttpExchange ex) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] bank : BANKS) {
            list.put(new JSONObject().put("rid", bank[0]).put("name", bank[1]).put("letter", bank[2]));
        }
        StandInServer.json(ex, 200, new JSONObject().put("status", 0).put("msg", "").put("data", list));
    }

    /** The account is checked and a remittance with a 4-digit memo goes to it. */
    private static void pubSubmit(HttpExchange ex, User user, Map<String, String> p) throws Exception {
        String bank = null;
        for (String[] b : BANKS) {
            if (b[0].equals(p.get("bankId"))) bank = b[1];
        }
        if (p.getOrDefault("accountName", "").length() < 2 || !p.getOrDefault("number", "").matches("[0-9A-Za-z]{15,18}")
                || !p.getOrDefault("accountNumber", "").matches("\\d{8,30}") || bank == null || p.getOrDefault("cityId", "").isEmpty()) {
            answer(ex, BAD_INPUT, "对公账户信息不正确", new JSONObject());
            return;
        }
        user.bankAccount = new JSONObject();
        for (String key : new String[]{"accountName", "number", "accountNumber", "cityName", "cityId", "bankId", "bankBranchName"}) {
            user.bankAccount.put(key, p.getOrDefault(key, ""));
        }
        user.bankAccount.put("bankName", bank);
        user.remittance = String.format("%04d", RANDOM.nextInt(10000));
        user.backfillTries = 0;
        user.states.put("pubaccount", PUB_AWAIT_CODE);
        answer(ex, 0, "", new JSONObject());
    }

    /** The memo code of the remittance; three wrong codes fail the account. */
    private static void backfill(HttpExchange ex, User user, Map<String, String> p) throws Exception {
        if (state(user, "pubaccount") != PUB_AWAIT_CODE) {
            answer(ex, BAD_INPUT, "没有待确认的打款", new JSONObject());
        } else if (user.remittance.equals(p.get("backFillCode"))) {
            user.states.put("pubaccount", PUB_DONE);
            answer(ex, 0, "", new JSONObject());
        } else {
            if (++user.backfillTries >= 3) {
                user.states.put("pubaccount", PUB_FAILED);
            }
            answer(ex, PUB_BAD_CODE, "打款备注填写错误", new JSONObject());
        }
    }

    /** A licence photo for the order (oid) of the certification; the app has checked its size. */
    private static void licenseUpload(HttpExchange ex, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
        byte[] image = parts.get("image");
        if (p.getOrDefault("oid", "").isEmpty()) {
            answer(ex, BAD_INPUT, "缺少订单号", new JSONObject());
            return;
        }
        if (image == null || image.length == 0) {
            answer(ex, BAD_INPUT, "图片无法识别，请重新上传", new JSONObject());
            return;
        }
        String key = hex(8);
        IMAGES.put(key, image);
        answer(ex, 0, "", new JSONObject().put("url", "https://authcenter.example/authcenter/license/image/" + key).put("state", 0));
    }

    /** The licence form: without the success token of a solved captcha of the session handed out, a captcha is asked for. */
    private static void licenseAuth(HttpExchange ex, User user, Map<String, String> p) throws Exception {
        String url = p.getOrDefault("url", "");
        if (p.getOrDefault("corpName", "").length() < 2 || !p.getOrDefault("corpNumber", "").matches("[0-9A-Za-z]{15,18}")
                || p.getOrDefault("legalPersonName", "").length() < 2 || !IMAGES.containsKey(url.substring(url.lastIndexOf('/') + 1))
                || p.getOrDefault("corpTime", "").isEmpty() || p.getOrDefault("tt_token", "").isEmpty()) {
            answer(ex, BAD_INPUT, "营业执照信息不完整", new JSONObject());
        } else if (user.licenseSession == null || !user.licenseSession.equals(p.get("sessionId"))
                || p.getOrDefault("responseId", "").isEmpty() || !CaptchaServer.spend(user.licenseSession, p.get("successToken"))) {
            user.licenseSession = hex(8);
            answer(ex, NEED_CAPTCHA, "请完成验证", new JSONObject().put("sessionId", user.licenseSession));
        } else {
            user.licenseSession = null;
            user.license = new JSONObject(p);
            user.states.put("license", 0);
            answer(ex, 0, "", new JSONObject());
        }
    }

    /** The legal person's form after the face check: the check must have passed for this ID number. */
    private static void legalSubmit(HttpExchange ex, User user, Map<String, String> p) throws Exception {
        Face face = user.faces.get(p.getOrDefault("bizNO", ""));
        if (face == null || !face.checked || !face.sign.equals(p.get("apiSign"))
                || !face.id.equalsIgnoreCase(p.getOrDefault("legalPersonIdNo", ""))) {
            answer(ex, FACE_FAILED, "人脸认证未通过", new JSONObject());
        } else {
            user.faces.remove(face.bizNO);
            user.states.put("legalauth", 1);
            answer(ex, 0, "", new JSONObject());
        }
    }

    /** An order of 0.01 for the payment SDK; it stays unpaid until the payment service says otherwise. */
    private static void payOrder(HttpExchange ex, String userId, User user, Map<String, String> p) throws Exception {
        String name = p.getOrDefault("name", "").trim(), id = p.getOrDefault("idno", "").toUpperCase();
        if (name.length() < 2 || !validId(id)) {
            answer(ex, BAD_INPUT, "姓名或身份证号不正确", new JSONObject());
            return;
        }
        String orderId = hex(8);
        long now = System.currentTimeMillis();
        JSONObject order = new JSONObject().put("orderId", orderId).put("orderMoney", "0.01").put("merId", "standin")
                .put("starttime", String.valueOf(now)).put("endtime", String.valueOf(now + 1800000)).put("accountType", "1")
                .put("payfrom", "app").put("buyAccountId", userId).put("validPayTime", "30")
                .put("productName", "微信认证").put("productDesc", "认证费用立即返还").put("name", name).put("identityCard", id)
                .put("notifyUrl", "https://api.example/authcenter/wxpay/notify").put("sign", md5(orderId + "0.01")).put("paid", false);
        user.orders.put(orderId, order);
        answer(ex, 0, "", order);
    }

    private static void complaint(HttpExchange ex, User user, Map<String, String> p) throws Exception {
        if (p.getOrDefault("content", "").length() < 10 || !p.getOrDefault("mobile", "").matches("1\\d{10}")) {
            answer(ex, BAD_INPUT, "申诉信息不完整", new JSONObject());
            return;
        }
        user.complaints.add(p);
        answer(ex, 0, "", new JSONObject().put("id", user.complaints.size()));
    }

    /** The face check's archives: a zip of the files each one holds. */
    private static void archive(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/sdk/".length());
        String[] files = ARCHIVES.get(name);
        if (files == null) {
            StandInServer.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : files) {
                zip.putNextEntry(new ZipEntry(file));
                zip.write(("stand-in " + file).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        StandInServer.send(ex, 200, "application/zip", bytes.toByteArray());
    }

    /** The analytics records, taken when the request's sign matches. */
    private static void analytics(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex, new HashMap<>());
        if (!md5(p.get("sysid") + p.get("ts") + "YOUR_SIGN_SECRET").equals(p.get("sign"))) {
            StandInServer.json(ex, 403, new JSONObject().put("status", 403).put("msg", "bad sign"));
            return;
        }
        JSONArray records = new JSONArray(p.getOrDefault("sta", "[]"));
        synchronized (ANALYTICS) {
            for (int i = 0; i < records.length(); i++) {
                ANALYTICS.add(records.getJSONObject(i));
            }
        }
        StandInServer.json(ex, 200, new JSONObject().put("status", 0).put("count", records.length()));
    }

    private static Face findFace(String bizNO) {
        for (User user : USERS.values()) {
            Face face = user.faces.get(String.valueOf(bizNO));
            if (face != null) return face;
        }
        return null;
    }

    private static void prove(String userId, User user, String name, String id) throws Exception {
        if (user.identity != null) {
            ID_OWNERS.remove(user.identity.optString("identityCard"), userId);
        }
        ID_OWNERS.put(id, userId);
        user.identity = new JSONObject().put("name", name).put("identityCard", id);
    }

    private static int state(User user, String item) {
        return user.states.getOrDefault(item, 0);
    }

    private static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 1;
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static void answer(HttpExchange ex, int status, String msg, JSONObject data) throws Exception {
        StandInServer.json(ex, 200, new JSONObject().put("status", status).put("msg", msg).put("data", data));
    }

    private static String cookie(HttpExchange ex, String name) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String pair : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The query's and the body's fields (form or multipart); multipart's raw parts go to parts. */
    private static Map<String, String> params(HttpExchange ex, Map<String, byte[]> parts) throws Exception {
        Map<String, String> params = new HashMap<>(StandInServer.query(ex));
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type.startsWith("multipart/")) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
                if (head > 0 && name > 0 && name < head && part.endsWith("\r\n")) {
                    byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    String key = part.substring(name + 6, part.indexOf('"', name + 6));
                    parts.put(key, value);
                    params.put(key, new String(value, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
