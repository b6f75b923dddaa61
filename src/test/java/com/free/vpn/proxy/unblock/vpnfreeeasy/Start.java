/*
 * Both hosts the tests and runs the app interactively. main runs the run test through JUnit and
 * exits 0 or 1. run waits for the loading screen to go, then reads standard input, giving each
 * line a second of app work and printing the screen afterwards. launch, until, tap and root are
 * shared with MainActivityTest, and until drives the stub VPN service kept in service.
 */
package com.free.vpn.proxy.unblock.vpnfreeeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * The app's start. Robolectric is the host here and this class does Android's part: it starts the server stand-ins,
 * launches MainActivity, hands on what the app starts (the profile import, the VPN permission, which the user grants,
 * and the VPN service), and prints the screen. Each line on standard input taps the shown view with that text, or
 * "back" presses the Back key.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
   /**
    * Replaced by every launch. It is static so that until and the tests reach the service the
    * activity binds to.
    */
   static OpenVPNService service;

   public static void main(String[] args) {
      // Going through JUnit lets RobolectricTestRunner set up the Android environment that run
      // needs.
      System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
   }

   @Test
   public void run() throws Exception {
      ApiServer.start();
      MainActivity activity = launch().get();
      until(activity, () -> activity.findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
      print(activity);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
         if (line.equals("back")) {
            activity.onBackPressed();
         } else if (!tap(root(activity), line)) {
            System.out.println("nothing shown reads \"" + line + "\"");
         }
         // until returns as soon as its check holds, so this check waits out one second while
         // starts are still handed on.
         long quiet = System.currentTimeMillis() + 1000;
         until(activity, () -> System.currentTimeMillis() > quiet);
         print(activity);
      }
   }

   /** Makes the VPN service ready to bind, and launches MainActivity. */
   static ActivityController<MainActivity> launch() {
      SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock reads today
      Application app = RuntimeEnvironment.getApplication();
      // The stub's onBind returns its binder only for this action. Registering it means the app's
      // bindService receives that binder.
      Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
      service = Robolectric.buildService(OpenVPNService.class, bind).create().get();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(bind));
      return Robolectric.buildActivity(MainActivity.class).setup();
   }

   /** Does Android's part for what the app starts, until done holds or ten seconds pass. */
   static void until(Activity activity, BooleanSupplier done) throws Exception {
      ShadowActivity shadow = shadowOf(activity);
      // Polls every 10 ms. On timeout it returns without failing, so callers assert afterwards.
      for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
         // The import is run as a real activity and its result code passed back. Any other
         // request, such as the VPN permission, is answered RESULT_OK as if granted.
         for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            // An implicit intent has no component, so that is checked first.
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(VPNConfigConverter.class.getName())) {
               Activity converter = Robolectric.buildActivity(VPNConfigConverter.class, started.intent).setup().get();
               shadow.receiveResult(started.intent, shadowOf(converter).getResultCode(), shadowOf(converter).getResultIntent());
            } else {
               shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
            }
         }
         // A start goes straight to the stub's onStartCommand, which begins a Connection thread.
         for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (started.getAction() == null) { // a binding is listed here too, and starts nothing
               service.onStartCommand(started, 0, 1);
            }
         }
         // Advances the main looper by 100 ms, so delayed work posted by the app runs.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      }
   }

   static View root(Activity activity) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // A showing dialog covers the activity, so taps and prints go to it. Only the latest dialog
      // is considered.
      return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
   }

   static boolean tap(View view, String text) {
      // Buttons are TextViews too. The match must be exact, and the first one in depth-first order
      // wins.
      if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
         return view.performClick();
      }
      // The loop condition also guards the cast, so a leaf view ends the loop at once.
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         if (tap(((ViewGroup) view).getChildAt(i), text)) {
            return true;
         }
      }
      return false;
   }

   static void print(Activity activity) {
      System.out.println("----");
      print(root(activity));
      // Drains the started activities. Only implicit ones, such as store or web links, are
      // printed; explicit ones are dropped.
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
         if (started.getComponent() == null) {
            System.out.println("opens: " + started.toUri(0));
         }
      }
   }

   static void print(View view) {
      // Empty texts are skipped, so blank views print nothing.
      if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
         System.out.println(((TextView) view).getText());
      }
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         print(((ViewGroup) view).getChildAt(i));
      }
   }
}
