/*
 * Gets content keys for a stream and hands them to the streaming server. generateDrmKey picks a
 * content ID from DrmModule's static stream map, then the master ID, then the stream name, and
 * passes it with the caller's request to the dispatcher's getDrmKeyInfo. This class's
 * getDrmKeyInfo posts the request to DrmModule.requestUrl with the bearer token and returns the
 * parsed answer. The set methods copy such an answer into CENC or HLS encryption info. The
 * random-key methods fill the same objects with fresh 16-byte values instead.
 */
package com.welmelix.wowza;

import com.welmelix.cpix.CpixBuilder;
import com.welmelix.cpix.CpixXml;
import com.welmelix.cpix.dto.CpixDTO;
import com.welmelix.cpix.exception.CpixException;
import com.welmelix.wowza.util.PropUtils;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class WelmeLixModule implements WowzaModule {

  private static final SecureRandom RANDOM = new SecureRandom();
  private WMSLogger logger = WMSLoggerFactory.getLogger(null);

  public CpixDTO generateDrmKey(String appName, WowzaModule dispatcher, CpixDTO cpixDto, String streamName, String type) throws CpixException {
    // An application missing from the map fails here. One mapped to null skips the map lookup and
    // goes to the fallbacks below.
    if (!DrmModule.welmelixStreamMap.containsKey(appName)) {
      throw new CpixException("[WelmeLix] no stream map for " + appName, null);
    }
    String cid = null;
    Object maps = DrmModule.welmelixStreamMap.get(appName);
    if (maps != null) {
      try {
        PropUtils props = new PropUtils((String) maps);
        // Lookup order: an entry for the stream itself, then one under the key that keySearch
        // returns, then the * entry.
        cid = props.get(streamName, "cid");
        if (cid == null) {
          String key = props.keySearch(streamName);
          cid = props.get(key == null ? "*" : key, "cid");
        }
      } catch (Exception e) {
        throw new CpixException("[WelmeLix] stream map : " + e, e);
      }
    }
    // An empty content ID from the map counts as none. With the separator ';', stream a;b gives
    // the master ID if one is set, else a when taking IDs from stream names is on, else a;b.
    if (cid == null || cid.isEmpty()) {
      if (!DrmModule.welmeLixMasterCid.isEmpty()) {
        cid = DrmModule.welmeLixMasterCid;
      } else if (DrmModule.welmeLixCidOfStreamName && streamName.contains(DrmModule.welmeLixCidOfStreamNameSeparator)) {
        cid = streamName.substring(0, streamName.indexOf(DrmModule.welmeLixCidOfStreamNameSeparator));
      } else {
        cid = streamName;
      }
    }
    logger.info("[WelmeLix] " + type + " " + streamName + " cid : " + cid);
    return dispatcher.getDrmKeyInfo(streamName, cid, cpixDto);
  }

  public CpixDTO getDrmKeyInfo(String streamName, String contentId, CpixDTO cpixDto) throws CpixException {
    // The caller's DTO is changed and sent, and a new DTO parsed from the answer is returned.
    // Writing output makes HttpURLConnection send a POST.
    cpixDto.setId(contentId);
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(DrmModule.requestUrl).openConnection();
      con.setDoOutput(true);
      con.setRequestProperty("Authorization", "Bearer " + DrmModule.welmelixEncToken);
      con.getOutputStream().write(CpixXml.write(cpixDto));
      if (con.getResponseCode() != 200) {
        throw new IOException("HTTP " + con.getResponseCode());
      }
      CpixDTO response = CpixXml.read(con.getInputStream());
      if (response.getKey() == null) {
        throw new IOException("no content key");
      }
      return response;
    } catch (Exception e) {
      // Every failure becomes a CpixException with its cause, including a non-200 status,
      // unreadable XML or an answer without a key.
      throw new CpixException("[WelmeLix] no key for " + streamName + " : " + e, e);
    }
  }

  public void setWidevinePlayReadyKeyInfo(CpixDTO cpixDTO, CencInfo keyInfo) throws CpixException {
    byte[] widevine = cpixDTO.getDrmSystems().get(CpixDTO.WIDEVINE);
    byte[] playReady = cpixDTO.getDrmSystems().get(CpixDTO.PLAYREADY);
    // The key itself is not checked here, since getDrmKeyInfo already refuses answers without one.
    if (cpixDTO.getKeyId() == null || widevine == null || playReady == null) {
      throw new CpixException("[WelmeLix] no Widevine/PlayReady key for " + cpixDTO.getId(), null);
    }
    setCencKey(keyInfo, cpixDTO.getKeyId(), cpixDTO.getKey());
    keyInfo.addDrm(CpixDTO.WIDEVINE, widevine);
    keyInfo.addDrm(CpixDTO.PLAYREADY, playReady);
  }

  public void setFairPlayKeyInfo(CpixDTO cpixDTO, CupertinoEncInfo keyInfo) throws CpixException {
    byte[] uri = cpixDTO.getDrmSystems().get(CpixDTO.FAIRPLAY);
    if (cpixDTO.getIv() == null || uri == null) {
      throw new CpixException("[WelmeLix] no FairPlay key for " + cpixDTO.getId(), null);
    }
    setHlsKey(keyInfo, cpixDTO.getKey(), cpixDTO.getIv(), new String(uri, StandardCharsets.UTF_8));
  }

  // HLS requests ask for FairPlay. The key URI names no key server.
  public void createErrorRandomKey(CupertinoEncInfo keyInfo, CpixBuilder builder) {
    setHlsKey(keyInfo, randomBytes(), randomBytes(), "skd://random-key");
  }

  public void createRandomKeyInfo(CencInfo keyInfo) {
    // No DRM systems are added, so the info gets a key ID and key but an empty DRM list.
    setCencKey(keyInfo, randomBytes(), randomBytes());
  }

  private void setCencKey(CencInfo keyInfo, byte[] keyId, byte[] key) {
    keyInfo.setAlgorithm("AES-CTR");
    keyInfo.setKeyId(keyId);
    keyInfo.setKey(key);
  }

  private void setHlsKey(CupertinoEncInfo keyInfo, byte[] key, byte[] iv, String uri) {
    keyInfo.setMethod("SAMPLE-AES");
    keyInfo.setKey(key);
    keyInfo.setIv(iv);
    keyInfo.setKeyUri(uri);
    // These are the fixed FairPlay Streaming key format values for the HLS playlist, used for real
    // and random keys alike.
    keyInfo.setKeyFormat("com.apple.streamingkeydelivery");
    keyInfo.setKeyFormatVersion("1");
  }

  private static byte[] randomBytes() {
    // 16 bytes is the size of an AES-128 key, a key ID and an IV alike.
    byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
