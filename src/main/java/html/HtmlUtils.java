package html;

import android.text.Html;
import android.text.Spanned;

public abstract class HtmlUtils {
	/**
	 * Flag 0 is Html.FROM_HTML_MODE_LEGACY.
	 */
	public static Spanned toSpanned(String strHtml){
		// HTMLタグを変換して解釈
		Spanned spStr = Html.fromHtml(strHtml, 0);
		return spStr;
	}
}
