/*
 * Takes the browser's return link, keeps any trade_auth_code value for App, flags the return so
 * App.onRestart resumes its flow, and finishes once the launched App returns.
 */
package waon.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BrowserHook extends Activity {

    public static boolean browserOpened;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getDataString();
        if (url != null) {
            // trade_auth_code= 以降を認証コードとして保持する
            int startIndex = url.indexOf("trade_auth_code=");
            if (startIndex > 0) {
                // 16 is the length of "trade_auth_code=", so everything after it, including any
                // later parameters, becomes the code.
                startIndex += 16;
                App.authCode = url.substring(startIndex);
            }
        }
        browserOpened = true;
        startActivityForResult(new Intent(this, App.class), 0);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }
}
