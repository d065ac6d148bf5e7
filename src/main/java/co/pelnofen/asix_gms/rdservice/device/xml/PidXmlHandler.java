/*
 * SAX callback that fills one PidRequest as a PidOptions document streams past. Only start
 * elements matter: Opts becomes the PidOptions, Demo becomes a fresh Demo, and Pi, Pa and Pfa
 * attach to the latest Demo. Counts, types and format go through number so that validation can
 * reject bad text; the other attributes stay as text, null when absent.
 */
package co.pelnofen.asix_gms.rdservice.device.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import co.pelnofen.asix_gms.rdservice.model.Demo;
import co.pelnofen.asix_gms.rdservice.model.PidOptions;
import co.pelnofen.asix_gms.rdservice.model.PidRequest;

/**
 * Reads a PidOptions document: the version and wadh, Opts (counts, types, format, pidVer, timeout,
 * otp, posh, env) and Demo (lang, Pi, Pa, Pfa) into a PidRequest.
 */
public class PidXmlHandler extends DefaultHandler {
    /**
     * One object collects every element, so a handler reads one document; a later Opts or Demo
     * replaces the earlier one.
     */
    private final PidRequest pidRequest = new PidRequest();
    /**
     * Remembers the current Demo so that its child elements have a parent.
     */
    private Demo demo;

    public PidRequest getPidRequest() {
        return pidRequest;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Matches qName, the name as written, so a namespace prefix would miss every case.
        switch (qName) {
            case "Opts":
                PidOptions options = new PidOptions();
                options.setFCount(number(attributes.getValue("fCount")));
                options.setFType(number(attributes.getValue("fType")));
                // Iris counts and types are read, though only the finger fields are validated.
                options.setICount(number(attributes.getValue("iCount")));
                options.setIType(number(attributes.getValue("iType")));
                // pCount and pType stay as text, unlike fCount, fType, iCount and iType.
                options.setPCount(attributes.getValue("pCount"));
                options.setPType(attributes.getValue("pType"));
                options.setFormat(number(attributes.getValue("format")));
                options.setPidVer(attributes.getValue("pidVer"));
                options.setTimeout(attributes.getValue("timeout"));
                options.setOtp(attributes.getValue("otp"));
                options.setWadh(attributes.getValue("wadh"));
                options.setPosh(attributes.getValue("posh"));
                options.setEnv(attributes.getValue("env"));
                pidRequest.setPidOptions(options);
                break;
            case "Demo":
                // A new Demo is made for each Demo element, so Pi, Pa and Pfa from an earlier one
                // are not carried over.
                demo = new Demo();
                demo.setLang(attributes.getValue("lang"));
                pidRequest.setDemo(demo);
                break;
            case "Pi":
                // A Pi before any Demo is dropped, and so are Pa and Pfa below.
                if (demo != null) {
                    Demo.Pi pi = new Demo.Pi();
                    pi.setMs(attributes.getValue("ms"));
                    pi.setMv(attributes.getValue("mv"));
                    pi.setName(attributes.getValue("name"));
                    pi.setLname(attributes.getValue("lname"));
                    pi.setLmv(attributes.getValue("lmv"));
                    pi.setGender(attributes.getValue("gender"));
                    pi.setDob(attributes.getValue("dob"));
                    pi.setDobt(attributes.getValue("dobt"));
                    String age = attributes.getValue("age");
                    // An absent age stays null rather than 0; text that is no number still becomes
                    // -1.
                    pi.setAge(age == null ? null : number(age));
                    pi.setPhone(attributes.getValue("phone"));
                    pi.setEmail(attributes.getValue("email"));
                    demo.setPi(pi);
                }
                break;
            case "Pa":
                if (demo != null) {
                    Demo.Pa pa = new Demo.Pa();
                    pa.setMs(attributes.getValue("ms"));
                    pa.setCo(attributes.getValue("co"));
                    pa.setHouse(attributes.getValue("house"));
                    pa.setStreet(attributes.getValue("street"));
                    pa.setLm(attributes.getValue("lm"));
                    pa.setLoc(attributes.getValue("loc"));
                    pa.setVtc(attributes.getValue("vtc"));
                    pa.setSubdist(attributes.getValue("subdist"));
                    pa.setDist(attributes.getValue("dist"));
                    pa.setState(attributes.getValue("state"));
                    pa.setCountry(attributes.getValue("country"));
                    pa.setPc(attributes.getValue("pc"));
                    pa.setPo(attributes.getValue("po"));
                    demo.setPa(pa);
                }
                break;
            case "Pfa":
                if (demo != null) {
                    Demo.Pfa pfa = new Demo.Pfa();
                    pfa.setMs(attributes.getValue("ms"));
                    pfa.setMv(attributes.getValue("mv"));
                    pfa.setAv(attributes.getValue("av"));
                    pfa.setLav(attributes.getValue("lav"));
                    pfa.setLmv(attributes.getValue("lmv"));
                    demo.setPfa(pfa);
                }
                break;
            default:
                // Any other element, the root included, adds nothing.
                break;
        }
    }

    /** An attribute's number; absent counts as 0 and text that is no number as -1, which validation refuses. */
    private static int number(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            // Trims first, so " 2 " gives 2; a value beyond int range, such as 3000000000, fails
            // to parse and also gives -1.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
