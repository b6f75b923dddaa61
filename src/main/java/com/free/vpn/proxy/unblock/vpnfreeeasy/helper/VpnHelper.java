/*
 * Gives the app string preferences from the file named MainActivity.prefsName, with an empty
 * string for any missing key. It also sends GET requests to the api_url resource and returns the
 * whole reply body as one string. isValidIp checks dotted server addresses.
 */
package com.free.vpn.proxy.unblock.vpnfreeeasy.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.proxy.unblock.vpnfreeeasy.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreeeasy.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Stored values and the API server's requests. */
public class VpnHelper {
   /** Bounds a request's connect and read, in seconds. */
   public int timeout = 30;
   private final Context context;
   private final SharedPreferences prefs;

   public VpnHelper(Context context) {
      this.context = context;
      prefs = context.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE);
   }

   public String getValue(String key) {
      return prefs.getString(key, "");
   }

   public void setValue(String key, String value) {
      // commit returns only after the write, so a read straight afterwards sees the value.
      prefs.edit().putString(key, value).commit();
   }

   /** Sends params[0] as the action and the rest as its arguments p1, p2, ...; returns the reply's body. */
   public String request(String[] params) throws IOException {
      // Example: {"login", "bob smith"} gives api_url?action=login&p1=bob+smith. Every value is
      // URL-encoded, so spaces become +.
      StringBuilder url = new StringBuilder(context.getString(R.string.api_url)).append("?action=").append(URLEncoder.encode(params[0], "UTF-8"));
      for (int i = 1; i < params.length; i++) {
         url.append("&p").append(i).append('=').append(URLEncoder.encode(params[i], "UTF-8"));
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
      // Seconds times 1000: the default 30 allows 30000 ms to connect and another 30000 ms to
      // read.
      connection.setConnectTimeout(timeout * 1000);
      connection.setReadTimeout(timeout * 1000);
      // getInputStream throws an IOException for an error status such as 404, so only a successful
      // reply yields a body.
      try (InputStream in = connection.getInputStream()) {
         // With the \A delimiter, next() returns the whole stream as one token. An empty body
         // makes next() throw NoSuchElementException rather than IOException.
         return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
      }
   }

   /** True for a dotted IPv4 address. */
   public static boolean isValidIp(String ip) {
      // Each octet takes 0 to 255 with at most one leading zero: 09 and 255 match, while 256 and
      // the three-part 127.0.0 fail. Null gives false.
      return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
   }
}
