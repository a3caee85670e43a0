package androidx.lifecycle;

import java.util.ArrayList;

import app.autocharge.AutoChargeScreen;
import app.autocharge.WaonScreen;
import app.felica.KeyValuePair;
import app.felica.MessageDialog;

/** Shared helpers for string joins, opening screens and dialogs, and request parameters. */
public final class AppHelpers {

    /**
     * Appends to sb, so anything already in it leads the result: "x" in sb with "a" and "b"
     * returns "xab".
     */
    public static String concat(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /** Shows a message dialog and returns when it is closed. */
    public static void showMessage(int mode, String text) {
        new MessageDialog(mode, text).show();
    }

    public static void openWaonScreen(String screenId) {
        new WaonScreen(screenId).show();
    }

    public static void addParam(String key, String value, ArrayList list) {
        list.add(new KeyValuePair(key, value));
    }

    public static void openAutoChargeScreen(String screenId) {
        new AutoChargeScreen(screenId).show();
    }
}
