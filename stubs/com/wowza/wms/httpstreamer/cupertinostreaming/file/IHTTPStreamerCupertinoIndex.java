// Stand-in for the Wowza API.
package com.wowza.wms.httpstreamer.cupertinostreaming.file;

public interface IHTTPStreamerCupertinoIndex {
}
