package androidx.lifecycle;

public final class DialogLauncher {

    public static void showMessage(int mode, String text) {
        m_2.d(mode, text);
    }
}
