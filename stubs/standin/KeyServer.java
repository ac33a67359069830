// Stand-in for the DRM provider's CPIX key server. Start: KeyServer <port> <token>.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.welmelix.cpix.CpixXml;
import com.welmelix.cpix.dto.CpixDTO;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Keys are made at random per content ID and period, and kept.
public class KeyServer {

  public static void main(String[] args) throws Exception {
    System.out.println("key server on port " + start(Integer.parseInt(args[0]), args[1]).getAddress().getPort());
  }

  public static HttpServer start(int port, String token) throws Exception {
    Map<String, byte[][]> keys = new ConcurrentHashMap<>();
    SecureRandom random = new SecureRandom();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      int status = 403;
      byte[] body = {};
      if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        try {
          CpixDTO cpix = CpixXml.read(exchange.getRequestBody());
          byte[][] key = keys.computeIfAbsent(cpix.getId() + "#" + cpix.getPeriod(), k -> {
            byte[][] made = new byte[3][16];
            for (byte[] bytes : made) {
              random.nextBytes(bytes);
            }
            return made;
          });
          cpix.setKeyId(key[0]);
          cpix.setKey(key[1]);
          cpix.setIv(key[2]);
          cpix.getDrmSystems().replaceAll((systemId, none) -> CpixDTO.FAIRPLAY.equals(systemId) ? ("skd://" + cpix.getId()).getBytes() : pssh(systemId, key[0], cpix.getId()));
          body = CpixXml.write(cpix);
          status = 200;
        } catch (Exception e) {
          status = 400;
        }
      }
      exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  // a version 1 PSSH box with one key ID, its data naming the content ID
  static byte[] pssh(String systemId, byte[] keyId, String contentId) {
    // Real Widevine and PlayReady boxes carry a protobuf or a PlayReady header as data, not a bare
    // content ID.
    byte[] data = contentId.getBytes();
    return ByteBuffer.allocate(52 + data.length).putInt(52 + data.length).put("pssh".getBytes()).putInt(0x01000000)
        .put(CpixXml.uuidBytes(systemId)).putInt(1).put(keyId).putInt(data.length).put(data).array();
  }
}
