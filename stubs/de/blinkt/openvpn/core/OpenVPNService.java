/*
 * Stand-in for the VPN engine's service, under the names the app calls. It opens no tunnel: it reaches the profile's
 * server and port over the profile's protocol (a TCP connection, or a UDP datagram that is answered), holds the
 * connection, and reports each state through VpnStatus.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.free.vpn.proxy.unblock.vpnfreeeasy.ConnectionProfile;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService {
   public static final String extraProfileUuid = "de.blinkt.openvpn.profileUUID";
   private final IBinder binder = new a_2();
   private Connection connection;

   public class a_2 extends Binder {
      public OpenVPNService a() {
         return OpenVPNService.this;
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return "de.blinkt.openvpn.START_SERVICE".equals(intent.getAction()) ? binder : super.onBind(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      connection = new Connection(h.a(this, intent.getStringExtra(extraProfileUuid)));
      connection.start();
      return START_NOT_STICKY;
   }

   public Connection e() {
      return connection;
   }

   public class Connection extends Thread {
      private final ConnectionProfile profile;
      private volatile Closeable socket;
      private volatile boolean stopped;

      Connection(ConnectionProfile profile) {
         this.profile = profile;
      }

      @Override
      public void run() {
         VpnStatus.a("CONNECTING", "", 0, VpnStatus.b.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
         boolean connected = false;
         try {
            // The real engine completes the OpenVPN handshake. This stub counts a TCP accept, or
            // any UDP reply to a single byte, as connected.
            InetSocketAddress server = new InetSocketAddress(profile.serverName, Integer.parseInt(profile.serverPort));
            if (profile.useUdp) {
               DatagramSocket udp = new DatagramSocket();
               socket = udp;
               udp.connect(server);
               udp.setSoTimeout(5000);
               udp.send(new DatagramPacket(new byte[]{1}, 1));
               udp.receive(new DatagramPacket(new byte[64], 64));
               udp.setSoTimeout(0);
               connected = true;
               VpnStatus.a("CONNECTED", "", 0, VpnStatus.b.LEVEL_CONNECTED);
               udp.receive(new DatagramPacket(new byte[64], 64));
            } else {
               Socket tcp = new Socket();
               socket = tcp;
               tcp.connect(server, 5000);
               connected = true;
               VpnStatus.a("CONNECTED", "", 0, VpnStatus.b.LEVEL_CONNECTED);
               while (tcp.getInputStream().read() != -1) {
               }
            }
         } catch (IOException | RuntimeException e) {
            if (!stopped && !connected) {
               VpnStatus.a("FATAL", String.valueOf(e), 0, VpnStatus.b.LEVEL_NOTCONNECTED);
               return;
            }
         }
         if (!stopped) {
            VpnStatus.a("NOPROCESS", "The server closed the connection", 0, VpnStatus.b.LEVEL_NOTCONNECTED);
         }
      }

      public void a() {
         stopped = true;
         connection = null;
         try {
            if (socket != null) {
               socket.close();
            }
         } catch (IOException e) {
         }
         VpnStatus.a("NOPROCESS", "", 0, VpnStatus.b.LEVEL_NOTCONNECTED);
      }
   }
}
