/* Plain stand-in for the AdColony ad service, under the name the app calls: it sets nothing up. */
package com.adcolony.sdk;

import android.app.Activity;

public class a_2 {
   public static void a(Activity activity, String appId, String zoneId) {
   }
}
