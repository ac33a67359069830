// Stand-in for the Wowza API.
package com.wowza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfo {
  private String method, keyUri, keyFormat, keyFormatVersion;
  private byte[] key, iv;

  public void setMethod(String method) { this.method = method; }
  public void setKey(byte[] key) { this.key = key; }
  public void setIv(byte[] iv) { this.iv = iv; }
  public void setKeyUri(String keyUri) { this.keyUri = keyUri; }
  public void setKeyFormat(String keyFormat) { this.keyFormat = keyFormat; }
  public void setKeyFormatVersion(String keyFormatVersion) { this.keyFormatVersion = keyFormatVersion; }
  public String getMethod() { return method; }
  public byte[] getKey() { return key; }
  public byte[] getIv() { return iv; }
  public String getKeyUri() { return keyUri; }
  public String getKeyFormat() { return keyFormat; }
}
