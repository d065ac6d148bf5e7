/*
 * Parses the two XML answers of getInfo back into a DeviceInfo for display. The status comes from
 * the RDService root; the ids, version, mi, dc and mc come from the DeviceInfo root; srno comes
 * from its Param children.
 */
package co.pelnofen.asix_gms.rdservice.helper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;

/** Reads the status screen's values back from the RDService and DeviceInfo answers. */
public final class DeviceInfoFactory {

    private DeviceInfoFactory() {
    }

    /** Attributes that a document lacks, or a document that is not XML, leave their fields empty. */
    public static DeviceInfo parse(String rdServiceXml, String deviceInfoXml) {
        // Starts blank, so each field keeps DeviceInfo's default unless a document sets it.
        DeviceInfo deviceInfo = new DeviceInfo();
        Element rdService = root(rdServiceXml);
        if (rdService != null) {
            // DOM getAttribute gives an empty string, not null, for a missing attribute.
            deviceInfo.setServiceStatus(rdService.getAttribute("status"));
        }
        Element device = root(deviceInfoXml);
        if (device != null) {
            deviceInfo.setDpId(device.getAttribute("dpId"));
            deviceInfo.setRdsId(device.getAttribute("rdsId"));
            deviceInfo.setRdsVer(device.getAttribute("rdsVer"));
            deviceInfo.setModel(device.getAttribute("mi"));
            deviceInfo.setDeviceCode(device.getAttribute("dc"));
            deviceInfo.setCertificate(device.getAttribute("mc"));
            // Searches all descendants; if several Params are named srno, the last one wins.
            NodeList params = device.getElementsByTagName("Param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                if ("srno".equals(param.getAttribute("name"))) {
                    deviceInfo.setSerialNumber(param.getAttribute("value"));
                }
            }
        }
        return deviceInfo;
    }

    private static Element root(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            // Trimmed first, because text before an XML declaration makes the document unparsable.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
            return document.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }
}
