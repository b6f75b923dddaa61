/*
 * Wraps one interstitial for MainActivity. The constructor stores the shared preferences in a
 * static field, reads the per-network weights and starts a first load. isInterstitialReady
 * requires both a positive weight and a loaded ad. showInterstitial records the show time before
 * showing, and the close callback clears the showing flag and then calls
 * MainActivity.onAdFinished. The activity passed in must be a MainActivity, or the cast in that
 * callback fails.
 */
package com.free.vpn.proxy.unblock.vpnfreeeasy.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.free.vpn.proxy.unblock.vpnfreeeasy.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** The connect interstitial, from the interstitial networks that the login's weights allow. */
public class AdHelper {
   /** The interstitial networks served: one, the ad SDK that MainActivity uses too. */
   public static final int networkCount = 1;
   /**
    * Static, so it is shared by every instance. Index i holds the value stored under "adWeight" +
    * i.
    */
   private static final int[] adWeights = new int[networkCount];
   /**
    * Set by each constructor. Calling loadAdWeights before any AdHelper exists reaches a null
    * field.
    */
   private static SharedPreferences prefs;
   private final InterstitialAd interstitial;
   private boolean showing;

   public AdHelper(final Activity activity, String adUnitId) {
      prefs = activity.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE);
      loadAdWeights();
      interstitial = new InterstitialAd(activity);
      interstitial.setAdUnitId(adUnitId);
      interstitial.setAdListener(new AdListener() {
         @Override
         public void onAdClosed() {
            // Cleared before control returns to MainActivity, so onBackPressed stops taking the
            // Back key from then on.
            showing = false;
            ((MainActivity) activity).onAdFinished();
         }
      });
      reloadInterstitial();
   }

   /** Reads the weights that the login stored; a network of weight 0 serves no interstitial. */
   public static void loadAdWeights() {
      for (int i = 0; i < networkCount; i++) {
         // A missing key counts as weight 1, so the network serves until a login stores a weight
         // of 0.
         adWeights[i] = prefs.getInt("adWeight" + i, 1);
      }
   }

   public boolean isInterstitialReady() {
      return adWeights[0] > 0 && interstitial.isLoaded();
   }

   public void showInterstitial() {
      // the clock that MainActivity.tryShowInterstitial reads
      Time now = new Time();
      now.setToNow();
      // commit writes synchronously, so the time is stored before show runs the stub's close
      // callback.
      prefs.edit().putLong("interstitialLastShow", now.toMillis(true)).commit();
      showing = true;
      interstitial.show();
   }

   public void reloadInterstitial() {
      // Skips the request while an ad is held, so repeated calls never replace a loaded ad.
      if (!interstitial.isLoaded()) {
         interstitial.loadAd(new AdRequest.Builder().build());
      }
   }

   /** Takes the Back key while the interstitial shows. */
   public boolean onBackPressed() {
      return showing;
   }

   // The ad SDK needs nothing at these points of the activity's life.
   public void onStart() {
   }

   public void onStop() {
   }

   public void onPause() {
   }

   public void onResume() {
   }

   public void onDestroy() {
   }
}
