/* Plain stand-in for the Google Mobile Ads banner: a view that shows its ad unit once loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView here; the real banner is a ViewGroup.
 */
public class AdView extends TextView {
   private String adUnitId;

   public AdView(Context context) {
      super(context);
   }

   public void setAdUnitId(String adUnitId) {
      this.adUnitId = adUnitId;
   }

   public void setAdSize(AdSize size) {
   }

   public void loadAd(AdRequest request) {
      setText("Ad: " + adUnitId);
   }

   public void pause() {
   }

   public void resume() {
   }

   public void destroy() {
   }
}
