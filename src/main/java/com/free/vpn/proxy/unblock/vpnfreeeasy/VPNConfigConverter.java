/*
 * A headless activity that imports a profile when its action matches. It reads the .ovpn text from
 * a bundled asset or from a content Uri, keeps the remote host and port and the protocol, and
 * passes the profile to h.a(this).a. It then reports OK or CANCELED as its result and always
 * finishes.
 */
package com.free.vpn.proxy.unblock.vpnfreeeasy;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import de.blinkt.openvpn.core.h;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Imports the .ovpn file that the Intent names (vpn.openvpn.IMPORT_PROFILE) as a profile named after the file. */
public class VPNConfigConverter extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if ("vpn.openvpn.IMPORT_PROFILE".equals(getIntent().getAction())) {
         Uri uri = getIntent().getData();
         String path = uri.getPath();
         // "/android_asset/" is 15 characters long, so substring(15) leaves a path relative to the
         // assets root: /android_asset/vpn.ovpn opens vpn.ovpn.
         try (InputStream in = path.startsWith("/android_asset/") ? getAssets().open(path.substring(15)) : getContentResolver().openInputStream(uri)) {
            ConnectionProfile profile = new ConnectionProfile();
            // Only a trailing .ovpn is removed, so vpn.ovpn gives the name vpn.
            profile.name = uri.getLastPathSegment().replaceFirst("\\.ovpn$", "");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line; (line = reader.readLine()) != null; ) {
               String[] words = line.trim().split("\\s+");
               // A later remote line overwrites an earlier one, so the last one wins. A remote
               // line with fewer than three words is skipped.
               if (words[0].equals("remote") && words.length > 2) {
                  profile.serverName = words[1];
                  profile.serverPort = words[2];
               } else if (words[0].equals("proto") && words.length > 1) {
                  // Any proto value not starting with udp, such as tcp-client, leaves the profile
                  // on TCP.
                  profile.useUdp = words[1].startsWith("udp");
               }
            }
            h.a(this).a(profile);
            setResult(RESULT_OK);
         } catch (IOException e) {
            // The profile is added only after the whole file is read, so a failed open or read
            // stores nothing.
            setResult(RESULT_CANCELED);
         }
      }
      // Reached whatever the action, so a launch with any other action simply closes.
      finish();
   }
}
