/*
 * Runnable that performs one step of building and showing the splash screen on the SplashAnimation
 * it holds, chosen by mode. Mode 0 creates a full-screen RelativeLayout with a solid background.
 * Mode 1 adds an ImageView that shows owner.frames, scaled to the screen width and centered. Any
 * other mode replaces App.rootLayout's children with that layout and starts the animation. The
 * steps depend on each other, so they must run in the order SplashAnimation posts them.
 */
package app.felica;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import app.autocharge.ScheduledTask;
import waon.app.App;

/**
 * スプラッシュ画面の構築・表示を行う Runnable 実装クラスです．
 * mode = 0 背景のレイアウトを作成します．
 * mode = 1 アニメーション用の ImageView を背景に追加します．
 * それ以外 背景を画面に表示し，アニメーションを開始します．
 */
public final class ViewTask implements Runnable {

    /** 実行時モード */
    public final int mode;

    /** 親コンポーネント */
    public final SplashAnimation owner;

    /**
     * スプラッシュ画面を制御するタスクを構築します．
     */
    public ViewTask(SplashAnimation anime, int type) {
        mode = type;
        owner = anime;
    }

    @Override
    public final void run() {
    	int screenWidth, imageHeight;
    	int animeHeight;
    	Bitmap image;
    	RelativeLayout.LayoutParams params;
    	
        switch (mode) {
        case 0:
            /* 最下層に空のビューを作成する */
            owner.layout = new RelativeLayout(App.instance);
            owner.layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            owner.layout.setBackgroundColor(Color.rgb(124, 206, 245));
            break;
        case 1:
            /* 第1層にアニメーションを追加する */
            owner.imageView = new ImageView(App.instance);
            owner.imageView.setBackground(owner.frames);
            owner.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Keeps the first frame's aspect ratio at full screen width; for example, a width of
            // 1080 with a 720x480 bitmap gives 1080*480/720 = 720, and integer division truncates.
            screenWidth = BaseScreen.screenWidth;
            
            // Only frame 0 is measured, and its size sets the view size for every frame.
            image = ((BitmapDrawable) owner.frames.getFrame(0)).getBitmap();
            imageHeight = image.getHeight();
            animeHeight = (screenWidth * imageHeight) / (image.getWidth());
            params = new RelativeLayout.LayoutParams(screenWidth, animeHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            owner.layout.addView(owner.imageView, params);
            break;
        default:
            /* レイアウトを画面に表示してアニメーションを開始する */
            if (owner.frames.isRunning() == false) {
                // Clearing rootLayout first leaves the splash layout as its only child.
                App.rootLayout.removeAllViews();
                App.rootLayout.addView(owner.layout);
                owner.frames.start();
                if (owner.mode == 2) {
                    // The timer goes into the static SplashAnimation.timer so stopTimer can cancel
                    // it; the 4400 ms delay is 400 ms past the 4 s, 20-frame display sequence that
                    // mode 2 loads.
                    SplashAnimation.timer = new Timer();
                    TimerTask complete = new ScheduledTask(1, this);
                    SplashAnimation.timer.schedule(complete, 4400);
                }
            }
            break;
        }
    }
}
