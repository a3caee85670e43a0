/*
 * Platform back-animation callback that hands a completed back gesture to its PredictiveBackInput;
 * the progress callbacks keep the interface defaults.
 */
package app.navigation;

import android.window.OnBackAnimationCallback;

public final class AnimatedBackCallback implements OnBackAnimationCallback {

    public final PredictiveBackInput input;

    public AnimatedBackCallback(PredictiveBackInput input) {
        this.input = input;
    }

    @Override
    public void onBackInvoked() {
        input.handleBack();
    }
}
