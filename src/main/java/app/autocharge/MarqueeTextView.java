package app.autocharge;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Single-line text view that scrolls its text from right to left in a loop; it reports itself
 * always focused and ignores focus changes, so it never depends on real focus.
 */
public final class MarqueeTextView extends TextView {
	public Scroller scroller;
	public int startOffset;
	public boolean starting;
	public int speedRate;

	public int getSpeedRate() {
		return this.speedRate;
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	public void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		// When a scroll finishes, a new one is started from here, so the text repeats with no
		// timer; starting guards against restarting while a scroll is being set up.
		if (this.scroller != null && this.scroller.isFinished() && ! this.starting) {
			this.startMarquee();
		}
	}

	public void startScrolling() {
		this.startMarquee();
	}

	public void startMarquee() {
		// Scrolling starts one view width to the left of the text, so the text comes in from the
		// right edge.
		this.startOffset = this.getWidth() * -1;
		this.starting = true;

		this.setHorizontallyScrolling(true);

		this.scroller = new Scroller(this.getContext(), new LinearInterpolator());
		this.setScroller(this.scroller);

		final Paint p = this.getPaint();
		final Rect r = new Rect();
		final String t = this.getText().toString();
		p.getTextBounds(t, 0, t.length(), r);

		// With startOffset equal to minus the width this is text width plus view width; for 300 px
		// of text in a 200 px view, distance is 500.
		int distance = r.width() + this.getWidth() - (this.getWidth() + this.startOffset);
		// Duration in ms is distance divided by speedRate hundredths; with distance = 500 and the
		// default rate 3, 500 / 0.03 gives about 16666 ms.
		int durationMs = new Double(distance / (this.speedRate * 0.01)).intValue();

		this.setVisibility(View.VISIBLE);
		this.scroller.startScroll(this.startOffset, 0, distance, 0, durationMs);

		this.starting = false;
	}

	/**
	 * Zero or negative rates are ignored, so the duration division never divides by zero.
	 */
	public void setSpeedRate(final int speedRate) {
		if (speedRate > 0) {
			this.speedRate = speedRate;
		}
	}

	public MarqueeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.speedRate = 3;
		this.startOffset = 0;
		this.starting = true;

		this.setSingleLine();
		this.setEllipsize(null);
		this.setVisibility(View.INVISIBLE);
	}
}
