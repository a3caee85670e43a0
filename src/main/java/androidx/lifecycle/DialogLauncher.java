/*
 * Forwards a message-dialog request, with mode and text unchanged, to AppHelpers.showMessage.
 */
package androidx.lifecycle;

public final class DialogLauncher {

    public static void showMessage(int mode, String text) {
        AppHelpers.showMessage(mode, text);
    }
}
