// Stand-in for the Wowza API.
package com.wowza.wms.stream;

public interface IMediaStream {
  String getSrc();
  String getName();
  int getClientId();
}
