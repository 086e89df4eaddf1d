/*
 * Serves /sync/ requests on the loopback address one at a time, since handle is synchronized.
 * echo, flush and message need no account. Every other path needs either a number and PIN, which
 * create the account on first use and must match it afterwards, or a cookie from an earlier login,
 * and it gets 402 once TRIAL_MILLIS has passed since the account was created. Accounts and backups
 * are properties files per number, and each backup entry is keyed by nid and holds 8 stat
 * characters followed by the contact's fields; tokens are split by GS, fields by RS and field
 * parts by US.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's sync server (ServerURLs, www.contactsync.example): a plain HTTP server
 * on localhost serving the requests the client makes under /sync/. It keeps an account per phone
 * number in its data folder (accounts/, backups/, photos/) and writes the emails it would send
 * into outbox/. Usage: SyncServer PORT DATA_FOLDER
 */
public class SyncServer {
    /** The free trial, counted from an account's first request. */
    public static final long TRIAL_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final char GS = '\u001D';
    private static final char RS = '\u001E';
    private static final char US = '\u001F';
    /** The phone's field ids and their vCard names. */
    private static final String[] VCARD_NAMES = {"100", "ADR", "101", "BDAY", "103", "EMAIL", "105", "FN", "106",
        "N", "107", "NICKNAME", "108", "NOTE", "109", "ORG", "115", "TEL", "116", "TITLE", "118", "URL"};

    private final File data;
    private final HttpServer http;
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Sync> syncs = new HashMap<String, Sync>();
    private int sequence = 0;

    /** One sync session: the phone's list, and the nids asked with 'R' whose 'J' is due. */
    private static final class Sync {
        String command;
        Map<String, String> phone = new LinkedHashMap<String, String>();
        Map<String, String> fullBackup = new LinkedHashMap<String, String>();
        LinkedList<String> asked = new LinkedList<String>();
        StringBuilder answer = new StringBuilder();
    }

    public static void main(String[] args) throws IOException {
        new SyncServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("Sync server on http://localhost:" + args[0] + "/sync/ with data in " + args[1]);
    }

