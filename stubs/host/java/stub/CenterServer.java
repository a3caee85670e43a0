// Stand-in for the issuer's center server: HTTP on 127.0.0.1:18080 answering the app's posts at /acs, FSC sessions (/fsc/N), the campaign feed (/feed.xml), text pages (/text/NAME) and area files (/area/N), from state in memory.
package stub;

import com.felicanetworks.mfc.Chip;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every post gets the envelope id, return_cd ("000000" or a failure code), return_msg and, when
 * the request names a card (idm), a fresh reserve3: the token the next request must send back as
 * reserve2 (or get a new one with 98110/98120). A request id is a handler in {@code handlers}; a
 * job adds its own with {@code handlers.put(id, this::method)}. Replies are computed from the
 * request and the state below, which tests and the phone driver read and change directly.
 */
public final class CenterServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    static final Charset MS932 = Charset.forName("MS932");
    static final Path ASSETS = Path.of("src/main/assets");

    /** A member as the center keeps it: the card's values, login data and profile (user_inf entries). */
    public static final class Member {
        public String cardNumber;
        public String passwordHash;
        public int balance;
        public int[] points;
        /** E-money waiting at the center to be downloaded onto the card. */
        public int pendingValue;
        public final Map<String, String> info = new LinkedHashMap<>();
        /** Trades the center made: date yyyyMMdd, means code, value. */
        public final List<String[]> trades = new ArrayList<>();
        /** The job a 99140 locked the card for, until 99130 settles it. */
        public String lockId;
        /** Model change out (17110): the values wait here for the new phone, which names this one-time password. */
        public boolean movedOut;
        public String modelChangePassword;
        /** A reissue accepted by 15110: the old card's e-money and two point pockets, until 16120 loads them. */
        public int[] reissue;
    }

    public record Campaign(String cp, String title, String description, String link, Date date) {
    }

    interface Handler {
        void handle(Map<String, String> request, Map<String, String> reply) throws Failure;
    }

    static final class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final Map<String, Member> members = new LinkedHashMap<>();
    public String softVersion = "x02.27.06";
    /** The definitions file handed out in ini_file_inf (text of KXFZ01.dat). */
    public String definitions;
    /** Image area files 1-5 (KXFB, KXFM, KXFC, KXFS, KXFT01.img); index 0 unused. */
    public final byte[][] areas = new byte[6][];
    public final List<Campaign> campaigns = new ArrayList<>();
    /** Text pages under /text/ by file name: change.txt, reissue.txt, point.txt. */
    public final Map<String, String> pages = new LinkedHashMap<>();
    final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int sessionCount;
    private HttpServer http;
    private ExecutorService pool;

    /** The default center: the member of Chip.example() with password "pass1234", the app's own assets. */
    public CenterServer() {
        Member member = new Member();
        byte[] card = Chip.example();
        member.cardNumber = Chip.cardNumber(card);
        member.passwordHash = sha1("pass1234");
        member.balance = Chip.balance(card);
        member.points = new int[] {Chip.points(card, 0), Chip.points(card, 1)};
        String[] info = {"REM_VAL_LMT=50000", "T1_CHRG_LMT=49000", "T1_AC_LMT=30000", "SCRTY_CD=123",
                "SBSCRBR_KNJ_SNAME=山田", "SBSCRBR_KNJ_NAME=花子", "SBSCRBR_KNA_SNAME=ヤマダ", "SBSCRBR_KNA_NAME=ハナコ",
                "BIRTHDAY=19800101", "MOBILE_TEL_NO_REF=09012345678", "MAIL_ADD_MOBILE=hanako@example.jp", "MAIL_PERMIT_DIV=01"};
        for (String entry : info) {
            member.info.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        members.put(member.cardNumber, member);
        // The center's configuration is the shipped one at version 00230, which the start's version checks accept.
        definitions = asset("KXFZ01.dat") == null ? null
                : new String(asset("KXFZ01.dat"), MS932).replaceFirst("DEFINITION_AREA_VERSION=\\d{5}", "DEFINITION_AREA_VERSION=00230");
        String[] areaFiles = {null, "KXFB01.img", "KXFM01.img", "KXFC01.img", "KXFS01.img", "KXFT01.img"};
        for (int n = 1; n <= 5; n++) {
            areas[n] = asset(areaFiles[n]);
            if (areas[n] != null) {
                System.arraycopy("00230".getBytes(StandardCharsets.US_ASCII), 0, areas[n], 0, 5);
            }
        }
        campaigns.add(new Campaign("common", "ポイント2倍キャンペーン", "期間中のお買い物でポイントが2倍になります。",
                BASE + "/web/campaign", new Date()));
        pages.put("change.txt", "機種変更のご案内\n機種変更の前に、お預かり手続きを行ってください。");
        pages.put("reissue.txt", "再発行のご案内\n再発行には旧カードの番号が必要です。");
        pages.put("point.txt", "ポイントのご案内\nポイントは200円ごとに1ポイントたまります。");
        handlers.put("98110", this::authenticate);
        handlers.put("98120", this::authenticate);
        handlers.put("21110", this::config);
        handlers.put("23110", this::login);
        handlers.put("32110", this::status);
        handlers.put("99140", this::lock);
        handlers.put("99130", this::settle);
        handlers.put("14110", this::changeProfile);
        handlers.put("13110", this::changePassword);
        handlers.put("20110", this::withdraw);
        handlers.put("17110", this::moveOut);
        handlers.put("31110", this::offerLimit);
        handlers.put("31120", this::changeLimit);
        handlers.put("15110", this::applyReissue);
        handlers.put("16110", this::reissueValues);
        handlers.put("16120", this::loadReissue);
        handlers.put("19120", this::identify);
        handlers.put("19110", this::resetPassword);
    }

    public static CenterServer start() throws IOException {
        CenterServer center = new CenterServer();
        center.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        center.pool = Executors.newCachedThreadPool();
        center.http.setExecutor(center.pool);
        center.http.createContext("/", center::serve);
        center.http.start();
        return center;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "text/plain; charset=Shift_JIS";
        synchronized (this) {
            if (path.equals("/acs") && exchange.getRequestMethod().equals("POST")) {
                body = post(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            } else if (path.equals("/feed.xml")) {
                body = feed();
                type = "application/xml";
            } else if (path.startsWith("/text/") && pages.containsKey(path.substring(6))) {
                body = pages.get(path.substring(6)).getBytes(MS932);
            } else if (path.matches("/area/[1-5]") && areas[path.charAt(6) - '0'] != null) {
                body = areas[path.charAt(6) - '0'];
                type = "application/octet-stream";
            } else if (path.startsWith("/fsc/") && sessions.containsKey(path.substring(5))) {
                body = sessions.remove(path.substring(5)).getBytes(StandardCharsets.US_ASCII);
            } else {
                body = null;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private byte[] post(String form) {
        Map<String, String> request = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(URLDecoder.decode(pair.substring(0, eq), MS932), URLDecoder.decode(pair.substring(eq + 1), MS932));
            }
        }
        String id = request.get("id");
        Map<String, String> reply = new LinkedHashMap<>();
        try {
            Handler handler = handlers.get(id);
            if (handler == null) {
                throw new Failure("KZMZ01", "要求IDが不正です。");
            }
            if (!id.equals("98110") && !id.equals("98120") && !id.equals("32110")) {
                String token = tokens.remove(need(request, "idm"));
                if (token == null || !token.equals(request.get("reserve2"))) {
                    throw new Failure("KZMZD5", "認証の有効期限が切れました。");
                }
            }
            handler.handle(request, reply);
            reply.put("return_cd", "000000");
            reply.putIfAbsent("return_msg", "正常に終了しました。");
        } catch (Failure failure) {
            reply.clear();
            reply.put("return_cd", failure.code);
            reply.put("return_msg", failure.getMessage());
        }
        StringBuilder text = new StringBuilder("id=").append(id == null ? "" : id);
        if (request.get("idm") != null) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(request.get("idm"), token);
            reply.put("reserve3", token);
        }
        reply.forEach((key, value) -> text.append('&').append(key).append('=').append(value));
        return text.toString().getBytes(MS932);
    }

    static String need(Map<String, String> request, String field) throws Failure {
        String value = request.get(field);
        if (value == null || value.isEmpty()) {
            throw new Failure("KZMZ02", "必須項目がありません。(" + field + ")");
        }
        return value;
    }

    Member member(Map<String, String> request) throws Failure {
        Member member = members.get(need(request, "waon_no"));
        if (member == null) {
            throw new Failure("KZMZ03", "このカードは登録されていません。");
        }
        return member;
    }

    /** 98110 starts a card's auth, 98120 renews it; both hand out reserve3 (added to every reply). */
    private void authenticate(Map<String, String> request, Map<String, String> reply) throws Failure {
        need(request, "idm");
        if (request.get("id").equals("98120") && !tokens.containsKey(request.get("idm"))) {
            throw new Failure("KZMZD5", "認証が開始されていません。");
        }
    }

    /** soft_ver_result "01" asks for a version-up; newer definitions and area files are offered. */
    private void config(Map<String, String> request, Map<String, String> reply) throws Failure {
        reply.put("soft_ver_result", softVersion.compareTo(need(request, "soft_ver")) > 0 ? "01" : "00");
        Matcher version = Pattern.compile("DEFINITION_AREA_VERSION=(\\d{5})").matcher(definitions == null ? "" : definitions);
        if (version.find() && newer(version.group(1), need(request, "ini_ver"))) {
            reply.put("ini_file_inf", definitions.strip().replace("\r", "").replace('\n', ';'));
        }
        for (int n = 1; n <= 5; n++) {
            String sent = need(request, "image_ver" + n);
            if (areas[n] != null && newer(new String(areas[n], 0, 5, StandardCharsets.US_ASCII), sent)) {
                reply.put("image" + n + "_dl_url", BASE + "/area/" + n);
            }
        }
    }

    /** "30000" is the app's reset marker: it always gets the file. */
    static boolean newer(String ours, String theirs) {
        return theirs.equals("30000") || ours.compareTo(theirs) > 0;
    }

    private void login(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        if (!need(request, "pwd").equalsIgnoreCase(member.passwordHash)) {
            throw new Failure("KZMZ21", "パスワードが正しくありません。");
        }
        StringBuilder info = new StringBuilder("\"CLIENT_AUTH_STR=").append(UUID.randomUUID().toString().replace("-", ""));
        info.append(";SRV_SYSTEM_TIME=").append(System.currentTimeMillis());
        member.info.forEach((key, value) -> info.append(';').append(key).append('=').append(value));
        reply.put("user_inf", info.append('"').toString());
        config(request, reply);
    }

    /** What the member can download: dl_enable_point_0 points, dl_enable_point_1 e-money. */
    private void status(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        reply.put("dl_enable_point_0", String.valueOf(member.points[0] + member.points[1]));
        reply.put("dl_enable_point_1", String.valueOf(member.pendingValue));
    }

    /** Locks the card for job lock_id; its session brings the card to the center's values. */
    private void lock(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        member.lockId = need(request, "lock_id");
        byte[] card = card(request);
        redirect(reply, card, image(member, card));
    }

    /** Settles a job after a failure: the card gets the center's values if it lacks them. */
    private void settle(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        if (!Arrays.equals(card, image(member, card))) {
            redirect(reply, card, image(member, card));
        }
        member.lockId = null;
        reply.put("return_msg", "処理が完了しました。");
    }

    static byte[] card(Map<String, String> request) throws Failure {
        byte[] card = Base64.getMimeDecoder().decode(need(request, "ic_info"));
        if (card.length != Chip.SIZE) {
            throw new Failure("KZMZ02", "必須項目がありません。(ic_info)");
        }
        return card;
    }

    /** The card as the center wants it: the sent image (an empty card gets the issued layout) with the member's values. */
    static byte[] image(Member member, byte[] card) {
        byte[] image = Arrays.equals(card, new byte[Chip.SIZE]) ? Chip.example() : card.clone();
        Chip.setCardNumber(image, member.cardNumber);
        Chip.setBalance(image, member.balance);
        Chip.setPoints(image, 0, member.points[0]);
        Chip.setPoints(image, 1, member.points[1]);
        return image;
    }

    /** Opens an FSC session that writes the blocks where target differs from card; replies surl and expect_ic_info. */
    void redirect(Map<String, String> reply, byte[] card, byte[] target) {
        StringBuilder work = new StringBuilder();
        for (int[] service : Chip.SERVICES) {
            for (int n = 0; n < service[1]; n++) {
                int at = Chip.offset(service[0], n);
                if (!Arrays.equals(card, at, at + 16, target, at, at + 16)) {
                    work.append(String.format("%04X %d ", service[0], n));
                    for (int i = at; i < at + 16; i++) {
                        work.append(String.format("%02X", target[i] & 255));
                    }
                    work.append('\n');
                }
            }
        }
        String key = String.valueOf(++sessionCount);
        sessions.put(key, work.toString());
        reply.put("surl", URLEncoder.encode(BASE + "/fsc/" + key, MS932));
        reply.put("expect_ic_info", Base64.getEncoder().encodeToString(target));
    }

    private byte[] feed() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>campaign</title>\n");
        for (Campaign campaign : campaigns) {
            xml.append("<item><cp>").append(escape(campaign.cp())).append("</cp><title>").append(escape(campaign.title()))
                    .append("</title><description>").append(escape(campaign.description())).append("</description><link>")
                    .append(escape(campaign.link())).append("</link><pubDate>").append(format.format(campaign.date()))
                    .append("</pubDate></item>\n");
        }
        return xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] asset(String name) {
        try {
            return Files.readAllBytes(ASSETS.resolve(name));
        } catch (IOException e) {
            return null;
        }
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 255));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- job 11: the member menu (profile, password, withdrawal, model change out, limits, reissue, password reset) ----

    /** Profile fields as 14110 sends them, and the user_inf entries they change. */
    static final String[][] PROFILE = {{"knj_sname", "SBSCRBR_KNJ_SNAME"}, {"knj_name", "SBSCRBR_KNJ_NAME"},
            {"kana_sname", "SBSCRBR_KNA_SNAME"}, {"kana_name", "SBSCRBR_KNA_NAME"}, {"birthday", "BIRTHDAY"},
            {"tel_no", "MOBILE_TEL_NO_REF"}, {"mail_add_mobile", "MAIL_ADD_MOBILE"}, {"mail_permit", "MAIL_PERMIT_DIV"}};
    /** The balance limit plans (REM_VAL_LMT, T1_CHRG_LMT): a member can move up from the first to the second. */
    static final String[][] LIMITS = {{"20000", "19000"}, {"50000", "49000"}};

    /** user_inf for a logged-in member: the app's own auth string (reserve1), the time, the member's entries. */
    static String userInfo(Member member, Map<String, String> request) {
        StringBuilder info = new StringBuilder("\"CLIENT_AUTH_STR=").append(request.getOrDefault("reserve1", ""));
        info.append(";SRV_SYSTEM_TIME=").append(System.currentTimeMillis());
        member.info.forEach((key, value) -> info.append(';').append(key).append('=').append(value));
        return info.append('"').toString();
    }

    /** The member, when the request carries the birthday and phone number the center holds. */
    Member identified(Map<String, String> request) throws Failure {
        Member member = member(request);
        if (!need(request, "birthday").equals(member.info.get("BIRTHDAY"))
                || !need(request, "tel_no").equals(member.info.get("MOBILE_TEL_NO_REF"))) {
            throw new Failure("KZMZ31", "ご本人さまの情報が一致しません。");
        }
        return member;
    }

    private void changeProfile(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        for (String[] field : PROFILE) {
            need(request, field[0]);
        }
        for (String[] field : PROFILE) {
            member.info.put(field[1], request.get(field[0]));
        }
        reply.put("user_inf", userInfo(member, request));
    }

    private void changePassword(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        if (!need(request, "pre_pwd").equalsIgnoreCase(member.passwordHash)) {
            throw new Failure("KZMZ21", "現在のパスワードが正しくありません。");
        }
        member.passwordHash = need(request, "new_pwd").toLowerCase(Locale.ROOT);
    }

    /** 20110: the member leaves; the session deletes the card's area. */
    private void withdraw(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        card(request);
        members.remove(member.cardNumber);
        deleteCard(reply);
    }

    /** 17110: the values stay at the center for the new phone; the old phone's card is deleted. */
    private void moveOut(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        card(request);
        if (member.movedOut) {
            throw new Failure("KZMZ1R", "機種変更の手続きはお済みです。");
        }
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder password = new StringBuilder();
        java.security.SecureRandom random = new java.security.SecureRandom();
        for (int n = 0; n < 9; n++) {
            password.append(letters.charAt(random.nextInt(letters.length())));
        }
        member.movedOut = true;
        member.modelChangePassword = password.toString();
        reply.put("model_chng_pwd", member.modelChangePassword);
        deleteCard(reply);
    }

    /** 31110: the member's limits now and after moving up a plan. */
    private void offerLimit(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        String balanceLimit = member.info.get("REM_VAL_LMT");
        if (!LIMITS[0][0].equals(balanceLimit)) {
            throw new Failure("KZMZ32", "上限額はこれ以上変更できません。");
        }
        reply.put("chng_bef_balance_limit", balanceLimit);
        reply.put("chng_bef_charge_limit", member.info.get("T1_CHRG_LMT"));
        reply.put("chng_aft_balance_limit", LIMITS[1][0]);
        reply.put("chng_aft_charge_limit", LIMITS[1][1]);
    }

    private void changeLimit(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        card(request);
        if (!LIMITS[0][0].equals(member.info.get("REM_VAL_LMT"))) {
            throw new Failure("KZMZ1R", "上限額はこれ以上変更できません。");
        }
        member.info.put("REM_VAL_LMT", LIMITS[1][0]);
        member.info.put("T1_CHRG_LMT", LIMITS[1][1]);
        reply.put("user_inf", userInfo(member, request));
    }

    /** 15110: the old card's owner is named; its values move to this member and the old card is stopped. */
    private void applyReissue(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        Member old = members.get(need(request, "old_waon_no"));
        need(request, "knj_sname");
        need(request, "knj_name");
        if (old == null || old == member) {
            throw new Failure("KZMZ33", "旧カードが見つかりません。");
        }
        if (!need(request, "kana_sname").equals(old.info.get("SBSCRBR_KNA_SNAME"))
                || !need(request, "kana_name").equals(old.info.get("SBSCRBR_KNA_NAME"))
                || !need(request, "birthday").equals(old.info.get("BIRTHDAY"))) {
            throw new Failure("KZMZ31", "ご本人さまの情報が一致しません。");
        }
        int[] values = member.reissue == null ? new int[3] : member.reissue;
        member.reissue = new int[] {values[0] + old.balance, values[1] + old.points[0], values[2] + old.points[1]};
        members.remove(old.cardNumber);
    }

    private void reissueValues(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        if (member.reissue == null) {
            throw new Failure("KZMZ34", "再発行のお申込みがありません。");
        }
        reply.put("dl_valid_value_val", String.valueOf(member.reissue[0]));
        reply.put("pt_rem_val_pckt1", String.valueOf(member.reissue[1]));
        reply.put("pt_rem_val_pckt2", String.valueOf(member.reissue[2]));
    }

    /** 16120: the reissued values go onto this card. */
    private void loadReissue(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        if (member.reissue == null) {
            throw new Failure("KZMZ1R", "再発行のお申込みがありません。");
        }
        if (member.balance + member.reissue[0] > Integer.parseInt(member.info.get("REM_VAL_LMT"))) {
            throw new Failure("KZMZ1R", "残高の上限を超えるため受け取れません。");
        }
        member.balance += member.reissue[0];
        member.points[0] += member.reissue[1];
        member.points[1] += member.reissue[2];
        member.reissue = null;
        redirect(reply, card, image(member, card));
    }

    private void identify(Map<String, String> request, Map<String, String> reply) throws Failure {
        identified(request);
    }

    private void resetPassword(Map<String, String> request, Map<String, String> reply) throws Failure {
        identified(request).passwordHash = need(request, "new_pwd").toLowerCase(Locale.ROOT);
    }

    /** Opens an FSC session that deletes the card's area; the center then expects an empty card. */
    void deleteCard(Map<String, String> reply) {
        String key = String.valueOf(++sessionCount);
        sessions.put(key, "DELETE\n");
        reply.put("surl", URLEncoder.encode(BASE + "/fsc/" + key, MS932));
        reply.put("expect_ic_info", Base64.getEncoder().encodeToString(new byte[Chip.SIZE]));
    }
}
