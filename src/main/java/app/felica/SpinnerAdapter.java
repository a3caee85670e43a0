/*
 * Spinner adapter over TradeInfo items. It shows item.primary in the closed spinner and
 * item.display in the drop-down list. Each view is a single TextView, reused from convertView when
 * one is supplied, or else inflated from the layout that fits.
 */
package app.felica;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import waon.app.R;

public final class SpinnerAdapter extends ArrayAdapter {
    public final LayoutInflater inflater;

    public SpinnerAdapter(Context context, ArrayList items) {
        // Both render methods are overridden, so this layout id matters to the base class only;
        // getView inflates the same layout itself.
        super(context, R.layout.waon_simple_spinner_item, items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView != null) {
            // The cast holds only because every view this adapter inflates has a TextView as its
            // root.
            textView = (TextView) convertView;
        } else {
            textView = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        // Items must be TradeInfo; any other element type throws ClassCastException here.
        TradeInfo item = (TradeInfo) getItem(position);
        if (item != null) {
            textView.setText(item.display);
        }
        return textView;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView != null) {
            textView = (TextView) convertView;
        } else {
            // The closed spinner uses the app's own item layout, while the drop-down list above
            // uses the platform's dropdown item layout.
            textView = (TextView) inflater.inflate(R.layout.waon_simple_spinner_item, parent, false);
        }
        TradeInfo item = (TradeInfo) getItem(position);
        if (item != null) {
            textView.setText(item.primary);
        }
        return textView;
    }
}
