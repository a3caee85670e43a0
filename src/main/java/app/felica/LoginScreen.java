/*
 * Shows a password login screen and, on success, marks the app as logged in. The constructor
 * returns at once when already logged in. Otherwise it runs a status inquiry under a splash
 * animation, reads receivable amounts from the shared saved response, and lays out rows top to
 * bottom. Button clicks send the hashed password with local area versions, store user_inf into the
 * shared static params, set the clock offset and check the version. Only then is loginDate set,
 * which isLoggedIn and later screens rely on.
 */
package app.felica;

import java.util.Hashtable;

import app.autocharge.TelopScreen;
import app.autocharge.WaonScreen;
import waon.app.App;
import waon.app.R;

/**
 * 画面「ログイン」の実装。パスワードを入力させ、認証処理を行う。
 */
public final class LoginScreen extends BaseScreen {
    /** ログイン日時。未ログイン時は "00000000"。 */
    public static String loginDate = "00000000";

    /** 認証レスポンス（user_inf）から取り出したパラメータ。 */
    public static final Hashtable params = new Hashtable<>();

    /** 端末アクセス日時 */
    public static String accessDate = "00000000000000";

    /** 読込エフェクト */
    public static SplashAnimation progress = null;

    public LoginScreen(String screenId) {
        super("Login".concat(screenId));
        // Recorded before anything else so the back button (id 2) can later pick its target from
        // this caller ID.
        WaonScreen.previousScreen = screenId;

        // Returns before progress is created or any row is laid out, so an already logged-in user
        // never sees this screen.
        if (isLoggedIn()) {
            goNext();
            return;
        }

        progress = new SplashAnimation();
        String receivableValue = null;
        String receivablePoints = null;
        try {
            // The finally block stops the timer even if the inquiry throws; progress is assigned
            // before the try, so it is never null there.
            progress.loadAnimation(0);

            ScreenState screenState = new ScreenState();
            screenState.enabled = true;
            screenState.setLocked(false);
            final int statusResult = WaonTransaction.inquireStatus(screenState);

            // savedResponse is read only when the inquiry returns 0; on any other result both
            // receivable values stay null and the amount rows below are skipped.
            if (statusResult == 0) {
                Hashtable response = WaonTransaction.savedResponse;

                // Only kind "02" reads the point value, and it shows "-" when the key is absent.
                if ("02".equals(InputValidator.kind)) {
                    receivablePoints =
                            (String)response.get("dl_enable_point_0");
                    TelopScreen.centerPoints =
                            receivablePoints != null ? receivablePoints : "-";
                }

                // Read for every kind when the inquiry succeeds; later checks decide whether it is
                // shown.
                receivableValue =
                        (String)response.get("dl_enable_point_1");

            } else {
                if ("02".equals(InputValidator.kind)) {
                    TelopScreen.centerPoints = "-";
                }

            }

        } finally {
            progress.stopTimer();
        }

        // 呼び出し元画面ごとの開始位置
        int baseY = 0;
        // Each known caller picks a spacing key and a gap key, and the gap is measured from that
        // spacing. An unknown caller starts at 0. KMGZ05 and KMG410 share KDFBZ4 but differ in gap
        // key.
        if (screenId.equals("KMGZ04")) {
            baseY = spacingOf("KDFBZ3");
            baseY += gapAfter(baseY, "KDFSZR");
        } else if (screenId.equals("KMGZ05")) {
            baseY = spacingOf("KDFBZ4");
            baseY += gapAfter(baseY, "KDFSZM");
        } else if (screenId.equals("KMGZ07")) {
            baseY = spacingOf("KDFBZ5");
            baseY += gapAfter(baseY, "KDFSZN");
        } else if (screenId.equals("KMGZ12")) {
            baseY = spacingOf("KDFBZ7");
            baseY += gapAfter(baseY, "KDFSZO");
        } else if (screenId.equals("KNG001")) {
            baseY = spacingOf("KDFBZ8");
            baseY += gapAfter(baseY, "KDFSZP");
        } else if (screenId.equals("KNG002")) {
            baseY = spacingOf("KDFBZ9");
            baseY += gapAfter(baseY, "KDFSZQ");
        } else if (screenId.equals("KMG410")) {
            baseY = spacingOf("KDFBZ4");
            baseY += gapAfter(baseY, "KDFSZS");
        }
        // Each row helper returns the height it used; adding it moves y down so the next row
        // starts below.
        int y = baseY;

        // パスワードラベル
        y += textRow(0, "[\uff8a\uff9f\uff7d\uff9c\uff70\uff84\uff9e]",
                (getContentWidth() - 120) / 4, y);
        // パスワード入力エリア
        y += inputRow(3, "", 1, 2,
                (getContentWidth() - 120) / 4, y, 200,
                ResourceStore.getDefinitionInt(
                        App.instance, "INCHK_PWD_DIGIT_MAX2"));

        // 表示・非表示の選択
        String[] passwordLabels = { App.instance.getString(R.string.hide_password),  App.instance.getString(R.string.show_password)};
        // Values are index-matched to the labels: "0" for the hide label, "1" for the show label.
        String[] passwordValues = {"0", "1"};
        boolean[] passwordFlags = {true};
        y += choiceRow(4, passwordLabels, passwordValues,
                (getContentWidth() - 120) / 4, y, 200, passwordFlags, 1);

        // Requires both values, so the point and WAON rows appear only when the inquiry succeeded
        // and both keys were present.
        if ("02".equals(InputValidator.kind) &&
                receivableValue != null &&
                receivablePoints != null) {

            // 端末アクセス日時
            initAccessState();

            y += gapAfter(y, "KDFSX1");

            StringBuffer buf = new StringBuffer(
                    InputValidator.toDisplayText(receivableValue));
            buf.append("WAON");

            y += textRow(0, buf.toString(), 0, y);

            y += gapAfter(y, "KDFSX2");

            buf = new StringBuffer(
                    InputValidator.toDisplayText(receivablePoints));
            buf.append("\uff8e\uff9f\uff72\uff9d\uff84");

            y += textRow(0, buf.toString(), 0, y);

            // The gap is added only when that image exists, so layouts without it stay compact.
            if (ResourceStore.hasImage("KDFS8B")) {
                y += gapAfter(y, "KDFS8B");
            }

            y += gapAfter(y, "KDFSZT");
            // Row id 5 is handled in onButtonClick, where it opens the password detail URL.
            y += keyRow(5, "KDFCX7", 0, y);

            // Two blank text rows add padding below the key row.
            y += textRow(0, " ", 0, y);

            y += textRow(0, " ", 0, y);
        }

        // Kind "03" shows only the WAON amount, with the same access-state reset as kind "02".
        if ("03".equals(InputValidator.kind) && receivableValue != null) {
            // 端末アクセス日時
            initAccessState();

            y = gapAfter(y, "KDFSX1") + y;

            StringBuffer buf = new StringBuffer(
                    InputValidator.toDisplayText(receivableValue));
            buf.append("WAON");

            y += textRow(0, buf.toString(), 0, y);
        }

        // Menu ids 1, 2 and 0 match the branches in onButtonClick: login, back, and goNext.
        setMenuItem(1, "KDFMZ0");

        setMenuItem(2, "KDFMZ3");

        setMenuItem(0, "KDFM0I");

        // Id 3 is the password input created above, so typing starts there.
        this.focusId = 3;
        this.setButtonLabels("\u623b\u308b", "");
    }

