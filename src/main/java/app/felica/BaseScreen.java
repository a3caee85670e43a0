package app.felica;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.autocharge.InterruptedFlowException;
import app.autocharge.UiTask;
import waon.app.App;

/**
 * Base of every screen. The flow runs on the worker thread; each content call builds its view on
 * the UI thread, waits for it and returns the height it used. Positions, widths and returned
 * heights are in dp; screenWidth and bitmaps are in px. show() draws the screen and hands each
 * click to the subclass until the screen is closed or the flow returns to the top.
 */
public class BaseScreen {
    /** Display width in px, set by prepare(). */
    public static int screenWidth;
    public static int layoutType, displayMode;
    public static int systemInsetTop, systemInsetBottom;
    /** The screen that is showing and waiting for input. */
    public static BaseScreen current;
    /** Id of the screen that opened the next one. */
    public static String previousScreenId = "";
    /** Set by goHome: every open screen closes until a top-level loop resets it. */
    public static volatile boolean exitRequested;
    public static int pageIndex, lastCode, flags, state;
    /** Height in dp of the last view registered. */
    public static int lastHeight;
    public static AnimationDrawable animation;

    public static final ViewGroup.LayoutParams FILL_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public static final ViewGroup.LayoutParams WRAP_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public static final ViewGroup.LayoutParams ROOT_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * One instance is shared by every view given it, so changing it changes all of those views.
     */
    public static final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    static {
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    public String screenId;
    /**
     * Starts as two empty labels, so onCancel closes only this screen until labels are set.
     */
    public String[] buttonLabels = {"", ""};
    public LinearLayout header, body, footer;
    public RelativeLayout root;
    /** Id focused when drawn, and the id handed to the click handler after a wake. */
    public int focusId;
    /**
     * Keys are the autoboxed ids, so a lookup needs an Integer key.
     */
    public final HashMap viewsById = new HashMap();
    public final ArrayList viewOrder = new ArrayList();
    public final DisplayMetrics metrics;
    public TextView measureView;
    public int measuredWidth;
    public String value;
    public byte[] valueBytes;
    /** Whether the line being built is inside a red span. */
    public boolean inRedSpan;
    public View lastRow;
    /** Rows of body, each tagged with its {top, bottom} in dp, and the row of the item being added. */
    final ArrayList<FrameLayout> rows = new ArrayList<>();
    /**
     * The {top, bottom} tag array itself, so writing to it moves the row's recorded bottom.
     */
    int[] openRow;
    /**
     * Volatile: goBack sets it from any thread, and show() reads it outside the lock.
     */
    volatile boolean closed;

    public BaseScreen(String id) {
        screenId = id;
        metrics = App.instance.getResources().getDisplayMetrics();
        // From the worker thread this blocks until the UI thread has run the setup task.
        addItem(new ScreenUpdateTask(this, 0));
    }

    // ---- threads ----

    /** Runs r on the UI thread later; never waits. */
    public static void post(Runnable r) {
        // Every post goes to the main looper's queue, so tasks run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(r);
    }
    public static void runOnUi(Runnable r) { post(r); }
    public static void runOnUiThread(Runnable r) { post(r); }

    /** Runs r on the UI thread and waits until it has run; inline when already there. */
    public static void addItem(Runnable r) {
        // Inline on the UI thread: waiting there would deadlock, because the posted task could
        // never run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        Object lock = new Object();
        // The lock is held from before the post until wait releases it, so a notify the task sends
        // under this lock cannot come before the wait.
        synchronized (lock) {
            post(new UiTask(lock, r, 2));
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // Turns the interrupt into an unchecked exception that ends the whole flow.
                throw new InterruptedFlowException();
            }
        }
    }
    public void postTask(Runnable r) { addItem(r); }
    public void addButton(Runnable r) { addItem(r); }

    // ---- display ----

    public static void prepare() {
        // Must run before any layout; until then screenWidth is 0, and measureHeight measures to a
        // width of 0.
        screenWidth = App.instance.getResources().getDisplayMetrics().widthPixels;
    }

    /** Usable display height in px. */
    public static int screenHeight() {
        return App.instance.getResources().getDisplayMetrics().heightPixels - systemInsetTop - systemInsetBottom;
    }

