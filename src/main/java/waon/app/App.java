/*
 * Runs the single activity that starts up, checks and drives the card app, and keeps session state
 * in static fields that a background worker thread also uses. onCreate binds the Felica and FSC
 * services and starts a BackgroundTask thread. getFelica blocks until the felica field has been
 * filled in, so card access waits for the binding. runStartupChecks brings the local area files up
 * to the bundled asset versions, checks that the card library opens, then branches on card state
 * into fetchConfig, registration or the telop screen loop. exitApp finishes the activity and, on
 * the worker thread, unwinds the flow by throwing.
 */
package waon.app;

import base.BackCallbackOwner;
import base.BackInterceptor;
import base.BaseActivity;
import base.OnBackCallback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.BackCallbackLifecycleObserver;
import androidx.lifecycle.ActivityLifecycle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.AppHelpers;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.autocharge.BackPressCallback;
import app.autocharge.BackgroundTask;
import app.autocharge.CardScreen;
import app.autocharge.FelicaServiceConnection;
import app.autocharge.FscServiceConnection;
import app.autocharge.InterruptedFlowException;
import app.autocharge.PreDrawRemover;
import app.autocharge.RegistrationScreen;
import app.autocharge.TelopScreen;
import app.autocharge.UiTask;
import app.autocharge.WindowInsetsApplier;

import app.felica.BaseScreen;
import app.felica.ContentHolder;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.LayoutHolder;
import app.felica.LoginScreen;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.SplashBuilder;
import app.felica.VersionUpScreen;
import app.felica.WaonCard;
import app.felica.WaonTransaction;

import dispatch.CallbackRegistry;
import dispatch.OnBackStack;

public class App extends BaseActivity {

    /**
     * Full-screen FrameLayout created in onCreate and set as the content view; it is replaced on
     * each onCreate.
     */
    public static FrameLayout rootLayout;

    /**
     * Set in onCreate; the static helpers below use it as their Context and for finish(), so
     * onCreate must have run before any of them.
     */
    public static App instance;
    /**
     * Kept so onDestroy can unbind the same connections that onCreate bound.
     */
    public FelicaServiceConnection felicaConnection;
    public FscServiceConnection fscConnection;

    /**
     * Set true in onPause and cleared by resetState; nothing in this class sets it back to false
     * on resume.
     */
    public static boolean paused;

    /* BrowserHook で受け取った trade_auth_code */
    public static String authCode;

    /**
     * Null until the bound service supplies it; getFelica waits on felicaLock while it is null,
     * and onCreate and onDestroy set it back to null.
     */
    public static Felica felica;
    public static final Object felicaLock = new Object();

    /**
     * Follows the same pattern as felica for the FSC service: it is nulled in onCreate before
     * binding and in onDestroy after unbinding.
     */
    public static FSC fsc;
    
    public static final Object fscLock = new Object();
    
    /**
     * The single flow thread. stopWorkerThread runs before each new one is assigned, and exitApp
     * compares the current thread with it to decide whether to throw.
     */
    public static Thread workerThread;

