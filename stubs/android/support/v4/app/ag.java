/* Stand-in for the support library's notification helper, under the name the app calls; hands on to Notification.Builder. */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builds a notification by passing the icon, title, text and tap intent to Notification.Builder.
 */
public class ag {
   public static class e {
      private final Notification.Builder builder;

      public e(Context context) {
         builder = new Notification.Builder(context);
      }

      public e a(int icon) {
         builder.setSmallIcon(icon);
         return this;
      }

      public e a(CharSequence title) {
         builder.setContentTitle(title);
         return this;
      }

      public e b(CharSequence text) {
         builder.setContentText(text);
         return this;
      }

      public e a(PendingIntent intent) {
         builder.setContentIntent(intent);
         return this;
      }

      public Notification c() {
         return builder.build();
      }
   }
}
