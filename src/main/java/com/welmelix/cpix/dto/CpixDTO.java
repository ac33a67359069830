package com.welmelix.cpix.dto;

import java.util.LinkedHashMap;
import java.util.Map;

// One CPIX document: a request, or the key server's answer with key ID, key and IV.
public class CpixDTO {

  /**
   * Keys of drmSystems are compared as exact strings, so system IDs must use this lowercase,
   * dashed form.
   */
  public static final String WIDEVINE = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
  public static final String PLAYREADY = "9a04f079-9840-4286-ab92-e65be0885f95";
  public static final String FAIRPLAY = "94ce86fb-07ff-4f43-adb8-93d2fa968ca2";

  private String id;
  private Long period; // the key rotation period; null without rotation
  /**
   * Arrays are held as given, not copied.
   */
  private byte[] keyId, key, iv;
  // system ID to its PSSH or FairPlay key URI; null in a request
  private final Map<String, byte[]> drmSystems = new LinkedHashMap<>();

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public Long getPeriod() { return period; }
  public void setPeriod(Long period) { this.period = period; }
  public byte[] getKeyId() { return keyId; }
  public void setKeyId(byte[] keyId) { this.keyId = keyId; }
  public byte[] getKey() { return key; }
  public void setKey(byte[] key) { this.key = key; }
  public byte[] getIv() { return iv; }
  public void setIv(byte[] iv) { this.iv = iv; }
  /**
   * Returns the live map. The builder, the reader and the key server fill it in place.
   */
  public Map<String, byte[]> getDrmSystems() { return drmSystems; }
}
