// Stand-in for the Wowza API.
package com.wowza.wms.module;

public class ModuleBase {
}
