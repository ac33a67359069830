// Stand-in for the Wowza API.
package com.wowza.wms.logging;

public class WMSLoggerFactory {
  public static WMSLogger getLogger(Class<?> c) {
    return new WMSLogger();
  }
}
