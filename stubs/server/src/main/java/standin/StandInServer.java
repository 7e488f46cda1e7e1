// Stand-in: a test stand-in for the signature server (packets at <base>/kgserver) and the stamp
// system (<base>/api/...), which cannot be had here. One in-process HTTP server on 127.0.0.1;
// its keys, certificates and seals are made for real at start (GmMaterial) and every signature it
// returns is computed per request.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.executes.signature.sm2.SesSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.kg.bouncycastle.asn1.DERSequence;

/**
 * The signature server and stamp system stand-in. Start with {@link #start(int)}, stop with
 * {@link #stop()}.
 */
public final class StandInServer {

    /** The device key serial number the signature server knows. */
    public static final String KEYSN = "KG2026001";
    /** The password of {@link #KEYSN} (and of the key file). */
    public static final String PASSWORD = "123456";
    /** The seals of {@link #KEYSN}, by index. */
    public static final String[] SEAL_NAMES = { "Company Seal", "Contract Seal" };
    /** The signSN of each seal of {@link #SEAL_NAMES}. */
    public static final String[] SIGN_SN = { "KG2026001-S01", "KG2026001-S02" };
    public static final String USER_NAME = "Test User";
    public static final String UNIT_NAME = "Test Unit";
    public static final String IMG_EXT = ".png";
    /** Seal image size in centimetres, as the signature server sends it. */
    public static final String IMG_WIDTH = "4.0";
    public static final String IMG_HEIGHT = "4.0";
    /** The application the stamp system knows, and its salt. */
    public static final String APPID = "standin-app-01";
    public static final String SALT = "standin-salt-5c2e9a";
    /** The stamp system's seal code of seal 0 ({@link #SEAL_NAMES}[0]). */
    public static final String ESID = "ES2026000001";
    /** The seal code of each seal of {@link #SEAL_NAMES}. */
    public static final String[] SEAL_ESIDS = { ESID, "ES2026000002" };

    private final GmMaterial material;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Set<String> issuedRandoms = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean sendChain;

    private StandInServer(GmMaterial material, HttpServer server, ExecutorService executor) {
        this.material = material;
        this.server = server;
        this.executor = executor;
    }