    /**
     * ログイン済みか否かを返す。
     */
    public static boolean isLoggedIn() {
        // loginDate holds the "00000000" sentinel until a login succeeds in onButtonClick.
        return !LoginScreen.loginDate.equals("00000000");
    }

    /**
     * パラメータを取得する。
     *
     * @param key 取得するパラメータ名
     * @return 該当パラメータの値。見つからない場合は空文字
     */
    public static String getParam(String key) {
        String result = "";
        try {
            // A missing key gives null and the cast or toString throws; a non-String value fails
            // the cast. Both are caught, so the result is "".
            result = ((String)params.get(key)).toString();
        } catch (Exception e) {
        }
        return result;
    }

    public static String getUserValue(String key) {
        return getParam(key);
    }

    /**
     * 端末アクセス日時の初期化処理
     */
    public static void initAccessState() {

        // The success date is stored together with the flag reset and the fail-date reset below,
        // so the three work-area values change together.
        accessDate = InputValidator.formatNow(1);

        // 各フラグを設定します。
        ResourceStore.writeWorkArea(App.instance,
                "CNT_WAON_NOTICE_FLG", "0");
        ResourceStore.writeWorkArea(App.instance,
                "CNT_ACCSESS_SUCCESS_DATE", accessDate);
        ResourceStore.writeWorkArea(App.instance,
                "CNT_ACCSESS_FAIL_DATE", "00000000000000");

    }

