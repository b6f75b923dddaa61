package com.google.android.gms.ads;

/** Plain stand-in for the Google Mobile Ads listener. */
public abstract class AdListener {
   public void onAdLoaded() {
   }

   public void onAdClosed() {
   }
}