    /** Makes fresh material and starts listening on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException, GeneralSecurityException {
        return start(port, new GmMaterial(SEAL_ESIDS, SEAL_NAMES));
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) with the given material. */
    public static StandInServer start(int port, GmMaterial material) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 0);
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        StandInServer standIn = new StandInServer(material, http, executor);
        http.createContext("/", standIn::handle);
        http.setExecutor(executor);
        http.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getSignatureServerUrl() {
        return getBaseUrl() + "/kgserver";
    }

    public String getStampSystemUrl() {
        return getBaseUrl();
    }

    public GmMaterial getMaterial() {
        return material;
    }

    /** With true, signature replies carry the signer certificate as a one-element CHAIN too. */
    public void setSendChain(boolean sendChain) {
        this.sendChain = sendChain;
    }

    /** Writes the key file of {@link #KEYSN} with both seals (UTF-8 JSON). */
    public void writeKeyFile(Path path) throws IOException, GeneralSecurityException {
        JSONObject key = new JSONObject(true);
        key.put("keySN", KEYSN);
        key.put("password", sha256Hex(PASSWORD));
        JSONArray seals = new JSONArray();
        for (int i = 0; i < SEAL_NAMES.length; i++) {
            JSONObject seal = new JSONObject(true);
            seal.put("signSN", SIGN_SN[i]);
            seal.put("signName", SEAL_NAMES[i]);
            seal.put("userName", USER_NAME);
            seal.put("unitName", UNIT_NAME);
            seal.put("imgFileExt", IMG_EXT);
            seal.put("imgWidth", IMG_WIDTH);
            seal.put("imgHeight", IMG_HEIGHT);
            seal.put("imgValue", b64(material.getPng()));
            seal.put("sealData", b64(material.getSealV4(i)));
            seals.add(seal);
        }
        key.put("seals", seals);
        Files.write(path, key.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a PKCS#12 store holding the RSA key and certificate; key password = store password. */
    public void writePkcs12(Path path, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("standin", material.getRsaKey(), password.toCharArray(),
                new Certificate[] { material.getRsaCert() });
        try (OutputStream out = Files.newOutputStream(path)) {
            store.store(out, password.toCharArray());
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean signatureServer = "/kgserver".equals(path);
        JSONObject reply;
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply = signatureServer ? status("method not allowed") : code("1405", "method not allowed");
            } else {
                JSONObject request = JSONObject.parseObject(readBody(exchange.getRequestBody()));
                if (request == null) {
                    request = new JSONObject();
                }
                if (signatureServer) {
                    reply = signatureServer(request);
                } else if ("/api/randomN".equals(path)) {
                    reply = randomN(request);
                } else if ("/api/getSealByEsid".equals(path)) {
                    reply = getSealByEsid(request);
                } else if ("/api/textSign".equals(path)) {
                    reply = textSign(request);
                } else {
                    reply = code("1404", "unknown path: " + path);
                }
            }
        } catch (Exception e) {
            reply = signatureServer ? status("server error: " + e) : code("1500", "server error: " + e);
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- signature server ----

    private JSONObject signatureServer(JSONObject request) throws Exception {
        String option = request.getString("OPTION");
        if ("GETSEAL".equals(option)) {
            return getSeal(request);
        } else if ("SIGNATURE".equals(option)) {
            return signature(request);
        } else if ("GETTIMESTAMP".equals(option)) {
            return timestamp(request);
        }
        return status("unknown OPTION: " + option);
    }

    private JSONObject getSeal(JSONObject request) {
        if (!KEYSN.equals(request.getString("KEYSN"))) {
            return status("unknown KEYSN: " + request.getString("KEYSN"));
        }
        String password = request.getString("PASSWORD");
        if (password != null && !PASSWORD.equals(password)) {
            return status("password error");
        }
        int index = -1;
        String signName = request.getString("SIGNNAME");
        String indexText = request.getString("INDEX");
        if (signName != null && signName.length() > 0) {
            for (int i = 0; i < SEAL_NAMES.length; i++) {
                if (SEAL_NAMES[i].equals(signName)) {
                    index = i;
                }
            }
            if (index < 0) {
                return status("no seal named: " + signName);
            }
        } else if (indexText != null && indexText.length() > 0) {
            try {
                index = Integer.parseInt(indexText.trim());
            } catch (NumberFormatException e) {
                return status("bad INDEX: " + indexText);
            }
            if (index < 0 || index >= SEAL_NAMES.length) {
                return status("no seal at INDEX: " + indexText);
            }
        } else {
            return status("SIGNNAME or INDEX required");
        }
        JSONObject reply = ok();
        reply.put("KEYSN", KEYSN);
        reply.put("SIGNSN", SIGN_SN[index]);
        reply.put("SIGNNAME", SEAL_NAMES[index]);
        reply.put("USERNAME", USER_NAME);
        reply.put("UNITNAME", UNIT_NAME);
        reply.put("IMGEXT", IMG_EXT);
        reply.put("IMGWIDTH", IMG_WIDTH);
        reply.put("IMGHEIGHT", IMG_HEIGHT);
        reply.put("IMGVALUE", b64(material.getPng()));
        if ("GM".equalsIgnoreCase(request.getString("SEALTYPE"))) {
            reply.put("SEALDATA", b64(material.getSealV4(index)));
        }
        return reply;
    }

    private JSONObject signature(JSONObject request) throws GeneralSecurityException {
        if (!KEYSN.equals(request.getString("KEYSN"))) {
            return status("unknown KEYSN: " + request.getString("KEYSN"));
        }
        String signSN = request.getString("SIGNSN");
        if (signSN != null && signSN.length() > 0 && !Arrays.asList(SIGN_SN).contains(signSN)) {
            return status("unknown SIGNSN: " + signSN);
        }
        String data = request.getString("DATA");
        if (data == null) {
            return status("DATA required");
        }
        byte[] message = unb64(data);
        String algorithm = request.getString("ALGORITHM");
        byte[] signData;
        byte[] cert;
        if ("RSA".equalsIgnoreCase(algorithm)) {
            signData = material.rsaSign(message);
            cert = material.getRsaCert().getEncoded();
        } else if ("SM2".equalsIgnoreCase(algorithm)) {
            signData = material.sm2Sign(message);
            cert = material.getSignerCertDer();
        } else {
            return status("unknown ALGORITHM: " + algorithm);
        }
        JSONObject reply = ok();
        reply.put("SIGNDATA", b64(signData));
        reply.put("CERTDATA", b64(cert));
        reply.put("CHAIN", sendChain ? JSONArray.toJSONString(new String[]{ b64(cert) }) : "");
        return reply;
    }

    private JSONObject timestamp(JSONObject request) throws GeneralSecurityException {
        String needSignData = request.getString("NEEDSIGNDATA");
        if (needSignData == null) {
            return status("NEEDSIGNDATA required");
        }
        Date now = new Date();
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        byte[] data = unb64(needSignData);
        byte[] time = dateTime.getBytes(StandardCharsets.UTF_8);
        byte[] toSign = new byte[data.length + time.length];
        System.arraycopy(data, 0, toSign, 0, data.length);
        System.arraycopy(time, 0, toSign, data.length, time.length);
        JSONObject reply = ok();
        reply.put("SERVERDATETIME", dateTime);
        reply.put("SERVERDATETIMEEXT", String.valueOf(now.getTime()));
        reply.put("SIGNEDDATA", b64(material.rsaSign(toSign)));
        reply.put("CERTDATA", b64(material.getRsaCert().getEncoded()));
        return reply;
    }

    private static JSONObject ok() {
        JSONObject reply = new JSONObject(true);
        reply.put("STATUS", "0");
        return reply;
    }

    private static JSONObject status(String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("STATUS", "1");
        reply.put("MESSAGE", message);
        return reply;
    }

    // ---- stamp system ----

    private JSONObject randomN(JSONObject request) {
        if (!APPID.equals(request.getString("appid"))) {
            return code("1001", "unknown appid");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String randomN = hex(bytes);
        issuedRandoms.add(randomN);
        JSONObject reply = code("0", null);
        reply.put("randomN", randomN);
        return reply;
    }

    /** Null when the call may go on; otherwise the error reply. Consumes the randomN. */
    private JSONObject checkCall(JSONObject request) throws GeneralSecurityException {
        if (!APPID.equals(request.getString("appid"))) {
            return code("1001", "unknown appid");
        }
        String randomN = request.getString("randomN");
        if (randomN == null || !issuedRandoms.remove(randomN)) {
            return code("1002", "randomN not issued or already used");
        }
        String expected = b64(sha256Hex(randomN + SALT).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(request.getString("checkCode"))) {
            return code("1003", "checkCode error");
        }
        return null;
    }

    private int sealByEsid(String esid) {
        for (int i = 0; i < SEAL_ESIDS.length; i++) {
            if (SEAL_ESIDS[i].equals(esid)) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject getSealByEsid(JSONObject request) throws GeneralSecurityException {
        JSONObject error = checkCall(request);
        if (error != null) {
            return error;
        }
        String esid = request.getString("esid");
        int index = sealByEsid(esid);
        if (index < 0) {
            return code("1004", "unknown esid: " + esid);
        }
        JSONObject reply = code("0", null);
        reply.put("esid", esid);
        reply.put("sealName", SEAL_NAMES[index]);
        reply.put("sealData", b64(material.getSealV4(index)));
        return reply;
    }

    private JSONObject textSign(JSONObject request) throws GeneralSecurityException, IOException {
        JSONObject error = checkCall(request);
        if (error != null) {
            return error;
        }
        String sealCode = request.getString("sealCode");
        int index = sealByEsid(sealCode);
        if (index < 0) {
            return code("1004", "unknown sealCode: " + sealCode);
        }
        String content = request.getString("base64Content");
        if (content == null) {
            return code("1005", "base64Content required");
        }
        byte[] bytes = unb64(content);
        byte[] hash = "0".equals(request.getString("sm3")) ? bytes : Sm2Signer.sm3(bytes);
        String date = GmMaterial.gmt("yyyyMMddHHmmss", new Date()) + "Z";
        DERSequence toSign = SesSignature.getToSignData(material.getSealV4(index), date, hash, "hash");
        byte[] signature = material.sm2Sign(toSign.getEncoded());
        byte[] sigData = SesSignature.getSesSignature(toSign, material.getSignerCertDer(), signature, null)
                .getEncoded();
        JSONObject reply = code("0", null);
        reply.put("sigData", b64(sigData));
        return reply;
    }

    private static JSONObject code(String code, String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        if (message != null) {
            reply.put("message", message);
        }
        return reply;
    }

    // ---- helpers ----

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] unb64(String data) {
        return Base64.getMimeDecoder().decode(data);
    }

    private static String sha256Hex(String text) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** Starts the stand-in (port from args[0], default any), prints its URLs and identities, runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer standIn = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("base URL:             " + standIn.getBaseUrl());
        System.out.println("signature server URL: " + standIn.getSignatureServerUrl());
        System.out.println("stamp system URL:     " + standIn.getStampSystemUrl());
        System.out.println("keySN:                " + KEYSN);
        System.out.println("password:             " + PASSWORD);
        System.out.println("seal names:           " + String.join(", ", SEAL_NAMES));
        System.out.println("signSN:               " + String.join(", ", SIGN_SN));
        System.out.println("appid:                " + APPID);
        System.out.println("salt:                 " + SALT);
        System.out.println("esid:                 " + String.join(", ", SEAL_ESIDS));
        new CountDownLatch(1).await();
    }
}