    /**
     * Returns the static flow state of the listed classes to starting values before a new run,
     * e.g. authStage goes back to 1 and loginDate to eight zeros.
     */
    public static void resetState() {
        BrowserHook.browserOpened = false;
        WaonTransaction.lastResult = 0;
        WaonTransaction.errorMessage = "";
        WaonTransaction.serverUrl = null;
        WaonTransaction.response = null;
        WaonTransaction.savedResponse = null;
        WaonTransaction.trace = null;
        WaonTransaction.sessionId = 0;
        WaonTransaction.authStage = 1;
        WaonTransaction.reserve3Value = null;
        MessageDialog.lastAreaId = "";
        BaseScreen.exitRequested = false;
        BaseScreen.current = null;
        BaseScreen.previousScreenId = "";
        BaseScreen.pageIndex = 0;
        BaseScreen.lastCode = 0;
        BaseScreen.flags = 0;
        BaseScreen.state = 0;
        InputValidator.kind = "";
        LoginScreen.loginDate = "00000000";
        LoginScreen.params.clear();
        ResourceStore.imageOffsets.clear();
        ResourceStore.definitionCache.clear();
        HashMap bitmapCache = ResourceStore.bitmapCache;

        // Bitmaps are recycled before the map is cleared so their pixel memory is freed at once;
        // clearing only after the loop keeps the key set from changing while it is being iterated.
        for (String imageId : (Set<String>) bitmapCache.keySet()) {
            Bitmap bitmap = (Bitmap) bitmapCache.get(imageId);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        bitmapCache.clear();
        ResourceStore.textCache.clear();
        TelopScreen.instance = null;
        TelopScreen.mode = 0;
        FelicaCard.cardNumber = null;
        WaonCard.readerModeOn = false;
        paused = false;
    }

    /**
     * Sends the seven area versions to the server in transaction 21110 and acts on the reply. A
     * missing soft_ver_result ends the app, "01" opens the version-up screen, and any other value
     * hands the five image download URLs to applyValues. When showStart is true it then runs the
     * START screen and the telop loop; active is copied into the request state.
     */
    public static void fetchConfig(boolean showStart, boolean active) {
        // A pending auth code from the browser is reported with a message before the START flow
        // runs.
        if (showStart) {
            String s = authCode;
            if (s != null && s.length() != 0) {
                InputValidator.showMessage("KMMZ57");
            }
        }
        String[] versions = new String[7];
        // Area 0 is the definition file and areas 1 to 6 are image areas. A missing version is
        // sent as 30000, which is the same value runStartupChecks treats as needing a config
        // fetch.
        for (int i = 0; i < 7; i++) {
            String version = ResourceStore.getAreaVersion(instance, i);
            if (version == null) {
                version = "30000";
            }
            versions[i] = version;
        }

        ScreenState state = new ScreenState();
        state.put("ini_ver", versions[0]);
        state.put("image_ver1", versions[1]);
        state.put("image_ver2", versions[2]);
        state.put("image_ver3", versions[3]);
        state.put("image_ver4", versions[4]);
        state.put("image_ver5", versions[5]);
        state.put("image_ver6", versions[6]);
        state.count = 0;
        state.active = active;
        state.enabled = false;
        
        // Any nonzero result ends the app; on zero the reply fields are read from savedResponse.
        if (WaonTransaction.executeWithRetry("21110", state) == 0) {
        	Hashtable response = WaonTransaction.savedResponse;
            String softVer = (String) response.get("soft_ver_result");
            String iniInfo = (String) response.get("ini_file_inf");
            String[] downloadUrls = new String[5];
            for (int i = 0; i < 5; i++) {
                downloadUrls[i] = (String) response.get("image" + (i + 1) + "_dl_url");
            }
            
            if (softVer == null) {
                new MessageDialog(10, ResourceStore.getLabel("MSG_KMMZ33")).show();
                exitApp();
            } else {
                if (iniInfo != null) {
                    ResourceStore.saveDefinition(instance, iniInfo);
                }
                int length = softVer.length();
                // Pads or trims the value to its last two characters: "1" becomes
                // "001".substring(1) = "01", and "123" becomes "00123".substring(3) = "23".
                String versionResult = (length != 2) ? "00".concat(softVer).substring(length) : softVer;
                if (versionResult.equals("01")) {
                    VersionUpScreen.showVersionUp();
                } else {
                    // A false result from applyValues ends the app.
                    if (!VersionUpScreen.applyValues(downloadUrls, active)) {
                        exitApp();
                    }
                }
            }
        } else {
            // failed transaction
            exitApp();
        }
        // Nine spaces is the blank value for the one-time password slot; runStartupChecks compares
        // against the same string.
        ResourceStore.writeWorkArea(instance, "KISHUHEN_ONETIMEPWD", "         ");
        if (!showStart) {
            return;
        }
        // goto start screen
        RegistrationScreen registrationScreen;
        // Repeats the START screen until it leaves InputValidator.kind at "02" or "03", and clears
        // exitRequested after every pass.
        do {
            registrationScreen = new RegistrationScreen("START");
            registrationScreen.show();
            BaseScreen.exitRequested = false;
        } while (!"02".equals(InputValidator.kind) && !"03".equals(InputValidator.kind));
        new TelopScreen().runLoop();
    }

    /* スレッドを安全に終わらせる */
    public static void stopWorkerThread(boolean wait) {
        // When wait is true, polls every 100 ms while the thread is RUNNABLE. It then interrupts
        // and joins the thread only if it is WAITING; a thread in any other state, such as
        // TIMED_WAITING or BLOCKED, is dropped without a join. The field is nulled in every case,
        // so the caller can assign a new thread.
        if (workerThread != null) {
            if (wait) {
                while (workerThread.getState() == Thread.State.RUNNABLE) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            if (workerThread.getState() == Thread.State.WAITING) {
                workerThread.interrupt();
                try {
                    App.workerThread.join();
                } catch (InterruptedException ignored) {
                }
            }
            workerThread = null;
        }
    }
    
    public static void runStartupChecks() {
        App context = instance;
        int size;
        int i;
        int workAreaLength;
        // Under workAreaLock, the work area file (index 7) is compared with the sum of all entry
        // lengths in workAreaOffsets. For example, entries of 9 and 16 bytes need 25, so a 20-byte
        // file is replaced by the asset copy.
        synchronized (ResourceStore.workAreaLock) {
            size = 0;
            for (Pair pair : (Collection<Pair>) ResourceStore.workAreaOffsets.values()) {
                size += ((Integer) pair.second).intValue();
            }
            workAreaLength = ResourceStore.getFileLength(context, 7);
            if (workAreaLength < size) {
                byte[] buffer = ResourceStore.readAsset(context, ResourceStore.fileNameOf(7));
                ResourceStore.writeFile(context, 7, buffer);
            }
            i = 0;
        }
        // For files 0 to 6, a missing file or one older than its asset is refreshed. Area 6 is
        // copied from assets and indexed, areas 1 to 5 are reset, and area 0 only has its
        // definition version reset.
        while (i <= 6) {
            File file = instance.getFileStreamPath(ResourceStore.fileNameOf(i));
            if (file != null && file.exists()) {
                // An image area whose contents fail isValidAreaFile is reset without any version
                // check.
                if (i != 0 && !ResourceStore.isValidAreaFile(
                        ResourceStore.readFileRange(instance, i, 0, ResourceStore.getFileLength(instance, i)))) {
                    ResourceStore.resetFile(instance, i);
                } else {
                    String installedVersion = ResourceStore.getAreaVersion(instance, i);
                    Context ctx = instance;
                    String assetVersion = "30000";
                    byte[] versionBytes = null;
                    if (i != 0) {
                        // アセット内のファイル先頭 5 バイトがバージョン
                        try {
                            versionBytes = new byte[5];
                            InputStream stream = ctx.getAssets().open(ResourceStore.fileNameOf(i));
                            stream.read(versionBytes, 0, 5);
                            stream.close();
                        } catch (IOException e) {
                            ResourceStore.handleAssetError(ctx);
                        }
                        assetVersion = new String(versionBytes);
                    } else {
                        // The definition asset is text, so its version comes from group 1 of
                        // versionPattern; if nothing matches, the 30000 default stays.
                        Pattern pattern = ResourceStore.versionPattern;
                        byte[] definition = ResourceStore.readAsset(ctx, ResourceStore.fileNameOf(i));
                        Matcher matcher = pattern.matcher(new String(definition));
                        if (matcher.find()) {
                            assetVersion = matcher.group(1);
                        }
                    }
                    // Versions are compared as numbers after the first character: "30218" gives
                    // 218, so an installed 30218 against an asset at 30220 is refreshed.
                    if (Integer.parseInt(installedVersion.substring(1)) < Integer.parseInt(assetVersion.substring(1))) {
                        if (i == 0) {
                            ResourceStore.resetDefinitionVersion(instance);
                        } else if (i == 6) {
                            byte[] assetBytes = ResourceStore.readAsset(instance, ResourceStore.fileNameOf(i));
                            ResourceStore.writeFile(instance, i, assetBytes);
                            ResourceStore.indexImages(instance, i);
                        } else {
                            ResourceStore.resetFile(instance, i);
                        }
                    } else {
                        // An image area that is up to date is still indexed, the same as a
                        // refreshed area 6.
                        if (i != 0) {
                            ResourceStore.indexImages(instance, i);
                        }
                    }
                }
            } else {
                if (i == 0) {
                    ResourceStore.resetDefinitionVersion(instance);
                } else {
                    if (i == 6) {
                        byte[] assetBytes = ResourceStore.readAsset(instance, ResourceStore.fileNameOf(i));
                        ResourceStore.writeFile(instance, i, assetBytes);
                        ResourceStore.indexImages(instance, i);
                    } else {
                        ResourceStore.resetFile(instance, i);
                    }
                }
            }
            i++;
        }
        String fileType = ResourceStore.getDefinition(instance, "EMM_FILE_TYPE");
        InputValidator.kind = fileType;
        String iniVersion = ResourceStore.getAreaVersion(instance, 0).substring(1);
        // ファイルのバージョンが基準以下なら定義をリセットする
        if ("02".equals(fileType) ? "0219".compareTo(iniVersion) < 0 : !"03".equals(fileType) || "0318".compareTo(iniVersion) < 0) {
            String kind = InputValidator.kind;
            String s5 = ResourceStore.getAreaVersion(instance, 5).substring(1);
            if ("02".equals(kind) ? "0202".compareTo(s5) < 0 : !"03".equals(kind) || "0303".compareTo(s5) < 0) {
                String kind2 = InputValidator.kind;
                String s6 = ResourceStore.getAreaVersion(instance, 4).substring(1);
                if ("02".equals(kind2) && "0224".compareTo(s6) >= 0) {
                    ResourceStore.resetDefinitionVersion(instance);
                }
            } else {
                ResourceStore.resetDefinitionVersion(instance);
            }
        } else {
            ResourceStore.resetDefinitionVersion(instance);
        }
        // Below Android 12, a splash bitmap is posted to the UI thread and this thread blocks
        // until the UiTask completes. From Android 12, a layout is built only when the app was
        // launched with extra "widget".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ContentHolder holder = new ContentHolder();
            Bitmap bitmap = ResourceStore.loadBitmap(instance, "KDFE0014");
            BaseScreen.post(new UiTask(holder, bitmap, 5));
            holder.waitForCompletion();
        } else {
            String extra = instance.getIntent().getStringExtra("extra");
            if ("widget".equals(extra)) {

                LayoutHolder layoutHolder = new LayoutHolder();
                BaseScreen.post(new SplashBuilder(layoutHolder, 0));
                layoutHolder.waitForCompletion();
            }
        }
        
        // If the lookup of the FeliCa library package fails, the app shows an error and exits.
        try {
            instance.getPackageManager().getPackageInfo("com.felicanetworks.mfc", 0);
        } catch (PackageManager.NameNotFoundException nfe) {
            new MessageDialog(16, ResourceStore.getLabel("MSG_KMMZ3G")).show();
            exitApp();
        }
        FelicaCard.showActivationError(instance);
        boolean handled = false;
        int counter = 0;
        // Opens and closes the library up to five times. Exception type 8 is retried, and types 31
        // and 55 each get their own message. Any other type, or five type-8 failures, leaves
        // handled false and falls through to the generic message. For example, type 8 three times
        // followed by a success sets handled on the fourth try.
        while (counter < 5) {
            try {
                getFelica().open();
                getFelica().close();
                handled = true;
                break;
            } catch (FelicaException fe) {
                if (fe.getType() == 8) {
                    counter++;
                    continue;
                }
                if (fe.getType() == 31) {
                    new MessageDialog(16, ResourceStore.getLabel("MSG_KMMZ3E")).show();
                    exitApp();
                    // exitApp throws on the worker thread, so these lines run only when it is
                    // called from another thread.
                    handled = true;
                    break;
                }
                if (fe.getType() == 55) { 
                    new MessageDialog(16, ResourceStore.getLabel("MSG_KMMZ2O")).show();
                    exitApp();
                    handled = true;
                    break;
                }
                break;
            }
        }
        if (!handled) {
            new MessageDialog(16, ResourceStore.getLabel("MSG_KMMZ32")).show();
            exitApp();
        }    
        
        int accessStatus = FelicaCard.checkCardAccess();
        FelicaCard.checkCardLocked(true);
        if (8002 == accessStatus) {
            // A one-time password left in the work area is encrypted with the card's issue info
            // and IDm, saved through WaonCard.saveToFile, and then blanked.
            String oneTimePassword = ResourceStore.getWorkAreaText(instance, "KISHUHEN_ONETIMEPWD");
            if (!"         ".equals(oneTimePassword)) {
                WaonCard.saveToFile(WaonCard.encryptAes(oneTimePassword, FelicaCard.issueInfoBytes, FelicaCard.idmBytes));
                ResourceStore.writeWorkArea(instance, "KISHUHEN_ONETIMEPWD", "         ");
            }
            // Whether KXFZ03.dat exists decides between opening screen KMG412 and a full config
            // fetch with the START flow.
            if (instance.getFileStreamPath("KXFZ03.dat").exists()) {
                AppHelpers.openWaonScreen("KMG412");
            } else {
                fetchConfig(true, false); 
            }
        } else if (8001 == accessStatus) {
            exitApp();
        } else {
            String memberId = FelicaCard.memberId;
            String serialText = FelicaCard.serialText;
            String extraCode = FelicaCard.extraCode;
            // If the first character of memberId, serialText or extraCode is "1", the app ends
            // with that field's message; the fields are checked in that order, and each must be at
            // least one character long.
            if ("1".equals(memberId.substring(0, 1))) {
                InputValidator.showMessage("KMMZ58");
                exitApp();
            } else if ("1".equals(serialText.substring(0, 1))) {
                InputValidator.showMessage("KMMZ59");
                exitApp();
            } else if ("1".equals(extraCode.substring(0, 1))) {
                InputValidator.showMessage("KMMZ60");
                exitApp();
            } else {
                boolean account1 = InputValidator.isFlagOn(1);
                boolean account2 = InputValidator.isFlagOn(2);
                String cardNumber = FelicaCard.cardNumber;
                // With neither account flag 1 nor 2 set, an all-zero card number goes to the START
                // flow; if either flag is set, the START flow runs as well.
                if (!account1 && !account2) {
                    if (cardNumber.equals("0000000000000000")) {
                        fetchConfig(true, false);
                    } else {
                        // Subtype "01" maps to kind "02" and anything else maps to "03"; if this
                        // differs from the stored kind, the definition and areas 1 to 5 are reset.
                        String cardKind = FelicaCard.cardSubtypeCode.equals("01") ? "02" : "03";   
                        if (!InputValidator.kind.equals(cardKind)) {
                            ResourceStore.resetDefinitionVersion(instance);
                            for (int j = 1; j <= 5; j++) {
                                ResourceStore.resetFile(instance, j);
                            }
                        }
                        // Areas 0 to 5 trigger a config fetch without the START flow if any of
                        // them still holds 30000 or carries a kind other than 02 or 03 in its
                        // second and third characters. For example, "30218" gives "02" and passes.
                        // Null versions are skipped.
                        boolean needsConfig = false;
                        for (int j = 0; j <= 5; j++) {
                            String version = ResourceStore.getAreaVersion(instance, j);
                            if (version == null) {
                                continue;
                            }
                            String kindDigits = version.substring(1, 3);
                            if ("30000".equals(version)) {
                                needsConfig = true;
                                break;
                            }
                            if (!"02".equals(kindDigits) && !"03".equals(kindDigits)) {
                                needsConfig = true;
                                break;
                            }
                        }
                        if (needsConfig) {
                            fetchConfig(false, false);
                        }
                        // Without a ready account, the LEAVE screen opens. Otherwise registration
                        // and points are handled and the password slot is blanked. A browser auth
                        // code is passed to handleTradeResult unless flag 0 is on, and then the
                        // telop loop runs.
                        if (!InputValidator.isAccountReady()) {
                            AppHelpers.openWaonScreen("LEAVE");
                        } else {
                            InputValidator.handleRegistrationFlow();
                            InputValidator.loadDisplayPoint(false);
                            ResourceStore.writeWorkArea(instance, "KISHUHEN_ONETIMEPWD", "         ");
                            if ((authCode == null || authCode.length() == 0)) {
                                new TelopScreen().runLoop();
                            } else if (InputValidator.isFlagOn(0)) { 
                                new TelopScreen().runLoop();
                            } else {
                                InputValidator.handleTradeResult(authCode);
                                new TelopScreen().runLoop();
                            } 
                        }
                    }
                } else {
                    fetchConfig(true, false);
                }
            }
        }
    }

    /**
     * @return ライブラリのインスタンスを取得します。
     */
    public static Felica getFelica() {
        // Waits on felicaLock in 500 ms slices until felica is non-null, so it blocks until the
        // service binding sets the field and rechecks even without a notify. An interrupt shows
        // the fatal message and exits.
        synchronized (felicaLock) { //ライブラリのロック
            while (felica == null) {
                try {
                    // 500ms 待機する
                    felicaLock.wait(500L);
                } catch (InterruptedException ie) { 
                    new MessageDialog(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").show();
                    exitApp();
                }
            }
        }
        return felica;
    }


    /**
     * Action 1 opens args[0] as a URL, 3 dials args[0] as a phone number, and 2 opens
     * UPDATE_URL_ANDROID from the definition. Each shows its own message and returns when no
     * activity can handle the intent; other action values do nothing.
     */
    public static void launchIntent(int action, String[] args) {
        switch (action) {
        case 1:
            Uri uri = Uri.parse(args[0]);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(instance.getPackageManager()) == null) {
                new MessageDialog(11, ResourceStore.getLabel("MSG_KMMZ3R")).show();
                return;
            }
            instance.startActivity(intent);
            break;
        case 3:
            Uri telUri = Uri.parse("tel:" + args[0]);
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, telUri);
            if (dialIntent.resolveActivity(instance.getPackageManager()) == null) {
                new MessageDialog(11, ResourceStore.getLabel("MSG_KMMZ3S")).show();
                return;
            }
            instance.startActivity(dialIntent);
            break;
        case 2:
            String updateUrl = ResourceStore.getDefinition(instance, "UPDATE_URL_ANDROID");
            Uri updateUri = Uri.parse(updateUrl);
            Intent updateIntent = new Intent(Intent.ACTION_VIEW, updateUri);
            if (updateIntent.resolveActivity(instance.getPackageManager()) == null) {
                new MessageDialog(11, ResourceStore.getLabel("MSG_KMMZ3T")).show();
                return;
            }
            instance.startActivity(updateIntent);
            break;
        }
    }

