/*
 * Converts an HTML string to styled Spanned text in Android's legacy HTML mode.
 */
package html;

import android.text.Html;
import android.text.Spanned;

public abstract class HtmlUtils {
	public static Spanned toSpanned(String strHtml){
		// HTMLタグを変換して解釈
		return Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY);

	}
}
