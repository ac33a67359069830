// Stand-in for the Wowza API.
package com.wowza.wms.drm.cenc;

import java.util.LinkedHashMap;
import java.util.Map;

public class CencInfo {
  private String algorithm;
  private byte[] keyId, key;
  private final Map<String, byte[]> drms = new LinkedHashMap<>();

  public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
  public void setKeyId(byte[] keyId) { this.keyId = keyId; }
  public void setKey(byte[] key) { this.key = key; }
  public void addDrm(String systemId, byte[] pssh) { drms.put(systemId, pssh); }
  public String getAlgorithm() { return algorithm; }
  public byte[] getKeyId() { return keyId; }
  public byte[] getKey() { return key; }
  public Map<String, byte[]> getDrms() { return drms; }
}