    /***
     * アプリケーションを終了します。
     */
    public static void exitApp() {
        // Clears the auth code and finishes the activity. On the worker thread it throws
        // InterruptedFlowException to unwind the running flow, so code after an exitApp call there
        // never runs. On any other thread it stops the worker without waiting for it to leave
        // RUNNABLE.
        authCode = null;
        App.instance.finish();
        if (Thread.currentThread() == App.workerThread) {
            throw new InterruptedFlowException();
        }
        stopWorkerThread(false);
    }

    public static void exit() {
        exitApp();
    }

    public static void onCardCheckFailed() {
        exitApp();
    }

    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        instance = this;
        rootLayout = new FrameLayout(instance);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        BackPressCallback backCallback = new BackPressCallback(this);
        // The back callback is registered by hand and nothing is registered once the lifecycle is
        // DESTROYED. The callback starts inactive and is added to the registry's entry set once; a
        // duplicate add is skipped. It goes to the front of the handler stack so it is tried
        // first, and a callback already bound to a registry raises IllegalArgumentException. The
        // observer then ties it to this activity's lifecycle.
        BackCallbackOwner owner = (BackCallbackOwner) dispatcherHolder.get();
        ActivityLifecycle lifecycle = lifecycleRegistry;

        // 戻るキーのコールバックを登録する（ライフサイクル破棄済みなら登録しない）
        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            BackInterceptor interceptor = new BackInterceptor(backCallback, this);
            OnBackCallback callback = new OnBackCallback(backCallback, interceptor);
            backCallback.pending.add(callback);
            callback.setActive(false);
            CallbackRegistry registry = owner.registry;
            if (registry.entries.add(callback)) {
                OnBackStack stack = registry.stack;
                if (callback.registry != null) {
                    throw new IllegalArgumentException("Handler '" + callback + "' is already registered with a dispatcher");
                }
                stack.handlers.addFirst(callback);
                callback.registry = registry;
                stack.update();
            }

