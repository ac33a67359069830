// Stand-in for the Wowza API.
package com.wowza.wms.httpstreamer.mpegdashstreaming.file;

public interface IHTTPStreamerMPEGDashIndex {
}
