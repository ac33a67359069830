// Stand-in for the Wowza API.
package com.wowza.wms.vhost;

public interface IVHost {
  String getHomePath();
}
