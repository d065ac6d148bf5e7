package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldevia.rdm.security.impl.CertificateProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the device-management server, which cannot be had here: an HTTPS server on 127.0.0.1
 * with its own RSA key and certificate. It answers what the client sends, computed from the request:
 * the signed SSL-certificate JSON, the OTP check, registration (it decrypts the session key and the
 * data, checks the OTP, issues a device code), telemetry (it records the events and hands out the
 * commands queued for the device, signed), and key rotation (it checks the device's signatures and
 * certifies the new key). It ignores the AuthorizationInformation header. start() also writes the
 * client's settings file props/config.properties (in the working directory) and adds the server's
 * certificate to the host's trusted certificates, as on a device that has the server's CA installed.
 */
public final class RdmServer {
    /**
     * Registration accepts this fixed token for every device and any number of times, unlike a
     * one-time token, which is valid for a single use.
     */
    public static final String OTP = "123456";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final KeyPair serverKey;
    private final X509Certificate tlsCertificate;
    private final HttpsServer server;
    private final String environment;
    private volatile boolean otpRequired;
    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> deviceCommands = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> hostCommands = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, Map<String, Object>> rotations = new ConcurrentHashMap<>();
    private final Map<String, String> sentCommands = new ConcurrentHashMap<>();
    private final Map<String, String> completedCommands = new ConcurrentHashMap<>();

    /** The server's key and certificate, one for the process: the host trusts the certificate once. */
    private static KeyPair identityKey;
    private static X509Certificate identityCertificate;

    private RdmServer(String environment) throws Exception {
        this.environment = environment;
        synchronized (RdmServer.class) {
            if (identityKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                identityKey = generator.generateKeyPair();
                identityCertificate = certificate("CN=127.0.0.1", identityKey.getPublic(), true, identityKey.getPrivate());
                HostTrustProvider.trust(identityCertificate);
            }
        }
        serverKey = identityKey;
        tlsCertificate = identityCertificate;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverKey.getPrivate(), new char[0], new X509Certificate[] {tlsCertificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/ssl", this::sslCertificate);
        server.createContext("/otp", exchange -> answer(exchange, json("isTokenRequired", String.valueOf(otpRequired))));
        server.createContext("/register", this::register);
        server.createContext("/telemetry", this::telemetry);
        server.createContext("/keyrotation", this::keyRotation);
    }

    /** Starts the server for one environment (PRODUCTION, PRE_PROD or STAGING) and points the client at it. */
    public static RdmServer start(String environment) throws Exception {
        RdmServer rdm = new RdmServer(environment);
        rdm.server.start();
        rdm.writeClientSettings();
        return rdm;
    }

    public void stop() {
        server.stop(0);
    }

    public void requireOtp(boolean required) {
        otpRequired = required;
    }

    /** Queues a command for the next telemetry of the device with this serial; host commands go to every device. */
    public void sendCommand(String serialNo, String command, String commandData, boolean hostCommand) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("command", command);
        entry.put("commandData", commandData);
        queue(serialNo, entry, hostCommand);
    }

