// Stand-in for the Wowza API.
package com.wowza.wms.logging;

/**
 * Prints straight to standard output instead of going through Wowza's log4j setup.
 */
public class WMSLogger {
  public void info(String msg) {
    System.out.println("INFO " + msg);
  }

  public void error(String msg) {
    System.out.println("ERROR " + msg);
  }

  public void error(String msg, Throwable t) {
    error(msg + " (" + t + ")");
  }
}
