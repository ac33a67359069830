// Stand-in for the Wowza API.
package com.wowza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizer {
  com.wowza.wms.application.IApplicationInstance getApplicationInstance();
}
