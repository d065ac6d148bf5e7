/*
 * Offers two ways to read a request string: substring slicing around the first "<PidOptions" or
 * "<DeviceInfo" tag, and a full SAX parse whose result comes from PidXmlHandler. A keyword check
 * says whether a string looks like a request at all. The slicing helpers return the sentinel "Not
 * Valid Request." rather than null when the input is null or the tag is absent.
 */
package co.pelnofen.asix_gms.rdservice.model;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import co.pelnofen.asix_gms.rdservice.device.xml.PidXmlHandler;
import co.pelnofen.asix_gms.rdservice.device.contract.parser.PidRequestParser;

import org.xml.sax.SAXException;

public class PidRequestParserImpl implements PidRequestParser {

    private static final String TAG = "PidOptsRequestImpl";

    @Override
    public String extractPidOptions(String encodedStr) {
        // Callers must compare against this sentinel text, because a null or tag-free input never
        // yields null.
        String pidOpts = "Not Valid Request.";
        if (encodedStr != null) {
            int posStart = encodedStr.indexOf("<PidOptions");
            if (posStart >= 0) {
                // Keeps everything from the tag to the end of the input, including any text after
                // its closing tag. Example: "<A/><PidOptions/>" gives "<PidOptions/>".
                pidOpts = encodedStr.substring(posStart, encodedStr.length());
            }
        }
        return pidOpts;
    }

    @Override
    public String extractDeviceInfo(String encodedStr) {
        String deviceInfo = "Not Valid Request.";
        if (encodedStr != null) {
            int posStart = encodedStr.indexOf("<DeviceInfo");
            if (posStart >= 0) {
                deviceInfo = encodedStr.substring(posStart, encodedStr.length());
            }
        }
        return deviceInfo;
    }

    @Override
    public String extractHeader(String encodedStr) {
        String header = "Not Valid Request.";
        if (encodedStr != null) {
            // The header is everything before the first "<PidOptions". If the input starts with
            // that tag, the header is empty.
            int posEnd = encodedStr.indexOf("<PidOptions");
            if (posEnd >= 0) {
                header = encodedStr.substring(0, posEnd);
            }
        }
        return header;
    }

    @Override
    public PidRequest parseRequest(String encodedStr) {

        // A failed parse returns this fresh, empty PidRequest rather than null. A null input
        // throws NullPointerException at getBytes, which is not in the catch list.
        PidRequest pidRequest = new PidRequest();
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(encodedStr.getBytes(StandardCharsets.UTF_8));
            SAXParserFactory spf = SAXParserFactory.newInstance();
            try {
                // Turns off external entity resolution; if the factory rejects a feature, parsing
                // still goes ahead with the factory's defaults.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException | ParserConfigurationException ignored) {
                // the platform parser may not support these features
            }

            SAXParser saxParser = spf.newSAXParser();
            PidXmlHandler pidHandler = new PidXmlHandler();
            saxParser.parse(inputStream, pidHandler);
            // The result is built entirely from the handler's state after the whole document is
            // parsed.
            pidRequest = pidHandler.getPidRequest();

        } catch (SAXException | ParserConfigurationException | IOException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        return pidRequest;
    }

    @Override
    public boolean isValidRequest(String encodedStr) {
        boolean status = false;

        // Plain case-sensitive substring matches anywhere in the text. "capture" fails, while any
        // string containing "RDSERVICE" passes even if it is not XML.
        if (encodedStr != null && (encodedStr.contains("CAPTURE") || encodedStr.contains("DEVICEINFO") || encodedStr.contains("RDSERVICE"))) {
            status = true;
        }

        return status;
    }
}
