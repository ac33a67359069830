// Stand-in for the Wowza API.
package com.wowza.wms.application;

public interface IApplication {
  String getName();
}
