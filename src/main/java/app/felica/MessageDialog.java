/*
 * Shows a dialog screen in one of two forms, chosen by mode. Mode 100 maps a message id to an
 * image id, optionally draws a header, and sets menu items and button labels. Every other mode
 * shows the given text, split on literal backslash-n sequences, with buttons placed below it. The
 * static lastAreaId is shared by all instances: when it is non-empty each new dialog draws it as a
 * header, and onButtonClick sets it after opening the auto-charge screen. Outside mode 100 the
 * user's choice is left in confirmed before the dialog goes back.
 */
package app.felica;

import waon.app.App;

public final class MessageDialog extends BaseScreen {
    /**
     * Shared across all dialogs; when it is empty, no header is drawn.
     */
    public static String lastAreaId = "";
    public final int mode;
    public boolean closable;
    /**
     * Outside mode 100, button 1 sets this to true and button 2 sets it to false. Otherwise it
     * stays false.
     */
    public boolean confirmed;

    public MessageDialog(final int mode, final String s) {
        super("Dialog" + s);
        this.confirmed = false;
        this.closable = true;
        this.mode = mode;
        if (mode == 100) {
            // Only the KMG802 id turns this on. That adds menu item 1 and moves focus to it.
            boolean hasSubLabel = false;
            String imageId = "";
            if (s == "KMG802") {
                imageId = "KDFS82";
                hasSubLabel = true;
            }
            if (s == "KMG202") {
                imageId = "KDFS22";
            }
            if (s == "KMG506") {
                imageId = "KDFS56";
            }
            if (s == "KMG511") {
                imageId = "KDFS5B";
            }
            if (s == "KMG512") {
                imageId = "KDFS5D";
            }
            if (s == "KMG525") {
                imageId = "KDFS56";
            }
            if (s == "KMG602") {
                imageId = "KDFS62";
            }
            if (s == "KMGA02") {
                imageId = "KDFSA2";
            }
            if (s == "KMG903") {
                imageId = "KDFS93";
            }
            if (s == "KMGB02") {
                imageId = "KDFSB2";
            }
            if (s == "KMGB12") {
                imageId = "KDFSBC";
            }
            if (s == "KMGC02") {
                imageId = "KDFSC2";
            }
            if (s == "KMGC12") {
                imageId = "KDFSC2";
            }
            if (s == "KMG712") {
                imageId = "KDFS7C";
            }
            if (s == "KMG721") {
                imageId = "KDFS7L";
            }
            if (s == "KMG402") {
                imageId = "KDFS42";
            }
            // The two KMG101 ids make the dialog non-closable, so button 0 exits the app instead
            // of going home.
            if (s == "KMG101") {
                this.closable = false;
                imageId = "KDFS11";
            }
            if (s == "KMG101_CANCEL") {
                this.closable = false;
                imageId = "KDFSZ7";
            }
            if (s == "KMGW01") {
                imageId = "KDFSW2";
            }
            if (s == "KMGL02") {
                imageId = "KDFSL2";
            }
            // The header height is passed to addImage so the image starts below the header.
            int areaHeight = 0;
            if (lastAreaId.length() > 0) {
                areaHeight = this.drawHeader(lastAreaId);
            }
            this.addImage(areaHeight, imageId);
            if (!hasSubLabel) {
                this.focusId = 0;
            } else {
                this.setMenuItem(1, "KDFM89");
                this.focusId = 1;
            }
            if (this.closable) {
                this.setMenuItem(0, "KDFM00");
                this.setButtonLabels("\uff92\uff86\uff6d\uff70", "");
            } else {
                this.setMenuItem(0, "KDFM0L");
                this.setButtonLabels("", "終了");
            }
        } else {
            this.focusId = 1;
            this.setButtonLabels("", "");
            final int halfWidth = this.getContentWidth() / 2;
            int areaHeight = 0;
            String text = "";
            if (lastAreaId.length() > 0) {
                areaHeight = this.drawHeader(lastAreaId);
            }
            // Worked example: for the input A\nB, where backslash and n are two characters, the
            // first pass finds index 1 and appends "A", and start becomes 3. The second pass
            // appends a CRLF, finds no further sequence and appends "B".
            final int length = s.length();
            int index;
            // Turns literal "\n" sequences into line breaks.
            for (int start = 0; start < length; start = index + 2) {
                index = s.indexOf("\\n", start);
                if (start > 0) {
                    text += "\r\n";
                }
                if (index == -1) {
                    text += s.substring(start);
                    break;
                }
                text += s.substring(start, index);
            }
            // Buttons start 25 pixels below the drawn text, and the text itself starts below the
            // header.
            final int top = areaHeight + this.drawText(0, text, 0, areaHeight) + 25;
            if (mode != 2) {
                switch (mode) {
                    default: {
                        this.addButton(1, "KDFCZ0", halfWidth, top);
                        break;
                    }
                    case 17: {
                        // Mode 17 does not call addButton here. It posts a builder that adds a
                        // single button row on the UI thread.
                        BaseScreen.runOnUi(new ContentViewBuilder(this, top, 0));
                        break;
                    }
                    case 18: {
                        this.setMenuItem(1, "KDFM0I");
                        break;
                    }
                }
            } else {
                // Mode 2 places a second button 25 below the first, using the height returned by
                // the first addButton.
                final int blockHeight = this.addButton(1, "KDFCZ0", halfWidth, top);
                this.addButton(2, "KDFCZ3", halfWidth, blockHeight + top + 25);
            }
        }
    }

    @Override
    public final void onButtonClick(final int button) {
        // In mode 100, button 0 leaves the dialog and button 1 opens the auto-charge screen; any
        // other button does nothing.
        if (this.mode == 100) {
            if (button == 0) {
                if (this.closable) {
                    this.goHome();
                } else {
                    App.exitApp();
                }
            }
            if (button == 1) {
                androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGA00");
                // This is set after opening the screen, so the next dialog constructed draws this
                // header.
                MessageDialog.lastAreaId = "KDFBZ5";
            }
        } else {
            // In the other modes any button closes the dialog. Buttons other than 1 and 2 leave
            // confirmed unchanged.
            if (button == 1) {
                this.confirmed = true;
            }
            if (button == 2) {
                this.confirmed = false;
            }
            this.goBack();
        }
    }
}
