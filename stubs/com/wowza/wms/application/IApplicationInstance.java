// Stand-in for the Wowza API.
package com.wowza.wms.application;

public interface IApplicationInstance {
  IApplication getApplication();
  String getName();
  WMSProperties getProperties();
  com.wowza.wms.vhost.IVHost getVHost();
}
