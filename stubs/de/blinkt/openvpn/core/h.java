/* Stand-in for the VPN engine's profile manager, under the names the app calls: keeps the profiles by name in the app's files. */
package de.blinkt.openvpn.core;

import android.content.Context;

import com.free.vpn.proxy.unblock.vpnfreeeasy.ConnectionProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Keeps profiles in one map, read from the app's "profiles" file when the manager is made (a
 * failed read leaves it empty) and rewritten whole on each save.
 */
public class h {
   private static h instance;
   static ConnectionProfile connected;
   private final Context context;
   private final File file;
   private HashMap<String, ConnectionProfile> profiles = new HashMap<>();

   private h(Context context) {
      this.context = context;
      file = new File(context.getFilesDir(), "profiles");
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
         profiles = (HashMap<String, ConnectionProfile>) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
      }
   }

   /** One manager for each application. */
   public static synchronized h a(Context context) {
      if (instance == null || instance.context != context.getApplicationContext()) {
         instance = new h(context.getApplicationContext());
      }
      return instance;
   }

   public ConnectionProfile a(String name) {
      return profiles.get(name);
   }

   public void a(ConnectionProfile profile) throws IOException {
      profiles.put(profile.name, profile);
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
         out.writeObject(profiles);
      }
   }

   public static ConnectionProfile a(Context context, String uuid) {
      for (ConnectionProfile profile : a(context).profiles.values()) {
         if (profile.uuid.toString().equals(uuid)) {
            return profile;
         }
      }
      return null;
   }

   public static void b(Context context) {
      connected = null;
   }
}
