/*
 * Builds and shows a BaseScreen's view tree in stages, picked by mode. Mode 0 creates the header,
 * body and footer LinearLayouts. Mode 1 puts them under a white RelativeLayout root with the body
 * inside a ScrollView below the header. Mode 2 installs that root in App.rootLayout, sets focus
 * and starts any animation. Any other mode empties the view registries. Mode 1 uses the layouts
 * from mode 0, and mode 2 uses the root from mode 1, so the stages must run in order.
 */
package app.felica;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import waon.app.App;
import waon.app.R;

// ScreenUpdateTask.java -- BaseScreen の UI 操作を UI スレッドで実行する Runnable。
// mode 0:コンポーネント初期化 1:ルートレイアウト構築 2:画面描画 その他:ビューリストクリア
public final class ScreenUpdateTask implements Runnable {
    public final int mode;
    public final BaseScreen screen;

    public ScreenUpdateTask(BaseScreen target, int mode) {
        this.mode = mode;
        this.screen = target;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: // initComponents
            screen.header = new LinearLayout(App.instance);
            // Mode 1 uses id 1001 in its RelativeLayout.BELOW rule, so both places must change
            // together.
            screen.header.setId(1001);
            screen.header.setLayoutParams(BaseScreen.FILL_PARAMS);
            screen.header.setOrientation(LinearLayout.VERTICAL);

            screen.body = new LinearLayout(App.instance);
            screen.body.setLayoutParams(BaseScreen.FILL_PARAMS);
            screen.body.setOrientation(LinearLayout.VERTICAL);
            // This first spacer is what the body's measured-height test in mode 1 compares against
            // 5.
            screen.body.addView(BaseScreen.spacer(5));

            screen.footer = new LinearLayout(App.instance);
            screen.footer.setLayoutParams(BaseScreen.FILL_PARAMS);
            screen.footer.setOrientation(LinearLayout.VERTICAL);
            // With splitting disabled, a touch is not divided among several children, so two
            // buttons cannot be pressed at once by separate fingers.
            screen.body.setMotionEventSplittingEnabled(false);
            screen.footer.setMotionEventSplittingEnabled(false);
            break;
        case 1: // buildLayout
        {
            screen.root = new RelativeLayout(App.instance);
            screen.root.setLayoutParams(BaseScreen.ROOT_PARAMS);
            screen.root.setBackgroundColor(Color.WHITE);
            screen.root.addView(screen.header, BaseScreen.FILL_PARAMS);

            // 初期フォーカス用の 1x1 ビュー
            View v = new TextView(App.instance);
            // This view, id 0x1388, takes focus in mode 2 when no registered view matches focusId.
            // Its left and right focus targets point back to itself.
            v.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            v.setVisibility(View.VISIBLE);
            v.setId( 0x1388 );
            v.setNextFocusUpId(0);
            v.setNextFocusDownId(0);
            v.setNextFocusLeftId(v.getId());
            v.setNextFocusRightId(v.getId());
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            screen.focusId = 0x1388;
            screen.root.addView(v);

            // 充填スペーサー
            if (BaseScreen.measureHeight(screen.body) > 5) {
                // The extra 20 spacer is only added when the body holds more than its initial
                // spacer.
                screen.body.addView(BaseScreen.spacer(20));
            }
            // This filler pushes the footer to the bottom of the visible area. For example, with a
            // screen height of 1280, a header of 200, a body of 600 and a footer of 300,
            // fillHeight is 1080 and contentHeight is 900, so a 180 spacer is added. If the
            // content is already taller, no filler is added and the view scrolls.
            int fillHeight = BaseScreen.screenHeight() - BaseScreen.measureHeight(screen.header);
            int contentHeight = BaseScreen.measureHeight(screen.body) + BaseScreen.measureHeight(screen.footer);
            if (fillHeight > contentHeight) {
                screen.body.addView(BaseScreen.spacer(fillHeight - contentHeight));
            }

            // The footer goes last, after any filler, so it ends up below the body content.
            screen.body.addView(screen.footer);

            // ルート要素作成
            ScrollView scrollView = (ScrollView) App.instance.getLayoutInflater().inflate(R.layout.waon_scroll_view_lightblue, null);
            // A ScrollView holds only one child, so whatever the inflated layout contains is
            // dropped before the body is added.
            scrollView.removeAllViews();
            scrollView.addView(screen.body, BaseScreen.ROOT_PARAMS);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(BaseScreen.ROOT_PARAMS);
            lp.addRule(RelativeLayout.BELOW, 1001);
            screen.root.addView(scrollView, lp);
            break;
        }
        case 2: // draw
        {
            App.rootLayout.removeAllViews();
            App.rootLayout.addView(screen.root);

            // A registered focusId is focused in touch mode. Otherwise focus falls back to the 1x1
            // view, which is looked up through rootLayout and may be missing.
            if (screen.viewsById.containsKey(screen.focusId)) {
                View focusView = (View) screen.viewsById.get(screen.focusId);
                focusView.requestFocusFromTouch();
            } else {
                View v = App.rootLayout.findViewById(0x1388);
                if (v != null) {
                    v.requestFocus();
                }
            }

            // アニメーション始動
            if (BaseScreen.animation != null) {
                BaseScreen.animation.start();
            }
            App.instance.getWindow().setSoftInputMode(131088);
            break;
        }
        default: // clearAll — コンポーネント全体リセット
        {
            // Each Spinner's adapter is cast to ArrayAdapter and emptied before the registries are
            // cleared.
            for (Object o : screen.viewsById.values()) {
                View view = (View) o;
                if (view instanceof Spinner) {
                    ((ArrayAdapter) ((Spinner) view).getAdapter()).clear();
                }
            }
            // viewsById and viewOrder are cleared together, so neither keeps views the other no
            // longer has.
            screen.viewsById.clear();
            screen.viewOrder.clear();
            break;
        }
        }
    }
}