    /** Measured height in px, at most the screen width wide unless the view has a fixed size. */
    public static int measureHeight(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only a fixed positive size is exact. MATCH_PARENT and WRAP_CONTENT are negative, so they
        // fall back to AT_MOST screen width and an unspecified height.
        v.measure(lp != null && lp.width > 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                lp != null && lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    public static View spacer(int px) {
        View v = new View(App.instance);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        return v;
    }

    // ---- layout plumbing (UI thread) ----

    /**
     * Returns a horizontal cell at (x, y) in body. Items whose y falls just below a row's top (a
     * label, its field and its unit at y, y and y+2) share it; otherwise a new row is added below
     * the last one, with a gap of y minus that row's bottom (the header's height for the first
     * row), so rows the screens space 25 apart never cover each other. A cell at x 0 is full width.
     */
    public static ViewGroup ensureGroup(BaseScreen s, int x, int y) {
        float d = s.metrics.density;
        FrameLayout row = null;
        // Scans back to the last row whose top is at or above y; only that row can be shared.
        for (int i = s.rows.size() - 1; i >= 0; i--) {
            int[] span = (int[]) s.rows.get(i).getTag();
            if (span[0] <= y) {
                // A row is shared only when y is under its bottom and less than 5 dp below its
                // top: for row {100, 130}, y 102 joins it and y 105 starts a new row.
                if (y < span[1] && y - span[0] < 5) row = s.rows.get(i);
                break;
            }
        }
        if (row == null) {
            // In dp: the header's height in px divided by density for the first row.
            int bottom = s.rows.isEmpty() ? Math.round(measureHeight(s.header) / d) : ((int[]) s.rows.get(s.rows.size() - 1).getTag())[1];
            row = new FrameLayout(App.instance);
            // Starts at {y, y}; registerView lowers the bottom to the tallest item.
            row.setTag(new int[] {y, y});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // For a last bottom of 130 and y 150, the gap is 20 dp times density in px. An
            // overlapping y is clamped to a gap of 0.
            lp.topMargin = Math.round(Math.max(0, y - bottom) * d);
            s.body.addView(row, lp);
            s.rows.add(row);
        }
        // Remembered so the next registerView extends this row's bottom.
        s.openRow = (int[]) row.getTag();
        LinearLayout cell = new LinearLayout(App.instance);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(x == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.round(x * d);
        // Offset inside the row: y 102 in a row whose top is 100 sits 2 dp down.
        lp.topMargin = Math.round((y - s.openRow[0]) * d);
        row.addView(cell, lp);
        return cell;
    }
    public static ViewGroup rowGroup(BaseScreen s, int x, int y) { return ensureGroup(s, x, y); }
    public static ViewGroup createRow(BaseScreen s, int x, int y) { return ensureGroup(s, x, y); }
    public static ViewGroup createGroup(BaseScreen s, int x, int y) { return ensureGroup(s, x, y); }

    /**
     * Registers a view already added: it joins the view order, and the id map unless id is -1.
     * Sets lastHeight to its height and extends the row it went into.
     */
    public static View registerView(BaseScreen s, int id, View v, int x, int y) {
        if (v.getId() == View.NO_ID) {
            v.setId(View.generateViewId());
        }
        s.viewOrder.add(v);
        // With -1 the view is left out of viewsById, so id lookups never find it.
        if (id != -1) {
            s.viewsById.put(id, v);
        }
        // Converted to dp: 75 px at density 1.5 is 50 dp.
        lastHeight = Math.round(measureHeight(v) / s.metrics.density);
        if (s.openRow != null) {
            // Row {100, 100} with a 30 dp item at y 102 becomes {100, 132}.
            s.openRow[1] = Math.max(s.openRow[1], y + lastHeight);
            // Cleared, so a view registered without a fresh ensureGroup does not stretch this row.
            s.openRow = null;
        }
        return v;
    }
    public static View createLayout(BaseScreen s, int id, View v, int x, int y) { return registerView(s, id, v, x, y); }
    public static View addRow(BaseScreen s, int id, View v, int x, int y) { return registerView(s, id, v, x, y); }
    public static View attachView(BaseScreen s, int id, View v, int x, int y) { return registerView(s, id, v, x, y); }

    /** Multi-line label. */
    public static TextView createLabel(BaseScreen s, String text, int font) {
        TextView tv = new TextView(App.instance);
        tv.setText(text);
        // font indexes fontSizes; a value out of range throws ArrayIndexOutOfBoundsException.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputValidator.fontSizes[font]);
        tv.setTextColor(InputValidator.titleColor);
        return tv;
    }

    public static EditText createEditText(BaseScreen s, String text, int kind) {
        EditText et = new EditText(App.instance);
        et.setText(text);
        et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        et.setTextColor(InputValidator.titleColor);
        return et;
    }

    /** Single-line text. */
    public TextView createText(int font, String text) {
        TextView tv = createLabel(this, text, font);
        tv.setSingleLine();
        return tv;
    }

    /** One wrapped line; text between <red> and </red> is red, and a span may go on across lines. */
    public View createLine(Object unused, String line, int font) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < line.length(); ) {
            if (line.startsWith("<red>", i)) {
                // Never reset here, so an unclosed <red> colours every later line of this screen.
                inRedSpan = true;
                i += 5;
            } else if (line.startsWith("</red>", i)) {
                inRedSpan = false;
                i += 6;
            } else {
                sb.append(line.charAt(i++));
                if (inRedSpan) {
                    // One span per character: "a<red>bc</red>d" gives "abcd" with b and c in red.
                    sb.setSpan(new ForegroundColorSpan(Color.RED), sb.length() - 1, sb.length(), 0);
                }
            }
        }
        TextView tv = createText(font, "");
        tv.setText(sb);
        return tv;
    }

    // ---- sizes (dp) ----

    public int getContentWidth() {
        // Rounded dp: 1080 px at density 2.625 is 411.
        return Math.round(screenWidth / metrics.density);
    }
    public int screenWidth() { return getContentWidth(); }
    public int contentWidth() { return getContentWidth(); }
    public int getWidth() { return getContentWidth(); }
    public int getScreenWidth() { return getContentWidth(); }

    public int getTextWidth(int font, String text) {
        // addItem waits, so measuredWidth is read only after the UI task has run.
        addItem(new FormRowTask(font, 2, text, this));
        return Math.round(measuredWidth / metrics.density);
    }
    public int textWidth(int font, String text) { return getTextWidth(font, text); }
    public int measureText(int font, String text) { return getTextWidth(font, text); }
    public int measureWidth(int font, String text) { return getTextWidth(font, text); }

    // ---- content; each returns the height it used ----

    /** Full-width header image. */
    public int drawHeader(String key) {
        addItem(new UiTask(this, ResourceStore.loadBitmap(App.instance, key), 3));
        // Whatever the task last set; a task that registers no view leaves the previous height.
        return lastHeight;
    }
    public int areaHeight(String key) { return drawHeader(key); }
    public int drawTitle(String key) { return drawHeader(key); }
    public int spacingOf(String key) { return drawHeader(key); }
    public int addTitle(String key) { return drawHeader(key); }

    /** Full-width image at y; an empty key adds nothing. */
    public int addImage(int y, String key) {
        // An empty key returns 0 and changes nothing; a null key throws NullPointerException.
        if (key.length() == 0) return 0;
        addItem(new ViewBuilderTask(this, y, ResourceStore.loadBitmap(App.instance, key), 1));
        return lastHeight;
    }
    public int drawText(int y, String key) { return addImage(y, key); }
    public int layoutGap(int y, String key) { return addImage(y, key); }
    public int drawNotice(int y, String key) { return addImage(y, key); }
    public int drawRow(int y, String key) { return addImage(y, key); }
    public int gapAfter(int y, String key) { return addImage(y, key); }
    public int addGap(int y, String key) { return addImage(y, key); }
    public int drawMessage(int y, String key) { return addImage(y, key); }
    public int offsetOf(int y, String key) { return addImage(y, key); }
    public int addMessage(int y, String key) { return addImage(y, key); }

    /** Text at (x, y), wrapped at the content width; honours line breaks and <red>. */
    public int drawText(int font, String text, int x, int y) {
        addItem(new ViewBuilder(this, x, y, text, font, 2));
        return lastHeight;
    }
    public int drawLabel(int font, String text, int x, int y) { return drawText(font, text, x, y); }
    public int addLabel(int font, String text, int x, int y) { return drawText(font, text, x, y); }
    public int addText(int font, String text, int x, int y) { return drawText(font, text, x, y); }
    public int textRow(int font, String text, int x, int y) { return drawText(font, text, x, y); }
    public int drawWrappedLabel(int x, String text, int y, int width) { return drawText(0, text, x, y); }
    public int addWrappedText(int x, String text, int y, int width) { return drawText(0, text, x, y); }

    /** Button whose caption is the text of key, centred at y; a click reports id. */
    public int addButton(int id, String key, int x, int y) {
        addItem(new ViewBuilder(this, y, key, id, x));
        return lastHeight;
    }
    public int addActionButton(int id, String key, int x, int y) { return addButton(id, key, x, y); }
    public int drawButton(int id, String key, int x, int y) { return addButton(id, key, x, y); }
    public int addImage(int id, String key, int x, int y) { return addButton(id, key, x, y); }
    public int keyRow(int id, String key, int x, int y) { return addButton(id, key, x, y); }

    /** Menu button in the footer. */
    public void setMenuItem(int id, String key) {
        addItem(new FormRowTask(id, 0, ResourceStore.getShiftJisText(App.instance, key), this));
    }
    public void setMenu(int id, String key) { setMenuItem(id, key); }
    public void addButton(int id, String key) { setMenuItem(id, key); }
    public void drawButton(int id, String key) { setMenuItem(id, key); }
    public void addCommand(int id, String key) { setMenuItem(id, key); }
    public void setButton(int id, String key) { setMenuItem(id, key); }

    /** Soft-key labels read by the back key; nothing is drawn. */
    public void setButtonLabels(String left, String right) {
        // A new array each time; onCancel reads its first entry.
        buttonLabels = new String[] {left, right};
    }
    public void setSoftKeys(String left, String right) { setButtonLabels(left, right); }
    public void setFooter(String left, String right) { setButtonLabels(left, right); }
    public void setBackButton(String left, String right) { setButtonLabels(left, right); }
    public void addNavButton(String left, String right) { setButtonLabels(left, right); }
    public void addCommand(String left, String right) { setButtonLabels(left, right); }

    /** Input field; pass 1 masks it, format 1 digits, 2 alphanumeric, 4 text. */
    public int addInputField(int id, String text, int pass, int format, int x, int y, int width, int maxLength) {
        addItem(new EditFieldTask(this, x, y, width, text, maxLength, format, pass, id));
        return lastHeight;
    }
    public int addField(int id, String text, int pass, int format, int x, int y, int width, int maxLength) { return addInputField(id, text, pass, format, x, y, width, maxLength); }
    public int drawInput(int id, String text, int pass, int format, int x, int y, int width, int maxLength) { return addInputField(id, text, pass, format, x, y, width, maxLength); }
    public int inputRow(int id, String text, int pass, int format, int x, int y, int width, int maxLength) { return addInputField(id, text, pass, format, x, y, width, maxLength); }

    /** Drop-down; the nextCount views after it show only for items whose showNext is true. */
    public int drawOptionList(int id, String[] labels, String[] codes, String[] hints, int selected, int x, int y, int width, boolean[] showNext, int nextCount) {
        addItem(new SpinnerTask(this, x, y, labels, codes, hints, selected, nextCount, showNext, width, id));
        return lastHeight;
    }
    public int showList(int id, String[] labels, String[] codes, String[] hints, int selected, int x, int y, int width, boolean[] showNext, int nextCount) { return drawOptionList(id, labels, codes, hints, selected, x, y, width, showNext, nextCount); }
    public int addSelector(int id, String[] labels, String[] codes, String[] hints, int selected, int x, int y, int width, boolean[] showNext, int nextCount) { return drawOptionList(id, labels, codes, hints, selected, x, y, width, showNext, nextCount); }
    public int addRadioGroup(int id, String[] labels, String[] codes, String[] hints, int selected, int x, int y, int width, boolean[] showNext, int nextCount) { return drawOptionList(id, labels, codes, hints, selected, x, y, width, showNext, nextCount); }

    /** Show/hide choice for the count input fields before it. */
    public int choiceRow(int id, String[] labels, String[] values, int x, int y, int width, boolean[] flags, int count) {
        addItem(new ToggleSpinnerTask(this, flags, count, x, y, labels, values, width, id));
        return lastHeight;
    }
    public int addRadioGroup(int id, String[] labels, String[] values, int x, int y, int width, boolean[] flags, int count) { return choiceRow(id, labels, values, x, y, width, flags, count); }
    public int addSelector(int id, String[] labels, String[] values, int x, int y, int width, boolean[] flags, int count) { return choiceRow(id, labels, values, x, y, width, flags, count); }

    /** Text of input id, or the code of the item a drop-down shows. */
    public String getInputText(int id) {
        addItem(new FieldSyncTask(this, id, 0));
        return value;
    }
    public String getInput(int id) { return getInputText(id); }
    public String readField(int id) { return getInputText(id); }
    public String inputText(int id) { return getInputText(id); }
    public String fieldText(int id) { return getInputText(id); }
    public String readInput(int id) { return getInputText(id); }

    public void clearInput(int id) {
        valueBytes = new byte[0];
        addItem(new FieldSyncTask(this, id, 1));
    }
    public void clearField(int id) { clearInput(id); }

    /** Hides item id. */
    public void hideItem(int id) {
        addItem(new FieldSyncTask(this, id, 2));
    }

    // ---- showing and closing ----

    /**
     * Lays the screen out once, draws it and hands each click to onButtonClick on this thread,
     * until the screen is closed or the flow returns to the top.
     */
    public void show() {
        // Saved so finally gives current back to the screen below when this one ends.
        BaseScreen prev = current;
        try {
            // During goHome, or once closed, this returns at once, but finally still posts the
            // teardown.
            if (closed || exitRequested) return;
            current = this;
            // The layout is built only on the first show; showing again reuses root.
            if (root == null) {
                // Kept across the build, so the focus set before show() is the one drawn.
                int f = focusId;
                addItem(new ScreenUpdateTask(this, 1));
                focusId = f;
            }
            for (;;) {
                // Drawn on every pass: nested screens and animations replace the root view.
                post(new ScreenUpdateTask(this, 2));
                // The flags are re-checked inside the lock goBack also takes, so a close between
                // the check and the wait is not lost.
                synchronized (this) {
                    if (!closed && !exitRequested) wait();
                }
                if (closed || exitRequested) break;
                // Runs on this thread; a nested screen shown here changes current, which is
                // restored below.
                onButtonClick(focusId);
                if (closed || exitRequested) break;
                current = this;
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the flow unchecked; finally still runs.
            throw new InterruptedFlowException();
        } finally {
            // Teardown is posted, not waited for, and runs on every exit path.
            post(new ScreenUpdateTask(this, 3));
            current = prev;
        }
    }
    public void build() { show(); }

    /** Closes this screen; safe from any thread. */
    public void goBack() {
        synchronized (this) {
            // Set under the lock before notifyAll, so the waiting show() sees it on waking.
            closed = true;
            notifyAll();
        }
    }
    public void closeScreen() { goBack(); }
    public void goNext() { goBack(); }
    public void finishScreen() { goBack(); }
    public void showResult() { goBack(); }

    /** Closes this screen and every screen below it up to the top-level loop. */
    public void goHome() {
        // Static and volatile, so every show() loop sees it; it stays set until a top-level loop
        // clears it, and any screen shown meanwhile returns at once.
        exitRequested = true;
        goBack();
    }
    public void backScreen() { goHome(); }
    public void returnToMenu() { goHome(); }
    public void returnHome() { goHome(); }
    public void finish() { goHome(); }

    /**
     * Back key, on the UI thread. The screen closes once the key's handling is over, so the worker
     * cannot reach the main menu (TelopScreen.mode 1) before the handler has read the mode.
     */
    public void onBack() {
        post(this::onCancel);
    }

    public void onCancel() {
        // A left label equal to this text returns to the top; any other label, including null,
        // closes only this screen.
        if ("\uff92\uff86\uff6d\uff70".equals(buttonLabels[0])) {
            goHome();
        } else {
            goBack();
        }
    }

    /** Click handlers; a screen overrides the one it uses. */
    public void onButtonClick(int id) { onButton(id); }
    public void onButton(int id) { onAction(id); }
    public void onAction(int id) { onOption(id); }
    public void onOption(int id) { handleAction(id); }
    /**
     * With no override a click does nothing, and the screen stays open and waits again.
     */
    public void handleAction(int id) {
    }
}
