/*
 * Supplies content-encryption keys to the streaming server for DASH, HLS and CMAF chunks, both VOD
 * and live. onAppStart reads the application properties into static fields, so every instance of
 * this module shares them, and the values from the most recently started application apply to all.
 * Each key callback builds a CPIX request with CpixBuilder, passes it with the application name,
 * the content id and a "DASH" or "HLS" label to WowzaModule.generateDrmKey, and copies the
 * response into the server's encryption info. When a CpixException is thrown, the callback falls
 * back to a random key so the chunk can still be produced.
 */
package com.welmelix.wowza;

import com.welmelix.cpix.CpixBuilder;
import com.welmelix.cpix.dto.CpixDTO;
import com.welmelix.cpix.exception.CpixException;
import com.welmelix.wowza.session.SessionChecker;
import com.welmelix.wowza.util.PropUtils;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.HashMap;

public class DrmModule extends ModuleBase {

  private WMSLogger logger = WMSLoggerFactory.getLogger(null);

  // Application Values
  public static String requestUrl;
  /**
   * Read by every key callback as the builder's key-rotation flag; defaults to false until
   * onAppStart sets it.
   */
  public static Boolean keyrotation = false;
  public static String welmelixEncToken;
  public static Boolean welmeLixCidOfStreamName = false;
  public static String welmeLixCidOfStreamNameSeparator;
  public static String welmeLixMasterCid;

  /**
   * Keyed by application name. The value is the map read from the configured map file, or null
   * when no file is configured. When reading the file fails, no entry is added for that
   * application.
   */
  public static HashMap welmelixStreamMap = new HashMap<>();

  /**
   * Must run before any key callback, because the callbacks read the static settings assigned
   * here.
   */
  public void onAppStart(IApplicationInstance appInstance) {
    String fullname = appInstance.getApplication().getName() + "/"
        + appInstance.getName();
    logger.info("[WelmeLix] DRM CPIX onAppStart: " + fullname);
   

    // Retrieve the properties stored in the [vhost].xml, Application.xml files.
    requestUrl = appInstance.getProperties().getPropertyStr("KmsUrl");
    logger.info("[WelmeLix] [On App Start] requestUrl : " + requestUrl);
    
    welmelixEncToken = appInstance.getProperties().getPropertyStr("WelmeLixEncToken");
    // The token is a secret, so only its presence is logged
    logger.info("[WelmeLix] [On App Start] welmelixEncToken : " + (welmelixEncToken == null ? null : "****"));
    
    // A missing property yields false, as do the two other boolean settings read below.
    keyrotation = appInstance.getProperties().getPropertyBoolean("KeyRotation", false);
    logger.info("[WelmeLix] [On App Start] keyrotation : " +keyrotation);
    
    welmeLixCidOfStreamName = appInstance.getProperties().getPropertyBoolean("WelmeLixCidOfStreamName", false);
    logger.info("[WelmeLix] [On App Start] WelmeLixCidOfStreamName : " + welmeLixCidOfStreamName);
    
    // Defaults to ";" when the property is absent.
    welmeLixCidOfStreamNameSeparator = appInstance.getProperties().getPropertyStr("WelmeLixCidOfStreamNameSeparator", ";");
    logger.info("[WelmeLix] [On App Start] WelmeLixCidOfStreamNameSeparator : " + welmeLixCidOfStreamNameSeparator);
    
    welmeLixMasterCid = appInstance.getProperties().getPropertyStr("WelmeLixMasterCid", "");
    logger.info("[WelmeLix] [On App Start] WelmeLixMasterCid : " + welmeLixMasterCid);
    
    String welmelixMapFileName = appInstance.getProperties().getPropertyStr("WelmelixMapFile", "");
    logger.info("[WelmeLix] [On App Start] WelmelixMapFileName : " + welmelixMapFileName);
    
    
    // An empty name, which is also the default, means no map file is configured. For application
    // "live" and file "map.txt" the path becomes the vhost home path followed by
    // "/conf/live/map.txt".
    if(!"".equalsIgnoreCase(welmelixMapFileName)){
      String welmelixMapFilePath = appInstance.getVHost().getHomePath() + "/conf/"+appInstance.getApplication().getName()+"/" + welmelixMapFileName;
      try{
        welmelixStreamMap.put(appInstance.getApplication().getName(), new PropUtils().readMapFile(welmelixMapFilePath));
        logger.info("[WelmeLix] [On App Start] WelmelixStreamMap : " + welmelixStreamMap.toString());
      }catch (Exception e){
        // The exception is swallowed, so the application still starts, but it gets no map entry.
        logger.error(welmelixMapFilePath+" is Invalid.");
      }
    }else{
      welmelixStreamMap.put(appInstance.getApplication().getName(), null);
    }
    
	
  }

