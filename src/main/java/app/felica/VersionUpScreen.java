/*
 * Shows the version-up screen and installs configuration data for five setting keys. showVersionUp
 * builds the screen, and onButtonClick turns button 1 into App.launchIntent(2) and button 0 into
 * App.exitApp. applyValues takes exactly five strings, may run a SplashAnimation, and passes each
 * string to applyConfig in SETTING_KEYS order. When a key's stored area version changes, it asks
 * any TelopScreen instance to reload that key's bitmaps. applyConfig parses one string, checks the
 * result code and the data, and writes valid area data through ResourceStore.
 */
package app.felica;

import app.autocharge.TelopScreen;
import waon.app.App;

public final class VersionUpScreen extends BaseScreen {

    /**
     * Both messages are looked up once, when the class is initialised.
     */
    public static final String errorMessage = ResourceStore.getLabel("MSG_KMMZ2T");
    public static final String invalidMessage = ResourceStore.getLabel("MSG_KMMZ3M");

    /**
     * Index i of the values passed to applyValues is stored under SETTING_KEYS[i], and keys are
     * processed in this order.
     */
    public static final int[] SETTING_KEYS = {1, 2, 3, 4, 5};

    public VersionUpScreen(String title) {
        super(title);
    }

    public static void showVersionUp(){
        VersionUpScreen screen = new VersionUpScreen("VerUp");

        // The button sits 50 below the value addImage returns, horizontally at half the screen
        // width.
        int ypos = screen.addImage(0, "KDFSZV") + 50;
        screen.addButton(1, "KDFCZ6", screen.getWidth() / 2, ypos);

        screen.addButton(0, "KDFM0L");

        // This matches the id of the first button, so the draw step can give it focus if it is
        // registered under 1.
        screen.focusId = 1;

        // 終了ボタン
        screen.setButtonLabels("", "終了");

        screen.build();
        System.gc();
    }

    @Override
    public final void onButtonClick(int i) {
        // Two separate ifs, not else-if. Only ids 1 and 0 do anything, and any other id is
        // ignored.
        if(i == 1)
            App.launchIntent(2, null);
        if(i == 0)
            App.exitApp();
    }

    /**
     * Returns true without changing anything when the string is null or blank. It returns false
     * after showing a message when the parse result is non-zero, the data is null or empty, the
     * data fails isValidAreaFile, or any exception is thrown.
     */
    public static boolean applyConfig(int settingKey, String configString) {
        String failMsg = errorMessage;
        if(configString != null) {
            try {
                if(configString.trim().length() > 0) {
                    androidx.lifecycle.CenterClient parser = new androidx.lifecycle.CenterClient();
                    int result = parser.get(configString);
                    // The result is stored even when it is 0.
                    WaonTransaction.lastResult = result;
                    byte[] areaData = (byte[]) parser.data;
                    if(result != 0) {
                        // Clearing the message first keeps an earlier message from showing again.
                        // If loadResultMessage sets nothing, an empty message is shown.
                        WaonTransaction.errorMessage = null;
                        WaonTransaction.loadResultMessage(result);
                        if(WaonTransaction.errorMessage == null)
                            WaonTransaction.errorMessage = "";
                        new MessageDialog(10, WaonTransaction.errorMessage).show();
                        return false;
                    }
                    if(areaData == null) {
                        new MessageDialog(10, failMsg).show();
                        return false;
                    }
                    if(areaData.length <= 0) {
                        new MessageDialog(10, failMsg).show();
                        return false;
                    }
                    if(!ResourceStore.isValidAreaFile(areaData)) {
                        new MessageDialog(10, invalidMessage).show();
                        return false;
                    }
                    // The file is written before indexImages runs for the same key.
                    ResourceStore.writeFile(App.instance, settingKey, areaData);
                    ResourceStore.indexImages(App.instance, settingKey);
                }
            } catch(Exception e) {
                androidx.lifecycle.AppHelpers.showMessage(10, failMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when there are not exactly five values, at the first applyConfig failure, or
     * on any exception. Keys processed before a failure keep their new data. The finally block
     * stops any animation on every path.
     */
    public static boolean applyValues(String[] configValues, boolean animated) {
        SplashAnimation animation = null;
        try {
            if(5 != configValues.length) {
                new MessageDialog(10, errorMessage).show();
                return false;
            }
            if(animated) {
                // The animation only runs when at least one of the five values is non-empty, since
                // null or blank values change nothing.
                boolean hasChanges = false;
                for(int i = 0; i < 5; i++) {
                    String value = configValues[i];
                    if(value != null && value.length() > 0)
                        hasChanges = true;
                }
                if(hasChanges) {
                    animation = new SplashAnimation();
                    animation.loadAnimation(0);
                }
            }
            for(int i = 0; i < 5; i++) {
                // The version is read before applyConfig, so the comparison below can detect a
                // changed file. If this version is null, calling equals on it throws, and the
                // catch turns that into false.
                var prevVersion = ResourceStore.getAreaVersion(App.instance, SETTING_KEYS[i]);
                if(!applyConfig(SETTING_KEYS[i], configValues[i]))
                    return false;
                // 前のファイルと内容が異なっていれば
                if(!prevVersion.equals(ResourceStore.getAreaVersion(App.instance, SETTING_KEYS[i]))) {
                    // If no TelopScreen instance exists, the changed key's bitmaps are not
                    // reloaded here.
                    TelopScreen telop = TelopScreen.instance;
                    if(telop != null)
                        telop.loadBitmaps(SETTING_KEYS[i]);
                }
            }
            return true;
        } catch(Exception e) {
            return false;
        } finally {
            if(animation != null)
                animation.stopTimer();
        }
    }
}
