package app.felica;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A calendar day taken from the card or from the clock, formatted for the point expiry rows.
 */
public final class CardDate {
	public final Date date;

	public CardDate(Date date) {
		this.date = date;
	}

	/**
	 * Takes a yyyyMMdd text, as formatNow(0) gives it.
	 */
	public CardDate(String yyyyMMdd) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time of day and any leftover fields, so the date lands at
		// midnight of the given day.
		calendar.clear();
		// Calendar months count from 0, so the text's month "03" is set as 2.
		calendar.set(Integer.parseInt(yyyyMMdd.substring(0, 4)), Integer.parseInt(yyyyMMdd.substring(4, 6)) - 1, Integer.parseInt(yyyyMMdd.substring(6, 8)));
		this.date = calendar.getTime();
	}

	public String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.JAPAN).format(date);
	}
}