    /**
     * 二重引用符で囲まれた「名前=値」のセミコロン区切り文字列を解析し、パラメータとして保存する。
     *
     * @param s 解析する文字列
     * @return 解析できた場合はtrue、空または異常値の場合はfalse
     */
    public static boolean parseCookies(String s) {
        try {
            // Only the text between the first and last double quote is parsed. With no quote,
            // start is 0 and end is -1, so substring throws and the method returns false; a null s
            // also ends in false.
            final int start = s.indexOf('"') + 1;
            final int end = s.lastIndexOf('"');
            s = s.substring(start, end);
            int length = s.length();
            if (length == 0) {
                return false;
            }
            int offset = 0;
            // Example: "a=1;b=2" has length 7. At offset 0, ';' is at 3 and '=' at 1, giving
            // a→"1". At offset 4 there is no ';', so the end is 7 and '=' is at 5, giving b→"2".
            // The next offset, 8, ends the loop.
            while (offset < length) {
                int paramEnd = s.indexOf(";", offset);
                if (paramEnd == -1) {
                    paramEnd = length;
                }
                int equal = s.indexOf("=", offset);
                if (equal != -1) {
                    final String name = s.substring(offset, equal);
                    final String value = s.substring(equal + 1, paramEnd);
                    // params is never cleared, so keys from earlier calls remain and a repeated
                    // name overwrites the older value.
                    params.put(name, value);
                }
                offset = paramEnd + 1;
            }
            // Returns true for any non-empty quoted text that parsed without an exception, even if
            // it held no '='.
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean updateUserInfo(String s) {
        return parseCookies(s);
    }

    /**
     * ボタンタップ時の処理。
     *
     * @param id ボタンID
     */
    @Override
    public final void onButtonClick(final int id) {
        Hashtable response;
        int result;

        final App app = App.instance;

        if (id == 1) {
            // パスワード入力を取得する。
            final String password = readInput(3);
            // The field is cleared before validation, so it is empty even when validation rejects
            // the input.
            clearInput(3);

            // 入力チェック
            if (!InputValidator.validatePassword(password)) {
                return;
            }

            final ScreenState screenState = new ScreenState();
            // Only the SHA-1 hex of the password is sent, under "pwd", with the versions of areas
            // 0 to 6.
            final String hash = InputValidator.sha1Hex(password);
            screenState.put("pwd", hash);
            screenState.put(
                    "ini_ver", ResourceStore.getAreaVersion(app, 0));
            screenState.put(
                    "image_ver1", ResourceStore.getAreaVersion(app, 1));
            screenState.put(
                    "image_ver2", ResourceStore.getAreaVersion(app, 2));
            screenState.put(
                    "image_ver3", ResourceStore.getAreaVersion(app, 3));
            screenState.put(
                    "image_ver4", ResourceStore.getAreaVersion(app, 4));
            screenState.put(
                    "image_ver5", ResourceStore.getAreaVersion(app, 5));
            screenState.put(
                    "image_ver6", ResourceStore.getAreaVersion(app, 6));
            // Unlike the constructor's status inquiry, this request is sent with the state locked.
            screenState.count = 0;
            screenState.enabled = true;
            screenState.setLocked(true);

            // 認証処理
            result = WaonTransaction.executeWithRetry(
                    "23110", screenState);
            // 0 means the request succeeded. -1 goes home. Any other value matches no later
            // branch, so nothing happens.
            if (result == 0) {
                response = WaonTransaction.savedResponse;

                // レスポンスから値を取り出す。
                final String[] image = new String[5];
                String userInfo = (String)response.get(
                        "user_inf");
                String version = (String)response.get(
                        "soft_ver_result");
                String ini = (String)response.get("ini_file_inf");
                for (int i = 0; i < 5; i++) {
                    image[i] = (String)response.get(
                            "image" + (i + 1) + "_dl_url");
                }

                // エラーチェック１
                if (version == null) {
                    (new MessageDialog(
                            10,
                            ResourceStore.getLabel("MSG_KMMZ33")))
                            .show();
                    // Both error checks show the same message and leave loginDate unchanged.
                    return;
                }

                // エラーチェック２
                if (!parseCookies(userInfo)) {
                    (new MessageDialog(
                            10,
                            ResourceStore.getLabel("MSG_KMMZ33")))
                            .show();
                    return;
                }

                // iniファイルを保存する。
                if (ini != null) {
                    ResourceStore.saveDefinition(app, ini);
                }

                // サーバ側とクライアント側のシステム時刻の差分を求める。
                // 秒未満は切り捨てる。
                long serverSeconds = (Long.parseLong(
                        LoginScreen.getParam("SRV_SYSTEM_TIME"))) / 1000;
                // Example: SRV_SYSTEM_TIME 1234567 becomes 1234 seconds, then 1234000 ms minus
                // local now. If the key is missing, getParam returns "" and parseLong throws here,
                // which is not caught.
                InputValidator.timeOffset = serverSeconds * 1000
                        - System.currentTimeMillis();

                // バージョンアップ判定（下２桁で比較する）
                final int length = version.length();
                // Keeps the last two digits. "1" becomes "001".substring(1) = "01". "101" becomes
                // "00101".substring(3) = "01". An empty string gives "00".
                if (length != 2) {
                    version = "00" + version;
                    version = version.substring(length);
                }
                // "01" opens the version-up screen instead of completing login.
                if (version.equals("01")) {
                    VersionUpScreen.showVersionUp();
                    return;
                }
                // A false result stops here, so the user stays logged out.
                if (!VersionUpScreen.applyValues(image, true)) {
                    return;
                }

                // 認証OKとして、画面遷移につなぐ。
                clearInput(1);
                // Setting a non-sentinel date here is what makes isLoggedIn return true.
                LoginScreen.loginDate = InputValidator.formatNow(0);
                this.goNext();
                return;
            }

            if (result == -1) {
                // 通信エラー・ポップアップ表示
                goHome();
            }
        }

        if (id == 2) {
            // Uses the caller ID saved by the constructor.
            previousScreenId = WaonScreen.previousScreen;

            // 入力されたパスワードを消去する。
            clearInput(3);

            String gamenID = WaonScreen.previousScreen;
            WaonScreen anshin;
            // Callers KNG001 and KNG002 return to KMGC10; every other caller returns to KMGC00.
            if (gamenID == "KNG001" || gamenID == "KNG002") {

                anshin = new WaonScreen("KMGC10");
            } else {
                anshin = new WaonScreen("KMGC00");
            }

            anshin.show();
        }
        if (id == 5) {
            InputValidator.openScreen(ResourceStore.getDefinition(
                    App.instance,
                    "WAON_PAY_LOGIN_PASSWORD_DETAIL_URL"));

            return;
        }

        // Goes on without checking login state.
        if (id == 0) {
            this.goNext();
        }
    }
}
