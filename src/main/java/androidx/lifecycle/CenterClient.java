package androidx.lifecycle;

import android.content.Context;
import android.util.Pair;

import com.felicanetworks.mfc.FelicaEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.WaonTransaction;
import waon.app.App;
import waon.app.WidgetApp;

/**
 * Three roles in one class. As an HTTP client get and post (a form in MS932) return 0 with the
 * body in data, or -2 I/O failure, -6 timeout, -7 a status other than 200, -8 a bad URL or encoding,
 * -9 anything else (the codes WaonTransaction.setErrorMessageByCode maps). Built with a wait lock
 * it is the listener of the FeliCa activation. For the widget, data holds the Context and
 * successIsOld, failedRecently and checkNotice decide and run the center check.
 */
public final class CenterClient implements FelicaEventListener {
   public Object data;
   private final Object waitLock;

   public CenterClient() {
      // With no wait lock, only the HTTP and widget roles work; finished and errorOccurred would
      // throw NullPointerException when synchronizing on null.
      this(null);
   }

   public CenterClient(Object waitLock) {
      this.waitLock = waitLock;
   }

   public final int get(String url) {
      // GET uses the TIMEOUT_POST definition as both its connect timeout and its read timeout.
      return exchange(url, null, ResourceStore.getDefinitionInt(App.instance, "TIMEOUT_POST"));
   }

   /** Parameters are KeyValuePairs; a null value is left out. */
   public final int post(String url, ArrayList params, int timeoutMs) {
      StringBuilder form = new StringBuilder();
      try {
         for (Object param : params) {
            // Each element must be a Pair; any other type throws a ClassCastException, which is
            // not caught here.
            Pair pair = (Pair) param;
            if (pair.second == null) {
               continue;
            }
            // The separator goes only between kept pairs: (a,1), (b,null), (c,2) gives "a=1&c=2"
            // with no stray '&'.
            if (form.length() > 0) {
               form.append('&');
            }
            form.append(URLEncoder.encode(String.valueOf(pair.first), "MS932")).append('=')
                  .append(URLEncoder.encode(String.valueOf(pair.second), "MS932"));
         }
      } catch (UnsupportedEncodingException e) {
         return -8;
      }
      // URLEncoder output is ASCII only, so the default charset used by getBytes leaves the bytes
      // unchanged.
      return exchange(url, form.toString().getBytes(), timeoutMs);
   }

   private int exchange(String url, byte[] form, int timeoutMs) {
      // Cleared first, so a failure never leaves the previous body in data.
      data = null;
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
         connection.setConnectTimeout(timeoutMs);
         connection.setReadTimeout(timeoutMs);
         if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form);
            out.close();
         }
         // Any status other than 200, including other 2xx codes, counts as -7.
         if (connection.getResponseCode() != 200) {
            connection.disconnect();
            return -7;
         }
         InputStream in = connection.getInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         // Reads to the end of the stream, so the whole body is held in memory.
         for (int count; (count = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, count);
         }
         in.close();
         data = body.toByteArray();
         return 0;
      } catch (SocketTimeoutException e) {
         return -6;
      } catch (MalformedURLException e) {
         return -8;
      } catch (IOException e) {
         return -2;
      } catch (RuntimeException e) {
         return -9;
      }
   }

   /** Activation succeeded: FelicaCard counts its first user and the waiting activate() wakes. */
   @Override
   public final void finished() {
      // The status fields are set under the same lock before notify, so the woken waiter reads
      // them.
      synchronized (waitLock) {
         FelicaCard.lastStatus = 0;
         FelicaCard.activeUsers = 1;
         FelicaCard.activationDone = true;
         waitLock.notify();
      }
   }

   /** The error id is the status activate() returns (3, 4, 5, 6, 8 pick the message shown). */
   @Override
   public final void errorOccurred(int id, String message) {
      synchronized (waitLock) {
         // activeUsers is left untouched on failure; only finished() sets it.
         FelicaCard.lastStatus = id;
         FelicaCard.activationDone = true;
         waitLock.notify();
      }
   }

   /** True while the last failed center check is more recent than WGT_SCHED_TERM_SEC_FAIL. */
   public final boolean failedRecently() {
      // A stamp that cannot be parsed gives Long.MAX_VALUE, so this is false.
      return secondsSince("CNT_ACCSESS_FAIL_DATE") < WidgetApp.failTermSeconds;
   }

   /** True when the last successful center check is at least WGT_SCHED_TERM_SEC_SCCSESS old. */
   public final boolean successIsOld() {
      // A stamp that cannot be parsed gives Long.MAX_VALUE, so this is true.
      return secondsSince("CNT_ACCSESS_SUCCESS_DATE") >= WidgetApp.successTermSeconds;
   }

   /**
    * Asks the center (32110) what can be downloaded and records it: 1 when the value or the points
    * reach their download unit, 2 when not, 3 when the inquiry fails. Within
    * WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS of the last success the recorded flag answers instead.
    */
   public final int checkNotice() {
      // data must hold the Context here; get and post overwrite data, so one instance cannot serve
      // both roles at once.
      Context context = (Context) data;
      if (secondsSince("CNT_ACCSESS_SUCCESS_DATE") < WidgetApp.centerTapLimitSeconds) {
         // Only "1" counts as a notice; any other text, including null, gives 2.
         return "1".equals(ResourceStore.getWorkAreaText(context, "CNT_WAON_NOTICE_FLG")) ? 1 : 2;
      }
      if (WaonTransaction.inquireStatus(new ScreenState()) != 0) {
         return 3;
      }
      Hashtable reply = WaonTransaction.savedResponse;
      // A missing or non-numeric field throws NumberFormatException out of checkNotice.
      int value = Integer.parseInt((String) reply.get("dl_enable_point_1"));
      int points = Integer.parseInt((String) reply.get("dl_enable_point_0"));
      // && binds tighter than ||. The > 0 tests keep a unit of 0 from raising a notice when
      // nothing can be downloaded.
      boolean notice = value > 0 && value >= WidgetApp.dlValueUnit || points > 0 && points >= WidgetApp.dlPointUnit;
      ResourceStore.writeWorkArea(context, "CNT_WAON_NOTICE_FLG", notice ? "1" : "0");
      // The flag and stamp are written only after a successful inquiry, so a result of 3 keeps the
      // last recorded ones.
      ResourceStore.writeWorkArea(context, "CNT_ACCSESS_SUCCESS_DATE", InputValidator.formatNow(1));
      return notice ? 1 : 2;
   }

   /** A stamp never written ("00000000000000") counts as long ago. */
   private long secondsSince(String workAreaId) {
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
      // Not lenient, so an impossible field such as month 00 throws ParseException instead of
      // rolling over.
      format.setLenient(false);
      try {
         String stamp = ResourceStore.getWorkAreaText((Context) data, workAreaId);
         // Whole seconds, truncated: a stamp 90.5 s old gives 90. A stamp in the future gives a
         // negative number.
         return (format.parse(InputValidator.formatNow(1)).getTime() - format.parse(stamp).getTime()) / 1000;
      } catch (ParseException e) {
         return Long.MAX_VALUE;
      }
   }
}
