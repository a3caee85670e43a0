/*
 * Builds frame animations from bitmaps loaded through ResourceStore and hands all view work to
 * ViewTask runnables posted with BaseScreen.post. The constructor posts step 0, which creates the
 * background layout. Each loadAnimation call then posts step 1, which attaches an ImageView
 * showing frames, and step 2, which shows the layout and starts playback. ViewTask reads and
 * writes this object's layout, imageView, frames and mode fields. In mode 2 it also stores a Timer
 * in the static timer field, which stopTimer cancels.
 */
package app.felica;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;
import java.util.Timer;

import waon.app.App;

public final class SplashAnimation {

	public RelativeLayout layout = null;
    public ImageView imageView = null;
    public AnimationDrawable frames = null;
    public AnimationDrawable loopFrames = null;
    /**
     * Last type passed to loadAnimation; ViewTask checks it to decide whether to schedule the
     * timer, and stopTimer acts only when it is 2.
     */
    public int mode;

    /** アイドルアニメーションのフレーム名の接頭辞 */
    public static final String[] idleFrameNames = new String[] {
        "KDFE30", "KDFE31", "KDFE32", "KDFE33", 
    };

    /** モード2のアニメーションのフレーム名の接頭辞 */
    public static final String[] loopFrameNames = new String[] {
        "KDFE20", "KDFE21",
    };

    /** 乱数ジェネレータ */
    public static final Random random = new Random();

    /** モード2で使用するタイマー */
    public static Timer timer = null;

    public SplashAnimation() {
        // The posted step only creates the background layout; nothing shows until loadAnimation
        // posts the attach and start steps, so start must follow construction.
        BaseScreen.post(new ViewTask(this, 0));
    }

    /**
     * 使用済みのアニメーションビットマップを開放します。
     */
    public static void recycleFrames(AnimationDrawable frames) {
        // A null argument is ignored, so the first load can pass the frames field before any
        // animation exists.
        if (frames != null) {
            if (frames.isRunning()) {
                frames.stop();
            }
            for (int i = 0; i < frames.getNumberOfFrames(); i++) {
                Drawable frame = frames.getFrame(i);
                // The cast needs every frame to be a BitmapDrawable, which holds for frames built
                // by loadAnimation.
                Bitmap temp = ((BitmapDrawable) frame).getBitmap();
                if (temp != null) {
                    // Already recycled bitmaps are skipped; once recycled, a bitmap can no longer
                    // be drawn, which is why a running animation is stopped first.
                    if (temp.isRecycled() == false) {
                        temp.recycle();
                    }
                }
            }
        }
        return;
    }

    public final void stop() {
        stopTimer();
    }

    /**
     * タイマーを開放します．
     */
    public final void stopTimer() {
        // Only ViewTask in mode 2 creates the timer, and the field is static and shared by all
        // instances, so other modes leave it untouched.
        if (mode == 2) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
    }

    public final void start(int type) {
        loadAnimation(type);
    }

    /**
     * 指定したモードのアニメーションを読み込み、表示を依頼します．
     * <p>
     * モード0はアイドルアニメーションを乱数で選んで読み込みます．
     * モード2は表示用とループ用の2種類のアニメーションを読み込みます．
     * </p>
     */
    public final void loadAnimation(int type) {

        /* 未使用なアニメーションが残っていれば解放する */
        mode = type;
        // The previous frames are stopped and their bitmaps recycled before the field points to a
        // new AnimationDrawable.
        recycleFrames(this.frames);
        frames = new AnimationDrawable();
        if (type == 0) { /* アイドルアニメーションをリソースから読み込む */
            
            /* アイドルアニメーションの種類乱数決定 */
            int animeNo = random.nextInt(4);
            // nextInt(4) picks one of the four idle prefixes (0 to 3), and 25 frames with
            // two-digit suffixes are loaded. For example, index 2 gives ids KDFE3200 to KDFE3224,
            // at 200 ms each, so 5 s per cycle.
            for (int i = 0; i < 25; i++) {
                final String id = String.format(idleFrameNames[animeNo] + "%02d", i);
                frames.addFrame(new BitmapDrawable(
                	App.instance.getResources(), 
                    ResourceStore.loadBitmap(App.instance, id)
                ), 200);
            }
            // Not one-shot, so the idle animation repeats until it is stopped.
            frames.setOneShot(false);

        } else if (type == 2) {
            /* 1つ目の接頭辞のフレームを表示用に、2つ目の接頭辞のフレームを
            * ループ用の領域へ読み込む。
            */
            for (int i = 0; i < 20; i++) {
                // The display sequence has 20 frames, KDFE2000 to KDFE2019, at 200 ms each, which
                // gives 4 s.
                final String id1 = String.format(loopFrameNames[0] + "%02d", i);
                frames.addFrame(new BitmapDrawable(
                	App.instance.getResources(), 
                    ResourceStore.loadBitmap(App.instance, id1)
                ), 200);
            }
            recycleFrames(loopFrames);
            loopFrames = new AnimationDrawable();
            // The loop animation has 10 frames, KDFE2100 to KDFE2109, each shown for 200 ms.
            for (int i = 0; i < 10; i++) {
                final String id1 = String.format(loopFrameNames[1] + "%02d", i);
                loopFrames.addFrame(new BitmapDrawable(
                    App.instance.getResources(), 
                    ResourceStore.loadBitmap(App.instance, id1)),
                    200);
            }
            loopFrames.setOneShot(false);
        }
        // Posting order matters: step 1 adds the ImageView to the layout made by the constructor's
        // step 0, and step 2 starts the frames that step 1 set as the view's background.
        BaseScreen.post(new ViewTask(this, 1));
        BaseScreen.post(new ViewTask(this, 2));
    }
}
