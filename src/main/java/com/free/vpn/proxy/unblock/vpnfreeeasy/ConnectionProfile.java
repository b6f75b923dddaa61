/*
 * Holds one VPN profile in public, mutable fields. VPNConfigConverter fills them from an .ovpn
 * file. checkProfile reports the first missing field as a string resource id.
 */
package com.free.vpn.proxy.unblock.vpnfreeeasy;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

/** A VPN profile: the server to reach and how, kept by the engine's profile manager under its name and UUID. */
public class ConnectionProfile implements Serializable {
   public String name;
   /**
    * A new random UUID for each instance, so importing the same file twice gives two distinct
    * identities.
    */
   public UUID uuid = UUID.randomUUID();
   public String userName;
   public String password;
   public String serverName;
   public String serverPort;
   public boolean antiDpi;
   public boolean useUdp;

   /** Returns R.string.no_error_found, or the id of the string that says what the profile lacks. */
   public int checkProfile(Context context) {
      // The server is checked before the port, so a profile lacking both reports no_server_found.
      // Null and empty count alike.
      if (serverName == null || serverName.isEmpty()) {
         return R.string.no_server_found;
      }
      if (serverPort == null || serverPort.isEmpty()) {
         return R.string.no_port_found;
      }
      return R.string.no_error_found;
   }
}
