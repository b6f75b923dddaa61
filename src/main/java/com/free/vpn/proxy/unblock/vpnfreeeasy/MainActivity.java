/*
 * Runs the single screen of an OpenVPN-based client: it gets an account name by signup, fetches
 * server and ad settings by login, and turns a button tap into a VPN connection attempt.
 * Connection state lives in the private "MyPrefs" preferences as the "connected" and "connecting"
 * flags. toggleConnection, connect, the login handler and the VpnStatus callback a write these
 * flags, and updateConnectButton reads them to draw the button. A tap runs toggleConnection,
 * connect, setVpnProfile, startVpn and then prepareVpn; once VpnService consent exists,
 * onActivityResult calls setupVpnProfile, which picks server, port and protocol and starts the
 * tunnel on a background thread. Interstitial, banner and launch ads, plus the share and rate
 * prompts, depend on percentage rolls and on endDate being 0. onResume binds to OpenVPNService and
 * registers for status updates, and onPause, onStop and onDestroy undo both.
 */
package com.free.vpn.proxy.unblock.vpnfreeeasy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ag;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.free.vpn.proxy.unblock.vpnfreeeasy.helper.AdHelper;
import com.free.vpn.proxy.unblock.vpnfreeeasy.helper.VpnHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.h;
import de.blinkt.openvpn.core.j;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Implements VpnStatus.e so that status changes from the VPN core arrive in the callback a.
 */
public class MainActivity extends Activity implements VpnStatus.e {

   /**
    * Private "MyPrefs" store used by all connection logic: the connected and connecting flags, ad
    * probabilities and endDate cached from login, the ad interval, and the autoPort, portIndex and
    * custom port settings that setupVpnProfile reads.
    */
   SharedPreferences prefs;
   /**
    * Default preferences, separate from prefs; countAppOpen and prepareVpn open the same default
    * store again through PreferenceManager.
    */
   SharedPreferences defaultPrefs;
   /**
    * Created in onCreate only when endDate is 0, so each use checks it for null.
    */
   public AdHelper adHelper;
   public VpnHelper vpnHelper;
   private TextView firstLabel;
   private TextView secondLabel;
   private TextView thirdLabel;
   private TextView fourthLabel;
   private TextView fifthLabel;
   private Button connectButton;
   private TextView statusInfoText;
   private ServiceConnection serviceConnection;
   /**
    * True between onResume and onPause; tryShowInterstitial and the launch ad listener only show
    * an ad while it is true.
    */
   private boolean resumed;
   private String username;
   /**
    * Tag of the fragment that showFragment last showed; it stays 0 until the first call, and
    * showFragment only adds fragments under tag 1.
    */
   private int currentPageId;
   public static final String extraShowNoLogWindow = "vpn.openvpn.showNoLogWindow";
   public static final String prefsName = "MyPrefs";
   private boolean unusedFlag = false;
   /**
    * Set once su exits with code 0; after that, prepareVpn skips the /dev/tun ownership command.
    */
   private boolean rootGranted = false;
   /**
    * Service instance taken from the binder in onResume; it is null while unbound, so
    * toggleConnection checks it before use.
    */
   protected OpenVPNService vpnService;
   /**
    * Number of login attempts that returned an empty reply; it scales both the login timeout and
    * the delay before the next try.
    */
   private int retryCount = 0;

   /**
    * Profile the tunnel starts with; setupVpnProfile reloads it by name and sets the server, port
    * and protocol chosen for this attempt.
    */
   private ConnectionProfile vpnProfile;

   /**
    * Profile looked up under the name "vpn"; if it is null at startup, initMainUi imports the
    * bundled vpn.ovpn asset.
    */
   private ConnectionProfile pendingProfile;

   /**
    * Gets every onActivityResult call before the activity handles its own request codes.
    */
   public Fragment currentFragment;
   /**
    * Zero turns on every ad path and the rate prompt on app open; any other value, loaded from
    * prefs or from the login reply's endD field, turns them off.
    */
   public int endDate = 0;
   /**
    * Set when login has stored a valid server configuration; onAdDismissed hides the loading
    * screen only once this is true.
    */
   public boolean configLoaded = false;
   /**
    * Stays true while a launch interstitial may still show. The login handler hides the loading
    * screen only when it is false, so the screen clears after both login and the launch ad are
    * done, whichever finishes last.
    */
   public boolean adSkipped = true;
   /**
    * Once the status callback sets this, updateConnectButton stops redrawing, so the TUN error
    * text stays visible.
    */
   public boolean cannotOpenTun = false;
   /**
    * When true, onAdFinished retries the toggle after an ad; toggleConnection and the failure
    * paths of tryShowInterstitial reset it.
    */
   private boolean interstitialPending = false;
   AdView adView;
   /**
    * Set around toggleConnection inside a single click and cleared at the end of that same click.
    */
   boolean clickGuard = false;
   /**
    * Used by rollPercent; setupVpnProfile draws from its own Random instead.
    */
   Random random = new Random();

   /**
    * Percent chances passed to rollPercent for the share and rate prompts. With 5, a roll succeeds
    * for draws 1 to 4, so 4 times in 100. Login can overwrite them.
    */
   private int shareProb = 5;
   private int rateProb = 5;
   private boolean promptAllowed = true;
   int promptMode = 0; // 0: share, 1: rate

   /**
    * Percent chances for the launch, resume and connect interstitials and the banner;
    * loadAdProbabilities restores them and the login reply's data object replaces them.
    */
   private int launchAdProb = 100;
   private int resumeAdProb = 100;
   private int connectAdProb = 100;
   private int bannerProb = 100;

   /**
    * Ad unit ids; the login reply's data object can replace them.
    */
   private String launchIntId = "YOUR_LAUNCH_INTERSTITIAL_AD_UNIT_ID";
   private String resumeIntId = "YOUR_RESUME_INTERSTITIAL_AD_UNIT_ID";
   private String connectIntId = "YOUR_CONNECT_INTERSTITIAL_AD_UNIT_ID";
   private String bannerId = "YOUR_BANNER_AD_UNIT_ID";

   /**
    * Request codes for startActivityForResult. 70 is the VpnService consent screen, which
    * onActivityResult handles; 92 returns a profile UUID; 231 goes to the profile import activity.
    */
   private static final int vpnPermissionRequest = 70;
   private static final int profileRequest = 92;
   private static final int importRequestCode = 231;

   /**
    * loadLaunchInterstitial creates the launch ad; onPause creates the resume ad and onStart shows
    * it.
    */
   public InterstitialAd launchInterstitial;
   public InterstitialAd resumeInterstitial;

