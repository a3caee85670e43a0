/*
 * Wraps an Android Pair so that printing it gives first=second, with each side rendered by
 * String.valueOf, so null prints as null.
 */
package app.felica;

import android.util.Pair;

public final class KeyValuePair extends Pair {
   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(String.valueOf(this.first));
      builder.append("=");
      builder.append(String.valueOf(this.second));
      return builder.toString();
   }

   public KeyValuePair(Object first, Object second) {
      super(first, second);
   }
}
