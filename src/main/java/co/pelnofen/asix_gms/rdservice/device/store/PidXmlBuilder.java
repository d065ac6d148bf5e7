/*
 * Builds the XML strings and a protobuf message that a biometric capture service returns: a device
 * description, a PidData envelope around the capture output, a Pid block of demographic and
 * biometric records, an error-only PidData, and a service status document. Every builder reads
 * values from the DeviceInterceptor and Context given at construction, and the per-capture
 * builders also read a PidRequest and a BioDeviceInfo. Three builders assemble a DOM tree and
 * serialize it with documentToString, while buildPidDataXml and buildPidXml concatenate text and
 * pass only request strings through escapeXml. buildPidOptions validates request options and feeds
 * its error code and attribute text into buildPidDataXml. On failure buildPidXml writes error code
 * 100 into the BioDeviceInfo, and buildPidDataXml reports that code ahead of option errors when
 * the same object is passed to it afterwards.
 */
package co.pelnofen.asix_gms.rdservice.device.store;

import android.content.Context;
import android.util.Log;

import co.pelnofen.asix_gms.rdservice.CaptureFragment;
import co.pelnofen.asix_gms.rdservice.R;
import co.pelnofen.asix_gms.rdservice.device.common.HashUtils;
import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.model.PidRequest;
import co.pelnofen.asix_gms.rdservice.model.ResponseData;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.BioDeviceInfo;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;
import co.pelnofen.asix_gms.rdservice.proto.model.Bio;
import co.pelnofen.asix_gms.rdservice.proto.model.BioType;
import co.pelnofen.asix_gms.rdservice.proto.model.Bios;
import co.pelnofen.asix_gms.rdservice.proto.model.BirthDate;
import co.pelnofen.asix_gms.rdservice.proto.model.Demo;
import co.pelnofen.asix_gms.rdservice.proto.model.Lang;
import co.pelnofen.asix_gms.rdservice.proto.model.MatchStrategy;
import co.pelnofen.asix_gms.rdservice.proto.model.Pa;
import co.pelnofen.asix_gms.rdservice.proto.model.Pfa;
import co.pelnofen.asix_gms.rdservice.proto.model.Pi;
import co.pelnofen.asix_gms.rdservice.proto.model.Pid;
import co.pelnofen.asix_gms.rdservice.proto.model.Position;
import co.pelnofen.asix_gms.rdservice.proto.model.Skey;

import com.google.protobuf.ByteString;

import org.apache.commons.codec.binary.Base64;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no state beyond the two constructor arguments, so one instance can build any number of
 * documents in any order; nothing is cached between calls.
 */
public class PidXmlBuilder {

    /**
     * Supplies dpId, rdsId, model id and the serial number. buildDeviceInfoXml checks it for null,
     * while buildPidDataXml and buildErrorPidDataXml call it directly inside their try blocks, so
     * with a null interceptor those two return an empty string.
     */
    private final DeviceInterceptor deviceInterceptor;
    /**
     * Passed to RdServiceUtils for the service version and system id, and to the interceptor for
     * device info; buildRdServiceXml also reads a string resource through it.
     */
    private final Context context;

    public PidXmlBuilder(Context context, DeviceInterceptor deviceInterceptor) {
        this.context = context;
        this.deviceInterceptor = deviceInterceptor;
    }

    /**
     * Creates an attribute node, sets its value and attaches it to the element; by DOM rules
     * setAttributeNode replaces any attribute of the same name already on that element.
     */
    private Attr addAttribute(Document doc, String name, String value, Element element) {
        Attr attr = doc.createAttribute(name);
        attr.setValue(value);
        element.setAttributeNode(attr);
        return attr;
    }

    /**
     * Replaces the five XML-reserved characters so a value can sit inside a double-quoted
     * attribute in the hand-built strings. For example, `a<b & "c"` becomes `a&lt;b &amp;
     * &quot;c&quot;`. String.valueOf turns a null into the text "null". The buffer starts at the
     * input length and grows as entities expand it.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                // Every other character, including non-ASCII ones, is copied unchanged.
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Validates the request options and returns a two-entry map: errorCode, a numeric string that
     * is "0" when all checks pass, and pidOptions, attribute text with a space before each
     * attribute. Checks run in the order fType, fCount, format, and the first failure returns at
     * once with only the text appended before it; for example fType 1 with fCount 12 gives
     * errorCode "120" and pidOptions ` fType="1"`. A null pidOptions skips every check and yields
     * "0" with empty text.
     */
    private Map<String, String> buildPidOptions(PidRequest pidRequest) {
        Map<String, String> optionsErrorMap = new HashMap<>();
        StringBuilder pidOptions = new StringBuilder();

        if (pidRequest.getPidOptions() != null) {
            // fType must be 0, 1 or 2; any other value, say 5, returns "110" with empty attribute
            // text, because nothing has been appended yet.
            if (pidRequest.getPidOptions().getFType() != 0 && pidRequest.getPidOptions().getFType() != 1 && pidRequest.getPidOptions().getFType() != 2) {
                optionsErrorMap.put("errorCode", "110");
                optionsErrorMap.put("pidOptions", pidOptions.toString());
                return optionsErrorMap;
            }
            pidOptions.append(" fType=\"").append(pidRequest.getPidOptions().getFType()).append("\"");

            // Only the range 0 to 10 inclusive is checked here; the requested value itself is
            // never written.
            if (pidRequest.getPidOptions().getFCount() < 0 || pidRequest.getPidOptions().getFCount() > 10) {
                optionsErrorMap.put("errorCode", "120");
                optionsErrorMap.put("pidOptions", pidOptions.toString());
                return optionsErrorMap;
            }
            // The written fCount is the static CaptureFragment.captureSuccessCount as it stands
            // when this runs, not the fCount from the request.
            pidOptions.append(" fCount=\"").append(CaptureFragment.captureSuccessCount).append("\"");
            // pCount and pType are optional, written only when non-null, and escaped because they
            // are caller text.
            if (pidRequest.getPidOptions().getPCount() != null) {
                pidOptions.append(" pCount=\"").append(escapeXml(pidRequest.getPidOptions().getPCount())).append("\"");
            }
            if (pidRequest.getPidOptions().getPType() != null) {
                pidOptions.append(" pType=\"").append(escapeXml(pidRequest.getPidOptions().getPType())).append("\"");
            }

            // format must be 0 or 1, otherwise "190" is returned; by then fType, fCount and any
            // pCount or pType are already in the returned text.
            if (pidRequest.getPidOptions().getFormat() != 0 && pidRequest.getPidOptions().getFormat() != 1) {
                optionsErrorMap.put("errorCode", "190");
                optionsErrorMap.put("pidOptions", pidOptions.toString());
                return optionsErrorMap;
            }
            pidOptions.append(" format=\"").append(pidRequest.getPidOptions().getFormat()).append("\"");
        }
        // Reached both when every check passed and when pidOptions was null, so "0" alone does not
        // show that options were present.
        optionsErrorMap.put("errorCode", "0");
        optionsErrorMap.put("pidOptions", pidOptions.toString());
        return optionsErrorMap;
    }

