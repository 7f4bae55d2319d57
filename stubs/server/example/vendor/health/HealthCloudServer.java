// Stand-in for the vendor's health cloud and update site, which cannot be reached from here (see the class comment).
package example.vendor.health;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's health cloud (http://health.vendor.example/...) and update site
 * (http://updates.example/...), which cannot be reached from here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps accounts, verification codes, records and files for real in a data
 * folder and answers in the forms the app parses (AuthCode, UserLogin, MyHttpClient, MyDownLoadManager,
 * UserBackUpCenter, VersionManager). The app reaches it with no code change through the JVM properties
 * http.proxyHost=127.0.0.1 and http.proxyPort=&lt;port&gt;: requests then arrive in proxy form
 * ("POST http://health.vendor.example/GetVerifyCode"), and only the path is used.
 *
 * Run: java example.vendor.health.HealthCloudServer &lt;port&gt; &lt;data folder&gt; [&lt;versionName&gt; &lt;apk file&gt;]
 * (the optional pair publishes that file as the newest release on the update site).
 * In tests: HealthCloudServer.start(0, folder) listens on a free port (getPort()); stop() ends it.
 *
 * Data folder: accounts/&lt;userId&gt;.properties, records/&lt;userId&gt;/&lt;TYPE&gt;.txt (one ITEM per line),
 * DownFile/&lt;userId&gt;/{SPO,ECG}/&lt;yyyyMMddHHmmss&gt;_0&lt;file name&gt; (uploaded record files),
 * AndroidAPK/@Health/ (update.xml and the APK), firmware/ (files for MyHttpClient.downFile).
 * Only DownFile, AndroidAPK and firmware are served by GET.
 */
public class HealthCloudServer {

    private static final String[] USER_FIELDS = {"userId", "userName", "name", "mobilePhone", "email", "sex",
            "birthday", "height", "weight", "bloodType", "allergy", "registerTime"};
    private static final String[] PROFILE_FIELDS = {"name", "email", "sex", "birthday", "height", "weight", "allergy"};
    private static final String[] SERVED_DIRS = {"DownFile", "AndroidAPK", "firmware"};

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, Properties> users = new HashMap<String, Properties>();
    /** verification codes by phone number or e-mail address */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: HealthCloudServer <port> <data folder> [<versionName> <apk file>]");
            System.exit(2);
        }
        HealthCloudServer cloud = start(Integer.parseInt(args[0]), new File(args[1]));
        if (args.length == 4) {
            cloud.publishRelease(args[2], 0, new File(args[3]));
        }
        System.out.println("health cloud stand-in on 127.0.0.1:" + cloud.getPort()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + cloud.getPort() + ")");
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static HealthCloudServer start(int port, File dataDir) throws IOException {
        return new HealthCloudServer(port, dataDir);
    }

    private HealthCloudServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        File[] accounts = new File(dataDir, "accounts").listFiles();
        if (accounts != null) {
            for (File f : accounts) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                }
                users.put(p.getProperty("userId"), p);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "500");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Puts an APK on the update site and writes update.xml naming it, in the tags AnalyseXML2SoftInfo
     * reads (softInfo, name, versionname, versionCode, size, downaddress, updatamsg_zh, updatamsg_en).
     */
    public void publishRelease(String versionName, int versionCode, File apk) throws IOException {
        File dir = new File(dataDir, "AndroidAPK/@Health");
        dir.mkdirs();
        Files.copy(apk.toPath(), new File(dir, apk.getName()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><softInfo>"
                + "<name>com.fennolor.Health</name>"
                + "<versionname>" + esc(versionName) + "</versionname>"
                + "<versionCode>" + versionCode + "</versionCode>"
                + "<size>" + apk.length() + "</size>"
                + "<downaddress>http://updates.example/AndroidAPK/%40Health/" + apk.getName() + "</downaddress>"
                + "<updatamsg_zh>版本 " + esc(versionName) + "</updatamsg_zh>"
                + "<updatamsg_en>Version " + esc(versionName) + "---New release</updatamsg_en>"
                + "</softInfo>";
        Files.write(new File(dir, "update.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            serveFile(ex, path);
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "");
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = new HashMap<String, String>();
        List<Part> files = new ArrayList<Part>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), form, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), form);
        }
        String answer;
        synchronized (this) {
            switch (path) {
                case "/GetVerifyCode": answer = verifyCode(form.get("TelNumber"), form.get("MessageType"), 1); break;
                case "/SendMail": answer = verifyCode(tag(form.get("EMAIL"), "TO"), form.get("MessageType"), 5); break;
                case "/UserLoginServlet": answer = login(form); break;
                case "/UserRegisterServlet": answer = register(form); break;
                case "/ForgetPasswordServlet": answer = forgetPassword(form); break;
                case "/ModifyTelNumberServlet": answer = modifyAccount(form, "mobilePhone", form.get("TelNumber")); break;
                case "/ModifyEMailServlet": answer = modifyAccount(form, "email", form.get("EMAIL")); break;
                case "/ModifyUserInfoServlet": answer = modifyInfo(form); break;
                case "/GetHealthParamServlet": answer = getHealthParam(form); break;
                case "/UploadHealthParamServlet": answer = uploadItems(form); break;
                case "/UploadFileServlet": answer = uploadFiles(form, files); break;
                default:
                    reply(ex, 404, "");
                    return;
            }
        }
        reply(ex, 200, answer);
    }

    // ---- accounts ----

    /** A new 6-digit code kept for that phone or e-mail; 501 when a change or register targets a used one. */
    private String verifyCode(String target, String messageType, int type) {
        if (target == null || target.isEmpty()) {
            return "500";
        }
        if (("GET_MODIFY_CODE".equals(messageType) || "GET_REGISTER_CODE".equals(messageType))
                && findUser(type, target) != null) {
            return "501";
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(target, code);
        return code;
    }

    private boolean takeCode(String target, String code) {
        if (target == null || code == null || !code.equals(codes.get(target))) {
            return false;
        }
        codes.remove(target);
        return true;
    }

    private String login(Map<String, String> form) {
        Properties user = findUser(toInt(form.get("TYPE")), form.get("ACCOUNT"));
        if (user == null || !user.getProperty("password", "").equals(form.get("PASSWORD"))) {
            return "2";
        }
        return "1\n" + toJson(user);
    }

    private String register(Map<String, String> form) throws IOException {
        int type = toInt(form.get("TYPE"));
        String account = form.get("ACCOUNT");
        String password = form.get("PASSWORD");
        if ((type != 1 && type != 5) || account == null || account.isEmpty() || password == null
                || password.isEmpty()) {
            return "2";
        }
        if (findUser(type, account) != null) {
            return "501";
        }
        if (!takeCode(account, form.get("CODE"))) {
            return "2";
        }
        int id = 1;
        for (String userId : users.keySet()) {
            id = Math.max(id, toInt(userId) + 1);
        }
        Properties user = new Properties();
        for (String field : USER_FIELDS) {
            user.setProperty(field, "");
        }
        user.setProperty("userId", String.valueOf(id));
        user.setProperty("userName", account);
        user.setProperty(type == 1 ? "mobilePhone" : "email", account);
        user.setProperty("name", form.containsKey("name") ? form.get("name") : "");
        user.setProperty("password", password);
        user.setProperty("registerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        saveUser(user);
        return "1\n" + toJson(user);
    }

    private String forgetPassword(Map<String, String> form) throws IOException {
        String account = form.get("ACCOUNT");
        Properties user = findUser(toInt(form.get("TYPE")), account);
        if (user == null) {
            return "3";
        }
        String password = form.get("PASSWORD");
        if (password == null || password.isEmpty() || !takeCode(account, form.get("CODE"))) {
            return "2";
        }
        user.setProperty("password", password);
        saveUser(user);
        return "1";
    }

    private String modifyAccount(Map<String, String> form, String field, String value) throws IOException {
        Properties user = users.get(form.get("userId"));
        if (user == null) {
            return "3";
        }
        Properties owner = findUser("email".equals(field) ? 5 : 1, value);
        if (owner != null && owner != user) {
            return "501";
        }
        if (!takeCode(value, form.get("CODE"))) {
            return "2";
        }
        user.setProperty(field, value);
        saveUser(user);
        return "1";
    }

    private String modifyInfo(Map<String, String> form) throws IOException {
        Properties user = users.get(form.get("userId"));
        if (user == null) {
            return "3";
        }
        for (String field : PROFILE_FIELDS) {
            if (form.containsKey(field)) {
                user.setProperty(field, form.get(field));
            }
        }
        String password = form.get("PASSWORD");
        if (password != null && !password.isEmpty()) {
            user.setProperty("password", password);
        }
        saveUser(user);
        return "1";
    }

    /** type 1 finds by phone, 5 by e-mail */
    private Properties findUser(int type, String account) {
        String field = type == 1 ? "mobilePhone" : type == 5 ? "email" : null;
        if (field == null || account == null || account.isEmpty()) {
            return null;
        }
        for (Properties user : users.values()) {
            if (account.equals(user.getProperty(field))) {
                return user;
            }
        }
        return null;
    }

    private void saveUser(Properties user) throws IOException {
        users.put(user.getProperty("userId"), user);
        File dir = new File(dataDir, "accounts");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, user.getProperty("userId") + ".properties"))) {
            user.store(out, null);
        }
    }

    private static String toJson(Properties user) {
        StringBuilder json = new StringBuilder("{");
        for (String field : USER_FIELDS) {
            if (json.length() > 1) {
                json.append(',');
            }
            String v = user.getProperty(field, "");
            json.append('"').append(field).append("\":\"")
                    .append(v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
        }
        return json.append('}').toString();
    }

    // ---- records and files ----

    /** "1\n&lt;xml&gt;" with the user's records of that type whose time lies in the month TIME (yyyy-MM). */
    private String getHealthParam(Map<String, String> form) throws IOException {
        String userId = form.get("userId");
        String type = form.get("TYPE");
        String month = form.get("TIME");
        if (!users.containsKey(userId)) {
            return "3";
        }
        if (!isType(type) || month == null) {
            return "2";
        }
        StringBuilder xml = new StringBuilder("1\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root><TYPE>")
                .append(type).append("</TYPE>");
        for (String item : readItems(userId, type)) {
            if (itemTime(item).startsWith(month)) {
                xml.append(item);
            }
        }
        return xml.append("</Root>").toString();
    }

    /** Spot records (NIBP, SPO2_S, TMP, GLU) as the XML of BaseData.fBaseData2XML in DATA; a record with the same TIME is replaced. */
    private String uploadItems(Map<String, String> form) throws IOException {
        String userId = form.get("userId");
        String type = form.get("TYPE");
        if (!users.containsKey(userId)) {
            return "3";
        }
        if (!isType(type) || "SPO2_C".equals(type) || "ECG".equals(type) || form.get("DATA") == null) {
            return "2";
        }
        List<String> items = readItems(userId, type);
        Matcher m = Pattern.compile("<ITEM>.*?</ITEM>", Pattern.DOTALL).matcher(form.get("DATA"));
        int n = 0;
        while (m.find()) {
            String item = m.group().replace("\r", "").replace("\n", "");
            String time = tag(item, "TIME");
            if (time == null) {
                return "2";
            }
            for (int i = items.size() - 1; i >= 0; i--) {
                if (time.equals(tag(items.get(i), "TIME"))) {
                    items.remove(i);
                }
            }
            items.add(item);
            n++;
        }
        if (n == 0) {
            return "2";
        }
        writeItems(userId, type, items);
        return "1";
    }

    /**
     * The files of one SpO2 or ECG record (TYPE SPO2_C / ECG, TIME yyyy-MM-dd HH:mm:ss, FROM, RANK, FILE
     * parts). Each is kept as DownFile/&lt;userId&gt;/&lt;SPO|ECG&gt;/&lt;yyyyMMddHHmmss&gt;_0&lt;name&gt;, the FILENAME
     * form the parsers take the time from and UserBackUpCenter takes the local name from.
     */
    private String uploadFiles(Map<String, String> form, List<Part> files) throws IOException {
        String userId = form.get("userId");
        String type = form.get("TYPE");
        String time = form.get("TIME");
        if (!users.containsKey(userId)) {
            return "3";
        }
        if (!("SPO2_C".equals(type) || "ECG".equals(type)) || time == null
                || !time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") || files.isEmpty()) {
            return "2";
        }
        String stamp = time.replaceAll("[^0-9]", "");
        String dirName = "DownFile/" + userId + "/" + ("ECG".equals(type) ? "ECG" : "SPO");
        File dir = new File(dataDir, dirName);
        dir.mkdirs();
        List<String> items = readItems(userId, type);
        for (Part part : files) {
            String name = new File(part.fileName).getName().replaceAll("[^A-Za-z0-9.-]", "");
            String fileName = dirName + "/" + stamp + "_0" + name;
            Files.write(new File(dataDir, fileName).toPath(), part.data);
            StringBuilder item = new StringBuilder("<ITEM><FILENAME>").append(fileName).append("</FILENAME><FROM>")
                    .append(esc(form.containsKey("FROM") ? form.get("FROM") : "")).append("</FROM>");
            if ("ECG".equals(type) && form.get("RANK") != null) {
                item.append("<RANK>").append(toInt(form.get("RANK"))).append("</RANK>");
            }
            for (int i = items.size() - 1; i >= 0; i--) {
                if (fileName.equals(tag(items.get(i), "FILENAME"))) {
                    items.remove(i);
                }
            }
            items.add(item.append("</ITEM>").toString());
        }
        writeItems(userId, type, items);
        return "1";
    }

    /** yyyy-MM-dd HH:mm:ss of an item, from TIME or from the stamp at the start of the FILENAME's last part */
    private static String itemTime(String item) {
        String time = tag(item, "TIME");
        if (time != null) {
            return time;
        }
        String name = tag(item, "FILENAME");
        String s = name.substring(name.lastIndexOf('/') + 1);
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8) + " " + s.substring(8, 10)
                + ":" + s.substring(10, 12) + ":" + s.substring(12, 14);
    }

    private static boolean isType(String type) {
        return "NIBP".equals(type) || "SPO2_S".equals(type) || "TMP".equals(type) || "GLU".equals(type)
                || "SPO2_C".equals(type) || "ECG".equals(type);
    }

    private List<String> readItems(String userId, String type) throws IOException {
        File f = new File(dataDir, "records/" + userId + "/" + type + ".txt");
        List<String> items = new ArrayList<String>();
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) {
                    items.add(line);
                }
            }
        }
        return items;
    }

    private void writeItems(String userId, String type, List<String> items) throws IOException {
        File f = new File(dataDir, "records/" + userId + "/" + type + ".txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), items, StandardCharsets.UTF_8);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File file = new File(dataDir, path);
        String base = dataDir.getCanonicalPath() + File.separator;
        boolean served = false;
        for (String dir : SERVED_DIRS) {
            served |= file.getCanonicalPath().startsWith(base + dir + File.separator);
        }
        if (!served || !file.isFile()) {
            reply(ex, 404, "");
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ---- HTTP helpers ----

    private static class Part {
        String fileName;
        byte[] data;
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    /** "&k=v&k=v" as OKNetUtil.synPostStr sends it; values are URL-decoded. */
    private static void parseForm(String body, Map<String, String> form) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** multipart/form-data as OKNetUtil.synUpLoadFile sends it: text parts go to form, file parts to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, List<Part> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            String head = new String(body, start, Math.max(0, indexOf(body, "\r\n\r\n".getBytes(), start) - start),
                    StandardCharsets.UTF_8);
            int dataStart = indexOf(body, "\r\n\r\n".getBytes(), start) + 4;
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fileName.find()) {
                Part part = new Part();
                part.fileName = fileName.group(1);
                part.data = data;
                files.add(part);
            } else if (name.find()) {
                form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** text of the first &lt;name&gt; element, or null */
    private static String tag(String xml, String name) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
