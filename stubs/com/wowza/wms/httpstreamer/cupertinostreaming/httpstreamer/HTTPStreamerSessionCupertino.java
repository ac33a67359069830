// Stand-in for the Wowza API.
package com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;

/**
 * Unlike Wowza's class, this one extends the DASH session.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionMPEGDash {
  public HTTPStreamerSessionCupertino(String sessionId, String streamName, IApplicationInstance appInstance) {
    super(sessionId, streamName, appInstance);
  }
}
