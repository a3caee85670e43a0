// Stand-in for the phone and its user: runs the app under Robolectric, types the user's commands, prints each screen.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.felicanetworks.mfc.Chip;
import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import app.autocharge.CardScreen;
import app.autocharge.TelopScreen;
import app.felica.BaseScreen;
import app.felica.FelicaCard;
import app.felica.TradeInfo;
import waon.app.App;
import waon.app.BrowserHook;

/**
 * One phone: the SDK package installed (or not), the stand-in Felica and FSC bound for the app's
 * bindService calls, the center stand-in running, the app launched. Commands drive the app the way a
 * user does; after each one the phone waits until the app waits for the user again.
 * Tests use it inside their own Robolectric test; main() runs it for a person on standard input.
 */
public final class Phone {
    public final CenterServer center;
    public ActivityController<App> controller;
    private int shots;
    private final File shotDir = new File(System.getProperty("phone.shots", "target/phone"));

    /** card: "issued", "unissued" or "busy"; mfc: whether the SDK package is installed. */
    public Phone(String card, boolean mfc) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (mfc) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.felicanetworks.mfc";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, Felica.class),
                new ComponentName(app, Felica.class), new Felica().onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FSC.class),
                new ComponentName(app, FSC.class), new FSC().onBind(null));
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        // A browser and a dialer, so that the app's links resolve; what they are asked to open is printed.
        ComponentName browser = new ComponentName("stub.browser", "stub.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, dial);
        Chip.busy = "busy".equals(card);
        Chip.held = null;
        // A fresh app process: the new Felica service holds no activation from an earlier run.
        FelicaCard.activeUsers = 0;
        nfc("on");
        if ("unissued".equals(card)) {
            Chip.clear();
        } else {
            Chip.issue(Chip.example());
        }
        center = CenterServer.start();
    }

    /** NFC "on", "off" (switched off in the settings) or "absent" (no NFC hardware: cards are read through the SDK). */
    public Phone nfc(String mode) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(!mode.equals("absent"));
        if (!mode.equals("absent")) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(mode.equals("on"));
        }
        return this;
    }

    /**
     * Holds a plastic card (PlasticCard.image) to the phone until the card screen's reading ends, then
     * takes it away: the SDK's reader finds it, and an NFC reader mode, once on, discovers its tag.
     */
    public Phone hold(String which) {
        byte[] card = PlasticCard.image(which);
        Chip.held = card;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Thread reading = BaseScreen.current instanceof CardScreen ? ((CardScreen) BaseScreen.current).worker : null;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 20000;
        if (adapter != null && adapter.isEnabled()) {
            ShadowNfcAdapter nfc = shadowOf(adapter);
            while (!nfc.isInReaderMode() && reading != null && reading.isAlive() && System.currentTimeMillis() < end) {
                looper.idleFor(Duration.ofMillis(20));
            }
            if (nfc.isInReaderMode()) {
                nfc.dispatchTagDiscovered(PlasticCard.tag(card));
            }
        }
        while (reading != null && reading.isAlive() && System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20));
        }
        Chip.held = null;
        settle();
        return this;
    }

    /** Starts the app from the launcher, or from a browser link when url is given. */
    public Phone launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), App.class);
        if (url != null) {
            BrowserHook hook = Robolectric.buildActivity(BrowserHook.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
            intent = shadowOf(hook).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(App.class, intent).setup();
        settle();
        return this;
    }

    /** Runs the main looper until the app's worker waits in a screen, or has ended. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        int calm = 0;
        while (System.currentTimeMillis() < end && calm < 3) {
            looper.idleFor(Duration.ofMillis(20));
            calm = waitsForUser() && looper.isIdle() ? calm + 1 : 0;
            if (calm == 0) {
                Thread.yield();
            }
        }
    }

    private static boolean waitsForUser() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(app.autocharge.ViewBuildTask.class.getName())) {
                    return false;   // the main menu still fetches its feed on its own thread
                }
            }
        }
        Thread worker = App.workerThread;
        if (worker == null || !worker.isAlive()) {
            return true;
        }
        if (worker.getState() != Thread.State.WAITING) {
            return false;
        }
        // The app's own frame that waits decides: a screen waiting for a tap, not a flow waiting inside one.
        for (StackTraceElement frame : worker.getStackTrace()) {
            if (!frame.getClassName().startsWith("java.")) {
                return frame.getMethodName().equals("show") && frame.getClassName().equals(BaseScreen.class.getName())
                        || frame.getMethodName().equals("waitForUpdate");
            }
        }
        return false;
    }

    /** Taps the view whose click id (as "#id"), text or tile tag ("tile N") is given. */
    public Phone tap(String what) {
        View view = find(root(), what);
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap: " + what);
        }
        view.performClick();
        settle();
        return this;
    }

    public Phone type(int id, String text) {
        ((EditText) BaseScreen.current.viewsById.get(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public Phone back() {
        controller.get().onBackPressed();
        settle();
        return this;
    }

    /** The texts of the screen, one view a line: [id] for what can be tapped, {id} for fields. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Map<View, Object> ids = new HashMap<>();
        if (BaseScreen.current != null) {
            for (Object e : BaseScreen.current.viewsById.entrySet()) {
                ids.put((View) ((Map.Entry) e).getValue(), ((Map.Entry) e).getKey());
            }
        }
        print(root(), ids, out);
        return out.toString();
    }

    private void print(View view, Map<View, Object> ids, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = ids.containsKey(view) ? String.valueOf(ids.get(view)) : "";
        if (view instanceof EditText) {
            out.append('{').append(id).append("} ").append(((EditText) view).getText()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view.hasOnClickListeners()) {
                out.append('[').append(id).append("] ").append(text).append('\n');
            } else if (text.length() > 0) {
                out.append(text).append('\n');
            }
        } else if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            out.append('<').append(id).append("> ").append(item instanceof TradeInfo ? ((TradeInfo) item).primary : item)
                    .append('\n');
        } else if (view.hasOnClickListeners()) {
            out.append('[').append(view.getTag() != null ? "tile " + view.getTag() : id).append("] (picture)\n");
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), ids, out);
            }
        }
    }

    private View find(View view, String what) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.hasOnClickListeners() || view instanceof Spinner) {
            if (what.startsWith("#") && BaseScreen.current != null
                    && view == BaseScreen.current.viewsById.get(Integer.parseInt(what.substring(1)))
                    || what.startsWith("tile ") && String.valueOf(view.getTag()).equals(what.substring(5))
                    || view instanceof TextView && ((TextView) view).getText().toString().trim().equals(what)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    /** Draws the screen into a PNG file. */
    public File shot(File file) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public boolean ended() {
        return App.workerThread == null || !App.workerThread.isAlive();
    }

    public void stop() {
        App.stopWorkerThread(false);
        center.stop();
    }

    /** Reads commands from standard input until quit or its end; see the README. */
    public void converse() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        show();
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split(" ", 2);
            try {
                switch (word[0]) {
                case "quit":
                    return;
                case "tap":
                    tap(word[1]);
                    break;
                case "type":
                    String[] arg = word[1].split(" ", 2);
                    type(Integer.parseInt(arg[0]), arg.length > 1 ? arg[1] : "");
                    break;
                case "back":
                    back();
                    break;
                case "hold":
                    hold(word[1]);
                    break;
                case "wait":
                    settle();
                    break;
                case "shot":
                    System.out.println("saved " + shot(new File(word[1])));
                    continue;
                default:
                    System.out.println("commands: tap <text>|tap #<id>|tap tile <n>, type <id> <text>, back, hold <issued|owner02>, wait, shot <file>, quit");
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show();
        }
    }

    private void show() throws Exception {
        System.out.println("---- " + (BaseScreen.current != null ? BaseScreen.current.screenId
                : TelopScreen.instance != null ? "menu" : "") + (ended() ? " (app ended)" : ""));
        System.out.print(screen());
        for (Intent opened; (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("(opened " + opened.getAction() + " " + opened.getData() + ")");
        }
        System.out.println("(" + shot(new File(shotDir, String.format("%03d.png", ++shots))) + ")");
        System.out.flush();
    }

    /** The session main() runs: one Robolectric test that talks with the person at the terminal. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        @Test
        public void converse() throws Exception {
            Phone phone = new Phone(System.getProperty("card", "issued"), !"absent".equals(System.getProperty("mfc")));
            phone.nfc(System.getProperty("nfc", "on"));
            try {
                phone.launch(System.getProperty("url")).converse();
            } finally {
                phone.stop();
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