    /** Queues a device command whose data goes encrypted for the device's key. */
    public void sendEncryptedCommand(String serialNo, String command, String secretData) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("command", command);
        entry.put("secret", secretData);
        queue(serialNo, entry, false);
    }

    /** Queues a command whose data is a JSON object (commandDataJSON). */
    public void sendJsonCommand(String serialNo, String command, Map<String, Object> json, boolean hostCommand) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("command", command);
        entry.put("commandDataJSON", json);
        queue(serialNo, entry, hostCommand);
    }

    /** Each command the device reported done, with its error message ("" when it succeeded). */
    public Map<String, String> completedCommands() {
        return completedCommands;
    }

    private void queue(String serialNo, Map<String, Object> entry, boolean hostCommand) {
        if (hostCommand) {
            synchronized (hostCommands) {
                hostCommands.add(entry);
            }
        } else {
            deviceCommands.computeIfAbsent(serialNo, k -> new ArrayList<>()).add(entry);
        }
    }

    /** The types of the events the client reported. */
    public List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        synchronized (events) {
            for (Map<String, Object> event : events) {
                types.add(String.valueOf(event.get("eventType")));
            }
        }
        return types;
    }

    public String deviceCode(String serialNo) {
        Map<String, Object> device = devices.get(serialNo);
        return device == null ? null : (String) device.get("deviceCode");
    }

    /** The platform the device named when it registered. */
    public String platform(String serialNo) {
        Map<String, Object> device = devices.get(serialNo);
        return device == null ? null : (String) device.get("platform");
    }

    private void writeClientSettings() throws IOException {
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        Properties props = new Properties();
        props.setProperty("rdm.registration.url", base + "/register");
        props.setProperty("rdm.token.requisite.url", base + "/otp");
        props.setProperty("rdm.keyrotation.url", base + "/keyrotation");
        props.setProperty("rdm.telemetry.url", base + "/telemetry");
        props.setProperty("rdm.ssl.certificate.url", base + "/ssl");
        props.setProperty("device.public.key", Base64.toBase64String(serverKey.getPublic().getEncoded()));
        props.setProperty("tenant.public.key.id", "1548412725");
        props.setProperty("tenant.code", "vendor1548412707");
        props.setProperty("mtom.authentication.required", "false");
        props.setProperty("telemetry.request.time.interval", "1200000");
        props.setProperty("enable.debug.logs", "false");
        props.setProperty("sdk.version", "1.38");
        File file = new File("props/config.properties");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "management server stand-in on 127.0.0.1");
        }
    }

    private void sslCertificate(HttpExchange exchange) throws IOException {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(encoded(tlsCertificate))
                + "\n-----END CERTIFICATE-----\n";
        String encodedPem = Base64.toBase64String(pem.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> reply = json("encodedSSLCertPEM", encodedPem);
        reply.put("signature", sign(encodedPem));
        reply.put("version", 2);
        answer(exchange, reply);
    }

    private void register(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> request = read(exchange);
            byte[] sessionKey = rsa(Cipher.DECRYPT_MODE, serverKey.getPrivate(), Base64.decode((String) request.get("encSessionKey")));
            String ts = timestamp(((Number) request.get("timestamp")).longValue());
            Map<String, Object> data = JSON.readValue(gcm(Cipher.DECRYPT_MODE, sessionKey, ts,
                    Base64.decode((String) request.get("registerDeviceData"))), Map.class);
            if (otpRequired && !OTP.equals(data.get("oneTimeToken"))) {
                Map<String, Object> refusal = json("errorCode", "1101");
                refusal.put("errorMessage", "Invalid OTP");
                answer(exchange, refusal);
                return;
            }
            String serialNo = (String) data.get("serialNo");
            String deviceCode = "DC" + Integer.toHexString(Arrays.hashCode(serialNo.getBytes(StandardCharsets.UTF_8)) & 0x7fffffff);
            Map<String, Object> device = new HashMap<>();
            device.put("deviceCode", deviceCode);
            device.put("modelId", data.get("modelId"));
            device.put("platform", request.get("platform"));
            device.put("key", publicKey((String) data.get("deviceKeyModulas"), (String) data.get("deviceKeyPublicExponent")));
            devices.put(serialNo, device);
            sendCommand(serialNo, "_RDM_RotateKey", null, false);
            Map<String, Object> status = json("status", "SUCCESS");
            status.put("deviceCode", deviceCode);
            Map<String, Object> reply = json("registerDeviceData",
                    Base64.toBase64String(gcm(Cipher.ENCRYPT_MODE, sessionKey, ts, JSON.writeValueAsBytes(status))));
            reply.put("errors", json("errors", new ArrayList<>()));
            answer(exchange, reply);
        } catch (Exception e) {
            fail(exchange, e);
        }
    }

    private void telemetry(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> request = read(exchange);
            String serialNo = (String) request.get("serialNo");
            Map<String, Object> device = devices.get(serialNo);
            List<String> received = new ArrayList<>();
            List<Map<String, Object>> reported = (List<Map<String, Object>>) request.get("deviceEvents");
            if (reported != null) {
                synchronized (events) {
                    for (Map<String, Object> event : reported) {
                        events.add(event);
                        received.add(String.valueOf(event.get("id")));
                        if ("_RDM_CommandCompleted".equals(event.get("eventType"))) {
                            byte[] key = rsa(Cipher.DECRYPT_MODE, serverKey.getPrivate(), Base64.decode((String) event.get("encryptedSessionKey")));
                            Map<String, Object> detail = JSON.readValue(gcm(Cipher.DECRYPT_MODE, key,
                                    timestamp(((Number) event.get("eventTimeStamp")).longValue()), Base64.decode((String) event.get("eventData"))), Map.class);
                            completedCommands.put(text(sentCommands.get(text(detail.get("commandId")))), text(detail.get("errorMessage")));
                        }
                    }
                }
            }
            List<Map<String, Object>> forDevice = new ArrayList<>();
            List<Map<String, Object>> forHost = new ArrayList<>();
            if (device != null) {
                List<Map<String, Object>> queued = deviceCommands.remove(serialNo);
                for (Map<String, Object> command : queued == null ? new ArrayList<Map<String, Object>>() : queued) {
                    forDevice.add(signed(command, device, true));
                }
                synchronized (hostCommands) {
                    for (Map<String, Object> command : hostCommands) {
                        forHost.add(signed(command, device, false));
                    }
                    hostCommands.clear();
                }
            }
            Map<String, Object> reply = json("deviceCommands", forDevice);
            reply.put("hostCommands", forHost);
            reply.put("receivedEventIds", received);
            answer(exchange, reply);
        } catch (Exception e) {
            fail(exchange, e);
        }
    }

    /** Signs what TelemetryService checks: command, id, device code, model, priority, time, data, key, JSON. */
    private Map<String, Object> signed(Map<String, Object> queued, Map<String, Object> device, boolean withModel) throws Exception {
        Map<String, Object> command = new LinkedHashMap<>(queued);
        command.put("commandId", UUID.randomUUID().toString());
        command.put("deviceCode", device.get("deviceCode"));
        command.put("modelId", device.get("modelId"));
        command.put("priority", "1");
        command.put("timestamp", String.valueOf(System.currentTimeMillis()));
        Object secret = command.remove("secret");
        if (secret != null) {
            byte[] key = new byte[32];
            new java.security.SecureRandom().nextBytes(key);
            command.put("encSessionKey", Base64.toBase64String(rsa(Cipher.ENCRYPT_MODE, (PublicKey) device.get("key"), key)));
            command.put("commandData", Base64.toBase64String(gcm(Cipher.ENCRYPT_MODE, key,
                    timestamp(Long.parseLong((String) command.get("timestamp"))), String.valueOf(secret).getBytes(StandardCharsets.UTF_8))));
        }
        sentCommands.put((String) command.get("commandId"), (String) command.get("command"));
        String payload = text(command.get("command")) + text(command.get("commandId")) + text(device.get("deviceCode"))
                + (withModel ? text(device.get("modelId")) : "") + "1" + text(command.get("timestamp"))
                + text(command.get("commandData")) + text(command.get("encSessionKey")) + flatten((Map<String, Object>) command.get("commandDataJSON"));
        command.put("signature", sign(payload));
        return command;
    }

    private void keyRotation(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> request = read(exchange);
            Map<String, Object> data = (Map<String, Object>) request.get("deviceKeyData");
            String serialNo = (String) data.get("serialNo");
            String deviceCode = (String) data.get("deviceCode");
            Map<String, Object> device = serialNo != null ? devices.get(serialNo) : findByCode(deviceCode);
            Map<String, Object> reply = new LinkedHashMap<>();
            if (device == null || !deviceCode.equals(device.get("deviceCode"))) {
                reply.put("errorCode", "1201");
                reply.put("errorMessage", "Unknown device");
                answer(exchange, reply);
                return;
            }
            String timestamp = String.valueOf(data.get("timestamp"));
            Map<String, Object> keyData = new LinkedHashMap<>();
            if ("PUT".equals(exchange.getRequestMethod())) {
                String txnId = exchange.getRequestURI().getPath().substring("/keyrotation/".length());
                Map<String, Object> rotation = rotations.remove(txnId);
                String signedText = text(data.get("modelId")) + deviceCode + timestamp + txnId + text(data.get("status")) + text(data.get("errorMessage"));
                if (rotation == null || !verify((PublicKey) rotation.get("key"), signedText, (String) data.get("signature"))) {
                    reply.put("errorCode", "1203");
                    reply.put("errorMessage", "Invalid signature with the new key");
                    answer(exchange, reply);
                    return;
                }
                device.put("key", rotation.get("key"));
                keyData.put("modelId", data.get("modelId"));
                keyData.put("deviceCode", deviceCode);
                keyData.put("timestamp", timestamp);
                keyData.put("status", "success");
                keyData.put("txnId", txnId);
                keyData.put("signature", sign(text(data.get("modelId")) + deviceCode + timestamp + "success" + txnId));
            } else {
                String signedText = text(data.get("modelId")) + deviceCode + timestamp + data.get("newDeviceKeyModulas") + data.get("newDeviceKeyPublicExponent");
                if (!verify((PublicKey) device.get("key"), signedText, (String) data.get("signature"))) {
                    reply.put("errorCode", "1202");
                    reply.put("errorMessage", "Invalid signature with the device key");
                    answer(exchange, reply);
                    return;
                }
                PublicKey newKey = publicKey((String) data.get("newDeviceKeyModulas"), (String) data.get("newDeviceKeyPublicExponent"));
                String txnId = UUID.randomUUID().toString();
                rotations.put(txnId, json("key", newKey));
                X509Certificate uidai = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.decode(CertificateProvider.getCertificateForEnvironment(environment))));
                RSAPublicKey uidaiKey = (RSAPublicKey) uidai.getPublicKey();
                keyData.put("txnId", txnId);
                keyData.put("status", "success");
                keyData.put("uidaiKeyModulas", Base64.toBase64String(uidaiKey.getModulus().toByteArray()));
                keyData.put("uidaiKeyPublicExponent", Base64.toBase64String(uidaiKey.getPublicExponent().toByteArray()));
                keyData.put("uidaiCI", new SimpleDateFormat("yyyyMMdd").format(uidai.getNotAfter()));
                keyData.put("signedDeviceCert", Base64.toBase64String(encoded(certificate("CN=" + serialNo, newKey, false, serverKey.getPrivate()))));
                keyData.put("deviceCode", deviceCode);
                keyData.put("timestamp", timestamp);
                keyData.put("signature", sign(text(keyData.get("txnId")) + "success" + keyData.get("uidaiKeyModulas")
                        + keyData.get("uidaiKeyPublicExponent") + keyData.get("uidaiCI") + keyData.get("signedDeviceCert")
                        + deviceCode + timestamp));
            }
            reply.put("deviceKeyData", keyData);
            reply.put("errors", json("errors", new ArrayList<>()));
            answer(exchange, reply);
        } catch (Exception e) {
            fail(exchange, e);
        }
    }

    private Map<String, Object> findByCode(String deviceCode) {
        for (Map<String, Object> device : devices.values()) {
            if (device.get("deviceCode").equals(deviceCode)) {
                return device;
            }
        }
        return null;
    }

    private static X509Certificate certificate(String subject, PublicKey key, boolean tls, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(tls ? subject : "CN=RDM stand-in"),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365L * 86400000L), new X500Name(subject), key);
        if (tls) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static byte[] encoded(X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(serverKey.getPrivate());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.toBase64String(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean verify(PublicKey key, String text, String signatureB64) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return signatureB64 != null && signature.verify(Base64.decode(signatureB64));
    }

    private static PublicKey publicKey(String modulusB64, String exponentB64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(Base64.decode(modulusB64)), new BigInteger(Base64.decode(exponentB64))));
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /** AES-GCM with the IV (last 12 bytes) and AAD (last 16 bytes) of the timestamp text, as the client does. */
    private static byte[] gcm(int mode, byte[] key, String ts, byte[] data) throws Exception {
        byte[] tsBytes = ts.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(tsBytes, tsBytes.length - 12, tsBytes.length)));
        cipher.updateAAD(Arrays.copyOfRange(tsBytes, tsBytes.length - 16, tsBytes.length));
        return cipher.doFinal(data);
    }

    private static String timestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** Values in key order, lists item by item, maps flattened in turn. */
    private static String flatten(Map<String, Object> map) {
        StringBuilder flat = new StringBuilder();
        if (map != null) {
            for (String key : new TreeSet<>(map.keySet())) {
                Object value = map.get(key);
                for (Object item : value instanceof List ? (List<Object>) value : Arrays.asList(value)) {
                    flat.append(item instanceof Map ? flatten((Map<String, Object>) item) : String.valueOf(item));
                }
            }
        }
        return flat.toString();
    }

    private static Map<String, Object> json(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static Map<String, Object> read(HttpExchange exchange) throws IOException {
        return JSON.readValue(exchange.getRequestBody(), Map.class);
    }

    private static void answer(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        byte[] body = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void fail(HttpExchange exchange, Exception e) throws IOException {
        Map<String, Object> reply = json("errorCode", "1999");
        reply.put("errorMessage", e.toString());
        answer(exchange, reply);
    }
}