    /**
     * Serializes the whole tree with a default Transformer and omits the XML declaration, so the
     * result starts directly with the root element. The Transformer escapes attribute values
     * itself. A TransformerException propagates to the caller, whose catch turns it into an empty
     * result.
     */
    private String documentToString(Document doc) throws TransformerException {
        Source source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(source, result);
        return stringWriter.toString();
    }

    /**
     * Builds a DeviceInfo element with six attributes and an additional_info list of three Param
     * name/value pairs, srno, sysid and ts. Null source values, and interceptor ids that are empty
     * or come from a null interceptor, become empty strings, so each attribute is present. Any
     * exception, including a null deviceInfo or a serialization failure, is logged and the initial
     * empty string is returned.
     */
    public String buildDeviceInfoXml(DeviceInfo deviceInfo) {

        String deviceInfoXml = "", dpID, rdsID, rdsVer, dc, mi, mc, sysID, srno, ts;

        Attr attr;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElement = doc.createElement("DeviceInfo");
            doc.appendChild(rootElement);

            // dpId takes the interceptor value only when the interceptor exists and
            // RdServiceUtils.safeLength reports a non-zero length; otherwise it is empty. rdsId
            // and mi follow the same rule.
            dpID = deviceInterceptor != null && RdServiceUtils.safeLength(deviceInterceptor.getDpId()) != 0 ? deviceInterceptor.getDpId() : "";
            attr = doc.createAttribute("dpId");
            attr.setValue(dpID);
            rootElement.setAttributeNode(attr);
            rdsID = deviceInterceptor != null && RdServiceUtils.safeLength(deviceInterceptor.getRdsId()) != 0 ? deviceInterceptor.getRdsId() : "";
            attr = doc.createAttribute("rdsId");
            attr.setValue(rdsID);
            rootElement.setAttributeNode(attr);
            // getRdServiceVersion is called once for the null test and again for the value.
            rdsVer = RdServiceUtils.getRdServiceVersion(context) == null ? "" : RdServiceUtils.getRdServiceVersion(context);
            attr = doc.createAttribute("rdsVer");
            attr.setValue(rdsVer);
            rootElement.setAttributeNode(attr);
            // dc and mc come from the DeviceInfo argument rather than from the interceptor.
            dc = deviceInfo.getDeviceCode() == null ? "" : deviceInfo.getDeviceCode();
            attr = doc.createAttribute("dc");
            attr.setValue(dc);
            rootElement.setAttributeNode(attr);
            mi = deviceInterceptor != null && RdServiceUtils.safeLength(deviceInterceptor.getModelId()) != 0 ? deviceInterceptor.getModelId() : "";
            attr = doc.createAttribute("mi");
            attr.setValue(mi);
            rootElement.setAttributeNode(attr);
            mc = deviceInfo.getCertificate() == null ? "" : deviceInfo.getCertificate();
            attr = doc.createAttribute("mc");
            attr.setValue(mc);
            rootElement.setAttributeNode(attr);

            Element childAddInfo = doc.createElement("additional_info");
            rootElement.appendChild(childAddInfo);

            // Order of appendChild fixes the output order srno, sysid, ts; setting the attributes
            // afterwards does not change it.
            Element childParam1 = doc.createElement("Param");
            Element childParam2 = doc.createElement("Param");
            Element childParam3 = doc.createElement("Param");

            childAddInfo.appendChild(childParam1);
            childAddInfo.appendChild(childParam2);
            childAddInfo.appendChild(childParam3);

            attr = doc.createAttribute("name");
            attr.setValue("srno");
            childParam1.setAttributeNode(attr);
            attr = doc.createAttribute("value");
            // With a null interceptor srno stays null and the value is empty; otherwise
            // getDeviceInfo is called a second time to fetch the value that is written.
            srno = deviceInterceptor != null ? deviceInterceptor.getDeviceInfo(context).getSerialNumber() : null;
            attr.setValue(srno == null ? "" : deviceInterceptor.getDeviceInfo(context).getSerialNumber());
            childParam1.setAttributeNode(attr);

            attr = doc.createAttribute("name");
            attr.setValue("sysid");
            childParam2.setAttributeNode(attr);
            attr = doc.createAttribute("value");
            // The system id is written as returned, without a null or empty check.
            sysID = RdServiceUtils.getSystemId(context);
            attr.setValue(sysID);
            childParam2.setAttributeNode(attr);

            attr = doc.createAttribute("name");
            attr.setValue("ts");
            childParam3.setAttributeNode(attr);
            attr = doc.createAttribute("value");
            // The pattern gives year-month-day, a literal T, then hours, minutes and seconds, with
            // no zone or fraction.
            ts = RdServiceUtils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
            attr.setValue(ts);
            childParam3.setAttributeNode(attr);

            deviceInfoXml = documentToString(doc);
        } catch (Exception ex) {
            // The "" + prefix turns a null exception message into the text "null", so a String is
            // always passed to Log.e.
            Log.e("TAG", "" + ex.getMessage(), ex);
        }
        return deviceInfoXml;
    }

    /**
     * Assembles the PidData envelope as text in a fixed order: Resp, DeviceInfo with
     * additional_info, Skey, Hmac and Data. Device values are appended as they are returned, and
     * only pCount and pType from buildPidOptions have been escaped. Any exception discards the
     * partly built text and returns an empty string.
     */
    public String buildPidDataXml(PidRequest pidRequest, BioDeviceInfo bioDeviceInfo) {
        String pidDataXml = "";
        try {
            StringBuilder pidDataBuilder = new StringBuilder();
            pidDataBuilder.append("<PidData>");

            // buildPidOptions always runs, because its attribute text is appended after whichever
            // error branch is taken.
            Map<String, String> optionsErrorMap = buildPidOptions(pidRequest);
            // a device error code takes precedence over option validation errors
            if (bioDeviceInfo.getErrorCode() != 0) {
                // errInfo is looked up by the decimal string of the code; a device code of 100
                // gives errCode="100" and the text HashUtils maps "100" to.
                pidDataBuilder.append("<Resp ").append("errCode=\"").append(bioDeviceInfo.getErrorCode());
                pidDataBuilder.append("\" errInfo=\"").append(HashUtils.getErrorInfo(bioDeviceInfo.getErrorCode() + ""));
                pidDataBuilder.append("\"");
            } else {
                // With no device error the option code is used, which is "0" when validation
                // passed or pidOptions was null.
                pidDataBuilder.append("<Resp ").append("errCode=\"").append(optionsErrorMap.get("errorCode"));
                pidDataBuilder.append("\" errInfo=\"").append(HashUtils.getErrorInfo(optionsErrorMap.get("errorCode") + ""));
                pidDataBuilder.append("\"");
            }

            // The options text begins with a space, so it follows the errInfo attribute directly;
            // it is empty when pidOptions was null.
            pidDataBuilder.append(optionsErrorMap.get("pidOptions"));

            pidDataBuilder.append(" nmPoints=\"").append(bioDeviceInfo.getNmPoints()).append("\"");
            pidDataBuilder.append(" qScore=\"").append(bioDeviceInfo.getQScore()).append("\"");
            pidDataBuilder.append(" />");

            // This path needs a non-null interceptor; with null it throws and the catch returns an
            // empty string.
            pidDataBuilder.append("<DeviceInfo dpId=\"").append(deviceInterceptor.getDpId()).append("\"");
            pidDataBuilder.append(" rdsId=\"").append(deviceInterceptor.getRdsId()).append("\"");
            // StringBuilder.append writes a null String as the text "null", so a missing version,
            // dpId, rdsId or model id appears literally as null here.
            pidDataBuilder.append(" rdsVer=\"").append(RdServiceUtils.getRdServiceVersion(context)).append("\"");
            pidDataBuilder.append(" dc=\"").append(bioDeviceInfo.getDeviceInfo().getDeviceCode() == null ? "" : bioDeviceInfo.getDeviceInfo().getDeviceCode()).append("\"");
            pidDataBuilder.append(" mi=\"").append(deviceInterceptor.getModelId()).append("\"");
            pidDataBuilder.append(" mc=\"").append(bioDeviceInfo.getDeviceInfo().getCertificate() == null ? "" : bioDeviceInfo.getDeviceInfo().getCertificate()).append("\"");
            pidDataBuilder.append(" >");

            pidDataBuilder.append("<additional_info>");
            pidDataBuilder.append("<Param");
            pidDataBuilder.append(" name=\"srno\"");
            // getDeviceInfo is called once for the null test and again for the value.
            pidDataBuilder.append(" value=\"").append(deviceInterceptor.getDeviceInfo(context).getSerialNumber() == null ? "" : deviceInterceptor.getDeviceInfo(context).getSerialNumber()).append("\" />");
            pidDataBuilder.append("<Param");
            pidDataBuilder.append(" name=\"sysid\"");
            pidDataBuilder.append(" value=\"").append(RdServiceUtils.getSystemId(context)).append("\" />");
            pidDataBuilder.append("<Param");
            pidDataBuilder.append(" name=\"ts\"");
            pidDataBuilder.append(" value=\"").append(RdServiceUtils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss")).append("\" />");
            pidDataBuilder.append("</additional_info>");
            pidDataBuilder.append("</DeviceInfo>");

            // ci takes the certificate identifier, and the element text is the session key exactly
            // as bioDeviceInfo returns it; Hmac and Data follow the same way.
            pidDataBuilder.append("<Skey ci=\"").append(bioDeviceInfo.getCertificateIdentifier()).append("\">");
            pidDataBuilder.append(bioDeviceInfo.getSessionKey());
            pidDataBuilder.append("</Skey>");
            pidDataBuilder.append("<Hmac>");
            pidDataBuilder.append(bioDeviceInfo.getHmac());
            pidDataBuilder.append("</Hmac>");
            // Format 0 writes Data type X and 1 writes type P; any other format writes no Data
            // element. This line needs pidOptions to be non-null, otherwise the method returns an
            // empty string.
            if (pidRequest.getPidOptions().getFormat() == 0) {
                pidDataBuilder.append("<Data type=\"X\">");
                pidDataBuilder.append(bioDeviceInfo.getData());
                pidDataBuilder.append("</Data>");
            } else if (pidRequest.getPidOptions().getFormat() == 1) {
                pidDataBuilder.append("<Data type=\"P\">");
                pidDataBuilder.append(bioDeviceInfo.getData());
                pidDataBuilder.append("</Data>");
            }

            pidDataBuilder.append("</PidData>");
            pidDataXml = pidDataBuilder.toString();
        } catch (Exception ex) {
        }
        return pidDataXml;
    }

    /**
     * Builds a PidData skeleton that reports only errCode and its errInfo. Resp, DeviceInfo, Skey,
     * Hmac and Data are all present with empty attributes, except the additional_info Params,
     * which still carry the serial number, system id and current time. Any exception, including
     * one from a null interceptor, returns an empty string.
     */
    public String buildErrorPidDataXml(String errCode) {
        String pidDataXml = "";
        // Shared value for every placeholder attribute, so all of them serialize as name="".
        String empty = "";
        Attr attr;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElement = doc.createElement("PidData");
            doc.appendChild(rootElement); // add child to parent

            Element child = doc.createElement("Resp");
            rootElement.appendChild(child);
            attr = doc.createAttribute("errCode");
            attr.setValue(errCode);
            child.setAttributeNode(attr);
            attr = doc.createAttribute("errInfo");
            // errInfo is looked up with the same code string that is written to errCode.
            attr.setValue(HashUtils.getErrorInfo(errCode));
            child.setAttributeNode(attr);
            // This Resp carries fCount, fType, nmPoints and qScore but no format, pCount or pType,
            // unlike the Resp that buildPidDataXml writes.
            attr = doc.createAttribute("fCount");
            attr.setValue(empty);
            child.setAttributeNode(attr);
            attr = doc.createAttribute("fType");
            attr.setValue(empty);
            child.setAttributeNode(attr);
            attr = doc.createAttribute("nmPoints");
            attr.setValue(empty);
            child.setAttributeNode(attr);
            attr = doc.createAttribute("qScore");
            attr.setValue(empty);
            child.setAttributeNode(attr);

            Element childDeviceInfo = doc.createElement("DeviceInfo");
            rootElement.appendChild(childDeviceInfo);

            attr = doc.createAttribute("dpId");
            attr.setValue(empty);
            childDeviceInfo.setAttributeNode(attr);
            attr = doc.createAttribute("rdsId");
            attr.setValue(empty);
            childDeviceInfo.setAttributeNode(attr);
            attr = doc.createAttribute("rdsVer");
            attr.setValue(empty);
            childDeviceInfo.setAttributeNode(attr);
            attr = doc.createAttribute("dc");
            attr.setValue(empty);
            childDeviceInfo.setAttributeNode(attr);
            attr = doc.createAttribute("mi");
            attr.setValue(empty);
            childDeviceInfo.setAttributeNode(attr);
            attr = doc.createAttribute("mc");
            attr.setValue(empty);
            childDeviceInfo.setAttributeNode(attr);

            Element childAddInfo = doc.createElement("additional_info");
            // additional_info is nested inside DeviceInfo, the same layout buildPidDataXml writes
            // as text.
            childDeviceInfo.appendChild(childAddInfo);

            Element childParam1 = doc.createElement("Param");
            Element childParam2 = doc.createElement("Param");
            Element childParam3 = doc.createElement("Param");
            childAddInfo.appendChild(childParam1);
            childAddInfo.appendChild(childParam2);
            childAddInfo.appendChild(childParam3);
            attr = doc.createAttribute("name");
            attr.setValue("srno");
            childParam1.setAttributeNode(attr);
            attr = doc.createAttribute("value");
            // The interceptor is used here without a null check.
            String srno = deviceInterceptor.getDeviceInfo(context).getSerialNumber();
            attr.setValue(srno == null ? empty : deviceInterceptor.getDeviceInfo(context).getSerialNumber());
            childParam1.setAttributeNode(attr);
            attr = doc.createAttribute("name");
            attr.setValue("sysid");
            childParam2.setAttributeNode(attr);
            attr = doc.createAttribute("value");
            String sysID = RdServiceUtils.getSystemId(context);
            attr.setValue(sysID);
            childParam2.setAttributeNode(attr);
            attr = doc.createAttribute("name");
            attr.setValue("ts");
            childParam3.setAttributeNode(attr);
            attr = doc.createAttribute("value");
            String timeStamp = RdServiceUtils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
            attr.setValue(timeStamp);
            childParam3.setAttributeNode(attr);

            Element childSkey = doc.createElement("Skey");
            rootElement.appendChild(childSkey);
            attr = doc.createAttribute("ci");
            attr.setValue(empty);
            childSkey.setAttributeNode(attr);

            // Hmac has no attributes and no text, so it serializes as an empty element; Data
            // likewise gets only an empty type.
            Element childHmac = doc.createElement("Hmac");
            rootElement.appendChild(childHmac);

            Element childData = doc.createElement("Data");
            rootElement.appendChild(childData);
            attr = doc.createAttribute("type");
            attr.setValue(empty);
            childData.setAttributeNode(attr);

            pidDataXml = documentToString(doc);
        } catch (Exception ex) {
        }
        return pidDataXml;
    }

    /**
     * Builds the Pid block as text: a root with the capture timestamp, the fixed version 2.0 and
     * wadh, an optional Demo section from the request, and a Bios section with one Bio per
     * captured record. Request strings are escaped, and binary values such as the device info
     * hash, each signature and each data block are Base64-encoded. On any exception it sets error
     * code 100 on bioDeviceInfo and returns an empty string.
     */
    public String buildPidXml(PidRequest pidRequest, BioDeviceInfo bioDeviceInfo) {
        String pidXml = "";
        try {
            StringBuilder pidDataBuilder = new StringBuilder();
            String wadh = "";
            // wadh defaults to empty, so the attribute is written even when pidOptions or wadh is
            // null.
            if (pidRequest.getPidOptions() != null && pidRequest.getPidOptions().getWadh() != null)
                wadh = pidRequest.getPidOptions().getWadh();
            // ver is the constant 2.0 here, while buildPidProto takes the version from the
            // request's pidVer.
            pidDataBuilder.append("<Pid ts=\"").append(bioDeviceInfo.getTimestamp()).append("\" ver=\"").append("2.0").append("\" wadh=\"").append(escapeXml(wadh)).append("\">");
            // Demo is written whenever a demo object exists, even if none of Pi, Pfa or Pa
            // qualifies, which gives an empty Demo element; buildPidProto leaves Demo out in that
            // case.
            if (pidRequest.getDemo() != null) {
                pidDataBuilder.append("<Demo");
                if (pidRequest.getDemo().getLang() != null && !pidRequest.getDemo().getLang().isEmpty())
                    pidDataBuilder.append(" lang=\"").append(escapeXml(pidRequest.getDemo().getLang())).append("\"");
                pidDataBuilder.append(">");
                // Pi qualifies if name, lname, dob, dobt, email, gender or phone is non-empty, or
                // if age is non-null; mv or lmv alone does not qualify.
                if (pidRequest.getDemo().getPi() != null &&
                        (pidRequest.getDemo().getPi().getName() != null && !pidRequest.getDemo().getPi().getName().isEmpty()
                                || pidRequest.getDemo().getPi().getLname() != null && !pidRequest.getDemo().getPi().getLname().isEmpty()
                                || pidRequest.getDemo().getPi().getDob() != null && !pidRequest.getDemo().getPi().getDob().isEmpty()
                                || pidRequest.getDemo().getPi().getDobt() != null && !pidRequest.getDemo().getPi().getDobt().isEmpty()
                                || pidRequest.getDemo().getPi().getEmail() != null && !pidRequest.getDemo().getPi().getEmail().isEmpty()
                                || pidRequest.getDemo().getPi().getGender() != null && !pidRequest.getDemo().getPi().getGender().equals("")
                                || pidRequest.getDemo().getPi().getAge() != null
                                || pidRequest.getDemo().getPi().getPhone() != null && !pidRequest.getDemo().getPi().getPhone().isEmpty())) {
                    // ms is always written as E, whatever ms value the request carries.
                    pidDataBuilder.append("<Pi ").append("ms=\"E\"");
                    if (pidRequest.getDemo().getPi().getMv() != null) {
                        pidDataBuilder.append(" mv=\"").append(escapeXml(pidRequest.getDemo().getPi().getMv())).append("\"");
                    }
                    if (pidRequest.getDemo().getPi().getName() != null && !pidRequest.getDemo().getPi().getName().isEmpty()) {
                        pidDataBuilder.append(" name=\"").append(escapeXml(pidRequest.getDemo().getPi().getName())).append("\"");
                    }
                    // lname and lmv are written as a pair, only when lmv is non-null and lname is
                    // non-empty, so an lname without lmv is left out even though it made Pi
                    // qualify.
                    if (pidRequest.getDemo().getPi().getLmv() != null && pidRequest.getDemo().getPi().getLname() != null
                            && !pidRequest.getDemo().getPi().getLname().isEmpty()) {
                        pidDataBuilder.append(" lname=\"").append(escapeXml(pidRequest.getDemo().getPi().getLname())).append("\"");
                        pidDataBuilder.append(" lmv=\"").append(escapeXml(pidRequest.getDemo().getPi().getLmv())).append("\"");
                    }
                    if (pidRequest.getDemo().getPi().getDobt() != null && !pidRequest.getDemo().getPi().getDobt().isEmpty()) {
                        pidDataBuilder.append(" dobt=\"").append(escapeXml(pidRequest.getDemo().getPi().getDobt())).append("\"");
                    }
                    if (pidRequest.getDemo().getPi().getDob() != null && !pidRequest.getDemo().getPi().getDob().isEmpty()) {
                        pidDataBuilder.append(" dob=\"").append(escapeXml(pidRequest.getDemo().getPi().getDob())).append("\"");
                    }
                    // An age of zero or less is omitted, though any non-null age makes Pi qualify;
                    // age 0 with nothing else writes just <Pi ms="E"/>.
                    if (pidRequest.getDemo().getPi().getAge() != null && pidRequest.getDemo().getPi().getAge() > 0) {
                        pidDataBuilder.append(" age=\"").append(pidRequest.getDemo().getPi().getAge()).append("\"");
                    }
                    if (pidRequest.getDemo().getPi().getEmail() != null && !pidRequest.getDemo().getPi().getEmail().isEmpty()) {
                        pidDataBuilder.append(" email=\"").append(escapeXml(pidRequest.getDemo().getPi().getEmail())).append("\"");
                    }
                    if (pidRequest.getDemo().getPi().getGender() != null && !pidRequest.getDemo().getPi().getGender().isEmpty()) {
                        pidDataBuilder.append(" gender=\"").append(escapeXml(pidRequest.getDemo().getPi().getGender())).append("\"");
                    }
                    if (pidRequest.getDemo().getPi().getPhone() != null && !pidRequest.getDemo().getPi().getPhone().isEmpty()) {
                        pidDataBuilder.append(" phone=\"").append(escapeXml(pidRequest.getDemo().getPi().getPhone())).append("\"");
                    }
                    pidDataBuilder.append("/>");
                }
                // Pfa is written only when av or lav is non-empty. lav and lmv follow only when lav
                // is non-empty.
                if (pidRequest.getDemo().getPfa() != null) {
                    if (
                            (pidRequest.getDemo().getPfa().getAv() != null && !pidRequest.getDemo().getPfa().getAv().isEmpty())
                                    || (pidRequest.getDemo().getPfa().getLav() != null && !pidRequest.getDemo().getPfa().getLav().isEmpty())) {
                        pidDataBuilder.append("<Pfa ");
                        // Once Pfa qualifies, ms, mv and av are written unconditionally; a null
                        // among them becomes the text "null", so an av of null with lav set writes
                        // av="null".
                        pidDataBuilder.append("ms=\"").append(escapeXml(pidRequest.getDemo().getPfa().getMs())).append("\"");
                        pidDataBuilder.append(" mv=\"").append(escapeXml(pidRequest.getDemo().getPfa().getMv())).append("\"");
                        pidDataBuilder.append(" av=\"").append(escapeXml(pidRequest.getDemo().getPfa().getAv())).append("\"");
                        if (pidRequest.getDemo().getPfa().getLav() != null && !pidRequest.getDemo().getPfa().getLav().isEmpty()) {
                            pidDataBuilder.append(" lav=\"").append(escapeXml(pidRequest.getDemo().getPfa().getLav())).append("\"");
                            pidDataBuilder.append(" lmv=\"").append(escapeXml(pidRequest.getDemo().getPfa().getLmv())).append("\"");
                        }
                        pidDataBuilder.append("/>");
                    }
                }
                // Pa qualifies when any of its twelve address fields is non-empty; ms is then
                // fixed to E, and only the non-empty fields are written, in this order.
                if (pidRequest.getDemo().getPa() != null &&
                        (pidRequest.getDemo().getPa().getCo() != null && !pidRequest.getDemo().getPa().getCo().isEmpty()
                                || pidRequest.getDemo().getPa().getDist() != null && !pidRequest.getDemo().getPa().getDist().isEmpty()
                                || pidRequest.getDemo().getPa().getHouse() != null && !pidRequest.getDemo().getPa().getHouse().isEmpty()
                                || pidRequest.getDemo().getPa().getLm() != null && !pidRequest.getDemo().getPa().getLm().isEmpty()
                                || pidRequest.getDemo().getPa().getLoc() != null && !pidRequest.getDemo().getPa().getLoc().isEmpty()
                                || pidRequest.getDemo().getPa().getPc() != null && !pidRequest.getDemo().getPa().getPc().isEmpty()
                                || pidRequest.getDemo().getPa().getPo() != null && !pidRequest.getDemo().getPa().getPo().isEmpty()
                                || pidRequest.getDemo().getPa().getSubdist() != null && !pidRequest.getDemo().getPa().getSubdist().isEmpty()
                                || pidRequest.getDemo().getPa().getState() != null && !pidRequest.getDemo().getPa().getState().isEmpty()
                                || pidRequest.getDemo().getPa().getStreet() != null && !pidRequest.getDemo().getPa().getStreet().isEmpty()
                                || pidRequest.getDemo().getPa().getVtc() != null && !pidRequest.getDemo().getPa().getVtc().isEmpty()
                                || pidRequest.getDemo().getPa().getCountry() != null && !pidRequest.getDemo().getPa().getCountry().isEmpty())) {
                    pidDataBuilder.append("<Pa ").append("ms=\"E\"");
                    if (pidRequest.getDemo().getPa().getCo() != null && !pidRequest.getDemo().getPa().getCo().isEmpty()) {
                        pidDataBuilder.append(" co=\"").append(escapeXml(pidRequest.getDemo().getPa().getCo())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getDist() != null && !pidRequest.getDemo().getPa().getDist().isEmpty()) {
                        pidDataBuilder.append(" dist=\"").append(escapeXml(pidRequest.getDemo().getPa().getDist())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getHouse() != null && !pidRequest.getDemo().getPa().getHouse().isEmpty()) {
                        pidDataBuilder.append(" house=\"").append(escapeXml(pidRequest.getDemo().getPa().getHouse())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getLm() != null && !pidRequest.getDemo().getPa().getLm().isEmpty()) {
                        pidDataBuilder.append(" lm=\"").append(escapeXml(pidRequest.getDemo().getPa().getLm())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getLoc() != null && !pidRequest.getDemo().getPa().getLoc().isEmpty()) {
                        pidDataBuilder.append(" loc=\"").append(escapeXml(pidRequest.getDemo().getPa().getLoc())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getPc() != null && !pidRequest.getDemo().getPa().getPc().isEmpty()) {
                        pidDataBuilder.append(" pc=\"").append(escapeXml(pidRequest.getDemo().getPa().getPc())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getPo() != null && !pidRequest.getDemo().getPa().getPo().isEmpty()) {
                        pidDataBuilder.append(" po=\"").append(escapeXml(pidRequest.getDemo().getPa().getPo())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getSubdist() != null && !pidRequest.getDemo().getPa().getSubdist().isEmpty()) {
                        pidDataBuilder.append(" subdist=\"").append(escapeXml(pidRequest.getDemo().getPa().getSubdist())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getState() != null && !pidRequest.getDemo().getPa().getState().isEmpty()) {
                        pidDataBuilder.append(" state=\"").append(escapeXml(pidRequest.getDemo().getPa().getState())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getStreet() != null && !pidRequest.getDemo().getPa().getStreet().isEmpty()) {
                        pidDataBuilder.append(" street=\"").append(escapeXml(pidRequest.getDemo().getPa().getStreet())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getVtc() != null && !pidRequest.getDemo().getPa().getVtc().isEmpty()) {
                        pidDataBuilder.append(" vtc=\"").append(escapeXml(pidRequest.getDemo().getPa().getVtc())).append("\"");
                    }
                    if (pidRequest.getDemo().getPa().getCountry() != null && !pidRequest.getDemo().getPa().getCountry().isEmpty()) {
                        pidDataBuilder.append(" country=\"").append(escapeXml(pidRequest.getDemo().getPa().getCountry())).append("\"");
                    }
                    pidDataBuilder.append("/>");
                }
                pidDataBuilder.append("</Demo>");
            }
            // Base64.encodeBase64 returns ASCII bytes, and new String decodes them with the
            // platform charset, which on Android is UTF-8, so the text matches the encoding.
            pidDataBuilder.append("<Bios dih=\"").append(new String(Base64.encodeBase64(bioDeviceInfo.getDeviceInfoHash()))).append("\">");
            // Writes one Bio per ResponseData in list order: type and posh as their string form,
            // bs as the Base64 signature, and the element text as the Base64 data. A null list
            // throws and ends in error code 100.
            for (ResponseData responseData : bioDeviceInfo.getBioData()) {
                pidDataBuilder.append("<Bio type=\"").append(responseData.getType()).append("\" posh=\"").append(responseData.getPosition()).append("\" bs=\"").append(new String(Base64.encodeBase64(responseData.getSignature()))).append("\">").append(new String(Base64.encodeBase64(responseData.getData()))).append("</Bio>");
            }
            pidDataBuilder.append("</Bios>");
            pidDataBuilder.append("</Pid>");
            pidXml = pidDataBuilder.toString();
        } catch (Exception e) {
            // The error is recorded on the shared BioDeviceInfo, so a later buildPidDataXml call
            // with the same object reports code 100 ahead of option errors.
            bioDeviceInfo.setErrorCode(100);
        }
        return pidXml;
    }

    /**
     * Builds the RDService status document: the given status, an info text read from a string
     * resource, and two Interface entries that map CAPTURE and DEVICEINFO to fixed action paths.
     * The status is written as given, and any exception returns an empty string.
     */
    public String buildRdServiceXml(String status) {
        String rdServiceXml = "";
        Attr attr;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElement = doc.createElement("RDService");
            doc.appendChild(rootElement);

            attr = doc.createAttribute("status");
            attr.setValue(status);
            rootElement.setAttributeNode(attr);
            attr = doc.createAttribute("info");
            attr.setValue(context.getString(R.string.label_rds_info_with_version));
            rootElement.setAttributeNode(attr);

            // Interfaces are appended CAPTURE first, then DEVICEINFO, which is the order they
            // serialize in.
            Element captureElement = doc.createElement("Interface");
            rootElement.appendChild(captureElement);

            attr = doc.createAttribute("id");
            attr.setValue("CAPTURE");
            captureElement.setAttributeNode(attr);

            attr = doc.createAttribute("path");
            attr.setValue("in.gov.uidai.rdservice.fp.CAPTURE");
            captureElement.setAttributeNode(attr);

            Element infoElement = doc.createElement("Interface");
            rootElement.appendChild(infoElement);

            attr = doc.createAttribute("id");
            attr.setValue("DEVICEINFO");
            infoElement.setAttributeNode(attr);

            attr = doc.createAttribute("path");
            attr.setValue("in.gov.uidai.rdservice.fp.INFO");
            infoElement.setAttributeNode(attr);

            rdServiceXml = documentToString(doc);
        } catch (Exception ex) {
        }
        return rdServiceXml;
    }

    /**
     * Builds the same Pid content as a protobuf message: Demo with Pi, Pfa and Pa under the same
     * qualifying tests as buildPidXml, an Skey from the request, timestamp, version, wadh and
     * Bios. It has no try block, so parse failures, unknown enum names and nulls passed to setters
     * reach the caller. It needs a non-null pidOptions.
     */
    Pid buildPidProto(PidRequest pidRequest, BioDeviceInfo bioDeviceInfo) {
        Pid.Builder pidDataBuilder = Pid.newBuilder();

        if (pidRequest.getDemo() != null) {

            Demo.Builder demoBuilder = Demo.newBuilder();
            boolean hasPaData = false;
            boolean hasPfaData = false;
            boolean hasPiData = false;
            // lang is parsed as a decimal number and mapped with Lang.forNumber; non-numeric text
            // throws NumberFormatException, and an unknown number gives null, which protobuf
            // setters reject by throwing.
            if (pidRequest.getDemo().getLang() != null && !pidRequest.getDemo().getLang().isEmpty())
                demoBuilder.setLang(Lang.forNumber(Integer.parseInt(pidRequest.getDemo().getLang())));

            if (pidRequest.getDemo().getPi() != null && (
                    (pidRequest.getDemo().getPi().getName() != null && !pidRequest.getDemo().getPi().getName().isEmpty())
                            || (pidRequest.getDemo().getPi().getLname() != null && !pidRequest.getDemo().getPi().getLname().isEmpty())
                            || (pidRequest.getDemo().getPi().getDob() != null && !pidRequest.getDemo().getPi().getDob().isEmpty())
                            || (pidRequest.getDemo().getPi().getDobt() != null && !pidRequest.getDemo().getPi().getDobt().isEmpty())
                            || (pidRequest.getDemo().getPi().getEmail() != null && !pidRequest.getDemo().getPi().getEmail().isEmpty())
                            || (pidRequest.getDemo().getPi().getGender() != null && !pidRequest.getDemo().getPi().getGender().isEmpty())
                            || (pidRequest.getDemo().getPi().getAge() != null)
                            || (pidRequest.getDemo().getPi().getPhone() != null && !pidRequest.getDemo().getPi().getPhone().isEmpty()))) {

                Pi.Builder pi = Pi.newBuilder();
                // ms becomes E only on a case-insensitive match, otherwise it keeps the protobuf
                // default; a null ms throws here.
                if (pidRequest.getDemo().getPi().getMs().equalsIgnoreCase(MatchStrategy.E.name())) {
                    pi.setMs(MatchStrategy.E);
                }
                // mv is set only when given, as the XML builder writes it.
                if (pidRequest.getDemo().getPi().getMv() != null) {
                    pi.setMv(pidRequest.getDemo().getPi().getMv());
                }
                if (pidRequest.getDemo().getPi().getName() != null && !pidRequest.getDemo().getPi().getName().isEmpty()) {
                    pi.setName(pidRequest.getDemo().getPi().getName());
                }
                if (pidRequest.getDemo().getPi().getLmv() != null && pidRequest.getDemo().getPi().getLname() != null
                        && !pidRequest.getDemo().getPi().getLname().isEmpty()) {
                    pi.setLmv(pidRequest.getDemo().getPi().getLmv());
                    pi.setLname(pidRequest.getDemo().getPi().getLname());
                }
                // dobt sets the enum when it matches V, A or D ignoring case; any other text
                // leaves dobt unset.
                if (pidRequest.getDemo().getPi().getDobt() != null && !pidRequest.getDemo().getPi().getDobt().isEmpty()) {
                    if ((pidRequest.getDemo().getPi().getDobt()).equalsIgnoreCase(Pi.DobType.V.name())) {
                        pi.setDobt(Pi.DobType.V);
                    }
                    if ((pidRequest.getDemo().getPi().getDobt()).equalsIgnoreCase(Pi.DobType.A.name())) {
                        pi.setDobt(Pi.DobType.A);
                    }
                    if ((pidRequest.getDemo().getPi().getDobt()).equalsIgnoreCase(Pi.DobType.D.name())) {
                        pi.setDobt(Pi.DobType.D);
                    }
                }
                if (pidRequest.getDemo().getPi().getDob() != null && !pidRequest.getDemo().getPi().getDob().isEmpty()) {
                    BirthDate.Builder dobBuilder = BirthDate.newBuilder();
                    final String dob = pidRequest.getDemo().getPi().getDob();
                    // accepts either a bare year or a full date separated by '-'
                    if (dob.length() == 4) {
                        // Any four-character value is read as a year only; lengths other than 4 or
                        // 10 set no dob at all.
                        dobBuilder.setYear(Integer.parseInt(dob.substring(0, 4)));
                        pi.setDob(dobBuilder);
                    } else if (dob.length() == 10) {
                        final String yyyy = dob.substring(0, dob.indexOf("-"));
                        final String mm = dob.substring(dob.indexOf("-") + 1, dob.lastIndexOf("-"));
                        final String dd = dob.substring(dob.lastIndexOf("-") + 1);
                        if (yyyy.length() > 1)
                            dobBuilder.setYear(Integer.parseInt(yyyy));
                        if (mm.length() > 1)
                            dobBuilder.setMonth(Integer.parseInt(mm));
                        if (dd.length() > 1)
                            dobBuilder.setDay(Integer.parseInt(dd));
                        pi.setDob(dobBuilder);
                    }
                }
                if (pidRequest.getDemo().getPi().getAge() != null && pidRequest.getDemo().getPi().getAge() > 0) {
                    pi.setAge(pidRequest.getDemo().getPi().getAge());
                }

                if (pidRequest.getDemo().getPi().getEmail() != null && !pidRequest.getDemo().getPi().getEmail().isEmpty()) {
                    pi.setEmail(pidRequest.getDemo().getPi().getEmail());
                }
                // Accepts Male or M, Female or F, and Transgender or T, in any case; any other
                // value leaves gender unset, while buildPidXml writes it as given.
                if (pidRequest.getDemo().getPi().getGender() != null && !pidRequest.getDemo().getPi().getGender().isEmpty()) {
                    if (pidRequest.getDemo().getPi().getGender().equalsIgnoreCase("Male")
                            || pidRequest.getDemo().getPi().getGender().equalsIgnoreCase("M")) {
                        pi.setGender(Pi.Gender.M);
                    } else if (pidRequest.getDemo().getPi().getGender().equalsIgnoreCase("Female")
                            || pidRequest.getDemo().getPi().getGender().equalsIgnoreCase("F")) {
                        pi.setGender(Pi.Gender.F);
                    } else if (pidRequest.getDemo().getPi().getGender().equalsIgnoreCase("Transgender")
                            || pidRequest.getDemo().getPi().getGender().equalsIgnoreCase("T")) {
                        pi.setGender(Pi.Gender.T);
                    }
                }
                if (pidRequest.getDemo().getPi().getPhone() != null && !pidRequest.getDemo().getPi().getPhone().isEmpty()) {
                    pi.setPhone(pidRequest.getDemo().getPi().getPhone());
                }

                demoBuilder.setPi(pi);
                hasPiData = true;
            }
            if (pidRequest.getDemo().getPfa() != null && (
                    (pidRequest.getDemo().getPfa().getAv() != null && !pidRequest.getDemo().getPfa().getAv().isEmpty())
                            || (pidRequest.getDemo().getPfa().getLav() != null && !pidRequest.getDemo().getPfa().getLav().isEmpty()))
            ) {
                Pfa.Builder pfa = Pfa.newBuilder();
                // valueOf needs the exact constant name, case-sensitively, unlike Pi's ms
                // handling; an unknown or null name throws. A null mv, av or lmv passed to its
                // setter also throws.
                pfa.setMs(MatchStrategy.valueOf(pidRequest.getDemo().getPfa().getMs()));
                pfa.setMv(pidRequest.getDemo().getPfa().getMv());
                pfa.setAv(pidRequest.getDemo().getPfa().getAv());
                if (pidRequest.getDemo().getPfa().getLav() != null && !pidRequest.getDemo().getPfa().getLav().isEmpty()) {
                    pfa.setLav(pidRequest.getDemo().getPfa().getLav());
                    pfa.setLmv(pidRequest.getDemo().getPfa().getLmv());
                }
                demoBuilder.setPfa(pfa);
                hasPfaData = true;
            }
            if (pidRequest.getDemo().getPa() != null &&
                    (
                            (pidRequest.getDemo().getPa().getCo() != null && !pidRequest.getDemo().getPa().getCo().isEmpty())
                                    || (pidRequest.getDemo().getPa().getDist() != null && !pidRequest.getDemo().getPa().getDist().isEmpty())
                                    || (pidRequest.getDemo().getPa().getHouse() != null && !pidRequest.getDemo().getPa().getHouse().isEmpty())
                                    || (pidRequest.getDemo().getPa().getLm() != null && !pidRequest.getDemo().getPa().getLm().isEmpty())
                                    || (pidRequest.getDemo().getPa().getLoc() != null && !pidRequest.getDemo().getPa().getLoc().isEmpty())
                                    || (pidRequest.getDemo().getPa().getPc() != null && !pidRequest.getDemo().getPa().getPc().isEmpty())
                                    || (pidRequest.getDemo().getPa().getPo() != null && !pidRequest.getDemo().getPa().getPo().isEmpty())
                                    || (pidRequest.getDemo().getPa().getSubdist() != null && !pidRequest.getDemo().getPa().getSubdist().isEmpty())
                                    || (pidRequest.getDemo().getPa().getState() != null && !pidRequest.getDemo().getPa().getState().isEmpty())
                                    || (pidRequest.getDemo().getPa().getStreet() != null && !pidRequest.getDemo().getPa().getStreet().isEmpty())
                                    || (pidRequest.getDemo().getPa().getVtc() != null && !pidRequest.getDemo().getPa().getVtc().isEmpty())
                                    || (pidRequest.getDemo().getPa().getCountry() != null && !pidRequest.getDemo().getPa().getCountry().isEmpty())
                    )
            ) {
                Pa.Builder pa = Pa.newBuilder();
                // Pa's ms is matched case-sensitively against E, and a null ms throws.
                if (pidRequest.getDemo().getPa().getMs().equals("E"))
                    pa.setMs(MatchStrategy.E);
                if (pidRequest.getDemo().getPa().getCo() != null && !pidRequest.getDemo().getPa().getCo().isEmpty()) {
                    pa.setCo(pidRequest.getDemo().getPa().getCo());
                }
                if (pidRequest.getDemo().getPa().getDist() != null && !pidRequest.getDemo().getPa().getDist().isEmpty()) {
                    pa.setDist(pidRequest.getDemo().getPa().getDist());
                }
                if (pidRequest.getDemo().getPa().getHouse() != null && !pidRequest.getDemo().getPa().getHouse().isEmpty()) {
                    pa.setHouse(pidRequest.getDemo().getPa().getHouse());
                }
                if (pidRequest.getDemo().getPa().getLm() != null && !pidRequest.getDemo().getPa().getLm().isEmpty()) {
                    pa.setLm(pidRequest.getDemo().getPa().getLm());
                }
                if (pidRequest.getDemo().getPa().getLoc() != null && !pidRequest.getDemo().getPa().getLoc().isEmpty()) {
                    pa.setLoc(pidRequest.getDemo().getPa().getLoc());
                }
                if (pidRequest.getDemo().getPa().getPc() != null && !pidRequest.getDemo().getPa().getPc().isEmpty()) {
                    pa.setPc(pidRequest.getDemo().getPa().getPc());
                }
                if (pidRequest.getDemo().getPa().getPo() != null && !pidRequest.getDemo().getPa().getPo().isEmpty()) {
                    pa.setPo(pidRequest.getDemo().getPa().getPo());
                }
                if (pidRequest.getDemo().getPa().getSubdist() != null && !pidRequest.getDemo().getPa().getSubdist().isEmpty()) {
                    pa.setSubdist(pidRequest.getDemo().getPa().getSubdist());
                }
                if (pidRequest.getDemo().getPa().getState() != null && !pidRequest.getDemo().getPa().getState().isEmpty()) {
                    pa.setState(pidRequest.getDemo().getPa().getState());
                }
                if (pidRequest.getDemo().getPa().getStreet() != null && !pidRequest.getDemo().getPa().getStreet().isEmpty()) {
                    pa.setStreet(pidRequest.getDemo().getPa().getStreet());
                }
                if (pidRequest.getDemo().getPa().getVtc() != null && !pidRequest.getDemo().getPa().getVtc().isEmpty()) {
                    pa.setVtc(pidRequest.getDemo().getPa().getVtc());
                }
                if (pidRequest.getDemo().getPa().getCountry() != null && !pidRequest.getDemo().getPa().getCountry().isEmpty()) {
                    pa.setCountry(pidRequest.getDemo().getPa().getCountry());
                }
                demoBuilder.setPa(pa);
                hasPaData = true;
            }
            // Demo is attached only if a section was added, so a demo object with no qualifying
            // content leaves the field unset.
            if (hasPiData || hasPaData || hasPfaData) {
                pidDataBuilder.setDemo(demoBuilder);
            }

            // Skey is built only inside the demo branch and attached only when it holds a value or
            // a secondary value, so an empty skeyValue leaves it unset.
            Skey.Builder skeyBuilder = Skey.newBuilder();
            if (pidRequest.getPidOptions().getSkeyValue() != null && !pidRequest.getPidOptions().getSkeyValue().isEmpty()) {
                skeyBuilder.setValue(pidRequest.getPidOptions().getSkeyValue());
            }
            if (skeyBuilder.hasValue() || skeyBuilder.hasSecondaryValue())
                pidDataBuilder.setSkey(skeyBuilder);
        }

        // From here on pidOptions must be non-null; its pidVer becomes ver, unlike the fixed 2.0
        // in the XML.
        String pidOptions = pidRequest.getPidOptions().getPidVer();
        // An absent or empty wadh becomes the empty string.
        String wadh = (pidRequest.getPidOptions().getWadh() != null && !pidRequest.getPidOptions().getWadh().isEmpty()) ? pidRequest.getPidOptions().getWadh() : "";

        pidDataBuilder.setTs(bioDeviceInfo.getTimestamp());
        pidDataBuilder.setVer(pidOptions);
        pidDataBuilder.setWadh(wadh);

        // add bio data
        if (bioDeviceInfo.getBioData() != null && bioDeviceInfo.getBioData().size() > 0) {
            Bios.Builder biosBuilder = Bios.newBuilder();
            for (ResponseData bioData : bioDeviceInfo.getBioData()) {
                Bio.Builder biosData = Bio.newBuilder();
                // type and posh go through enum valueOf, so each record's type and position
                // strings must match constant names exactly. The data bytes are copied raw rather
                // than Base64, while bs stays Base64 text.
                biosData.setType(BioType.valueOf(bioData.getType()));
                biosData.setPosh(Position.valueOf(bioData.getPosition()));
                biosData.setData(ByteString.copyFrom(bioData.getData()));
                biosData.setBs(new String(Base64.encodeBase64(bioData.getSignature())));
                biosBuilder.addBio(biosData);
                // dih is set on every pass to the same hash, so it does not depend on the number
                // of records; with no records Bios is left out entirely.
                biosBuilder.setDih(new String(Base64.encodeBase64(bioDeviceInfo.getDeviceInfoHash())));
            }
            pidDataBuilder.setBios(biosBuilder);
        }

        return pidDataBuilder.build();
    }
}
