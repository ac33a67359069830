// Stand-in for the Wowza API.
package com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;

public class HTTPStreamerSessionMPEGDash implements IHTTPStreamerSession {
  private final String sessionId, streamName;
  private final IApplicationInstance appInstance;

  public HTTPStreamerSessionMPEGDash(String sessionId, String streamName, IApplicationInstance appInstance) {
    this.sessionId = sessionId;
    this.streamName = streamName;
    this.appInstance = appInstance;
  }

  public String getSessionId() { return sessionId; }
  public String getStreamName() { return streamName; }
  public IApplicationInstance getAppInstance() { return appInstance; }
}
