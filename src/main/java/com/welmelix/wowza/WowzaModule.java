/*
 * Declares the operations a DRM module offers. These are generating or fetching CPIX key data for
 * a stream and content id, writing that data into Wowza CENC or Cupertino encryption info, and
 * filling either kind of info with random keys.
 */
package com.welmelix.wowza;

import com.welmelix.cpix.CpixBuilder;
import com.welmelix.cpix.dto.CpixDTO;
import com.welmelix.cpix.exception.CpixException;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface WowzaModule {

  /**
   * Besides the CpixDTO to fill, a second WowzaModule is passed in as dispatcher; failures surface
   * as CpixException.
   */
  public CpixDTO generateDrmKey(String appName, WowzaModule dispatcher, CpixDTO cpixDto, String contentId, String type) throws CpixException;
  
  public CpixDTO getDrmKeyInfo(String streamName, String contentId, CpixDTO cpixDto) throws CpixException;
  
  public void setWidevinePlayReadyKeyInfo(CpixDTO cpixDTO, CencInfo keyInfo) throws CpixException;
  
  public void setFairPlayKeyInfo(CpixDTO cpixDTO, CupertinoEncInfo keyInfo) throws CpixException;

  public void createErrorRandomKey(CupertinoEncInfo keyInfo, CpixBuilder builder);
  
  public void createRandomKeyInfo(CencInfo keyInfo);
  
}
