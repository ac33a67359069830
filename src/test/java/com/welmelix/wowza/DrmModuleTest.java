package com.welmelix.wowza;

import static org.junit.Assert.*;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import java.io.*;
import java.util.*;
import org.junit.Test;
import standin.Host.App;
import standin.KeyServer;

// The server's calls on DrmModule, with stubs/conf/vod, against the key-server stand-in.
public class DrmModuleTest {

  static String kmsUrl;
  DrmModule module = new DrmModule();
  App app;

  // starts the application anew, with some of its properties changed
  private void start(String... properties) throws Exception {
    // kmsUrl is static because JUnit 4 makes a new test object per test, so one server on a free
    // port serves all tests.
    kmsUrl = kmsUrl != null ? kmsUrl : "http://localhost:" + KeyServer.start(0, "demo-token").getAddress().getPort();
    WMSProperties p = new WMSProperties();
    p.load(new FileReader("stubs/conf/vod/Application.properties"));
    p.setProperty("KmsUrl", kmsUrl);
    // Extra properties come as name, value pairs, for example start("KeyRotation", "true").
    for (int i = 0; i < properties.length; i += 2) {
      p.setProperty(properties[i], properties[i + 1]);
    }
    DrmModule.welmelixStreamMap.clear();
    module.onAppStart(app = new App("stubs", "vod", p));
  }

  private CencInfo dash(long chunk) {
    CencInfo info = new CencInfo();
    module.onHTTPMPEGDashEncryptionKeyVODChunk(new HTTPStreamerSessionMPEGDash("s", "movie", app), null, info, chunk);
    return info;
  }

  private CupertinoEncInfo hls(String stream) {
    CupertinoEncInfo info = new CupertinoEncInfo();
    module.onHTTPCupertinoEncryptionKeyVODChunk(new HTTPStreamerSessionCupertino("s", stream, app), null, info, 0, 0);
    return info;
  }

  @Test public void appStartStreamSessionAndStop() throws Exception {
    // the other settings take effect in the tests below
    start("WelmelixMapFile", "absent");
    assertFalse(DrmModule.welmelixStreamMap.containsKey("vod"));
    start("WelmelixMapFile", "");
    // getOrDefault returns null only if vod is present and mapped to null, so an empty map file
    // name still registers the application.
    assertNull(DrmModule.welmelixStreamMap.getOrDefault("vod", "none"));
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log));
    module.onStreamCreate(app.stream("movie", 7));
    module.onHTTPSessionDestroy(new HTTPStreamerSessionMPEGDash("session-9", "movie", app));
    module.onAppStop(app);
    System.setOut(out);
    // The stub logger prints to standard output. (?s) lets the pattern span lines, and the pattern
    // checks that the three messages come in this order.
    assertTrue(log.toString().matches("(?s).*getName : movie.*removeSession : session-9.*vod/_definst_.*"));
  }

  @Test public void dashVodKeyChangesPerChunkOnlyWithRotation() throws Exception {
    start();
    CencInfo chunk0 = dash(0);
    assertEquals("AES-CTR 16 2", chunk0.getAlgorithm() + " " + chunk0.getKeyId().length + " " + chunk0.getDrms().size());
    // Without rotation the request has no period, and KeyServer keeps one key per content ID and
    // period, so both chunks share a key.
    assertArrayEquals(chunk0.getKey(), dash(1).getKey());
    start("KeyRotation", "true");
    assertFalse(Arrays.equals(dash(0).getKey(), dash(1).getKey()));
  }

  @Test public void liveCmafAndHlsGetKeysFromTheKeyServer() throws Exception {
    start();
    CencInfo live = new CencInfo(), cmafVod = new CencInfo(), cmafLive = new CencInfo();
    // A lambda serves as the live packetizer, whose only method returns the application instance.
    module.onHTTPMPEGDashEncryptionKeyLiveChunk(() -> app, "movie", live, 5);
    module.onHTTPCmafEncryptionKeyVODSegment_(new HTTPStreamerSessionMPEGDash("s", "movie", app), null, cmafVod, 5);
    module.onHTTPCmafEncryptionKeyLiveSegment(() -> app, "movie", cmafLive, 5, 0);
    for (CencInfo info : List.of(live, cmafVod, cmafLive)) {
      assertEquals(2, info.getDrms().size());
    }
    CupertinoEncInfo hls = new CupertinoEncInfo();
    module.onHTTPCupertinoEncryptionKeyLiveChunk(() -> app, "movie", hls, 3, 0);
    assertEquals("SAMPLE-AES 16 16 skd://cid-default com.apple.streamingkeydelivery",
        hls.getMethod() + " " + hls.getKey().length + " " + hls.getIv().length + " " + hls.getKeyUri() + " " + hls.getKeyFormat());
  }

  @Test public void wrongTokenGivesRandomKeys() throws Exception {
    start("WelmeLixEncToken", "wrong");
    // KeyServer answers 403 to a wrong token. The asserts show random keys instead: no DRM
    // entries, and a new key on each call.
    assertTrue(dash(0).getDrms().isEmpty());
    assertFalse(Arrays.equals(dash(0).getKey(), dash(0).getKey()));
  }

  @Test public void contentIdRules() throws Exception {
    start();
    assertEquals("skd://cid-sample skd://cid-live skd://cid-default",
        hls("sample.mp4").getKeyUri() + " " + hls("Live7").getKeyUri() + " " + hls("other").getKeyUri());
    start("WelmelixMapFile", "", "WelmeLixMasterCid", "master", "WelmeLixCidOfStreamName", "true");
    assertEquals("skd://master", hls("a;b").getKeyUri());
    start("WelmelixMapFile", "", "WelmeLixCidOfStreamName", "true");
    assertEquals("skd://a", hls("a;b").getKeyUri());
    start("WelmelixMapFile", "");
    assertEquals("skd://a;b", hls("a;b").getKeyUri());
    // Clearing the map after start removes vod, so generateDrmKey throws and HLS gets the random
    // key URI.
    DrmModule.welmelixStreamMap.clear();
    assertEquals("skd://random-key", hls("a").getKeyUri());
  }
}
