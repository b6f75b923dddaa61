/* Stand-in for the VPN servers, on this machine: holds each TCP connection open and answers each UDP datagram on one port. */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class VpnServer {
   private static ServerSocket tcp;

   /** Starts the server, once. */
   public static synchronized void start(String host, int port) throws IOException {
      if (tcp != null) {
         return;
      }
      InetAddress address = InetAddress.getByName(host);
      tcp = new ServerSocket(port, 50, address);
      DatagramSocket udp = new DatagramSocket(port, address);
      // A real OpenVPN server answers the handshake; this stub reads and drops TCP bytes, and
      // echoes each UDP datagram back unchanged.
      daemon(() -> {
         while (true) {
            Socket client = tcp.accept();
            daemon(() -> {
               try (InputStream in = client.getInputStream()) {
                  while (in.read() != -1) {
                  }
               }
            });
         }
      });
      daemon(() -> {
         DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
         while (true) {
            udp.receive(packet);
            udp.send(packet);
         }
      });
   }

   interface Job {
      void run() throws IOException;
   }

   private static void daemon(Job job) {
      Thread thread = new Thread(() -> {
         try {
            job.run();
         } catch (IOException e) {
         }
      });
      thread.setDaemon(true);
      thread.start();
   }
}