   /**
    * AdColony ids passed to the SDK setup call in onCreate.
    */
   private final String adColonyAppId = "YOUR_ADCOLONY_APP_ID";
   private final String adColonyZoneId = "YOUR_ADCOLONY_ZONE_ID";
   public static final String extraShortcutProfileUuid = "vpn.openvpn.shortcutProfileUUID";
   public static final String extraShortcutProfileName = "vpn.openvpn.shortcutProfileName";

   /**
    * Holds the remote content page that loadWebContent adds.
    */
   WebView webView;

   /**
    * Converts density-independent pixels to pixels using the display metrics and truncates the
    * result; 16 dp at density 2.0 gives 32.
    */
   public static int dpToPx(float dp, Context context) {
      Resources r = context.getResources();
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
   }

   /**
    * Adds up getTop along the parent chain until the parent is the root view. For example, a view
    * at 10 inside a parent at 40 that sits directly under the root gives 50.
    */
   private int getViewTopOffset(View view) {
      if (view.getParent() == view.getRootView()) {
         return view.getTop();
      } else {
         return view.getTop() + getViewTopOffset((View) view.getParent());
      }
   }

   /**
    * Formats a count of seconds as hh:mm:ss and pads each part below 10 with a zero; 3725 gives
    * 01:02:05 and 7 gives 00:00:07. Hours have no cap, so 360000 seconds gives 100:00:00.
    */
   private String formatDuration(long seconds) {
      if (seconds >= 60) {
         int hours = (int) (seconds / 3600), minutes = (int) (seconds % 3600 / 60), secs = (int) (seconds % 60);
         return ((hours <= 9 ? "0" : "") + hours + ":" + (minutes <= 9 ? "0" : "") + minutes + ":" + (secs <= 9 ? "0" : "") + secs);
      } else {
         return ("00:00:" + (seconds <= 9 ? "0" : "") + seconds);
      }
   }

   /**
    * Starts the profile import activity for the given URI from an AsyncTask and drops any
    * exception. The result comes back to onActivityResult under request code 231, which is only
    * passed on to the current fragment there.
    */
   private void importProfile(Uri profileUri) {
      class ProfileImportCallFromActivity extends AsyncTask<Uri, Void, Void> {
         protected Void importInBackground(Uri... uris) {
            try {
               Uri selectedOvpnConfig = uris[0];
               Intent intentImportProfile = new Intent(getApplicationContext(), VPNConfigConverter.class);
               intentImportProfile.setAction("vpn.openvpn.IMPORT_PROFILE");
               intentImportProfile.setData(selectedOvpnConfig);
               startActivityForResult(intentImportProfile, importRequestCode);
            } catch (Exception e) {
            }
            return null;
         }

         @Override
         protected Void doInBackground(Uri... uris) {
            return importInBackground(uris);
         }
      }

      new ProfileImportCallFromActivity().execute(profileUri);
   }

   /**
    * Stores the profile and starts the consent and configuration chain that ends in
    * setupVpnProfile.
    */
   private void setVpnProfile(ConnectionProfile profile) {
      vpnProfile = profile;
      startVpn();
   }

   /**
    * Posts or replaces the single notification with id 1, and tapping it reopens MainActivity.
    * FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same request. Failures are
    * ignored so that UI updates go on.
    */
   private void showNotification(String title, String message) {
      try {
         ag.e builder = new ag.e(this).a(R.mipmap.ic_launcher).a(title).b(message);
         Intent resultIntent = new Intent(this, MainActivity.class);
         PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
         builder.a(resultPendingIntent);
         NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         mNotificationManager.notify(1, builder.c());
      } catch (Exception e) {
      }
   }