  public void onAppStop(IApplicationInstance appInstance) {
    String fullname = appInstance.getApplication().getName() + "/"
        + appInstance.getName();
    logger.info("[WelmeLix] [On App Stop] welmelixEncToken : " + fullname);
  }

  public void onStreamCreate(IMediaStream stream) {
    logger.info("onStreamCreate: " + stream.getSrc());
    logger.info("onStreamCreate getName : " + stream.getName());
    logger.info("onStreamCreate getClientId : " + stream.getClientId());
  }

  public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
    logger.info("onHTTPSessionDestroy: " + httpSession.getSessionId());
    // Drops the ended HTTP session from the shared SessionChecker instance so it is no longer
    // tracked.
    SessionChecker.getInstance(logger).removeSession(httpSession.getSessionId());
  }

  /**
   * The content id is the session's stream name. The request always carries the chunk index as its
   * period index and asks for both Widevine and PlayReady keys.
   */
  public void onHTTPMPEGDashEncryptionKeyVODChunk(
      HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo cencInfo, long chunkIndex) {
    CpixBuilder cpixBuilder = new CpixBuilder();
    // The period index is set even when key rotation is off; the builder receives the rotation
    // flag alongside it.
    CpixDTO requestCpix = cpixBuilder.setKeyRotation(keyrotation).setPeriodIndex(chunkIndex).setWidevine().setPlayReady().build();
    // A fresh WelmeLixModule is created on each call and passed to generateDrmKey as both the
    // target and an argument.
    WowzaModule wm = new WelmeLixModule();
    try{
      String contentId = httpSession.getStreamName();
      String appName = httpSession.getAppInstance().getApplication().getName();
      CpixDTO response = wm.generateDrmKey(appName, wm, requestCpix, contentId, "DASH");
      logger.info("cpix cid : " + response.getId());
      wm.setWidevinePlayReadyKeyInfo(response, cencInfo);
    } catch (CpixException e) {
      logger.error(e.getMessage());
      logger.error("[WelmeLix] create Random Key");
      // The fallback fills cencInfo with a random key, so DASH clients cannot decrypt chunks
      // served this way with a license from the key server.
      wm.createRandomKeyInfo(cencInfo);
    } 
  }

  /**
   * The live variant differs from VOD in two ways: the content id comes from the packetizer, and
   * the application name comes from the packetizer's application instance rather than from an HTTP
   * session.
   */
  public void onHTTPMPEGDashEncryptionKeyLiveChunk(
			ILiveStreamPacketizer liveStreamPacketizer, String contentId,
			CencInfo cencInfo, long chunkIndex) {

		CpixBuilder cpixBuilder = new CpixBuilder();
		CpixDTO requestCpix = cpixBuilder.setKeyRotation(keyrotation)
				.setPeriodIndex(chunkIndex).setWidevine().setPlayReady().build();
		WowzaModule wm = new WelmeLixModule();
		try {
			String appName = liveStreamPacketizer.getApplicationInstance()
					.getApplication().getName();
			CpixDTO response = wm.generateDrmKey(appName, wm, requestCpix,
					contentId, "DASH");
			logger.info("cpix cid : " + response.getId());
			wm.setWidevinePlayReadyKeyInfo(response, cencInfo);
		} catch (CpixException e) {
			// Unlike the VOD path, this logs the full stack trace and skips the "create Random
			// Key" line.
			logger.error(e.getMessage(), e);
			wm.createRandomKeyInfo(cencInfo);
		}

	}

  public void onHTTPCupertinoEncryptionKeyVODChunk(
      HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEnc, long chunkIndex, int offset) {
 
    // For HLS VOD the period index is added only when key rotation is on. With rotation off, every
    // chunk's request is identical, while the other callbacks always set the index.
    CpixBuilder cpixBuilder = new CpixBuilder().setKeyRotation(keyrotation);
    if(keyrotation){
      cpixBuilder.setPeriodIndex(chunkIndex);
    }
    // Only a FairPlay key is requested, and the call is labelled "HLS".
    CpixDTO requestCpix = cpixBuilder.setFairPlay().build();
    WowzaModule wm = new WelmeLixModule();
    try{
      String contentId = httpSession.getStreamName();
      String appName = httpSession.getAppInstance().getApplication().getName();
      CpixDTO response = wm.generateDrmKey(appName, wm, requestCpix, contentId, "HLS");
      logger.info("cpix cid : " + response.getId());      
      wm.setFairPlayKeyInfo(response, cupertinoEnc);
    } catch (CpixException e) {
      logger.error(e.getMessage());
      logger.error("[WelmeLix] create Random Key");
      // The builder, not the built request, goes to the fallback, so the error key can use the
      // builder's settings, including the period index when rotation is on.
      wm.createErrorRandomKey(cupertinoEnc, cpixBuilder);
    } 
  }

  public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String contentId, CupertinoEncInfo cupertinoEnc, long chunkIndex, int offset){
    CpixBuilder cpixBuilder = new CpixBuilder();
    // Live HLS sets the period index unconditionally, unlike the VOD callback above.
    CpixDTO requestCpix = cpixBuilder.setKeyRotation(keyrotation).setPeriodIndex(chunkIndex).setFairPlay().build();
    WowzaModule wm = new WelmeLixModule();
    try{
      String appName = liveStreamPacketizer.getApplicationInstance().getApplication().getName();
      CpixDTO response = wm.generateDrmKey(appName, wm, requestCpix, contentId, "HLS");
      logger.info("cpix cid : " + response.getId());
      wm.setFairPlayKeyInfo(response, cupertinoEnc);
    } catch (CpixException e) {
      logger.error(e.getMessage());
      logger.error("[WelmeLix] create Random Key");
      wm.createErrorRandomKey(cupertinoEnc, cpixBuilder);
    }
  }

  //CMAF VOD
  public void onHTTPCmafEncryptionKeyVODSegment_(HTTPStreamerSessionMPEGDash httpSession,IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo cencInfo, long chunkIndex){
    // Same flow as the DASH VOD callback: Widevine and PlayReady keys, a "DASH" label, and a
    // random CENC key on failure.
    CpixBuilder cpixBuilder = new CpixBuilder();
    CpixDTO requestCpix = cpixBuilder.setKeyRotation(keyrotation).setPeriodIndex(chunkIndex).setWidevine().setPlayReady().build();
    WowzaModule wm = new WelmeLixModule();
    try{
      String contentId = httpSession.getStreamName();
      String appName = httpSession.getAppInstance().getApplication().getName();
      CpixDTO response = wm.generateDrmKey(appName, wm, requestCpix, contentId, "DASH");
      logger.info("cpix cid : " + response.getId());
      wm.setWidevinePlayReadyKeyInfo(response, cencInfo);
    } catch (CpixException e) {
      logger.error(e.getMessage());
      logger.error("[WelmeLix] create Random Key");
      wm.createRandomKeyInfo(cencInfo);
    } 
    
  }
  
  //CMAF Live
  public void onHTTPCmafEncryptionKeyLiveSegment(ILiveStreamPacketizer liveStreamPacketizer, String contentId, CencInfo cencInfo, long segmentID, int offset){                                                                    
    // The segment id fills the period index, so with rotation on, each segment's request carries
    // its own index.
    CpixBuilder cpixBuilder = new CpixBuilder();
    CpixDTO requestCpix = cpixBuilder.setKeyRotation(keyrotation).setPeriodIndex(segmentID).setWidevine().setPlayReady().build();
    WowzaModule wm = new WelmeLixModule();
    try{
      String appName = liveStreamPacketizer.getApplicationInstance().getApplication().getName();
      CpixDTO response = wm.generateDrmKey(appName, wm, requestCpix, contentId, "DASH");
      logger.info("cpix cid : " + response.getId());
      wm.setWidevinePlayReadyKeyInfo(response, cencInfo);
    } catch (CpixException e) {
      // Failure handling matches the live DASH path: the stack trace is logged, then a random CENC
      // key is set.
      logger.error(e.getMessage(), e);
      wm.createRandomKeyInfo(cencInfo);
    }
  }

}
