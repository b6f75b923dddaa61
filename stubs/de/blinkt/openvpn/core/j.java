/* Stand-in for the VPN engine's launcher, under the name the app calls: starts OpenVPNService with the profile. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import com.free.vpn.proxy.unblock.vpnfreeeasy.ConnectionProfile;

public class j {
   public static void a(ConnectionProfile profile, Context context) {
      h.connected = profile;
      context.startService(new Intent(context, OpenVPNService.class).putExtra(OpenVPNService.extraProfileUuid, profile.uuid.toString()));
   }
}
