/*
 * Attaches or detaches the screen's shared BannerClickHandler on the tile views, the link label
 * and the ticker text. With b true, only tiles whose TelopScreen.buttonGrid entry is nonzero get
 * the handler. With b false, every tile, the label and the ticker get null. Loop bounds come from
 * tileViews, so buttonGrid must have at least as many rows and columns.
 */
package app.autocharge;

public final class ClickListenerBinder implements Runnable {
	public final TelopScreen o;
	public final boolean b;

	public ClickListenerBinder(final TelopScreen o, final boolean b) {
		super();
		this.o = o;
		this.b = b;
	}

	@Override
	public final void run() {
		final TelopScreen o = this.o;
		final BannerClickHandler ad = o.clickHandler;
		final int l0 = o.tileViews.length;
		for (int k = 0; k < l0; k++) {
			final int l = o.tileViews[k].length;
			for (int j = 0; j < l; j++) {
				if (this.b) {
					// In attach mode, tiles whose grid value is 0 are left untouched.
					if (TelopScreen.buttonGrid[k][j] != 0) {
						o.tileViews[k][j].setOnClickListener(ad);
					}
				} else {
					o.tileViews[k][j].setOnClickListener(null);
				}
			}
		}
		//リンクとマーキーのクリックイベントの設定
		o.label.setOnClickListener(this.b ? ad : null);
		o.telopText.setOnClickListener(this.b ? ad : null);
	}
}
