/* Stand-in for the VPN engine's status hub, under the names the app calls: it tells every listener each state. */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
   public interface e {
      void a(String state, String logMessage, int resId, b level);
   }

   public enum b {
      LEVEL_CONNECTED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_WAITING_FOR_USER_INPUT, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, UNKNOWN_LEVEL
   }

   private static final List<e> listeners = new CopyOnWriteArrayList<>();

   public static void a(e listener) {
      listeners.remove(listener);
      // Unlike ics-openvpn's VpnStatus, which replays the last state to a new listener, this stub
      // sends a new listener nothing until the next update.
      listeners.add(listener);
   }

   public static void b(e listener) {
      listeners.remove(listener);
   }

   public static void a(String state, String logMessage, int resId, b level) {
      for (e listener : listeners) {
         listener.a(state, logMessage, resId, level);
      }
   }

   public static void a(int resId) {
      Log.e("VpnStatus", "error: resource " + resId);
   }
}
