// Stands in for Wowza Streaming Engine: calls DrmModule as the server would. Start: Host <vhost home> <app> <stream>...
package standin;

import com.welmelix.wowza.DrmModule;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.vhost.IVHost;

import java.io.FileReader;
import java.util.HexFormat;
import java.util.function.Consumer;

public class Host {

  public static void main(String[] args) throws Exception {
    WMSProperties properties = new WMSProperties();
    properties.load(new FileReader(args[0] + "/conf/" + args[1] + "/Application.properties"));
    App app = new App(args[0], args[1], properties);
    DrmModule module = new DrmModule();
    module.onAppStart(app);
    for (int i = 2; i < args.length; i++) {
      String stream = args[i];
      module.onStreamCreate(app.stream(stream, i));
      HTTPStreamerSessionMPEGDash dash = new HTTPStreamerSessionMPEGDash("dash-" + i, stream, app);
      HTTPStreamerSessionCupertino hls = new HTTPStreamerSessionCupertino("hls-" + i, stream, app);
      for (long c : new long[] {0, 1}) {
        String at = " " + stream + " chunk " + c;
        dash("DASH VOD" + at, info -> module.onHTTPMPEGDashEncryptionKeyVODChunk(dash, null, info, c));
        dash("DASH live" + at, info -> module.onHTTPMPEGDashEncryptionKeyLiveChunk(() -> app, stream, info, c));
        dash("CMAF live" + at, info -> module.onHTTPCmafEncryptionKeyLiveSegment(() -> app, stream, info, c, 0));
        hls("HLS VOD" + at, info -> module.onHTTPCupertinoEncryptionKeyVODChunk(hls, null, info, c, 0));
        hls("HLS live" + at, info -> module.onHTTPCupertinoEncryptionKeyLiveChunk(() -> app, stream, info, c, 0));
      }
      module.onHTTPSessionDestroy(dash);
      module.onHTTPSessionDestroy(hls);
    }
    module.onAppStop(app);
  }

  private static void dash(String handler, Consumer<CencInfo> call) {
    CencInfo info = new CencInfo();
    call.accept(info);
    System.out.print("KEY " + handler + " kid " + hex(info.getKeyId()) + " key " + hex(info.getKey()));
    info.getDrms().forEach((systemId, pssh) -> System.out.print(" " + systemId + " pssh " + pssh.length + " bytes"));
    System.out.println();
  }

  private static void hls(String handler, Consumer<CupertinoEncInfo> call) {
    CupertinoEncInfo info = new CupertinoEncInfo();
    call.accept(info);
    System.out.println("KEY " + handler + " key " + hex(info.getKey()) + " " + info.getMethod() + " iv " + hex(info.getIv()) + " uri " + info.getKeyUri());
  }

  private static String hex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }

  // Stand-in for the server's application instance and its streams.
  public static class App implements IApplicationInstance {

    private final String homePath, name;
    private final WMSProperties properties;

    public App(String homePath, String name, WMSProperties properties) {
      this.homePath = homePath;
      this.name = name;
      this.properties = properties;
    }

    public IApplication getApplication() { return () -> name; }
    /**
     * This always gives _definst_; Wowza gives the instance's own name, which is _definst_ only
     * for the default instance.
     */
    public String getName() { return "_definst_"; }
    public WMSProperties getProperties() { return properties; }
    public IVHost getVHost() { return () -> homePath; }

    public IMediaStream stream(String streamName, int clientId) {
      return new IMediaStream() {
        public String getSrc() { return name + "/" + streamName; }
        public String getName() { return streamName; }
        public int getClientId() { return clientId; }
      };
    }
  }
}
