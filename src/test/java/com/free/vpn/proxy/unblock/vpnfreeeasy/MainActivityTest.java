package com.free.vpn.proxy.unblock.vpnfreeeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.h;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   /**
    * The market Uri that the rate dialog, the share layout and the New version entry are all
    * expected to open.
    */
   static final String store = "market://details?id=com.free.vpn.proxy.unblock.vpnfreeeasy";
   Context app = RuntimeEnvironment.getApplication();
   /**
    * The same file that VpnHelper and AdHelper use, so tests seed and read the app's stored state
    * directly.
    */
   SharedPreferences prefs = app.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE);
   /**
    * Set by launch. Only the most recent controller is torn down.
    */
   ActivityController<MainActivity> controller;
   MainActivity activity;

   @Before
   public void setUp() throws Exception {
      ApiServer.start();
      // no share prompt and no connect ad, unless a test asks for them
      ApiServer.settings.setProperty("data.shareProb", "0");
      ApiServer.settings.setProperty("data.connectAdProb", "0");
   }

   @After
   public void tearDown() {
      // Stops the stub's connection thread between tests. Start.service is replaced by every
      // launch, so this reaches the latest one.
      if (Start.service.e() != null) {
         Start.service.e().a();
      }
      controller.pause().stop().destroy();
   }

   /** An account that the API server knows, stored as the app's own. */
   String account() {
      // A UUID without its dashes is 32 hex characters, the length firstStartSignsUpAndLogsIn
      // expects of a generated name.
      String username = UUID.randomUUID().toString().replace("-", "");
      ApiServer.endDates.put(username, "0");
      prefs.edit().putString("username", username).commit();
      return username;
   }

   void launch() {
      // Overwrites both fields, so a second launch within one test leaves the earlier activity
      // running.
      controller = Start.launch();
      activity = controller.get();
   }

   void start() throws Exception {
      launch();
      // until gives up silently after ten seconds, so the state is asserted again afterwards.
      Start.until(activity, () -> loadingScreen() == View.GONE);
      assertEquals(View.GONE, loadingScreen());
   }

   int loadingScreen() {
      return activity.findViewById(R.id.loadingScreen).getVisibility();
   }

   Button button() {
      return activity.findViewById(R.id.connectVpnButton);
   }

   String status() {
      return ((TextView) activity.findViewById(R.id.infoText)).getText().toString();
   }

   /**
    * Clicks, then waits for the label to change, since it only flips once the VPN state changes.
    */
   void press(String awaited) throws Exception {
      button().performClick();
      Start.until(activity, () -> button().getText().toString().equals(awaited));
      assertEquals(awaited, button().getText().toString());
   }

   /**
    * The latest dialog is captured before launching, so only a dialog this launch shows ends the
    * wait. The dialog's message is returned.
    */
   String failureAfterStart() throws Exception {
      AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
      launch();
      Start.until(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
      assertEquals(View.GONE, loadingScreen());
      return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
   }

   String opened() {
      // Runs any queued main-looper work first, so an activity that a click starts is recorded
      // before it is read.
      shadowOf(Looper.getMainLooper()).idle();
      return shadowOf(activity).getNextStartedActivity().getDataString();
   }

   // Account

   @Test
   public void firstStartSignsUpAndLogsIn() throws Exception {
      launch();
      // The loading screen must still show right after launch, before the sign-up and login
      // finish.
      assertEquals(View.VISIBLE, loadingScreen());
      Start.until(activity, () -> loadingScreen() == View.GONE);
      String username = activity.vpnHelper.getValue("username");
      assertEquals(32, username.length());
      assertTrue(ApiServer.endDates.containsKey(username));
      assertEquals(View.GONE, loadingScreen());
   }

   @Test
   public void startWithStoredUsernameLogsInAndStoresTheServers() throws Exception {
      account();
      start();
      assertEquals("127.0.0.1", activity.vpnHelper.getValue("serverIp0"));
      assertEquals("127.0.0.1", activity.vpnHelper.getValue("serverIp1"));
      assertEquals("127.0.0.1", activity.vpnHelper.getValue("serverIp2"));
      assertEquals("free", activity.vpnHelper.getValue("vpnGroup"));
      assertEquals("Tap button above to connect", status());
   }

   @Test
   public void loginFailsOnBadAddressOtherStatusAndNoAnswer() throws Exception {
      account();
      // An address with three octets only: the login must fail and store no server, so getValue
      // returns its empty default.
      ApiServer.settings.setProperty("ip0", "127.0.0");
      assertEquals("VPN Server connection failed!", failureAfterStart());
      assertEquals("", activity.vpnHelper.getValue("serverIp0"));

      // Restored, so the next failure comes from the unknown name alone.
      ApiServer.settings.setProperty("ip0", "127.0.0.1");
      // A name missing from ApiServer.endDates stands for a server that answers with another
      // status.
      prefs.edit().putString("username", "an account the server does not know").commit();
      assertEquals("VPN Server connection failed!", failureAfterStart());

      account();
      // With the server down every request fails. The 6 s of retries must fit within until's
      // ten-second cap, or the dialog wait ends first.
      ApiServer.stop();
      try {
         long started = System.currentTimeMillis();
         assertEquals("VPN Server connection failed!", failureAfterStart());
         assertTrue("two retries wait 2 s and 4 s", System.currentTimeMillis() - started >= 6000);
      } finally {
         // Restarted even on failure, so later tests find a server.
         ApiServer.start();
      }
   }

   // VPN

   @Test
   public void bundledProfileIsImportedOnFirstStart() throws Exception {
      start();
      Start.until(activity, () -> h.a(app).a("vpn") != null); // the import runs on its own thread
      ConnectionProfile profile = h.a(app).a("vpn");
      // These are the remote host and port of the bundled .ovpn file, as VPNConfigConverter parses
      // it.
      assertEquals("localhost", profile.serverName);
      assertEquals("1194", profile.serverPort);
   }

   @Test
   public void connectReachesTheServerFromTheLogin() throws Exception {
      account();
      start();
      press("Disconnect");
      assertEquals("VPN connection established.", status());
      ConnectionProfile profile = h.a(app).a("vpn");
      assertEquals("127.0.0.1", profile.serverName);
      assertEquals("45000", profile.serverPort);
      assertEquals(profile.userName, activity.vpnHelper.getValue("username") + " free");
   }

   @Test
   public void secondPressDisconnectsAndClosesTheConnection() throws Exception {
      account();
      start();
      press("Disconnect");
      // Kept before the second press, because a() sets the service's field to null.
      OpenVPNService.Connection connection = Start.service.e();
      press("Connect");
      // The thread ends only once its socket is closed and the blocking read fails, so the test
      // waits instead of asserting at once.
      Start.until(activity, () -> !connection.isAlive());
      assertFalse(connection.isAlive());
      assertNull(Start.service.e());
      assertEquals("Tap button above to connect", status());
   }

   @Test
   public void resumeBindsTheServiceAndPauseUnbinds() throws Exception {
      start();
      // The stub's binder returns Start.service itself, so a resumed activity must hold that very
      // instance.
      assertSame(Start.service, activity.vpnService);
      controller.pause();
      assertNull(activity.vpnService);
      controller.resume();
      // The rebind is delivered on the main looper, so the looper is idled before checking.
      shadowOf(Looper.getMainLooper()).idle();
      assertSame(Start.service, activity.vpnService);
   }

   @Test
   public void notificationTellsTheStateAndOpensTheApp() throws Exception {
      account();
      start();
      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // The app's state notification is looked up under id 1.
      Notification notification = shadowOf(manager).getNotification(1);
      assertEquals("Tap to connect.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      // Tapping the notification must open MainActivity itself.
      assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
      press("Disconnect");
      assertEquals("Tap to disconnect.", shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
   }

   @Test
   public void engineFailuresAndProfileErrors() throws Exception {
      account();
      start();
      // auto port: nothing answers UDP on 80 here, so the engine reports FATAL and the next pair, TCP on 45000, connects
      prefs.edit().putBoolean("autoPort", true).putInt("portIndex", 3).commit();
      press("Disconnect");
      // The failure moved portIndex from 3 to 4, and the app keeps that index after connecting.
      assertEquals(4, prefs.getInt("portIndex", 0));

      // Fed straight to VpnStatus as the engine would report it. The idle lets the status text
      // update on the main thread.
      VpnStatus.a("NOPROCESS", "Cannot open TUN", 0, VpnStatus.b.LEVEL_NOTCONNECTED);
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(status().startsWith("Error: Cannot Open TUN."));

      // Blanks the stored profile's server, so the next connect must fail checkProfile with
      // no_server_found.
      h.a(app).a("vpn").serverName = null;
      // A second launch within this test. Only this newest activity is torn down afterwards.
      start();
      button().performClick();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(app.getString(R.string.config_error_found), shadowOf(dialog).getTitle().toString());
      assertEquals(app.getString(R.string.no_server_found), shadowOf(dialog).getMessage().toString());
   }

   // Screens and ads

   @Test
   public void sharePromptStartsTheShareChooser() throws Exception {
      // 101 beats every roll, as the note at launchAdProb explains, so the prompt always shows.
      ApiServer.settings.setProperty("data.shareProb", "101");
      account();
      start();
      button().performClick();
      // The negative button must start the share chooser and leave the VPN unconnected.
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      // The share text ends with the web store link, not with the market Uri in store.
      assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeeasy"));
      assertEquals("Connect", button().getText().toString());
   }

   @Test
   public void rateDialogOnTheFifthStartOpensTheStore() throws Exception {
      // Kept in the default preferences, not in prefsName. A stored value of 4 makes this launch
      // the fifth.
      PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("openCount", 4).commit();
      start();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Love using vpn free", shadowOf(dialog).getTitle().toString());
      // On this dialog the negative button is the one that opens the store.
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      assertEquals(store, opened());
   }

   @Test
   public void shareLayoutAndNewVersionOpenTheStore() throws Exception {
      start();
      activity.findViewById(R.id.shareLayout).performClick();
      assertEquals(store, opened());
      // Start.tap searches every shown TextView under the decor view for the exact text.
      assertTrue(Start.tap(activity.getWindow().getDecorView(), "New version"));
      assertEquals(store, opened());
   }

   @Test
   public void privacyLayoutOpensThePolicy() throws Exception {
      start();
      activity.findViewById(R.id.privacyLayout).performClick();
      assertEquals("https://policy.example/vpn-free-privacy-policy/", opened());
   }

   @Test
   public void upgradeButtonShowsTheUpgradePage() throws Exception {
      start();
      assertTrue(Start.tap(activity.getWindow().getDecorView(), "Upgrade account"));
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(activity.currentFragment instanceof UpgradeAccountFragment);
      assertTrue(activity.currentFragment.isVisible());
      // The fragment's view must sit directly in R.id.container.
      assertSame(activity.findViewById(R.id.container), activity.currentFragment.getView().getParent());
   }

   @Test
   public void backKeyFinishesWhileNoAdShows() throws Exception {
      start();
      // With no interstitial showing, Back must finish the activity.
      activity.onBackPressed();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void launchAdClosesIntoTheMainScreen() throws Exception {
      prefs.edit().putInt("launchAdProb", 101).putInt("bannerProb", 101).commit(); // 100 misses one roll in 100
      account();
      launch();
      assertEquals(View.VISIBLE, loadingScreen());
      // The stub interstitial loads at once, so the launch ad is ready while the loading screen
      // still shows.
      assertTrue(activity.launchInterstitial.isLoaded());
      Start.until(activity, () -> loadingScreen() == View.GONE);
      // The stub's show() clears loaded, so false means the ad was shown and closed.
      assertFalse("shown", activity.launchInterstitial.isLoaded());
      assertEquals(View.GONE, loadingScreen());
      // The banner must be attached to R.id.adView.
      assertSame(activity.findViewById(R.id.adView), activity.adView.getParent());
   }

   @Test
   public void connectInterstitialShowsOnceWithinTheAdInterval() throws Exception {
      // Forces the connect ad. AdHelper.showInterstitial writes interstitialLastShow.
      ApiServer.settings.setProperty("data.connectAdProb", "101");
      account();
      start();
      press("Disconnect");
      long shown = prefs.getLong("interstitialLastShow", 0);
      assertTrue(shown > 0);
      press("Connect");
      // The time is unchanged: the second press came within the ad interval and showed nothing.
      assertEquals(shown, prefs.getLong("interstitialLastShow", 0));
   }

   @Test
   public void premiumAccountGetsNoAds() throws Exception {
      // The first start stores the server's end date as an int. The second start sees it and must
      // create no AdHelper, banner or launch ad.
      ApiServer.endDates.put(account(), "20271231");
      start();
      assertEquals(20271231, prefs.getInt("endDate", 0));
      start();
      assertNull(activity.adHelper);
      assertNull(activity.adView);
      assertNull(activity.launchInterstitial);
   }

   @Test
   public void webPanelLinkRules() throws Exception {
      start();
      WebView web = activity.webView;
      WebViewClient client = shadowOf(web).getWebViewClient();
      // A link to another host is taken over and opened outside the panel.
      assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/page"));
      assertEquals("https://other.example/page", opened());
      // A link on the panel's own host loads in place and leaves the panel showing.
      assertFalse(client.shouldOverrideUrlLoading(web, "https://vpnfree.example/page"));
      assertEquals(View.VISIBLE, web.getVisibility());
      // The close path is taken over and hides the panel.
      assertTrue(client.shouldOverrideUrlLoading(web, "https://vpnfree.example/close"));
      assertEquals(View.GONE, web.getVisibility());
      web.setVisibility(View.VISIBLE);
      // A load error also hides the panel.
      client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://content.example/");
      assertEquals(View.GONE, web.getVisibility());
   }
}
