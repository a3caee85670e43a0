package app.felica;

/**
 * TradeInfo — 3つの文字列を保持するオブジェクト。
 * display が null の場合は primary を用いる。
 */
public final class TradeInfo {
	public final String primary;
	public final String secondary;
	public final String display;
	public TradeInfo(String primary, String secondary, String display) {
		this.primary   = primary;
		this.secondary = secondary;
		// display is never null unless primary is null too.
		this.display   = display != null ? display : primary; // null時はprimaryフォールバック
	}
}
