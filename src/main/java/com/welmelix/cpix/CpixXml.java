/*
 * Converts between CpixDTO and CPIX XML for both sides of the key exchange. write builds the text
 * by string concatenation in a fixed order: content key, then DRM system list, then period and
 * usage-rule lists when a period is set. read parses it with a namespace-aware DOM and finds
 * elements by local name in any namespace. The same kid attribute string is reused on every
 * element that names the key. A field left null on write is left out of the XML, so read gives
 * null for it again.
 */
package com.welmelix.cpix;

import com.welmelix.cpix.dto.CpixDTO;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// A CpixDTO as a CPIX document, request and answer alike: key IDs as UUIDs, the rest in Base64.
public class CpixXml {

  private static final String CPIX = "urn:dashif:org:cpix";
  private static final String PSKC = "urn:ietf:params:xml:ns:keyprov:pskc";

  public static byte[] write(CpixDTO dto) {
    // A 16-byte key ID gives 32 hex digits, and the pattern adds hyphens after the 8th, 12th, 16th
    // and 20th: 00112233445566778899aabbccddeeff becomes 00112233-4455-6677-8899-aabbccddeeff. The
    // string is empty when there is no key ID, as in a request.
    String kid = dto.getKeyId() == null ? "" : " kid=\"" + HexFormat.of().formatHex(dto.getKeyId())
        .replaceFirst("(.{8})(.{4})(.{4})(.{4})", "$1-$2-$3-$4-") + "\"";
    // The ampersand is escaped before the other characters so that their new entities are not
    // escaped again. A null content ID throws.
    StringBuilder xml = new StringBuilder("<cpix:CPIX xmlns:cpix=\"" + CPIX + "\" xmlns:pskc=\"" + PSKC + "\" contentId=\"")
        .append(dto.getId().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
        .append("\"><cpix:ContentKeyList><cpix:ContentKey").append(kid)
        .append(dto.getIv() == null ? "" : " explicitIV=\"" + base64(dto.getIv()) + "\"").append(">");
    if (dto.getKey() != null) {
      xml.append("<cpix:Data><pskc:Secret><pskc:PlainValue>" + base64(dto.getKey()) + "</pskc:PlainValue></pskc:Secret></cpix:Data>");
    }
    xml.append("</cpix:ContentKey></cpix:ContentKeyList><cpix:DRMSystemList>");
    dto.getDrmSystems().forEach((systemId, data) -> {
      String name = "cpix:" + dataName(systemId);
      xml.append("<cpix:DRMSystem systemId=\"" + systemId + "\"" + kid + ">")
          .append(data == null ? "" : "<" + name + ">" + base64(data) + "</" + name + ">").append("</cpix:DRMSystem>");
    });
    xml.append("</cpix:DRMSystemList>");
    if (dto.getPeriod() != null) {
      String period = "period" + dto.getPeriod();
      xml.append("<cpix:ContentKeyPeriodList><cpix:ContentKeyPeriod id=\"" + period + "\" index=\"" + dto.getPeriod()
          + "\"/></cpix:ContentKeyPeriodList><cpix:ContentKeyUsageRuleList><cpix:ContentKeyUsageRule" + kid
          + "><cpix:KeyPeriodFilter periodId=\"" + period + "\"/></cpix:ContentKeyUsageRule></cpix:ContentKeyUsageRuleList>");
    }
    return xml.append("</cpix:CPIX>").toString().getBytes(StandardCharsets.UTF_8);
  }

  public static CpixDTO read(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    CpixDTO dto = new CpixDTO();
    dto.setId(root.getAttribute("contentId"));
    // Only the first ContentKey is read, and a document without one throws on the next line.
    // getAttribute gives an empty string for a missing attribute, which is why hasAttribute is
    // checked.
    Element key = first(root, "ContentKey");
    dto.setKeyId(key.hasAttribute("kid") ? uuidBytes(key.getAttribute("kid")) : null);
    dto.setIv(decode(key.getAttribute("explicitIV")));
    dto.setKey(data(key, "PlainValue"));
    // Every DRMSystem in the document is read. A repeated system ID keeps its first position in
    // the map but takes the last data.
    NodeList drms = root.getElementsByTagNameNS("*", "DRMSystem");
    for (int i = 0; i < drms.getLength(); i++) {
      Element drm = (Element) drms.item(i);
      dto.getDrmSystems().put(drm.getAttribute("systemId"), data(drm, dataName(drm.getAttribute("systemId"))));
    }
    Element period = first(root, "ContentKeyPeriod");
    // A missing period list gives null. An index that is not a whole number throws
    // NumberFormatException.
    dto.setPeriod(period == null ? null : Long.valueOf(period.getAttribute("index")));
    return dto;
  }

  public static byte[] uuidBytes(String uuid) {
    return HexFormat.of().parseHex(uuid.replace("-", ""));
  }

  // FairPlay carries the HLS key URI, the others a PSSH box
  private static String dataName(String systemId) {
    return CpixDTO.FAIRPLAY.equals(systemId) ? "URIExtXKey" : "PSSH";
  }

  private static String base64(byte[] value) {
    return Base64.getEncoder().encodeToString(value);
  }

  private static Element first(Element parent, String name) {
    return (Element) parent.getElementsByTagNameNS("*", name).item(0);
  }

  private static byte[] data(Element parent, String name) {
    Element element = first(parent, name);
    return element == null ? null : decode(element.getTextContent());
  }

  private static byte[] decode(String base64) {
    // Blank or absent values become null. The basic decoder rejects whitespace, hence the trim.
    return base64.isBlank() ? null : Base64.getDecoder().decode(base64.trim());
  }
}
