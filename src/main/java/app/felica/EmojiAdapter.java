/*
 * Adapter that shows one bitmap per item from the bitmaps list. Each row view is inflated from
 * layoutRes once, reused afterwards, and given the bitmap at its position through its imageView
 * child. bitmaps, inflater and layoutRes have no defaults and are read on every call, so they must
 * be assigned before any view asks this adapter for items.
 */
package app.felica;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import waon.app.R;

public final class EmojiAdapter extends BaseAdapter {
    public List bitmaps;
    public LayoutInflater inflater;
    public int layoutRes;

    @Override
    public final int getCount() {
        return bitmaps.size();
    }

    @Override
    public final Object getItem(int position) {
        // Items expose no object or stable id; EmojiClickListener looks taps up by position in its
        // own lists instead.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Bitmap bitmap = (Bitmap) bitmaps.get(position);
        // Inflate only when no recycled view is supplied; otherwise the old view is refilled with
        // this position's bitmap.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        imageView.setImageBitmap(bitmap);
        return convertView;
    }
}
