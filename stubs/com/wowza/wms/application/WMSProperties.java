// Stand-in for the Wowza API.
package com.wowza.wms.application;

import java.util.Properties;

public class WMSProperties extends Properties {
  public String getPropertyStr(String name) {
    return getProperty(name);
  }

  public String getPropertyStr(String name, String def) {
    return getProperty(name, def);
  }

  public boolean getPropertyBoolean(String name, boolean def) {
    return Boolean.parseBoolean(getProperty(name, String.valueOf(def)));
  }
}
