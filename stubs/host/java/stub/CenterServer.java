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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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
 * reserve2 (or get a new one with 98110/98120). A request id is a handler in {@code handlers},
 * registered with {@code handlers.put(id, this::method)}. Replies are computed from the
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
        /** Points awarded at the center and not yet received onto the card, newest first. */
        public final List<PointLot> pointLots = new ArrayList<>();
        /** Card points deposited at the center for premium exchange. */
        public int depositedPoints;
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
        put(member.info, "REM_VAL_LMT=" + LIMITS[0][0], "T1_CHRG_LMT=" + LIMITS[0][1], "T1_AC_LMT=30000", "SCRTY_CD=123",
                "SBSCRBR_KNJ_SNAME=山田", "SBSCRBR_KNJ_NAME=花子", "SBSCRBR_KNA_SNAME=ヤマダ", "SBSCRBR_KNA_NAME=ハナコ",
                "BIRTHDAY=19800101", "MOBILE_TEL_NO_REF=09012345678", "MAIL_ADD_MOBILE=hanako@example.jp", "MAIL_PERMIT_DIV=01");
        members.put(member.cardNumber, member);
        // Card history: the trades the center made for this member, oldest first.
        String[][] trades = {{"20240315", "011", "10000"}, {"20240320", "010", "1280"}, {"20240325", "010", "356"},
                {"20240328", "014", "500"}, {"20240330", "010", "2400"}, {"20240401", "015", "2400"}, {"20240402", "011", "5000"}};
        member.trades.addAll(Arrays.asList(trades));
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
        handlers.put("12110", this::history);
        handlers.put("09110", this::pointsAvailable);
        handlers.put("09120", this::receivePoints);
        handlers.put("11110", this::pointHistory);
        handlers.put("26110", this::depositInfo);
        handlers.put("26120", this::deposit);
        awardExamplePoints(member);
        handlers.put("01120", this::register);
        handlers.put("01150", this::register);
        handlers.put("01140", this::lookUpMileage);
        handlers.put("01160", this::linkMileage);
        handlers.put("20150", this::cancelRegistration);
        handlers.put("18110", this::offerModelChange);
        handlers.put("18120", this::takeModelChange);
        handlers.put("27100", this::tradeInquiry);
        handlers.put("27110", this::pay);
        handlers.put("28110", this::cancel);
        handlers.put("06110", this::creditCharge);
        handlers.put("07110", this::pointCharge);
        handlers.put("30110", this::webMoneyStatus);
        handlers.put("30150", this::webMoneyList);
        handlers.put("30120", this::webMoneyCharge);
        handlers.put("02120", this::creditCheck);
        handlers.put("02130", this::smsCode);
        handlers.put("03130", this::pictureCode);
        handlers.put("03140", this::resendCode);
        handlers.put("02140", this::checkCode);
        handlers.put("02180", this::registerCredit);
        handlers.put("03180", this::registerCredit);
        handlers.put("02160", this::registerCredit);
        handlers.put("03160", this::creditInfo);
        handlers.put("04110", this::autoCharge);
        handlers.put("05110", this::releaseCredit);
        handlers.put("05150", this::releaseCredit);
        credits.put(member.cardNumber, new Credit("4980000012341234", "1230"));
        // The example member's web money: six entries, a page of the list and one more.
        String[][] money = {{"キャンペーン特典", "500"}, {"アンケート謝礼", "300"}, {"ネットショッピング還元", "200"},
                {"お誕生日特典", "100"}, {"ポイントサイト交換", "1000"}, {"友だち紹介特典", "150"}};
        webMoney.put(member.cardNumber, new ArrayList<>(Arrays.asList(money)));
        member.pendingValue = Arrays.stream(money).mapToInt(entry -> Integer.parseInt(entry[1])).sum();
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
            reply.putIfAbsent("return_cd", "000000");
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

    /** Puts KEY=VALUE entries into map. */
    static void put(Map<String, String> map, String... entries) {
        for (String entry : entries) {
            map.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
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
        String definitions = definitionsFor(request);
        Matcher version = Pattern.compile("DEFINITION_AREA_VERSION=(\\d{5})").matcher(definitions == null ? "" : definitions);
        if (version.find() && (newer(version.group(1), need(request, "ini_ver"))
                || !version.group(1).substring(1, 3).equals(request.get("ini_ver").substring(1, 3)))) {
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
        reply.put("user_inf", userInfo(member, UUID.randomUUID().toString().replace("-", "")));
        config(request, reply);
    }

    /** What the member can download: dl_enable_point_0 points, dl_enable_point_1 e-money. */
    private void status(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        reply.put("dl_enable_point_0", String.valueOf(centerPoints(member)));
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

    /**
     * Adds a trade made now (means: two-digit kind and type, as the TRADE definitions and 12110 name it)
     * as the card's newest history record: the pointer (680B/6 byte 3, top two bits) moves on to the next
     * of blocks 1, 3, 5, which gets year - 2005, kind, month, day, hour, minute from byte 1, the amount and
     * the type as in Chip.example().
     */
    static byte[] addHistory(byte[] image, String means, int value) {
        int pointer = Chip.offset(0x680B, 6);
        int slot = (image[pointer + 3] >> 6 & 3) % 3 + 1;
        setBits(image, pointer, 24, 2, slot);
        int at = Chip.offset(0x680B, slot * 2 - 1);
        Arrays.fill(image, at, at + 16, (byte) 0);
        LocalDateTime now = LocalDateTime.now();
        int[] date = {now.getYear() - 2005, now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute()};
        int[][] fields = {{8, 6}, {21, 4}, {25, 5}, {30, 5}, {35, 6}};
        for (int n = 0; n < date.length; n++) {
            setBits(image, at, fields[n][0], fields[n][1], date[n]);
        }
        setBits(image, at, 14, 7, Integer.parseInt(means.substring(0, 2)));
        setBits(image, at, 59, 18, value);
        setBits(image, at, 94, 4, means.charAt(2) - '0');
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
        openSession(reply, work.toString(), target);
    }

    /** Opens an FSC session running work; surl names it and expect_ic_info is the card the center expects after it. */
    void openSession(Map<String, String> reply, String work, byte[] target) {
        String key = String.valueOf(++sessionCount);
        sessions.put(key, work);
        reply.put("surl", URLEncoder.encode(BASE + "/fsc/" + key, MS932));
        reply.put("expect_ic_info", Base64.getEncoder().encodeToString(target));
    }

    private byte[] feed() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>campaign</title>\n");
        for (Campaign campaign : campaigns) {
            // a null field leaves its element out: an incomplete item
            String[][] fields = {{"cp", campaign.cp()}, {"title", campaign.title()}, {"description", campaign.description()},
                    {"link", campaign.link()}, {"pubDate", campaign.date() == null ? null : format.format(campaign.date())}};
            xml.append("<item>");
            for (String[] field : fields) {
                if (field[1] != null) {
                    xml.append('<').append(field[0]).append('>').append(escape(field[1])).append("</").append(field[0]).append('>');
                }
            }
            xml.append("</item>\n");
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

    // ---- Card info and history ----

    /**
     * 12110: page page_no of the member's trades, newest first, CENTER_TRADE_DISP_NUM (from the
     * definitions handed out) a page: trade_date_N (yyyy/MM/dd), charge_means_N (the trade code),
     * use_val_N; next_flg "1" while older trades remain, else "0".
     */
    private void history(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        int perPage = Integer.parseInt(definition("CENTER_TRADE_DISP_NUM"));
        int page = number(request, "page_no");
        int first = page * perPage;
        if (page < 0 || first > 0 && first >= member.trades.size()) {
            throw new Failure("KZMZ02", "指定のページはありません。");
        }
        for (int n = 0; n < perPage && first + n < member.trades.size(); n++) {
            String[] trade = member.trades.get(member.trades.size() - 1 - first - n);
            reply.put("trade_date_" + n, trade[0].substring(0, 4) + "/" + trade[0].substring(4, 6) + "/" + trade[0].substring(6, 8));
            reply.put("charge_means_" + n, trade[1]);
            reply.put("use_val_" + n, trade[2]);
        }
        reply.put("next_flg", first + perPage < member.trades.size() ? "1" : "0");
    }

    // ---- Points (receiving the center's points, their award list, deposits for premium exchange) ----

    /** Points awarded at the center: when, by which program, how many are left to receive, and until when. */
    public static final class PointLot {
        public final LocalDate occurred;
        public final String program;
        public int points;

        public PointLot(LocalDate occurred, String program, int points) {
            this.occurred = occurred;
            this.program = program;
            this.points = points;
        }

        /** Awarded points can be received until the end of the month a year after the award. */
        public LocalDate expiry() {
            return occurred.plusYears(1).withDayOfMonth(occurred.plusYears(1).lengthOfMonth());
        }
    }

    /** Unit and cap of the points a member may hold deposited at the center. */
    public int depositUnit = 100;
    public int depositLimit = 10000;

    /** The example member's awards: seven over the last months (1,200 points), and 2,000 points deposited. */
    void awardExamplePoints(Member member) {
        String[] programs = {"お買い物ボーナス", "キャンペーンボーナス", "ネットショッピング", "アンケート回答",
                "誕生月ボーナス", "公共料金のお支払い", "提携カードのご利用"};
        int[] points = {300, 200, 150, 100, 250, 120, 80};
        for (int i = 0; i < programs.length; i++) {
            member.pointLots.add(new PointLot(LocalDate.now().minusDays(20L * (i + 1)), programs[i], points[i]));
        }
        member.depositedPoints = 2000;
    }

    public static int centerPoints(Member member) {
        return member.pointLots.stream().mapToInt(lot -> lot.points).sum();
    }

    /** The member, when the card was locked (99140) for this very job. */
    static Member locked(Map<String, String> request, Member member) throws Failure {
        if (!need(request, "id").equals(member.lockId)) {
            throw new Failure("KZMZ04", "カードの処理が開始されていません。");
        }
        return member;
    }

    static int number(Map<String, String> request, String field) throws Failure {
        try {
            return Integer.parseInt(need(request, field));
        } catch (NumberFormatException e) {
            throw new Failure("KZMZ02", "項目の値が正しくありません。(" + field + ")");
        }
    }

    /** 09110: dl_enable_point_0 the points left to receive, dl_nearest_point those of them that expire first. */
    private void pointsAvailable(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        LocalDate nearest = member.pointLots.stream().filter(lot -> lot.points > 0).map(PointLot::expiry)
                .min(LocalDate::compareTo).orElse(null);
        reply.put("dl_enable_point_0", String.valueOf(centerPoints(member)));
        reply.put("dl_nearest_point", String.valueOf(member.pointLots.stream()
                .filter(lot -> lot.expiry().equals(nearest)).mapToInt(lot -> lot.points).sum()));
    }

    /**
     * 09120: dl_point points go onto the card (its newer pocket), taken from the awards that expire
     * first; dl_enable_point must still be what the center holds. Replies the points left.
     */
    private void receivePoints(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = locked(request, member(request));
        int wanted = amount(request, "dl_point");
        if (number(request, "dl_enable_point") != centerPoints(member)) {
            throw new Failure("KZP901", "受け取れるポイント数が変わりました。もう一度お確かめください。");
        }
        if (wanted > centerPoints(member)) {
            throw new Failure("KZP902", "受け取れるポイント数を超えています。");
        }
        byte[] card = card(request);
        member.pointLots.sort((a, b) -> a.expiry().compareTo(b.expiry()));
        for (int left = wanted; left > 0; ) {
            PointLot lot = member.pointLots.stream().filter(l -> l.points > 0).findFirst().get();
            int taken = Math.min(left, lot.points);
            lot.points -= taken;
            left -= taken;
        }
        member.pointLots.removeIf(lot -> lot.points == 0);
        member.pointLots.sort((a, b) -> b.occurred.compareTo(a.occurred));
        member.points[0] += wanted;
        member.lockId = null;
        reply.put("dl_enable_point_0", String.valueOf(centerPoints(member)));
        redirect(reply, card, image(member, card));
    }

    /** 11110: page page_no of the awards still to receive, newest first; next_flg "1" while more follow. */
    private void pointHistory(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        int perPage = Integer.parseInt(definition("CENTER_TRADE_DISP_NUM"));
        int from = number(request, "page_no") * perPage;
        for (int n = 0; n < perPage && from + n < member.pointLots.size(); n++) {
            PointLot lot = member.pointLots.get(from + n);
            reply.put("occur_date_" + n, lot.occurred.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            reply.put("premium_pro_name_" + n, lot.program);
            reply.put("dl_enable_point_" + n, String.valueOf(lot.points));
        }
        reply.put("next_flg", from + perPage < member.pointLots.size() ? "1" : "0");
    }

    /** 26110: the deposit unit, the points deposited, how many more may be, and the day to apply for a premium by. */
    private void depositInfo(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        reply.put("min_dep_rate", String.valueOf(depositUnit));
        reply.put("srv_dep_point", String.valueOf(member.depositedPoints));
        reply.put("dep_enable_point", String.valueOf(Math.max(0, depositLimit - member.depositedPoints)));
        LocalDate limit = LocalDate.now().plusMonths(3);
        reply.put("apply_lmt_day", limit.withDayOfMonth(limit.lengthOfMonth()).format(DateTimeFormatter.ofPattern("yyyy年M月d日")));
    }

    /** 26120: dep_point_point card points (the pocket that expires first, then the other) go to the center. */
    private void deposit(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = locked(request, member(request));
        int points = amount(request, "dep_point_point");
        if (points % depositUnit != 0) {
            throw new Failure("KZP903", "交換単位で指定してください。");
        }
        if (member.depositedPoints + points > depositLimit) {
            throw new Failure("KZP904", "預け入れできるポイント数を超えています。");
        }
        if (points > member.points[0] + member.points[1]) {
            throw new Failure("KZP905", "ポイントが足りません。");
        }
        byte[] card = card(request);
        spendPoints(member, points);
        member.depositedPoints += points;
        member.lockId = null;
        redirect(reply, card, image(member, card));
    }

    /** Takes points off the card's pockets: the one that expires first (pocket 1), then the other. */
    static void spendPoints(Member member, int points) {
        int fromOlder = Math.min(points, member.points[1]);
        member.points[1] -= fromOlder;
        member.points[0] -= points - fromOlder;
    }

    /** A value of the center's definitions (the file it hands out in ini_file_inf). */
    String definition(String key) {
        Matcher value = Pattern.compile("(?m)^" + key + "=([^\\r\\n;]*)").matcher(definitions);
        return value.find() ? value.group(1) : null;
    }

    // ---- Registration (new member, mileage number link, model change in) ----

    /** A partner mileage account: its password, the profile 01140 hands out (reply keys) and the card it is linked to. */
    public static final class MileageAccount {
        public String password;
        public final Map<String, String> profile = new LinkedHashMap<>();
        public String linkedCard;
    }

    /** The partner's mileage accounts by 9-digit number; one account, 001234567 with password "abcd", to start with. */
    public final Map<String, MileageAccount> mileage = new LinkedHashMap<>();

    {
        MileageAccount account = new MileageAccount();
        account.password = "abcd";
        put(account.profile, "jmb_kanji_sei=空野", "jmb_kanji_mei=翼", "jmb_kana_sei=ソラノ", "jmb_kana_mei=ツバサ",
                "jmb_bdt=19900315", "jmb_tel_no=08055556666", "jmb_mob_add_local_part=tsubasa", "jmb_mob_add_domain_part=example.jp");
        mileage.put("001234567", account);
    }

    static boolean isMileage(Member member) {
        return member.info.containsKey("JMB_NO");
    }

    /** The definitions for the card's kind (version digits 2-3): a mileage member's card gets kind 03. */
    String definitionsFor(Map<String, String> request) {
        Member member = members.get(request.get("waon_no"));
        if (definitions == null || member == null || !isMileage(member)) {
            return definitions;
        }
        return definitions.replaceFirst("EMM_FILE_TYPE=02", "EMM_FILE_TYPE=03")
                .replaceFirst("DEFINITION_AREA_VERSION=(\\d)02", "DEFINITION_AREA_VERSION=$103");
    }

    /** A card as the center issues it: the issued layout without history, the member's values, subtype "01" (kind 02) or "00" (kind 03, mileage). */
    static byte[] issuedCard(Member member) {
        byte[] card = image(member, new byte[Chip.SIZE]);
        for (int block : new int[] {1, 3, 5}) {
            Arrays.fill(card, Chip.offset(0x680B, block), Chip.offset(0x680B, block) + 16, (byte) 0);
        }
        card[Chip.offset(0x680B, 6) + 3] = 0;
        int at = Chip.offset(0x67CB, 1) + 15;
        card[at] = (byte) (card[at] & ~3 | (isMileage(member) ? 0 : 1));
        return card;
    }

    /** 01120 (01150 with a mileage number): a new member for an empty card; the session issues the card with balance 0. */
    private void register(Map<String, String> request, Map<String, String> reply) throws Failure {
        if (members.containsKey(need(request, "waon_no"))) {
            throw new Failure("KZMZ41", "このカードは登録済みです。");
        }
        Member member = new Member();
        member.passwordHash = need(request, "pwd").toLowerCase(Locale.ROOT);
        member.points = new int[2];
        put(member.info, "REM_VAL_LMT=" + LIMITS[0][0], "T1_CHRG_LMT=" + LIMITS[0][1], "T1_AC_LMT=30000",
                "SCRTY_CD=" + String.format("%03d", new java.security.SecureRandom().nextInt(1000)));
        for (String[] field : PROFILE) {
            member.info.put(field[1], need(request, field[0]));
        }
        if (request.get("id").equals("01150")) {
            if (!mileage.containsKey(need(request, "jmb_no"))) {
                throw new Failure("KZMZ44", "マイレージ番号が正しくありません。");
            }
            member.info.put("JMB_NO", request.get("jmb_no"));
        }
        int serial = members.size();
        do {
            member.cardNumber = String.format("69000000%08d", ++serial);
        } while (members.containsKey(member.cardNumber));
        members.put(member.cardNumber, member);
        reply.put("w_security_cd", member.info.get("SCRTY_CD"));
        redirect(reply, new byte[Chip.SIZE], issuedCard(member));
    }

    /** 01140: the profile the partner holds for a mileage number and its password. */
    private void lookUpMileage(Map<String, String> request, Map<String, String> reply) throws Failure {
        MileageAccount account = mileage.get(need(request, "jmb_no"));
        if (account == null || !account.password.equals(need(request, "jmb_pwd"))) {
            throw new Failure("KZMZ44", "マイレージ番号またはパスワードが正しくありません。");
        }
        reply.putAll(account.profile);
        reply.put("jmb_no", request.get("jmb_no"));
    }

    /** 01160: links the member's mileage number to the card; a number linked to another card answers jmb_lnk_st 3. */
    private void linkMileage(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        card(request);
        MileageAccount account = isMileage(member) ? mileage.get(member.info.get("JMB_NO")) : null;
        if (account == null) {
            throw new Failure("KZMZ44", "マイレージ番号が登録されていません。");
        }
        if (account.linkedCard != null && !account.linkedCard.equals(member.cardNumber)) {
            reply.put("return_cd", "KZMZ45");
            reply.put("return_msg", "このマイレージ番号は他のカードと連携済みです。");
            reply.put("jmb_lnk_st", "3");
            return;
        }
        account.linkedCard = member.cardNumber;
        reply.put("jmb_no", member.info.get("JMB_NO"));
    }

    /** 20150: a mileage member leaves (the registration whose link was refused); the session deletes the card's area. */
    private void cancelRegistration(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        card(request);
        members.remove(member.cardNumber);
        for (MileageAccount account : mileage.values()) {
            if (member.cardNumber.equals(account.linkedCard)) {
                account.linkedCard = null;
            }
        }
        deleteCard(reply);
    }

    /** The member who moved out with this one-time password, when the identity fields match what the center holds. */
    Member movedOut(Map<String, String> request) throws Failure {
        String password = need(request, "model_chng_pwd");
        for (Member member : members.values()) {
            if (member.movedOut && password.equals(member.modelChangePassword)) {
                return matches(request, member, "KZMZ43", "kana_sname", "kana_name", "birthday", "tel_no");
            }
        }
        throw new Failure("KZMZ42", "機種変更パスワードが正しくありません。");
    }

    /** 18110: what the new phone will receive. */
    private void offerModelChange(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = movedOut(request);
        reply.put("waon_bl", String.valueOf(member.balance));
        reply.put("waon_point_bl", String.valueOf(member.points[0] + member.points[1]));
        reply.put("ap_type", isMileage(member) ? "03" : "02");
    }

    /** 18120: the member's card, with the values the center kept, is issued on the new phone. */
    private void takeModelChange(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = movedOut(request);
        if (members.containsKey(need(request, "waon_no"))) {
            throw new Failure("KZMZ41", "このカードは登録済みです。");
        }
        member.movedOut = false;
        member.modelChangePassword = null;
        redirect(reply, new byte[Chip.SIZE], issuedCard(member));
    }

    // ---- Payment from the browser (27100 inquiry, 27110 payment, 28110 cancel) ----

    /** A trade a shop's page opened for a card: it pays amount for the order, or (cancel) gets it back. */
    public record Trade(String cardNumber, boolean cancel, int amount, String orderNo) {
    }

    /** Trades waiting for the app, by trade_auth_code; a settled trade is removed. */
    public final Map<String, Trade> pendingTrades = new LinkedHashMap<>();

    /** Opens a trade for the first member's card under a new 25-letter code, which it returns. */
    public synchronized String openTrade(boolean cancel, int amount, String orderNo) {
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 25).toUpperCase(Locale.ROOT);
        pendingTrades.put(code, new Trade(members.keySet().iterator().next(), cancel, amount, orderNo));
        return code;
    }

    /** The trade behind trade_auth_code for the requesting card, and the balance it leaves. */
    private Trade trade(Map<String, String> request, Member member) throws Failure {
        Trade trade = pendingTrades.get(need(request, "trade_auth_code"));
        if (trade == null || !trade.cardNumber().equals(member.cardNumber)) {
            throw new Failure("KZMT01", "お取引が見つかりません。");
        }
        if (!trade.cancel() && member.balance + autoCharged(member, trade) < trade.amount()) {
            throw new Failure("KZMT02", "残高が不足しています。");
        }
        return trade;
    }

    /** The auto-charge a payment brings first: the set amount when the balance after it would fall below the judge amount, else 0. */
    int autoCharged(Member member, Trade trade) {
        Credit credit = credits.get(member.cardNumber);
        return trade.cancel() || credit == null || member.balance - trade.amount() >= credit.judgeAmount ? 0 : credit.amount;
    }

    /** trade_kind 1 payment / 2 cancel; trade_type 01 / 02, 07 for a payment with an auto-charge (charge_val). */
    private void tradeInquiry(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        Trade trade = trade(request, member);
        int charged = autoCharged(member, trade);
        reply.put("trade_val", String.valueOf(trade.amount()));
        reply.put("charge_val", String.valueOf(charged));
        reply.put("balance_after", String.valueOf(member.balance + charged + (trade.cancel() ? trade.amount() : -trade.amount())));
        reply.put("trade_type", trade.cancel() ? "02" : charged > 0 ? "07" : "01");
        reply.put("order_no", trade.orderNo());
        reply.put("trade_kind", trade.cancel() ? "2" : "1");
    }

    /** Runs the trade the card was locked for (99140), a payment after its auto-charge, and has the FSC session write the new balance. */
    private Trade settleTrade(Map<String, String> request, Map<String, String> reply, boolean cancel) throws Failure {
        Member member = member(request);
        Trade trade = trade(request, member);
        if (trade.cancel() != cancel) {
            throw new Failure("KZMT03", "このお取引はお受けできません。");
        }
        locked(request, member);
        byte[] card = card(request);
        int charged = autoCharged(member, trade);
        if (charged > 0) {
            charge(member, charged, "012");
        }
        if (!cancel) {
            reply.put("charge_val", String.valueOf(charged));
            reply.put("trade_type", charged > 0 ? "07" : "01");
        }
        member.balance += cancel ? trade.amount() : -trade.amount();
        record(member, cancel ? "015" : "010", trade.amount());
        member.lockId = null;
        pendingTrades.remove(request.get("trade_auth_code"));
        byte[] image = image(member, card);
        if (charged > 0) {
            addHistory(image, "012", charged);
        }
        redirect(reply, card, addHistory(image, cancel ? "015" : "010", trade.amount()));
        return trade;
    }

    private void pay(Map<String, String> request, Map<String, String> reply) throws Failure {
        reply.put("trade_val", String.valueOf(settleTrade(request, reply, false).amount()));
    }

    private void cancel(Map<String, String> request, Map<String, String> reply) throws Failure {
        reply.put("cancel_val", String.valueOf(settleTrade(request, reply, true).amount()));
    }

    // ---- The member menu (profile, password, withdrawal, model change out, limits, reissue, password reset) ----

    /** Profile fields as 14110 sends them, and the user_inf entries they change. */
    static final String[][] PROFILE = {{"knj_sname", "SBSCRBR_KNJ_SNAME"}, {"knj_name", "SBSCRBR_KNJ_NAME"},
            {"kana_sname", "SBSCRBR_KNA_SNAME"}, {"kana_name", "SBSCRBR_KNA_NAME"}, {"birthday", "BIRTHDAY"},
            {"tel_no", "MOBILE_TEL_NO_REF"}, {"mail_add_mobile", "MAIL_ADD_MOBILE"}, {"mail_permit", "MAIL_PERMIT_DIV"}};
    /** The balance limit plans (REM_VAL_LMT, T1_CHRG_LMT): a member starts on the first and can move up to the second. */
    static final String[][] LIMITS = {{"20000", "19000"}, {"50000", "49000"}};

    /** user_inf for a member: the auth string (a new one at login, else the app's own reserve1), the time, the member's entries. */
    static String userInfo(Member member, String auth) {
        StringBuilder info = new StringBuilder("\"CLIENT_AUTH_STR=").append(auth);
        info.append(";SRV_SYSTEM_TIME=").append(System.currentTimeMillis());
        member.info.forEach((key, value) -> info.append(';').append(key).append('=').append(value));
        return info.append('"').toString();
    }

    /** The member, when the request carries the birthday and phone number the center holds. */
    Member identified(Map<String, String> request) throws Failure {
        return matches(request, member(request), "KZMZ31", "birthday", "tel_no");
    }

    /** The member, when the request's profile fields (PROFILE names) are the entries the center holds; else failure code. */
    static Member matches(Map<String, String> request, Member member, String code, String... fields) throws Failure {
        for (String[] field : PROFILE) {
            if (Arrays.asList(fields).contains(field[0]) && !need(request, field[0]).equals(member.info.get(field[1]))) {
                throw new Failure(code, "ご本人さまの情報が一致しません。");
            }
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
        reply.put("user_inf", userInfo(member, request.getOrDefault("reserve1", "")));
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
        reply.put("user_inf", userInfo(member, request.getOrDefault("reserve1", "")));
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
        matches(request, old, "KZMZ31", "kana_sname", "kana_name", "birthday");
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
        if (member.balance + member.reissue[0] > limit(member, "REM_VAL_LMT")) {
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
        openSession(reply, "DELETE\n", new byte[Chip.SIZE]);
    }

    // ---- Charge: credit charge, credit card registration and its code check, auto-charge,
    // points to e-money, the web money held at the center. ----

    /** A member's credit card, with its auto-charge setting in yen (both 0 when off). */
    public static final class Credit {
        public final String number;
        /** mmyy */
        public final String expiry;
        public int judgeAmount;
        public int amount;

        public Credit(String number, String expiry) {
            this.number = number;
            this.expiry = expiry;
        }
    }

    /** Registered credit cards by member card number. */
    public final Map<String, Credit> credits = new HashMap<>();
    /** The card 02120 accepted for a member, kept until a registration stores it. */
    private final Map<String, Credit> offered = new HashMap<>();
    /** Members whose offered card passed the code check (02140). */
    private final List<String> checked = new ArrayList<>();
    /** The code last sent to a member: the SMS digits or the picture names in order; 02140 accepts only it. */
    public final Map<String, String> sentCodes = new HashMap<>();
    /** Web money held at the center, by member: {name, value} in order; Member.pendingValue is their sum. */
    public final Map<String, List<String[]>> webMoney = new HashMap<>();
    /** The pictures of the picture code: a colour and a shape each, named by both. */
    static final String[] COLOURS = {"red", "blue", "green", "orange", "purple"};
    static final int[] RGB = {0xD32F2F, 0x1976D2, 0x388E3C, 0xF57C00, 0x7B1FA2};
    static final String[] SHAPES = {"circle", "square"};

    static int limit(Member member, String key) {
        return Integer.parseInt(member.info.get(key));
    }

    /** A whole positive number field. */
    static int amount(Map<String, String> request, String field) throws Failure {
        String value = need(request, field);
        if (!value.matches("[1-9][0-9]{0,8}")) {
            throw new Failure("KZMZ04", "金額が正しくありません。(" + field + ")");
        }
        return Integer.parseInt(value);
    }

    /** The center's image of the card with the auto-charge setting in 680B block 7 (amount, judge amount). */
    byte[] chargeImage(Member member, byte[] card) {
        byte[] image = image(member, card);
        Credit credit = credits.get(member.cardNumber);
        int at = Chip.offset(0x680B, 7);
        setBits(image, at, 4 * 8 + 2, 17, credit == null ? 0 : credit.judgeAmount);
        setBits(image, at, 6 * 8 + 3, 17, credit == null ? 0 : credit.amount);
        return image;
    }

    /** Writes value into length bits from bit (counted from the top bit of image[at]). */
    static void setBits(byte[] image, int at, int bit, int length, int value) {
        for (int n = 0; n < length; n++) {
            int b = bit + n;
            int mask = 0x80 >> (b % 8);
            if ((value >> (length - 1 - n) & 1) != 0) {
                image[at + b / 8] |= mask;
            } else {
                image[at + b / 8] &= ~mask;
            }
        }
    }

    /** Raises the balance, refused past the member's REM_VAL_LMT. */
    static void charge(Member member, int value, String means) throws Failure {
        if (member.balance + value > limit(member, "REM_VAL_LMT")) {
            throw new Failure("KZMZ53", "チャージ後の残高が上限を超えます。");
        }
        member.balance += value;
        record(member, means, value);
    }

    /** Adds a trade the center made today to the member's history. */
    static void record(Member member, String means, int value) {
        member.trades.add(new String[] {new SimpleDateFormat("yyyyMMdd").format(new Date()), means, String.valueOf(value)});
    }

    /** 06110: charge_val yen from the registered credit card onto the card. */
    private void creditCharge(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        locked(request, member).lockId = null;
        int value = amount(request, "charge_val");
        registered(member);
        if (value > limit(member, "T1_CHRG_LMT")) {
            throw new Failure("KZMZ52", "1回のチャージ限度額を超えています。");
        }
        charge(member, value, "011");
        redirect(reply, card, addHistory(chargeImage(member, card), "011", value));
    }

    /** 07110: charge_val points become as many yen; the points that expire first go first. */
    private void pointCharge(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        locked(request, member).lockId = null;
        int points = amount(request, "charge_val");
        if (points > member.points[0] + member.points[1]) {
            throw new Failure("KZMZ54", "ポイントが足りません。");
        }
        charge(member, points, "014");
        spendPoints(member, points);
        redirect(reply, card, addHistory(chargeImage(member, card), "014", points));
    }

    /** 30110: the web money held at the center. */
    private void webMoneyStatus(Map<String, String> request, Map<String, String> reply) throws Failure {
        reply.put("dl_enable_point_0", String.valueOf(member(request).pendingValue));
    }

    /** 30150: page page_no of the web money list, CENTER_TRADE_DISP_NUM entries a page; next_flg "1" while more follow. */
    private void webMoneyList(Map<String, String> request, Map<String, String> reply) throws Failure {
        List<String[]> list = webMoney.getOrDefault(member(request).cardNumber, List.of());
        int size = Integer.parseInt(definition("CENTER_TRADE_DISP_NUM"));
        int first = number(request, "page_no") * size;
        for (int n = 0; n < size && first + n < list.size(); n++) {
            reply.put("premium_pro_name_" + n, list.get(first + n)[0]);
            reply.put("dl_enable_point_" + n, list.get(first + n)[1]);
        }
        reply.put("next_flg", first + size < list.size() ? "1" : "0");
    }

    /** 30120: dl_point yen of the web money (whose total the member saw as dl_enable_point) onto the card. */
    private void webMoneyCharge(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        locked(request, member).lockId = null;
        int value = amount(request, "dl_point");
        if (amount(request, "dl_enable_point") != member.pendingValue || value > member.pendingValue) {
            throw new Failure("KZMZ55", "受け取れる金額が変わりました。");
        }
        charge(member, value, "011");
        member.pendingValue -= value;
        List<String[]> list = webMoney.getOrDefault(member.cardNumber, new ArrayList<>());
        for (int left = value; left > 0 && !list.isEmpty(); ) {
            int entry = Integer.parseInt(list.get(0)[1]);
            if (entry > left) {
                list.get(0)[1] = String.valueOf(entry - left);
                break;
            }
            left -= entry;
            list.remove(0);
        }
        redirect(reply, card, addHistory(chargeImage(member, card), "011", value));
    }

    /** The card fields of 02120 and 02160: 16 digits, an expiry mmyy not passed, a 3 or 4 digit code. */
    static Credit creditCard(Map<String, String> request) throws Failure {
        String number = need(request, "credit_no");
        String term = need(request, "validity_term");
        if (!number.matches("[0-9]{16}") || !need(request, "c_security_cd").matches("[0-9]{3,4}")) {
            throw new Failure("KZMZ56", "クレジットカードの情報が正しくありません。");
        }
        if (!term.matches("(0[1-9]|1[0-2])[0-9]{2}")
                || term.substring(2).concat(term.substring(0, 2)).compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
            throw new Failure("KZMZ57", "有効期限が切れています。");
        }
        return new Credit(number, term);
    }

    /** 02120: checks a card and names where its code can go (user_inf TELn, TELTYPEn, TELSENDTYPEn: "2" SMS, "1" pictures). */
    private void creditCheck(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        offered.put(member.cardNumber, creditCard(request));
        checked.remove(member.cardNumber);
        String tel = member.info.get("MOBILE_TEL_NO_REF");
        reply.put("user_inf", "\"TEL1=" + tel + ";TELTYPE1=1;TELSENDTYPE1=2;TEL2=" + tel + ";TELTYPE2=2;TELSENDTYPE2=1\"");
    }

    /** The number behind page_no (a TELTYPE of 02120), for a member with a card waiting for its check. */
    String destination(Member member, Map<String, String> request) throws Failure {
        if (!offered.containsKey(member.cardNumber) || !need(request, "page_no").matches("[12]")) {
            throw new Failure("KZMZ58", "認証コードの送信先が正しくありません。");
        }
        return member.info.get("MOBILE_TEL_NO_REF");
    }

    /** 02130: sends a six-digit code by SMS. */
    private void smsCode(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        String tel = destination(member, request);
        sentCodes.put(member.cardNumber, String.format("%06d", new java.util.Random().nextInt(1000000)));
        System.out.println("[SMS " + tel + "] 認証コード " + sentCodes.get(member.cardNumber));
    }

    /** 03130: sends the link of a page showing four of the ten pictures, which the reply carries (emoji_character_n, emoji_image_n). */
    private void pictureCode(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        String tel = destination(member, request);
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        java.util.Collections.shuffle(order);
        for (int n = 0; n < 10; n++) {
            int picture = order.get(n);
            reply.put("emoji_character_" + n, COLOURS[picture % 5] + SHAPES[picture / 5]);
            reply.put("emoji_image_" + n, picture(RGB[picture % 5], picture / 5));
        }
        java.util.Collections.shuffle(order);
        String[] code = new String[4];
        for (int n = 0; n < 4; n++) {
            code[n] = COLOURS[order.get(n) % 5] + SHAPES[order.get(n) / 5];
        }
        sentCodes.put(member.cardNumber, String.join("", code));
        System.out.println("[SMS " + tel + "] 認証ページ: " + String.join(" ", code));
    }

    /** A 64x64 PNG (Base64) of a filled circle or square in one colour. */
    static String picture(int rgb, int shape) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        if (shape == 0) {
            g.fillOval(6, 6, 52, 52);
        } else {
            g.fillRect(8, 8, 48, 48);
        }
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** 03140: sends the last code again. */
    private void resendCode(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        String tel = destination(member, request);
        if (!sentCodes.containsKey(member.cardNumber)) {
            throw new Failure("KZMZ59", "認証コードが発行されていません。");
        }
        System.out.println("[SMS " + tel + "] " + sentCodes.get(member.cardNumber));
    }

    /** 02140: trade_auth_code is the SMS code, or the picture names in order as Base64 (UTF-8). */
    private void checkCode(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        String code = need(request, "trade_auth_code");
        String sent = sentCodes.get(member.cardNumber);
        String pictures;
        try {
            pictures = new String(Base64.getMimeDecoder().decode(code), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            pictures = null;
        }
        if (sent == null || !sent.equals(code) && !sent.equals(pictures)) {
            throw new Failure("KZMZ5A", "認証コードが正しくありません。");
        }
        sentCodes.remove(member.cardNumber);
        checked.add(member.cardNumber);
    }

    /** The auto-charge fields: ac_set AUTOCHARGE_ON_CODE with a judge amount under REM_VAL_LMT and an amount up to T1_AC_LMT, or off. */
    void setAutoCharge(Member member, Credit credit, Map<String, String> request) throws Failure {
        credit.judgeAmount = 0;
        credit.amount = 0;
        if (need(request, "ac_set").equals(definition("AUTOCHARGE_ON_CODE"))) {
            int judge = amount(request, "ac_judge_amount");
            int value = amount(request, "ac_amount");
            if (judge >= limit(member, "REM_VAL_LMT") || value > limit(member, "T1_AC_LMT")) {
                throw new Failure("KZMZ5B", "オートチャージの金額が上限を超えています。");
            }
            credit.judgeAmount = judge;
            credit.amount = value;
        }
    }

    /** 02180 (new) and 03180 (change): the card that passed its code check; 02160 (kind 03) a card checked here with tel_no. */
    private void registerCredit(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        locked(request, member).lockId = null;
        Credit credit;
        if (request.get("id").equals("02160")) {
            credit = creditCard(request);
            if (!need(request, "tel_no").equals(member.info.get("MOBILE_TEL_NO_REF"))) {
                throw new Failure("KZMZ5C", "電話番号が登録と異なります。");
            }
        } else {
            credit = offered.get(member.cardNumber);
            if (credit == null || !checked.contains(member.cardNumber) || !credit.number.equals(need(request, "credit_no"))) {
                throw new Failure("KZMZ5D", "クレジットカードの認証が済んでいません。");
            }
            if (request.get("id").equals("03180")) {
                registered(member);
            }
        }
        setAutoCharge(member, credit, request);
        credits.put(member.cardNumber, credit);
        offered.remove(member.cardNumber);
        checked.remove(member.cardNumber);
        redirect(reply, card, chargeImage(member, card));
    }

    Credit registered(Member member) throws Failure {
        Credit credit = credits.get(member.cardNumber);
        if (credit == null) {
            throw new Failure("KZMZ51", "クレジットカードが登録されていません。");
        }
        return credit;
    }

    /** 03160: the registered card (reserve1) and its auto-charge setting (reserve2), as lines to show. */
    private void creditInfo(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        Credit credit = registered(member);
        reply.put("reserve1", "************" + credit.number.substring(12) + " " + credit.expiry.substring(0, 2) + "/" + credit.expiry.substring(2));
        reply.put("reserve2", "オートチャージ " + (credit.amount == 0 ? definition("AUTOCHARGE_OFF_STR")
                : definition("AUTOCHARGE_ON_STR") + " " + String.format("%,d円未満で%,d円", credit.judgeAmount, credit.amount)));
    }

    /** 04110: a new auto-charge setting for the registered card. */
    private void autoCharge(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        locked(request, member).lockId = null;
        setAutoCharge(member, registered(member), request);
        redirect(reply, card, chargeImage(member, card));
    }

    /** 05110 / 05150: the card and its auto-charge are released. */
    private void releaseCredit(Map<String, String> request, Map<String, String> reply) throws Failure {
        Member member = member(request);
        byte[] card = card(request);
        locked(request, member).lockId = null;
        registered(member);
        credits.remove(member.cardNumber);
        redirect(reply, card, chargeImage(member, card));
    }
}
