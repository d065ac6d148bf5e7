/*
 * Parses a PidOptions document with RdServiceUtils, builds the Pid block and the PidData answer
 * with PidXmlBuilder, and reads them back through DOM to check which attributes and elements come
 * out. The builder gets a DeviceInterceptor made by reflection from a string resource and a
 * BioDeviceInfo carrying two biometric records. The test then parses a second, smaller options
 * document and checks that optional demographic parts are left out when empty.
 */
package co.pelnofen.asix_gms.rdservice.device.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;

import co.pelnofen.asix_gms.rdservice.R;
import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.model.PidRequest;
import co.pelnofen.asix_gms.rdservice.model.ResponseData;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.BioDeviceInfo;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;
import standin.AppHost;

/** The Pid block and the PidData answer that PidXmlBuilder writes from a parsed PidOptions document. */
@RunWith(RobolectricTestRunner.class)
public class PidXmlTest {

    /**
     * Parses from UTF-8 bytes and returns the root element.
     */
    private static Element parse(String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return document.getDocumentElement();
    }

    private static Element first(Element parent, String name) {
        // Returns null when no element has the name, so a later getAttribute on it throws
        // NullPointerException.
        return (Element) parent.getElementsByTagName(name).item(0);
    }

    /**
     * Fills ResponseData the way the builder reads it: the serial number carries the record type,
     * the host id the finger position and the session key the data bytes.
     */
    private static ResponseData record(String type, byte[] data) {
        ResponseData record = new ResponseData();
        record.setSessionKey(data);
        record.setHostId("LEFT_INDEX");
        record.setSerialNo(type);
        record.setSignature(new byte[]{9, 9});
        return record;
    }

    @Test
    public void aFullPidOptionsDocumentGivesThePidBlockAndThePidData() throws Exception {
        AppHost.prepare("scanner", null, false);
        // The telemetry context holder needs the application before the builder runs.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        Context context = RuntimeEnvironment.getApplication();
        PidRequest request = RdServiceUtils.parsePidOptions("<PidOptions ver=\"1.0\">"
                + "<Opts fCount=\"1\" fType=\"2\" iCount=\"0\" pCount=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\""
                + " posh=\"LEFT_INDEX\" env=\"P\" wadh=\"aGFzaA==\"/>"
                + "<Demo lang=\"06\"><Pi ms=\"E\" name=\"Asha Rao\" gender=\"F\" dob=\"1990-01-31\" age=\"34\"/>"
                + "<Pa ms=\"E\" co=\"S/O Ravi\" vtc=\"Pune\" pc=\"411001\"/>"
                + "<Pfa ms=\"P\" mv=\"80\" av=\"12 Main Road, Pune\" lav=\"12 Main Road\" lmv=\"70\"/></Demo>"
                + "</PidOptions>");
        // Zero from validatePidOptions means the options are accepted.
        assertEquals(0, RdServiceUtils.validatePidOptions(request));

        // The interceptor class comes from the device_interceptor_impl resource, so the test uses
        // whatever implementation the app is set up with.
        DeviceInterceptor interceptor = (DeviceInterceptor) RdServiceUtils.newInstance(context.getString(R.string.device_interceptor_impl));
        DeviceInfo reader = new DeviceInfo();
        reader.setSerialNumber("SPI0000001");
        interceptor.setDeviceInfo(reader);
        BioDeviceInfo bio = new BioDeviceInfo();
        // The Bio elements must come out in this order: FMR first, FIR second.
        bio.setBiometrics(Arrays.asList(record("FMR", new byte[]{1, 2, 3}), record("FIR", new byte[]{4, 5})));
        bio.setDeviceInfo(interceptor.getDeviceInfo(context));
        bio.setTimestamp("2026-12-16T10:00:00");
        bio.setDeviceInfoHash(new byte[]{7});
        PidXmlBuilder builder = new PidXmlBuilder(context, interceptor);

        Element pid = parse(builder.buildPidXml(request, bio));
        // The builder reports problems through bio's error code, so zero means the Pid block was
        // built without error.
        assertEquals(0, bio.getErrorCode());
        assertEquals("aGFzaA==", pid.getAttribute("wadh"));
        assertEquals("Asha Rao", first(pid, "Pi").getAttribute("name"));
        assertEquals("34", first(pid, "Pi").getAttribute("age"));
        assertEquals("Pune", first(pid, "Pa").getAttribute("vtc"));
        assertEquals("12 Main Road, Pune", first(pid, "Pfa").getAttribute("av"));
        assertEquals("70", first(pid, "Pfa").getAttribute("lmv"));
        assertEquals(2, pid.getElementsByTagName("Bio").getLength());
        Element fir = (Element) pid.getElementsByTagName("Bio").item(1);
        // The FIR element's type and posh come from the record's serial number and host id, and bs
        // and the text from its signature and data bytes.
        assertEquals("FIR LEFT_INDEX CQk= BAU=", fir.getAttribute("type") + " " + fir.getAttribute("posh") + " "
                + fir.getAttribute("bs") + " " + fir.getTextContent());

        // These fields feed only the PidData answer, so they are set after the Pid block is
        // checked.
        bio.setCertificateIdentifier("20261216");
        bio.setSessionKey("c2tleQ==");
        bio.setHmac("aG1hYw==");
        bio.setData("ZGF0YQ==");
        Element pidData = parse(builder.buildPidDataXml(request, bio));
        Element resp = first(pidData, "Resp");
        // errCode 0 plus fType 2 and format 0, the values given in the options.
        assertEquals("0 2 0", resp.getAttribute("errCode") + " " + resp.getAttribute("fType") + " " + resp.getAttribute("format"));
        // The first Param under additional_info carries the reader's serial number.
        assertEquals("SPI0000001", ((Element) first(pidData, "additional_info").getElementsByTagName("Param").item(0)).getAttribute("value"));
        assertEquals("20261216", first(pidData, "Skey").getAttribute("ci"));
        assertEquals("X", first(pidData, "Data").getAttribute("type"));
        assertEquals("ZGF0YQ==", first(pidData, "Data").getTextContent());

        // the local-language name and address are optional, and an empty Pfa is left out
        request = RdServiceUtils.parsePidOptions("<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\""
                + " pidVer=\"2.0\" posh=\"LEFT_INDEX\"/><Demo><Pi ms=\"E\" name=\"Asha Rao\" lmv=\"90\"/>"
                + "<Pfa ms=\"E\" mv=\"80\" av=\"12 Main Road, Pune\"/></Demo></PidOptions>");
        pid = parse(builder.buildPidXml(request, bio));
        assertEquals("Asha Rao", first(pid, "Pi").getAttribute("name"));
        assertEquals("12 Main Road, Pune", first(pid, "Pfa").getAttribute("av"));
        // buildPidProto must carry the same address as the XML form.
        assertEquals("12 Main Road, Pune", builder.buildPidProto(request, bio).getDemo().getPfa().getAv());
        request.getDemo().getPfa().setAv("");
        // With av emptied the Pfa element must be left out entirely.
        assertEquals(0, parse(builder.buildPidXml(request, bio)).getElementsByTagName("Pfa").getLength());
    }
}