            BackCallbackLifecycleObserver observer =
                    new BackCallbackLifecycleObserver(callback, owner, lifecycle);
            lifecycle.addObserver(observer);
            backCallback.callbacks.add(observer);
        }

        // From Android 15, the content view gets a WindowInsetsApplier as its insets listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            this.findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new WindowInsetsApplier());
        }
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        instance.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // From Android 12, launches not made from the widget get a PreDrawRemover as the content
        // view's pre-draw listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            View contentView = this.findViewById(android.R.id.content);
            String extra = this.getIntent().getStringExtra("extra");
            if (!"widget".equals(extra)) {
                PreDrawRemover preDrawRemover = new PreDrawRemover(contentView);
                contentView.getViewTreeObserver().addOnPreDrawListener(preDrawRemover);
            }
        }
        
        try {
            // timeOffset is the current time truncated to whole seconds minus the raw time. For
            // example, a clock of 5250 ms gives 5000 and an offset of about -250, less any time
            // that passes between the two reads.
            String nowSeconds = Long.toString(System.currentTimeMillis() / 1000L);
            InputValidator.timeOffset = Long.parseLong(nowSeconds) * 1000L - System.currentTimeMillis();
            // A pending auth code is kept only if it is exactly 25 alphanumeric characters;
            // anything else is set to null.
            if (authCode != null && authCode.length() != 0 && (authCode.length() != 25 || !InputValidator.isAlphanumeric(authCode))) {
                authCode = null;
            }
            // felica and fsc are nulled before binding, so getFelica waits for the new connection
            // rather than returning an earlier one.
            felica = null;
            felicaConnection = new FelicaServiceConnection();
            Intent intent = new Intent(this, Felica.class);
            bindService(intent, felicaConnection, BIND_AUTO_CREATE); // ライブラリをバインドします。
            fsc = null;
            fscConnection = new FscServiceConnection();
            Intent fscIntent = new Intent(instance, FSC.class);
            bindService(fscIntent, fscConnection, BIND_AUTO_CREATE);
            // Any previous worker is waited out before BackgroundTask(0) starts; a failure
            // anywhere in this block shows the fatal KMMZZZ message.
            stopWorkerThread(true);
            workerThread = new Thread(new BackgroundTask(0));
            workerThread.start();
        } catch (Exception e) {
            AppHelpers.showMessage(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }
    }

    @Override
    public final void onDestroy() {
        // Releases the card, then unbinds both services and nulls their fields, in the reverse of
        // onCreate's binding order.
        FelicaCard.release();
        unbindService(fscConnection);
        fsc = null;
        unbindService(felicaConnection);
        felica = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Marks the app paused and, if a card screen is showing, stops that screen's worker and
        // reader mode.
        super.onPause();
        paused = true;
        BaseScreen current = BaseScreen.current;
        if (current instanceof CardScreen) {
            ((CardScreen) current).stopWorker();
            WaonCard.stopReaderMode();
        }
    }

    
    @Override 
    public final void onRestart() {
        // Only a return from BrowserHook restarts the flow: the old worker is waited out and
        // BackgroundTask(1) replaces it.
        super.onRestart();
        if (BrowserHook.browserOpened) {
            stopWorkerThread(true);
            workerThread = new Thread(new BackgroundTask(1));
            workerThread.start();
        }
    }
}
