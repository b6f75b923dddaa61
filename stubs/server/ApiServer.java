/*
 * Stand-in for the app's API server, on this machine at the app's api_url. "signup" makes an account with a new
 * random 32-character username; "login" with a known username answers the settings in settings.properties beside
 * this file. Every account has endD "0" (no premium) unless a test's own call puts another value in endDates.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
   public static final int port = 8089;
   public static final Properties settings = new Properties();
   public static final Map<String, String> endDates = new ConcurrentHashMap<>();
   private static HttpServer server;

   public static void main(String[] args) throws IOException {
      start();
      System.out.println("API server on port " + port + ", VPN server on port " + settings.getProperty("sport"));
   }

   /** Starts the API server and the VPN server, once; reloads the settings each time. */
   public static synchronized void start() throws IOException {
      settings.clear();
      try (FileInputStream in = new FileInputStream("stubs/server/settings.properties")) {
         settings.load(in);
      }
      if (server == null) {
         server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
         server.createContext("/api", ApiServer::answer);
         server.start();
         VpnServer.start(settings.getProperty("ip0"), Integer.parseInt(settings.getProperty("sport")));
      }
   }

   public static synchronized void stop() {
      server.stop(0);
      server = null;
   }

   private static void answer(HttpExchange exchange) throws IOException {
      Map<String, String> query = new HashMap<>();
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
         String[] kv = pair.split("=", 2);
         query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
      }
      JSONObject reply = new JSONObject();
      JSONObject info = new JSONObject();
      String username = query.get("p1");
      if ("signup".equals(query.get("action"))) {
         username = UUID.randomUUID().toString().replace("-", "");
         endDates.put(username, "0");
         info.put("username", username);
      } else if ("login".equals(query.get("action")) && username != null && endDates.containsKey(username)) {
         JSONObject data = new JSONObject();
         for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("data.")) {
               data.put(key.substring(5), settings.getProperty(key));
            } else {
               info.put(key, settings.getProperty(key));
            }
         }
         info.put("data", data);
         info.put("endD", endDates.get(username));
      } else {
         info = null;
      }
      reply.put("status", info == null ? "ERROR" : "OK");
      reply.put("info", info);
      byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }
}
