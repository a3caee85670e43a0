// Stand-in for the phone and its user: runs the app under Robolectric, types the user's commands, prints each screen.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RemoteViews;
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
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
import waon.app.R;
import waon.app.WidgetApp;
import work.WorkQueueService;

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
        // In this stub, bindService calls onServiceConnected before it returns. On Android the
        // connection arrives later, as a message on the main thread.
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
        dial.addAction(Intent.ACTION_VIEW);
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

    /** With the app running, the user goes to the browser, whose page hands the link back to the app (App.onRestart). */
    public Phone open(String url) {
        controller.pause().stop();
        BrowserHook hook = Robolectric.buildActivity(BrowserHook.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        shadowOf(hook).getNextStartedActivity();   // its own start of the app, not a link the app opened
        controller.restart().resume();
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
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(app.autocharge.ViewBuildTask.class.getName())) {
                    return false;   // the main menu still fetches its feed on its own thread
                }
                if (frame.getClassName().equals(app.autocharge.CardTask.class.getName()) && !waitsForCard(thread.getKey())) {
                    return false;   // the card screen's reader works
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

    /** The card screen's reader waits (in WaonCard) for a card held to the phone. */
    private static boolean waitsForCard(Thread reader) {
        if (reader.getState() != Thread.State.TIMED_WAITING) {
            return false;
        }
        for (StackTraceElement frame : reader.getStackTrace()) {
            if (frame.getClassName().equals(app.felica.WaonCard.class.getName())) {
                return true;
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

    /** Picks the item shown as label in drop-down id. */
    public Phone choose(int id, String label) {
        Spinner spinner = (Spinner) BaseScreen.current.viewsById.get(id);
        for (int n = 0; n < spinner.getCount(); n++) {
            if (((TradeInfo) spinner.getItemAtPosition(n)).primary.trim().equals(label)) {
                spinner.setSelection(n);
                shadowOf(Looper.getMainLooper()).idle();
                return this;
            }
        }
        throw new IllegalArgumentException("no item " + label);
    }

    /** Taps picture n (from 0) of the picture grid on the screen. */
    public Phone pick(int n) {
        GridView grid = grid(root());
        grid.performItemClick(null, n, 0);
        settle();
        return this;
    }

    private static GridView grid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        } else if (view instanceof GridView) {
            for (int n = 0; n < ((GridView) view).getCount(); n++) {
                out.append("[pick ").append(n).append("] (picture)\n");
            }
            return;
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

    /** Draws the screen (in widget mode the widget) into a PNG file. */
    public File shot(File file) throws Exception {
        return shot(widget != null ? widgetView() : root(), file);
    }

    private static File shot(View root, File file) throws Exception {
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

    /** Ends the app's worker the way the app does (it waits while the worker runs), then the center. */
    public void stop() {
        if (widget != null) {
            waitWidgetBlank();
        }
        Thread worker = App.workerThread;
        App.stopWorkerThread(true);
        // A worker caught between two waits (on a lock, in a timed wait) was not interrupted: its next wait ends it.
        for (int i = 0; i < 600 && worker != null && worker.isAlive(); i++) {
            worker.interrupt();
            try {
                worker.join(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        center.stop();
    }

    /** The widget's service, kept between intents as the system keeps a started service; null outside widget mode. */
    public ServiceController<WidgetApp.WidgetService> widget;
    private int widgetStarts;

    /**
     * Widget mode: the app has run once (laying out its files), the user left it and put its widget on
     * the home screen, which sends the provider its update.
     */
    public Phone placeWidget() {
        launch(null);
        App.stopWorkerThread(false);
        controller.pause().stop().destroy();
        WidgetApp.pendingRefresh = false;
        WidgetApp.hasNotice = false;
        Application app = RuntimeEnvironment.getApplication();
        // The system delivers the widget's click broadcasts to the provider the manifest names.
        IntentFilter taps = new IntentFilter("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
        taps.addAction("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
        app.registerReceiver(new WidgetApp(), taps, Context.RECEIVER_NOT_EXPORTED);
        // The widget id is fixed at 1 here. On Android, AppWidgetManager allocates an id for each
        // widget the user places.
        new WidgetApp().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
        runWidgetWork();
        return this;
    }

    /** Taps the widget's "text" or "image" view, through the click intent the widget bound to it. */
    public Phone tapWidget(String part) {
        widgetView().findViewById("image".equals(part) ? R.id.widgetImageView : R.id.widgetTextView).performClick();
        runWidgetWork();
        return this;
    }

    /** Starts the widget's service with each intent the app started it with, and waits until its queue is done. */
    private void runWidgetWork() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (widget == null) {
                widget = Robolectric.buildService(WidgetApp.WidgetService.class, start).create();
            }
            widget.withIntent(start).startCommand(0, ++widgetStarts);
        }
        Future<?> done = WorkQueueService.worker.submit(() -> { });
        for (int i = 0; i < 3000 && !done.isDone(); i++) {
            try {
                done.get(20, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                looper.idle();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the widget, after showing the balance, is blank again (WGT_IC_DISP_SEC). */
    public Phone waitWidgetBlank() {
        for (int i = 0; i < 3000 && WidgetApp.pendingRefresh; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return this;
    }

    /** The widget as the home screen draws it from the service's views. */
    public View widgetView() {
        Application app = RuntimeEnvironment.getApplication();
        View view = widget.get().views.apply(app, new FrameLayout(app));
        // The size is fixed at 320 by 160 pixels here. A home screen sizes a widget from the cells
        // it spans and the screen's density.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 160);
        return view;
    }

    /** The widget's layout name, then its text. */
    public String widgetScreen() {
        RemoteViews views = widget.get().views;
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(views.getLayoutId()) + "\n"
                + ((TextView) widgetView().findViewById(R.id.widgetTextView)).getText() + "\n";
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
                    if (widget != null) {
                        tapWidget(word[1].replaceFirst("^widget ", ""));
                    } else {
                        tap(word[1]);
                    }
                    break;
                case "type":
                    String[] arg = word[1].split(" ", 2);
                    type(Integer.parseInt(arg[0]), arg.length > 1 ? arg[1] : "");
                    break;
                case "choose":
                    String[] item = word[1].split(" ", 2);
                    choose(Integer.parseInt(item[0]), item[1]);
                    break;
                case "pick":
                    pick(Integer.parseInt(word[1]));
                    break;
                case "back":
                    back();
                    break;
                case "hold":
                    hold(word[1]);
                    break;
                case "open":
                    open(word[1]);
                    break;
                case "start":
                    launch(null);
                    break;
                case "wait":
                    if (widget != null) {
                        waitWidgetBlank();
                    } else {
                        settle();
                    }
                    break;
                case "shot":
                    System.out.println("saved " + shot(new File(word[1])));
                    continue;
                default:
                    System.out.println("commands: tap <text>|tap #<id>|tap tile <n>, type <id> <text>, choose <id> <item>, pick <n>, back, hold <issued|owner02>, open <url>, start, wait, shot <file>, quit"
                            + " (widget mode: tap text|tap image, wait)");
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show();
        }
    }

    private void show() throws Exception {
        if (widget != null) {
            System.out.println("---- widget " + widgetScreen());
            System.out.println("(" + shot(widgetView(), new File(shotDir, String.format("%03d.png", ++shots))) + ")");
            System.out.flush();
            return;
        }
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
            if (System.getProperty("soft") != null) {
                phone.center.softVersion = System.getProperty("soft");
            }
            try {
                String url = System.getProperty("url");
                if (System.getProperty("trade") != null) {
                    // trade=pay|cancel,<amount>,<order number>: a shop's pending trade; the browser opens its link
                    String[] trade = System.getProperty("trade").split(",");
                    url = "waon.app://trade?trade_auth_code="
                            + phone.center.openTrade("cancel".equals(trade[0]), Integer.parseInt(trade[1]), trade[2]);
                    System.out.println("url=" + url);
                }
                if ("widget".equals(System.getProperty("mode"))) {
                    phone.placeWidget().converse();
                } else {
                    phone.launch(url).converse();
                }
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