   /**
    * Writes one flag with commit, which saves to disk before returning.
    */
   private void saveBoolean(String key, boolean value) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(key, value);
      editor.commit();
   }

   /**
    * Switches based on the stored flags. When neither connected nor connecting is set, it calls
    * connect. When connected, it clears both flags, calls h.b and, if the bound service returns a
    * non-null e(), calls a() on it. A connecting state leaves everything as is. It finishes by
    * redrawing the button and clearing interstitialPending.
    */
   private void toggleConnection(boolean rollConnectAd) {
      // The connect ad is rolled only for user clicks (rollConnectAd). Retries from the status
      // callback pass false and skip it.
      if ((rollPercent(this.connectAdProb)) && (rollConnectAd) && (this.endDate == 0)) {
         this.tryShowInterstitial(0);
      }

      if (!prefs.getBoolean("connected", false)) {
         if (prefs.getBoolean("connected", false) || prefs.getBoolean("connecting", false)) {
            if (!prefs.getBoolean("connected", false) && prefs.getBoolean("connecting", false)) {
            }
         } else {
            this.connect();
         }
      } else {
         // The flags are committed before the teardown calls, so a teardown that throws still
         // leaves the stored state disconnected.
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("connected", false);
         editor.putBoolean("connecting", false);
         editor.commit();
         h.b(this);
         if (this.vpnService != null && this.vpnService.e() != null) {
            this.vpnService.e().a();
         }
      }
      updateConnectButton();
      interstitialPending = false;
   }

   /**
    * Returns false instead of throwing when no activity handles the intent, so callers can fall
    * back to another intent.
    */
   private boolean startActivitySafely(Intent intent) {
      boolean started = false;
      try {
         startActivity(intent);
         started = true;
      } catch (ActivityNotFoundException e) {
      }
      return started;
   }

   /**
    * True when the package has the FLAG_SYSTEM bit set.
    */
   private boolean isSystemApp(ApplicationInfo appInfo) {
      return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
   }

   /**
    * Runs the command through su -c and blocks until it exits; only exit code 0 sets rootGranted.
    * A missing su binary shows up as an IOException, which is only logged.
    */
   private void runSuCommand(String command) {
      ProcessBuilder processBuilder = new ProcessBuilder(new String[]{"su", "-c", command});
      try {
         Process process = processBuilder.start();
         int exitCode = process.waitFor();
         if (exitCode == 0) {
            rootGranted = true;
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Compares dotted numeric versions part by part, counting missing parts as 0. "1.2" against
    * "1.10" returns true because 2 < 10, and "1.0" against "1" returns false because they are
    * equal. Any non-numeric part makes it return false.
    */
   private boolean isOlderVersion(String v1, String v2) {
      try {
         String[] versionElements1 = v1.split("\\.");
         String[] versionElements2 = v2.split("\\.");
         int maxLength = Math.max(versionElements1.length, versionElements2.length);
         for (int i = 0; i < maxLength; i++) {
            int v1Element = 0;
            int v2Element = 0;
            if (i < versionElements1.length) {
               v1Element = Integer.parseInt(versionElements1[i]);
            }
            if (i < versionElements2.length) {
               v2Element = Integer.parseInt(versionElements2[i]);
            }
            if (v1Element < v2Element) {
               return true;
            }
            if (v1Element > v2Element) {
               return false;
            }
         }
      } catch (Exception e) {
      }
      return false;
   }

   private void saveString(String key, String value) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, value);
      editor.commit();
   }

   /**
    * Draws a number from 1 to 100 and succeeds when the draw is below percent. So 100 succeeds 99
    * times in 100, 5 succeeds 4 times, and 0 or 1 never succeed.
    */
   private boolean rollPercent(int percent) {
      int rand = random.nextInt(100) + 1;
      return (rand < percent);
   }

   /**
    * Restores the values the login handler cached in prefs, and keeps the field initializers as
    * defaults for keys never written; onCreate runs this before any ad decision.
    */
   private void loadAdProbabilities() {
      try {
         connectAdProb = prefs.getInt("connectAdProb", connectAdProb);
         resumeAdProb = prefs.getInt("resumeAdProb", resumeAdProb);
         launchAdProb = prefs.getInt("launchAdProb", launchAdProb);
         bannerProb = prefs.getInt("bannerProb", bannerProb);
         endDate = prefs.getInt("endDate", endDate);
         shareProb = prefs.getInt("shareProb", shareProb);
         rateProb = prefs.getInt("rateProb", rateProb);
      } catch (Exception e) {
      }
   }

   /**
    * Server ports tried in order when autoPort is on. Each port is used twice, once per protocol,
    * which gives twelve portIndex values.
    */
   String[] ports = new String[]{"443", "80", "45000", "4500", "5555", "8000"};
   int portIndex;

   // Even portIndex: TCP with anti-DPI, odd portIndex: UDP without it.
   // The port is ports[portIndex / 2].

   boolean autoPort = true, cpAntiDpi = true, cpUdp = false;
   /**
    * Custom settings read from prefs when autoPort is off; their defaults match portIndex 0, which
    * is TCP with anti-DPI on port 443.
    */
   String cpPort = "443";

   /**
    * Runs after VpnService consent is granted. It reloads the "vpn" profile, fills in the account,
    * server, port and protocol, and then starts the tunnel on VpnStarterThread. If an exception
    * occurs partway, it shows the message, but the tunnel thread still starts with whatever fields
    * were already set.
    */
   private void setupVpnProfile() {
      vpnProfile = h.a(this).a("vpn");

      try {
         // The user name sent to the server joins the stored account name and group with a space;
         // the password stays empty.
         vpnProfile.userName = vpnHelper.getValue("username") + " " + vpnHelper.getValue("vpnGroup");
         vpnProfile.password = "";

         // nextInt(100) gives 0 to 99. Values 67 to 99 pick serverIp0 (33 values), 34 to 66 pick
         // serverIp1 (33 values), and 0 to 33 pick serverIp2 (34 values).
         int roll = new Random().nextInt(100);
         if (roll > 66) {
            vpnProfile.serverName = vpnHelper.getValue("serverIp0");
         } else if (roll > 33) {
            vpnProfile.serverName = vpnHelper.getValue("serverIp1");
         } else {
            vpnProfile.serverName = vpnHelper.getValue("serverIp2");
         }

         autoPort = prefs.getBoolean("autoPort", true);

         if (autoPort) {
            // Example: portIndex 5 is odd, so it gives UDP without anti-DPI on ports[2], which is
            // 45000; portIndex 4 gives TCP with anti-DPI on the same port.
            portIndex = prefs.getInt("portIndex", 0);
            boolean anti = (portIndex % 2 == 0);
            int portIdx = (portIndex / 2);

            if (anti) {
               vpnProfile.antiDpi = true;
               vpnProfile.useUdp = false;
            } else {
               vpnProfile.antiDpi = false;
               vpnProfile.useUdp = true;
            }

            // A stored index of 12 or more falls outside ports, and the profile then falls back to
            // TCP with anti-DPI on 443.
            try {
               vpnProfile.serverPort = ports[portIdx];
            } catch (Exception e) {
               vpnProfile.antiDpi = true;
               vpnProfile.useUdp = false;
               vpnProfile.serverPort = "443";
            }
         } else {
            cpAntiDpi = prefs.getBoolean("cpAntiDPI", true);
            cpUdp = prefs.getBoolean("cpUDP", false);
            cpPort = prefs.getString("cpPort", "443");

            vpnProfile.antiDpi = cpAntiDpi;
            vpnProfile.useUdp = cpUdp;
            vpnProfile.serverPort = cpPort;
         }
      } catch (Exception e) {
         this.showMessageDialog(e.getMessage());
      }

      onConfigDone();

      // The tunnel start runs off the UI thread.
      Thread vpnStarter = new VpnStarterThread();
      vpnStarter.start();
   }

   /**
    * Closes the activity and, on Lollipop and later, also removes its task; then it ends the
    * process with System.exit(0).
    */
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private void exitApp() {
      try {
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
         }
         finish();
         System.exit(0);
      } catch (Exception e) {
      }
   }

   /**
    * Shows the loading screen and requests a new account. SignupTask goes on to initMainUi on
    * success and exits the app on failure.
    */
   private void showSignupFlow() {
      showLoadingScreen();
      new SignupTask().execute(new String[0]);
   }

   /**
    * Starts login and the launch ad together, resets both connection flags so an earlier run's
    * state does not carry over, makes sure a profile named "vpn" exists, and wires up the buttons.
    * onCreate calls it when a name is stored, and SignupTask calls it after signup.
    */
   private void initMainUi() {
      new LoginTask().execute(new String[0]);
      maybeShowLaunchAd();
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("connecting", false);
      editor.putBoolean("connected", false);
      editor.commit();

      h.a(getApplicationContext());
      pendingProfile = h.a(getApplicationContext()).a("vpn");
      if (pendingProfile == null) {
         Uri ovpnFileUri = Uri.parse("file:///android_asset/vpn.ovpn");
         importProfile(ovpnFileUri);
      }

      connectButton = findViewById(R.id.connectVpnButton);
      statusInfoText = findViewById(R.id.infoText);

      // The share area opens the store page, not the share sheet.
      findViewById(R.id.shareLayout).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            openStorePage();
         }
      });

      findViewById(R.id.privacyLayout).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            openPrivacyPolicy();
         }
      });

      // A tap may show a share or rate prompt instead of toggling the connection. Showing a prompt
      // clears promptAllowed, so later taps in this activity instance go straight to
      // toggleConnection. With promptMode 0 and shareProb 5, about 4 first taps in 100 show the
      // share dialog.
      connectButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if ((promptAllowed) && (promptMode == 0) && (rollPercent(shareProb))) {
               promptAllowed = false;
               showShareDialog();
            } else if ((promptAllowed) && (promptMode == 1) && (rollPercent(rateProb))) {
               promptAllowed = false;
               showRateDialog();
            } else {
               if (!clickGuard) {
                  clickGuard = true;
                  toggleConnection(true);
               }
            }
            clickGuard = false;
         }
      });
   }

   /**
    * Tries the store app first and falls back to the web page when no app handles the market URI.
    */
   private void openStorePage() {
      Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.free.vpn.proxy.unblock.vpnfreeeasy"));
      boolean marketFound = startActivitySafely(goToMarket);
      if (!marketFound) {
         Uri webpage = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeeasy");
         Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
         startActivity(webIntent);
      }
   }

   /**
    * Opens the privacy policy page with ACTION_VIEW.
    */
   private void openPrivacyPolicy() {
      Uri url = Uri.parse("https://policy.example/vpn-free-privacy-policy/");
      Intent launchBrowser = new Intent(Intent.ACTION_VIEW, url);
      startActivity(launchBrowser);
   }

   /**
    * Creates the banner at most once, on the UI thread, after a bannerProb roll and only while
    * endDate is 0. The AdView is inserted first in the R.id.adView layout, which is made visible.
    * Errors are swallowed.
    */
   private void loadBannerAd() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            try {
               if (rollPercent(bannerProb)) {
                  if (adView == null) {
                     if (endDate == 0) {
                        findViewById(R.id.adView).setVisibility(View.VISIBLE);
                        LinearLayout layout = findViewById(R.id.adView);
                        adView = new AdView(getApplicationContext());
                        adView.setAdUnitId(bannerId);
                        adView.setAdSize(AdSize.BANNER);
                        layout.addView(adView, 0);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                     }
                  }
               }
            } catch (Exception e) {
            }
         }
      });
   }

   /**
    * Counts launches in the default preferences modulo 5. A stored 4 is rewritten as 0 and shows
    * the rate dialog, so the prompt appears on every fifth open.
    */
   private void countAppOpen() {
      try {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
         Integer appOpened = prefs.getInt("openCount", 0);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt("openCount", (appOpened + 1) % 5);
         editor.commit();
         if (appOpened == 4) {
            showRateDialog();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Layout click handler with the same store-then-web fallback as openStorePage.
    */
   public void NewVersionClick(View view) {
      Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.free.vpn.proxy.unblock.vpnfreeeasy"));
      boolean marketFound = startActivitySafely(goToMarket);

      if (!marketFound) {
         Uri webpage = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeeasy");
         Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
         startActivity(webIntent);
      }
   }

   /**
    * Does nothing if either flag is already set. Otherwise it sets connecting before anything
    * else, so a second call or a toggle sees that an attempt is in progress.
    */
   public void connect() {
      if (!prefs.getBoolean("connecting", false) && !prefs.getBoolean("connected", false)) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("connecting", true);
         editor.commit();
         pendingProfile = h.a(getApplicationContext()).a("vpn");
         setVpnProfile(pendingProfile);
      }
   }

   /**
    * Shows a configuration error by string resource id; pressing OK finishes the activity.
    */
   void showConfigError(int msgid) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.config_error_found);
      builder.setMessage(msgid);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
            finish();
         }
      });
      builder.show();
   }

   /**
    * Informational dialog whose OK button only closes it; any failure to show it is ignored.
    */
   void showMessageDialog(String message) {
      try {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("vpn free");
         builder.setMessage(message);
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
         });
         builder.show();
      } catch (Exception e) {
      }
   }

   /**
    * VpnStatus listener callback. It updates the stored flags from the level, advances the port on
    * FATAL states, redraws the button, and shows the TUN error. View changes go through
    * runOnUiThread.
    */
   @Override
   public void a(String state, final String logMessage, int resId, final VpnStatus.b level) {
      try {
         // Failure levels clear both flags when the stored state says connected or connecting.
         if (level == VpnStatus.b.LEVEL_NOTCONNECTED || level == VpnStatus.b.UNKNOWN_LEVEL || level == VpnStatus.b.LEVEL_AUTH_FAILED) {
            if (prefs.getBoolean("connected", false) || prefs.getBoolean("connecting", false)) {
               SharedPreferences.Editor editor = prefs.edit();
               editor.putBoolean("connected", false);
               editor.putBoolean("connecting", false);
               editor.commit();
            }
         } else if (level == VpnStatus.b.LEVEL_CONNECTED) {
            // A connected level also sets firstconnected.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connected", true);
            editor.putBoolean("firstconnected", true);
            editor.putBoolean("connecting", false);
            editor.commit();
         }
         // On a fatal state with autoPort on, it stores the next portIndex and runs
         // toggleConnection(false); setupVpnProfile reads the new index on the next attempt.
         // Example: 0 (TCP anti-DPI on 443) becomes 1 (UDP on 443), and 11 wraps to 0.
         if (state.contains("FATAL")) {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  try {
                     if (autoPort) {
                        // Try the next port/protocol combination on the next attempt
                        SharedPreferences.Editor editor = prefs.edit();
                        // The increment starts from the index the last setupVpnProfile read, not
                        // from a fresh read of prefs.
                        editor.putInt("portIndex", (portIndex + 1) % (ports.length * 2));
                        editor.commit();
                        toggleConnection(false);
                     }
                  } catch (Exception e) {
                  }
               }
            });
         }
         updateConnectButton();
         // This is detected from the log message text, not the level. The button is reset to
         // Connect here directly because updateConnectButton no longer draws once cannotOpenTun is
         // set.
         if (logMessage.contains("Cannot open TUN")) {
            cannotOpenTun = true;
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  connectButton.setText("Connect");
                  connectButton.setBackgroundResource(R.drawable.button_default);
                  connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
                  statusInfoText.setTextColor(Color.RED);
                  statusInfoText.setText("Error: Cannot Open TUN. Possible solutions:\n1. You device maybe not supported tun interface.\n2. Android bug, re-start device and try again. Re-install the application if its not working continuously.");
               }
            });
         }
      } catch (Exception e) {
      }
   }

   void startVpn() {
      prepareVpn();
   }

   /**
    * The order of setup matters: prefs must exist before loadAdProbabilities, and endDate must be
    * restored before deciding whether to create the AdHelper, load the banner or count the open.
    * An empty stored username sends the user through signup; otherwise the app goes straight to
    * login.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main_activity);
      com.adcolony.sdk.a_2.a(this, adColonyAppId, adColonyZoneId);

      // Turns off HTTP keep-alive for HttpURLConnection requests in this process.
      System.setProperty("http.keepAlive", "false");

      try {
         random = new Random();
      } catch (Exception e) {
      }

      vpnHelper = new VpnHelper(this);
      prefs = this.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
      defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

      loadAdProbabilities();

      try {
         username = vpnHelper.getValue("username");
      } catch (Exception e) {
         this.showMessageDialog(e.getMessage());
      }

      if (this.endDate == 0) {
         adHelper = new AdHelper(this, connectIntId);
      }

      loadBannerAd();
      loadWebContent();

      if (username.isEmpty()) {
         showSignupFlow();
      } else {
         initMainUi();
      }

      if (this.endDate == 0) {
         countAppOpen();
      }
   }

   /**
    * Releases the banner, removes the status listener, unbinds the service and releases the
    * AdHelper. The listener and unbind steps each have their own try, so a failure in one does not
    * skip the other.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (adView != null) {
         adView.destroy();
         adView = null;
      }
      try {
         VpnStatus.b(this);
      } catch (Exception e) {
      }
      try {
         if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            vpnService = null;
         }
      } catch (Exception e) {
      }
      if (adHelper != null) {
         adHelper.onDestroy();
         adHelper = null;
      }
      vpnHelper = null;
   }

   /**
    * Marks the activity as not resumed, preloads the resume interstitial if none exists yet,
    * pauses the banner, and detaches from VpnStatus and the service; onResume attaches both again.
    */
   @Override
   public void onPause() {
      super.onPause();
      resumed = false;
      // Preloaded here so that onStart can show it when the user comes back; the first onStart
      // finds it null and shows nothing.
      if ((resumeAdProb != 0) && (resumeInterstitial == null) && (endDate == 0)) {
         loadResumeInterstitial();
      }
      if (adView != null) {
         adView.pause();
         adView.setEnabled(false);
      }
      try {
         VpnStatus.b(this);
      } catch (Exception e) {
      }
      try {
         if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            vpnService = null;
         }
      } catch (Exception e) {
      }
      if (adHelper != null) {
         adHelper.onPause();
      }
   }

   /**
    * Creates a new ServiceConnection each time, registers for status updates, and binds with
    * BIND_AUTO_CREATE so the service starts if needed. vpnService is filled in later, in
    * onServiceConnected, so it can still be null when updateConnectButton runs here.
    */
   @Override
   public void onResume() {
      super.onResume();
      resumed = true;
      if (adView != null) {
         adView.resume();
         adView.setEnabled(true);
      }
      if (adHelper != null) {
         adHelper.onResume();
      }

      try {
         serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
               OpenVPNService.a_2 binder = (OpenVPNService.a_2)service;
               vpnService = binder.a();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
               vpnService = null;
            }
         };
         VpnStatus.a(this);
         Intent intent = new Intent(this, OpenVPNService.class);
         intent.setAction("de.blinkt.openvpn.START_SERVICE");
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         updateConnectButton();
      } catch (Exception e) {
      }
   }

   /**
    * After a resumeAdProb roll, shows the resume interstitial only if it has finished loading.
    */
   @Override
   protected void onStart() {
      super.onStart();
      if (adHelper != null) {
         adHelper.onStart();
      }
      if ((rollPercent(resumeAdProb)) && (endDate == 0)) {
         this.showResumeAd();
      }
   }

   /**
    * Removes the status listener, and unbinds only while vpnService is non-null; errors are
    * ignored.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (adHelper != null) {
         adHelper.onStop();
      }
      try {
         VpnStatus.b(this);
         if (this.vpnService != null)
            unbindService(this.serviceConnection);
      } catch (Exception e) {
      }
   }

   /**
    * Fragments are tagged with their page id and reused if already added; only page 1 is created
    * here, as UpgradeAccountFragment. A new fragment is added in one transaction, and a second
    * transaction then hides the previous page's fragment and shows the target.
    */
   public void showFragment(int pageId) {
      Fragment fragment = getFragmentManager().findFragmentByTag(String.valueOf(pageId));
      if (fragment == null) {
         switch (pageId) {
            case 1:
               fragment = new UpgradeAccountFragment();
               break;
         }
         if (fragment != null)
            getFragmentManager().beginTransaction().add(R.id.container, fragment, String.valueOf(pageId)).commit();
      }
      if (fragment != null) {
         FragmentTransaction transaction = getFragmentManager().beginTransaction();
         Fragment oldFragment = getFragmentManager().findFragmentByTag(String.valueOf(currentPageId));
         if (oldFragment != null)
            transaction.hide(oldFragment);
         transaction.show(fragment);
         transaction.commit();
         currentPageId = pageId;
         currentFragment = fragment;
      } else {
         Log.e("MainActivity", "Error in creating fragment");
      }
   }

   /**
    * Ends the process only when the upgrade page is showing; on other pages it does nothing.
    */
   public void backButtonClick(View view) {
      if (currentPageId == 1) {
         android.os.Process.killProcess(android.os.Process.myPid());
         System.exit(1);
      }
   }

   /**
    * AdHelper gets the first chance to handle Back; the default handling runs only when there is
    * no helper or it declines.
    */
   @Override
   public void onBackPressed() {
      if (adHelper == null || !adHelper.onBackPressed()) {
         super.onBackPressed();
      }
   }

   /**
    * Runs when an ad ends. It hides the loading screen, asks AdHelper to load its next
    * interstitial, and retries the toggle if a connection was waiting on the ad.
    */
   public void onAdFinished() {
      try {
         hideLoadingScreen();

         if (adHelper != null) {
            adHelper.reloadInterstitial();
         }
         if (interstitialPending) {
            toggleConnection(true);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Checks the profile, runs the optional root steps from the default preferences, and asks for
    * VpnService consent. When consent already exists, prepare returns null and onActivityResult is
    * called directly with RESULT_OK, so both paths go on to setupVpnProfile.
    */
   void prepareVpn() {
      int result = vpnProfile.checkProfile(this);
      if (result != R.string.no_error_found) {
         showConfigError(result);
         return;
      }
      Intent intent = VpnService.prepare(this);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      boolean useCm9Fix = prefs.getBoolean("useCM9Fix", false);
      boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
      if (loadTunModule) {
         runSuCommand("insmod /system/lib/modules/tun.ko");
      }
      // The ownership change runs only until su has succeeded once in this instance.
      if (useCm9Fix && !rootGranted) {
         runSuCommand("chown system /dev/tun");
      }
      if (intent != null) {
         VpnStatus.a("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.b.LEVEL_WAITING_FOR_USER_INPUT);
         try {
            // If the system has no VPN consent activity, the app reports that VPN is not supported
            // and exits.
            startActivityForResult(intent, vpnPermissionRequest);
         } catch (ActivityNotFoundException ane) {
            VpnStatus.a(R.string.no_vpn_support_image);
            onConfigDone();
            finish();
            System.exit(0);
         }
      } else {
         onActivityResult(vpnPermissionRequest, Activity.RESULT_OK, null);
      }
   }

   /**
    * Shows the AdHelper interstitial only when endDate is 0, an ad is ready, and more than
    * minInterval seconds have passed since the stored interstitialLastShow time. It returns true
    * when those checks pass, even if the activity is not resumed and no ad shows, and false
    * otherwise; errors go to onAdFinished.
    */
   public boolean tryShowInterstitial(int source) {
      try {
         Time now = new Time();
         now.setToNow();
         int minInterval = 180;
         try {
            // The login handler stores adInterval as a string; a missing or non-numeric value
            // keeps 180.
            minInterval = Integer.parseInt(prefs.getString("adInterval", "180"));
         } catch (Exception e) {
         }

         // Example: with minInterval 180 and the last show 200 seconds ago, 200 > 180 passes; at
         // exactly 180 seconds it does not.
         if ((this.endDate == 0) && (adHelper != null) && (adHelper.isInterstitialReady()) && (TimeUnit.MILLISECONDS.toSeconds(now.toMillis(true) - prefs.getLong("interstitialLastShow", 0)) > minInterval)) {
            showLoadingScreen();
            try {
               if (resumed) {
                  adHelper.showInterstitial();
                  return true;
               } else {
                  interstitialPending = false;
                  hideLoadingScreen();
                  return true;
               }
            } catch (Exception ex) {
               interstitialPending = false;
               onAdFinished();
               return true;
            }
         }
         return false;
      } catch (Exception e) {
         interstitialPending = false;
         onAdFinished();
         return false;
      }
   }

   /**
    * Empty hook, called after setup and when VPN support is missing.
    */
   void onConfigDone() {
   }

   /**
    * Checks the launch ad once a second. It shows the ad when loaded, waits again while it is
    * still loading and retries remain, and otherwise treats it as dismissed. Starting at 10 allows
    * up to 11 checks, about 11 seconds. The Handler is bound to the calling thread's Looper.
    */
   public void showLaunchAdWithRetry(final int retries) {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (launchInterstitial != null && launchInterstitial.isLoaded()) {
                     launchInterstitial.show();
                  } else if (retries != 0 && launchInterstitial != null && launchInterstitial.isLoading()) {
                     showLaunchAdWithRetry(retries - 1);
                  } else {
                     onAdDismissed();
                  }
               }
            });
         }
      }, 1000);
   }

   /**
    * The positive button, labelled Not now, only closes the dialog; the negative button, Rate it,
    * opens the store page.
    */
   void showRateDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Love using " + getString(R.string.app_name));
      builder.setIcon(R.mipmap.ic_launcher);
      builder.setMessage("If you enjoy using " + getString(R.string.app_name) + ", please take a moment to rate us with a 5-stars. Thank you!");
      builder.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
         }
      });

      builder.setNegativeButton("Rate it", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
            openStorePage();
         }
      });
      builder.show();
   }

   /**
    * Same layout as showRateDialog: Not now closes the dialog, and Share opens the system share
    * chooser.
    */
   void showShareDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Sharing is caring");
      builder.setIcon(R.mipmap.ic_launcher);
      builder.setMessage("Share " + getString(R.string.app_name) + " with your friends. Thank you!");
      builder.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
         }
      });

      builder.setNegativeButton("Share", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialogInterface, int which) {
            shareApp();
         }
      });
      builder.show();
   }

   /**
    * Redraws from the stored flags on the UI thread, checking connected first, then connecting,
    * then idle. Connected and idle also refresh the notification; connecting does not. Nothing
    * changes once cannotOpenTun is set.
    */
   public void updateConnectButton() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            try {
               if (!cannotOpenTun) {
                  if (prefs.getBoolean("connected", false)) {
                     connectButton.setText("Disconnect");
                     connectButton.setBackgroundResource(R.drawable.button_green);
                     connectButton.setTextColor(getResources().getColor(R.color.button_green_color));
                     statusInfoText.setText("VPN connection established.");
                     showNotification(getString(R.string.app_name), "Tap to disconnect.");
                  } else if (prefs.getBoolean("connecting", false)) {
                     connectButton.setText("Connecting");
                     connectButton.setBackgroundResource(R.drawable.button_red);
                     connectButton.setTextColor(getResources().getColor(R.color.button_orange_color));
                     statusInfoText.setText("Waiting for VPN connection.");
                  } else {
                     connectButton.setText("Connect");
                     connectButton.setBackgroundResource(R.drawable.button_default);
                     connectButton.setTextColor(getResources().getColor(R.color.button_default_color));
                     statusInfoText.setText("Tap button above to connect");
                     showNotification(getString(R.string.app_name), "Tap to connect.");
                  }
               }
            } catch (Exception e) {
            }
         }
      });
   }

   /**
    * Sends a plain-text subject and store link through the system chooser.
    */
   void shareApp() {
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      String shareBody = "vpn free";
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
      shareBody = "vpn free unblocks websites and apps, secures your internet connection when using public wifi hotspots.\nGet it for free on Android!\n\n" + "https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreeeasy";
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      startActivity(Intent.createChooser(sharingIntent, "Share vpn free"));
   }

   /**
    * Adds a WebView that shows a remote page keyed by the package name; a load error hides it.
    */
   public void loadWebContent() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            try {
               webView = new WebView(getApplicationContext());
               RelativeLayout webViewContainer = findViewById(R.id.webView);
               webViewContainer.addView(webView);
               webView.loadUrl("https://content.example/content.php?v=" + getPackageName());
               webView.setWebViewClient(new WebViewClient() {
                  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                     view.setVisibility(View.GONE);
                  }

                  // Links without vpnfree open in an external app. Links with both vpnfree and
                  // close hide the view. Other vpnfree links load inside the WebView.
                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                     if (!url.contains("vpnfree")) {
                        Uri myUrl = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, myUrl);
                        startActivity(intent);
                        return true;
                     } else if (url.contains("close")) {
                        view.setVisibility(View.GONE);
                        return true;
                     }
                     return false;
                  }
               });
            } catch (Exception e) {
            }
         }
      });
   }

   /**
    * Makes the loadingScreen view visible; errors are ignored.
    */
   void showLoadingScreen() {
      try {
         RelativeLayout rl = findViewById(R.id.loadingScreen);
         rl.setVisibility(View.VISIBLE);
      } catch (Exception e) {
      }
   }

   void hideLoadingScreen() {
      RelativeLayout loadingScreen = findViewById(R.id.loadingScreen);
      loadingScreen.setVisibility(View.GONE);
   }

   /**
    * Rolls launchAdProb while endDate is 0. On success it shows the loading screen, starts loading
    * the launch ad and begins polling. Otherwise it clears adSkipped at once, so the login handler
    * can hide the loading screen by itself.
    */
   void maybeShowLaunchAd() {
      if ((rollPercent(this.launchAdProb)) && (this.endDate == 0)) {
         showLoadingScreen();
         loadLaunchInterstitial();
         showLaunchAdWithRetry(10); // retry up to 10 times, once per second
      } else {
         adSkipped = false;
      }
   }

   /**
    * Builds a new launch interstitial on each call, and closing it runs onAdDismissed. onAdLoaded
    * shows it only once adSkipped is false and the activity is resumed, so during the polling
    * window showLaunchAdWithRetry does the showing.
    */
   public void loadLaunchInterstitial() {
      try {
         launchInterstitial = new InterstitialAd(this);
         launchInterstitial.setAdUnitId(launchIntId);
         launchInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
               onAdDismissed();
            }

            @Override
            public void onAdLoaded() {
               if (!adSkipped && resumed) {
                  launchInterstitial.show();
               }
            }
         });
         AdRequest adRequest = new AdRequest.Builder().build();
         launchInterstitial.loadAd(adRequest);
      } catch (Exception e) {
      }
   }

   /**
    * Builds the resume interstitial. After each close it calls onAdDismissed and loads the next ad
    * right away, so one is ready for the following onStart.
    */
   public void loadResumeInterstitial() {
      try {
         resumeInterstitial = new InterstitialAd(this);
         resumeInterstitial.setAdUnitId(resumeIntId);
         resumeInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
               onAdDismissed();
               AdRequest adRequest = new AdRequest.Builder().build();
               resumeInterstitial.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded() {
            }
         });
         AdRequest adRequest = new AdRequest.Builder().build();
         resumeInterstitial.loadAd(adRequest);
      } catch (Exception e) {
      }
   }

   /**
    * Each result goes to the current fragment first. Code 70 goes on to setupVpnProfile on consent
    * or exits the app on cancel. Code 92 reads the profile UUID extra and passes it to h.a. Other
    * codes stop here.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (currentFragment != null) {
         currentFragment.onActivityResult(requestCode, resultCode, data);
      }
      if (requestCode == vpnPermissionRequest) {
         if (resultCode == Activity.RESULT_OK) {
            setupVpnProfile();
         } else if (resultCode == Activity.RESULT_CANCELED) {
            VpnStatus.a("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.b.LEVEL_NOTCONNECTED);
            finish();
            System.exit(0);
         }
      } else if (requestCode == profileRequest) {
         String profileUuid = data.getStringExtra("vpn.openvpn.profileUUID");
         h.a(this, profileUuid);
      }
   }

   /**
    * Clears adSkipped so that a later login can hide the loading screen, and hides it now if login
    * has already stored the configuration.
    */
   public void onAdDismissed() {
      try {
         adSkipped = false;
         if (configLoaded) {
            RelativeLayout rl = findViewById(R.id.loadingScreen);
            rl.setVisibility(View.GONE);
            updateConnectButton();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Shows the resume ad only if it has loaded; otherwise does nothing.
    */
   public void showResumeAd() {
      if ((resumeInterstitial != null) && (resumeInterstitial.isLoaded())) {
         resumeInterstitial.show();
      }
   }

   /**
    * Requests a new account off the UI thread and checks the reply on the UI thread; the raw
    * AsyncTask types are cast to String in both steps.
    */
   class SignupTask extends AsyncTask {
      /**
       * An exception from the request becomes an empty string, which the handler treats as a
       * failure.
       */
      protected String requestSignup(String... param) {
         try {
            return vpnHelper.request(new String[]{"signup"});
         } catch (Exception e) {
         }
         return "";
      }

      /**
       * Accepts only a reply with status OK and a 32-character username. That name is stored
       * through vpnHelper, where onCreate looks for it on the next launch, and login follows.
       * Every other outcome shows an error and exits the app.
       */
      protected void handleSignupResult(final String result) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               try {
                  if (!result.isEmpty()) {
                     try {
                        org.json.a.d root = (org.json.a.d)new org.json.a.a.c().a(result);
                        String status = (String)root.get("status");
                        if (status.equals("OK")) {
                           org.json.a.d info = (org.json.a.d)root.get("info");
                           username = (String)info.get("username");

                           if (username.length() == 32) {
                              vpnHelper.setValue("username", username);
                              initMainUi();
                           } else {
                              showMessageDialog("VPN Server connection failed!");
                              exitApp();
                           }
                        } else {
                           showMessageDialog("VPN Server connection failed!");
                           exitApp();
                        }
                     } catch (Exception ex) {
                        showMessageDialog("VPN Server connection failed!");
                        exitApp();
                     }
                  } else {
                     showMessageDialog("VPN Server connection failed!");
                     exitApp();
                  }
               } catch (Exception e) {
               }
            }
         });
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return requestSignup((String[])params);
      }

      @Override
      protected void onPostExecute(Object o) {
         handleSignupResult((String)o);
      }
   }

   /**
    * Waits retryCount times 2 seconds (2 s after the first failure, 4 s after the second) and then
    * starts a new login.
    */
   public class LoginRetryRunnable implements Runnable {
      @Override
      public void run() {
         try {
            Thread.sleep(retryCount * 2000);
         } catch (Exception ex) {
         }
         new LoginTask().execute(new String[0]);
      }
   }

   /**
    * Fetches server and ad settings for the stored username and caches them in prefs and vpnHelper
    * for setupVpnProfile and loadAdProbabilities. An empty reply is retried, up to three attempts
    * in total.
    */
   class LoginTask extends AsyncTask {
      protected String requestLogin(String... param) {
         try {
            String username = vpnHelper.getValue("username");
            // The timeout grows with each retry: 30, 60 and 90 for attempts one to three.
            vpnHelper.timeout = (retryCount + 1) * 30;
            return vpnHelper.request(new String[]{"login", username});
         } catch (Exception e) {
         }
         return "";
      }

      /**
       * Handles the reply on the UI thread. Any non-empty reply that fails parsing or checks shows
       * an error, hides the loading screen and clears connecting.
       */
      protected void handleLoginResult(final String result) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               try {
                  if (!result.isEmpty()) {
                     try {
                        org.json.a.d root = (org.json.a.d)new org.json.a.a.c().a(result);
                        String status = (String)root.get("status");
                        if (status.equals("OK")) {
                           org.json.a.d info = (org.json.a.d)root.get("info");
                           String ip0 = (String)info.get("ip0");
                           String ip1 = (String)info.get("ip1");
                           String ip2 = (String)info.get("ip2");
                           String sap = (String)info.get("sap");
                           String sdpi = (String)info.get("sdpi");
                           String sudp = (String)info.get("sudp");
                           String sport = (String)info.get("sport");
                           String adi = (String)info.get("adi");
                           String adil = (String)info.get("adil");
                           String adir = (String)info.get("adir");
                           String adb = (String)info.get("adb");
                           String adInterval = (String)info.get("mi");
                           String timeout = (String)info.get("timeout");
                           String group = (String)info.get("group");
                           String rate = (String)info.get("rate");

                           // endD is required: a missing or non-numeric value throws into the
                           // outer catch and fails the whole login.
                           endDate = Integer.parseInt((String)info.get("endD"));
                           // The data block is optional. Fields assigned before a missing one keep
                           // their new values, but prefs are written only when all of them parse.
                           try {
                              org.json.a.d data = (org.json.a.d)info.get("data");
                              connectAdProb = Integer.parseInt((String)data.get("connectAdProb"));
                              resumeAdProb = Integer.parseInt((String)data.get("resumeAdProb"));
                              launchAdProb = Integer.parseInt((String)data.get("launchAdProb"));
                              bannerProb = Integer.parseInt((String)data.get("bannerProb"));
                              launchIntId = (String)data.get("launchIntId");
                              resumeIntId = (String)data.get("resumeIntId");
                              connectIntId = (String)data.get("connectIntId");
                              bannerId = (String)data.get("bannerId");
                              shareProb = Integer.parseInt((String)data.get("shareProb"));
                              rateProb = Integer.parseInt((String)data.get("rateProb"));

                              SharedPreferences.Editor editor = prefs.edit();
                              editor.putInt("connectAdProb", connectAdProb);
                              editor.putInt("resumeAdProb", resumeAdProb);
                              editor.putInt("launchAdProb", launchAdProb);
                              editor.putInt("bannerProb", bannerProb);
                              editor.putInt("endDate", endDate);
                              editor.putInt("shareProb", shareProb);
                              editor.putInt("rateProb", rateProb);
                              editor.commit();
                           } catch (Exception ex) {
                           }
                           try {
                              // The ads field and the per-network weights are optional; a failure
                              // here skips only the network settings.
                              int firstAdNetwork = Integer.valueOf((String)info.get("ads"));
                              SharedPreferences.Editor editor = prefs.edit();
                              editor.putInt("firstAdNetwork", firstAdNetwork);
                              if (adHelper != null) {
                                 // Store a weight per ad network; missing or invalid entries get 0
                                 for (int i = 0; i < AdHelper.networkCount; i++) {
                                    if (info.containsKey("ad" + String.valueOf(i))) {
                                       try {
                                          int number = Integer.valueOf((String)info.get("ad" + String.valueOf(i)));
                                          editor.putInt("adWeight" + String.valueOf(i), number);
                                       } catch (Exception ex2) {
                                          editor.putInt("adWeight" + String.valueOf(i), 0);
                                       }
                                    } else {
                                       editor.putInt("adWeight" + String.valueOf(i), 0);
                                    }
                                 }
                                 editor.commit();
                                 AdHelper.loadAdWeights();
                              }
                           } catch (Exception ex) {
                           }

                           // Connection settings are kept only when ip0 passes
                           // VpnHelper.isValidIp. Flags arrive as strings, where "1" means true.
                           // These are the keys setupVpnProfile reads.
                           if (VpnHelper.isValidIp(ip0)) {
                              SharedPreferences.Editor editor = prefs.edit();
                              editor.putString("adInterval", adInterval);
                              editor.putString("timeout", timeout);
                              editor.putBoolean("autoPort", sap.equals("1"));
                              editor.putBoolean("cpAntiDPI", sdpi.equals("1"));
                              editor.putBoolean("cpUDP", sudp.equals("1"));
                              editor.putString("cpPort", sport);
                              editor.commit();

                              vpnHelper.setValue("serverIp0", ip0);
                              vpnHelper.setValue("serverIp1", ip1);
                              vpnHelper.setValue("serverIp2", ip2);
                              vpnHelper.setValue("vpnGroup", group);

                              // configLoaded and adSkipped together decide who hides the loading
                              // screen: this code does it if the launch ad is already done, and
                              // onAdDismissed does it later otherwise.
                              configLoaded = true;
                              if (!adSkipped) {
                                 RelativeLayout rl = findViewById(R.id.loadingScreen);
                                 rl.setVisibility(View.GONE);
                                 updateConnectButton();
                              }
                           } else {
                              showMessageDialog("VPN Server connection failed!");
                              hideLoadingScreen();
                              SharedPreferences.Editor editor = prefs.edit();
                              editor.putBoolean("connecting", false);
                              editor.commit();
                           }
                        } else {
                           showMessageDialog("VPN Server connection failed!");
                           hideLoadingScreen();
                           SharedPreferences.Editor editor = prefs.edit();
                           editor.putBoolean("connecting", false);
                           editor.commit();
                        }
                        
                     } catch (Exception ex) {
                        showMessageDialog("VPN Server connection failed!");
                        hideLoadingScreen();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("connecting", false);
                        editor.commit();
                     }
                  } else {
                     // An empty reply counts as a failed attempt. The first two failures schedule
                     // a retry, and the third shows the error.
                     retryCount++;
                     if (retryCount < 3) {
                        Thread retryThread = new Thread(new LoginRetryRunnable());
                        retryThread.start();
                     } else {
                        showMessageDialog("VPN Server connection failed!");
                        hideLoadingScreen();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("connecting", false);
                        editor.commit();
                     }
                  }
               } catch (Exception e) {
                  showMessageDialog("VPN Server connection failed!");
               }
            }
         });
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return requestLogin((String[])params);
      }

      @Override
      protected void onPostExecute(Object o) {
         handleLoginResult((String)o);
      }
   }

   public void upgradeAccountButtonClicked(View view) {
      showFragment(1);
   }

   /**
    * Checks every 500 ms for a PROXYPORT value in prefs, starting a new thread for each further
    * check. Once the value is no longer -1, it calls prepareVpn from that background thread.
    */
   public class ProxyPortWaitRunnable implements Runnable {
      @Override
      public void run() {
         try {
            Thread.sleep(500);
         } catch (Exception ex) {
         }
         if (prefs.getInt("PROXYPORT", -1) == -1) {
            Thread retryThread = new Thread(new ProxyPortWaitRunnable());
            retryThread.start();
         } else {
            prepareVpn();
         }
      }
   }
      
   /**
    * Passes the prepared profile and the application context to j.a on a separate thread, so
    * setupVpnProfile returns to the UI thread right away.
    */
   private class VpnStarterThread extends Thread {
      @Override
      public void run() {
         j.a(vpnProfile, getApplicationContext());
      }
   }
}
