// Stand-in for the Wowza API.
package com.wowza.wms.httpstreamer.model;

public interface IHTTPStreamerSession {
  String getSessionId();
}
