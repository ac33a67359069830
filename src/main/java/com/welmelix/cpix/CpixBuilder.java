/*
 * Chained setters gather a CPIX request. build copies each chosen DRM system with null data for
 * the key server to fill, in the order the systems were first chosen, and sets a period only when
 * rotation is on.
 */
package com.welmelix.cpix;

import com.welmelix.cpix.dto.CpixDTO;

import java.util.LinkedHashMap;
import java.util.Map;

public class CpixBuilder {

  private Boolean keyRotation = false;
  private long periodIndex;
  private final Map<String, byte[]> drmSystems = new LinkedHashMap<>();

  public CpixBuilder setKeyRotation(Boolean keyRotation) { this.keyRotation = keyRotation; return this; }
  public CpixBuilder setPeriodIndex(long periodIndex) { this.periodIndex = periodIndex; return this; }
  public CpixBuilder setWidevine() { drmSystems.put(CpixDTO.WIDEVINE, null); return this; }
  public CpixBuilder setPlayReady() { drmSystems.put(CpixDTO.PLAYREADY, null); return this; }
  public CpixBuilder setFairPlay() { drmSystems.put(CpixDTO.FAIRPLAY, null); return this; }

  public CpixDTO build() {
    CpixDTO dto = new CpixDTO();
    // With rotation off, the period stays null even after setPeriodIndex. A null keyRotation
    // throws here when it is unboxed.
    dto.setPeriod(keyRotation ? periodIndex : null);
    dto.getDrmSystems().putAll(drmSystems);
    return dto;
  }
}