    public SyncServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sync/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, e.toString());
            }
        });
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sync/".length());
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = new HashMap<String, String>();
        byte[] payload = parseBody(body, params);
        System.out.println(path + " " + params.getOrDefault("command", "") + " number="
                + params.getOrDefault("number", "") + " data=" + (payload == null ? 0 : payload.length));
        if (path.equals("echo")) {
            reply(exchange, 200, "");
            return;
        } else if (path.equals("flush")) {
            boolean arrived = params.containsKey("one") && payload != null && new String(payload, "UTF-8").equals("two");
            reply(exchange, 200, arrived ? "true" : "false");
            return;
        } else if (path.equals("message")) {
            outbox("message-from-" + params.get("number") + "-to-" + params.get("email") + ".txt",
                    ("number: " + params.get("number") + "\nemail: " + params.get("email") + "\nphone: "
                    + params.get("keywords") + "\n").getBytes("UTF-8"));
            reply(exchange, 200, "");
            return;
        }
        // every other request belongs to an account
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String number = cookie == null ? null : sessions.get(cookie.trim());
        boolean newSession = false;
        if (params.containsKey("number") && params.containsKey("pin")) {
            number = params.get("number");
            Properties account = load("accounts", number);
            if (account.isEmpty()) {
                account.setProperty("pin", params.get("pin"));
                account.setProperty("created", "" + System.currentTimeMillis());
                save("accounts", number, account);
            } else if (!account.getProperty("pin").equals(params.get("pin"))) {
                reply(exchange, 401, "Invalid PIN");
                return;
            }
            newSession = true;
        }
        if (number == null) {
            reply(exchange, 401, "Number and PIN needed");
            return;
        }
        Properties account = load("accounts", number);
        if (System.currentTimeMillis() - Long.parseLong(account.getProperty("created")) > TRIAL_MILLIS) {
            reply(exchange, 402, "Free trial over");
            return;
        }
        if (newSession) {
            String id = "_mobile_id=" + Long.toHexString(System.nanoTime()) + number;
            sessions.put(id, number);
            exchange.getResponseHeaders().add("Set-cookie", id + "; path=/");
        }
        String command = params.getOrDefault("command", "");
        Properties backup = load("backups", number);
        String answer = "";
        if (path.equals("properties")) {
            answer = properties(number, account, command, params);
        } else if (path.equals("make")) {
            String agent = params.containsKey("agent") ? params.get("agent")
                    : exchange.getRequestHeaders().getFirst("User-Agent");
            String[] parts = (agent == null ? "unknown" : agent).split("[/ ]", 2);
            answer = parts[0] + RS + (parts.length > 1 ? parts[1] : "unknown");
        } else if (path.equals("stats")) {
            answer = "" + backup.size();
        } else if (path.equals("fields")) {
            account.setProperty("fields", new String(payload, "UTF-8"));
            save("accounts", number, account);
        } else if (path.equals("sync") || path.equals("resolve")) {
            answer = sync(number, command, backup, new String(payload, "UTF-8"));
            save("backups", number, backup);
        } else if (path.equals("email")) {
            answer = "" + email(params.get("email"), backup);
        } else if (path.equals("delete")) {
            new File(data, "backups/" + number + ".properties").delete();
            File[] photos = new File(data, "photos/" + number).listFiles();
            for (int i = 0; photos != null && i < photos.length; i++) {
                photos[i].delete();
            }
        } else if (path.equals("photo")) {
            byte[] photo = "true".equals(params.get("binary")) ? payload : Base64.getMimeDecoder().decode(payload);
            String name = new File(params.get("name")).getName();
            if ("email".equals(command)) {
                outbox("photo-to-" + params.get("email") + "-" + name, photo);
            } else {
                File folder = new File(data, "photos/" + number);
                folder.mkdirs();
                write(new File(folder, name), photo);
            }
        } else if (!path.equals("verify_pin")) {
            reply(exchange, 404, "No such request " + path);
            return;
        }
        reply(exchange, 200, answer);
    }

    /** retrieve answers the account's stored addresses; handset keeps the phone's properties. */
    private String properties(String number, Properties account, String command, Map<String, String> params)
            throws IOException {
        String key = command.equals("email") ? "Email" : command.equals("photo_email") ? "PhotoEmail" : null;
        if (key != null) {
            String address = params.getOrDefault(command, "");
            if (address.length() > 0) {
                account.setProperty(key, address);
                save("accounts", number, account);
            }
            return account.getProperty(key, "");
        } else if (command.equals("handset")) {
            account.setProperty("handset", params.getOrDefault("properties", ""));
            save("accounts", number, account);
            return "";
        }
        StringBuilder lines = new StringBuilder();
        for (String name : new String[] {"Email", "PhotoEmail"}) {
            if (account.getProperty(name, "").length() > 0) {
                lines.append(name).append('=').append(account.getProperty(name)).append("\r\n");
            }
        }
        return lines.toString();
    }

    /**
     * Takes the tokens of one sync or resolve request. A request ending in 'X' has more to follow
     * and gets an empty answer; the stats end with 'F', which makes the answer.
     */
    private String sync(String number, String command, Properties backup, String text) {
        // A Sync lives per number in syncs across requests, and an 'A' token, or the lack of any
        // Sync yet, starts a new one. 'S' records a nid's 8-character stat. 'J' stores a contact
        // under the oldest nid asked with 'R', or, when none was asked, in fullBackup by
        // contactKey. 'H' swaps the stat of a nid already stored. 'F' builds the answer.
        boolean more = text.endsWith("X");
        Sync sync = syncs.get(number);
        for (String token : (more ? text.substring(0, text.length() - 1) : text).split("" + GS)) {
            if (token.length() == 0) {
                continue;
            }
            char kind = token.charAt(0);
            if (kind == 'A' || sync == null) {
                sync = new Sync();
                sync.command = command;
                syncs.put(number, sync);
            }
            if (kind == 'S') {
                sync.phone.put(token.substring(9), token.substring(1, 9));
            } else if (kind == 'J') {
                String fields = token.substring(9);
                if (!sync.asked.isEmpty()) {
                    backup.setProperty(sync.asked.removeFirst(), token.substring(1, 9) + fields);
                } else {
                    sync.fullBackup.put(contactKey(fields), token.substring(1, 9) + fields);
                }
            } else if (kind == 'H') {
                String nid = token.substring(17);
                String stored = backup.getProperty(nid);
                if (stored != null) {
                    backup.setProperty(nid, token.substring(1, 9) + stored.substring(8));
                }
            } else if (kind == 'F') {
                answerStats(sync, backup);
            }
        }
        if (more || sync == null) {
            return "";
        }
        String answer = sync.answer.toString();
        sync.answer.setLength(0);
        return answer;
    }

    /**
     * fullBackup replaces the whole backup. backup drops the nids the phone no longer lists and
     * asks 'R' for each nid whose stored stat differs. restore sends 'M' for changed nids and 'N'
     * for nids the phone lacks. Any other command adds nothing to the answer.
     */
    private static void answerStats(Sync sync, Properties backup) {
        if ("fullBackup".equals(sync.command)) {
            backup.clear();
            backup.putAll(sync.fullBackup);
        } else if ("backup".equals(sync.command)) {
            backup.keySet().retainAll(sync.phone.keySet());
            for (Map.Entry<String, String> stat : sync.phone.entrySet()) {
                String stored = backup.getProperty(stat.getKey());
                if (stored == null || !stored.startsWith(stat.getValue())) {
                    System.out.println("asked R " + stat.getKey());
                    sync.asked.add(stat.getKey());
                    sync.answer.append('R').append(stat.getKey()).append(GS);
                }
            }
        } else if ("restore".equals(sync.command)) {
            List<String> lacking = new ArrayList<String>();
            for (String nid : backup.stringPropertyNames()) {
                if (!sync.phone.containsKey(nid)) {
                    lacking.add(nid);
                }
            }
            for (Map.Entry<String, String> stat : sync.phone.entrySet()) {
                String stored = backup.getProperty(stat.getKey());
                if (stored != null && !stored.startsWith(stat.getValue())) {
                    addToken(sync.answer, 'M', stat.getKey(), stored);
                }
            }
            for (String nid : lacking) {
                addToken(sync.answer, 'N', nid, backup.getProperty(nid));
            }
        }
    }

    private static void addToken(StringBuilder answer, char kind, String nid, String stored) {
        System.out.println("sent " + kind + " " + nid);
        answer.append(kind).append(stored, 0, 8).append(nid).append(RS).append(stored.substring(8)).append(GS);
    }

    /** The contact's key as the phone computes it: the shorter of FN and the NAME parts, else NICKNAME. */
    static String contactKey(String fields) {
        String formatted = "";
        String name = "";
        String nickname = "";
        for (String field : fields.split("" + RS)) {
            String[] parts = field.split("" + US, 3);
            String value = parts.length > 2 ? parts[2] : "";
            if (parts[0].equals("105") && formatted.length() == 0) {
                formatted = normalize(value);
            } else if (parts[0].equals("106") && name.length() == 0) {
                String[] n = (value + ";;;;").split("(?<!\\\\);", -1);
                name = normalize(n[3] + n[1] + n[2] + n[0] + n[4]);
            } else if (parts[0].equals("107") && nickname.length() == 0) {
                nickname = normalize(value);
            }
        }
        // FN "Ann Lee" and N "Lee;Ann;;;" both give "annlee"; at equal length FN wins.
        if (formatted.length() > 0 && (formatted.length() <= name.length() || name.length() == 0)) {
            return formatted;
        }
        return name.length() > 0 ? name : nickname;
    }

    private static String normalize(String text) {
        StringBuilder key = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                key.append(Character.toLowerCase(c));
            }
        }
        return key.toString();
    }

    /** Writes the email of the backup, its contacts as vCards, to the outbox; returns their number. */
    private int email(String address, Properties backup) throws IOException {
        StringBuilder mail = new StringBuilder("To: " + address + "\nSubject: Your contacts backup\n\n");
        for (String nid : backup.stringPropertyNames()) {
            mail.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
            for (String field : backup.getProperty(nid).substring(8).split("" + RS)) {
                String[] parts = field.split("" + US, 3);
                for (int i = 0; parts.length == 3 && i < VCARD_NAMES.length; i += 2) {
                    if (VCARD_NAMES[i].equals(parts[0])) {
                        mail.append(VCARD_NAMES[i + 1]).append(types(Integer.parseInt(parts[1]))).append(':')
                                .append(parts[0].equals("101") ? date(parts[2]) : parts[2].replace("\n", "\\n"))
                                .append("\r\n");
                    }
                }
            }
            mail.append("END:VCARD\r\n");
        }
        outbox("backup-to-" + address + ".txt", mail.toString().getBytes("UTF-8"));
        return backup.size();
    }

    private static String types(int attributes) {
        // Attributes 20 (16 plus 4) give ";FAX;CELL".
        int[] bits = {4, 8, 16, 128, 512};
        String[] names = {";FAX", ";HOME", ";CELL", ";PREF", ";WORK"};
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < bits.length; i++) {
            types.append((attributes & bits[i]) != 0 ? names[i] : "");
        }
        return types.toString();
    }

    private static String date(String millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(Long.parseLong(millis));
        return String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Splits the form fields, joined by '&', from the data that follows "data=" as raw bytes.
     * Returns the data, or null without it.
     */
    private static byte[] parseBody(byte[] body, Map<String, String> params) throws IOException {
        // Everything after "data=" is kept raw, so a payload holding '&' stays whole:
        // "a=1&b&data=xy" gives a=1, b empty and the payload xy.
        int start = 0;
        while (start < body.length) {
            if (body.length - start >= 5 && new String(body, start, 5, "ISO-8859-1").equals("data=")) {
                byte[] payload = new byte[body.length - start - 5];
                System.arraycopy(body, start + 5, payload, 0, payload.length);
                return payload;
            }
            int end = start;
            while (end < body.length && body[end] != '&') {
                end++;
            }
            String[] field = new String(body, start, end - start, "UTF-8").split("=", 2);
            params.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
            start = end + 1;
        }
        return null;
    }

    private void outbox(String name, byte[] content) throws IOException {
        File folder = new File(data, "outbox");
        folder.mkdirs();
        write(new File(folder, String.format("%04d-", ++sequence) + name.replace('/', '_')), content);
    }

    private Properties load(String folder, String number) throws IOException {
        Properties properties = new Properties();
        File file = new File(data, folder + "/" + number + ".properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private void save(String folder, String number, Properties properties) throws IOException {
        File file = new File(data, folder + "/" + number + ".properties");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    private static void write(File file, byte[] content) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // A length of -1 tells HttpServer that no body follows.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
