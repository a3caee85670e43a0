package app.input;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import waon.app.R;

public final class UnhandledKeyDispatcher {

    public SparseArray tags;

    public WeakHashMap listenerMap;

    public WeakReference focusRef;

    public static final ArrayList keyListeners =
            new ArrayList<>();

    /**
     * Descends only through views present in listenerMap, visiting children from last to first,
     * before checking the view itself: the first view whose listener takes the event is returned.
     * Returns null when the map is unset or does not contain the view, or no listener takes it.
     */
    public final View findUnhandledKeyView(View view, KeyEvent event) {
        WeakHashMap map = listenerMap;
        if (map != null && map.containsKey(view)) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    View result = findUnhandledKeyView(child, event);
                    if (result != null) return result;
                }
            }

            ArrayList listeners =
                    (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
            if (listeners != null) {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (((View.OnUnhandledKeyEventListener) listeners.get(i)).onUnhandledKeyEvent(view, event)) {
                        return view;
                    }
                }
            }
        }
        return null;
    }
}
