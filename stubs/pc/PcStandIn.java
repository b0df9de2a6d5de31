/*
 * Stand-in for the desktop organiser's side of the WiFi sync (the PC program is not here).
 * It listens on 127.0.0.1 only, accepts the phone, reads its CONNECTED_INFO and then drives a
 * sync the way the PC does: for each kind asked for it sends the read query, pages with
 * GET_NEXT_PORTION while the reply ends in <id>1</id>, saves every reply in the out folder and
 * prints one line per item; then it sends the edits found in IN/<kind>/*.xml (items in the XML
 * forms the phone's managers parse: <category>/<task>, <note>, <group>/<contact>,
 * <calendar>/<event>, each with <operation> 0 create, 1 update, 2 delete), prints the statuses
 * the phone returns, and ends with DONE.
 *
 *   java stubs/pc/PcStandIn.java --port 21114 --in DIR --out DIR
 *        [--kinds tasks,notes,contacts,calendars] [--ids] [--win-version 8.5] [--once] [--announce NAME]
 *
 * A new kind is one more entry in KINDS.
 */
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PcStandIn {

    /** kind -> {query command type, edit command type, list/item element pairs ...} */
    static final Map<String, String[]> KINDS = new LinkedHashMap<>();
    static {
        KINDS.put("contacts", new String[]{"2", "3", "groups", "group", "contacts", "contact"});
        KINDS.put("calendars", new String[]{"6", "7", "calendars", "calendar", "events", "event"});
        KINDS.put("tasks", new String[]{"9", "10", "categories", "category", "tasks", "task"});
        KINDS.put("notes", new String[]{"12", "13", "notes", "note"});
    }
    static final int STATE_CHANGED = 4, READ = 0, GET_NEXT_PORTION = 1, READ_ID = 2, PERFORM_EDITING = 0;
    static final int DONE = 2, WIN_INFO = 7, NOT_FINISHED = 1;
    static final String END = "</command>";

    private final File in, out;
    private final List<String> kinds;
    private final boolean idsOnly;
    private final String winVersion;
    private Reader reader;
    private Writer writer;
    private final StringBuilder pending = new StringBuilder();
    /** Numbers the saved replies across all sessions of this run, so a later session adds files. */
    private static int saved = 0;

    PcStandIn(File in, File out, List<String> kinds, boolean idsOnly, String winVersion) {
        this.in = in;
        this.out = out;
        this.kinds = kinds;
        this.idsOnly = idsOnly;
        this.winVersion = winVersion;
    }

    public static void main(String[] args) throws Exception {
        int port = 21114;
        String in = "in", out = "out", kinds = "tasks,notes", win = null, announce = null;
        boolean ids = false, once = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--in": in = args[++i]; break;
                case "--out": out = args[++i]; break;
                case "--kinds": kinds = args[++i]; break;
                case "--win-version": win = args[++i]; break;
                case "--ids": ids = true; break;
                case "--once": once = true; break;
                case "--announce": announce = args[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        List<String> kindList = Arrays.asList(kinds.split(","));
        for (String kind : kindList)
            if (!KINDS.containsKey(kind)) throw new IllegalArgumentException("unknown kind " + kind);
        new File(out).mkdirs();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("PC stand-in listening on 127.0.0.1:" + server.getLocalPort());
            if (announce != null) announce(server, announce);
            do {
                try (Socket phone = server.accept()) {
                    inSession = true;
                    new PcStandIn(new File(in), new File(out), kindList, ids, win).session(phone);
                } catch (Exception e) {
                    System.out.println("session failed: " + e);
                }
                inSession = false;
            } while (!once);
        }
    }

    static volatile boolean inSession;

    /**
     * --announce NAME: while no phone is connected, sends "127.0.0.1:PORT NAME" to the group the
     * phone's scan listens on (224.15.1.80:10101) every half second, with TTL 0 so the datagrams
     * stay on this machine. Run it inside a network namespace with only loopback (README).
     */
    static void announce(ServerSocket server, String name) {
        Thread t = new Thread(() -> {
            byte[] message = ("127.0.0.1:" + server.getLocalPort() + " " + name).getBytes(StandardCharsets.UTF_8);
            try (MulticastSocket socket = new MulticastSocket()) {
                socket.setTimeToLive(0);
                InetAddress group = InetAddress.getByName("224.15.1.80");
                while (!server.isClosed()) {
                    if (!inSession) socket.send(new DatagramPacket(message, message.length, group, 10101));
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                System.out.println("announcing stopped: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void session(Socket phone) throws Exception {
        phone.setSoTimeout(120000);
        reader = new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8);
        writer = new OutputStreamWriter(phone.getOutputStream(), StandardCharsets.UTF_8);
        Element info = receive();
        System.out.println("phone connected: " + text(info, "MANUFACTURER") + " " + text(info, "MODEL")
                + " uuid=" + text(info, "UUID") + " syncVersion=" + text(info, "syncVersion"));
        if (winVersion != null)
            send(STATE_CHANGED, WIN_INFO, "<epimWinVersion>" + winVersion + "</epimWinVersion>");
        for (String kind : kinds) {
            String[] k = KINDS.get(kind);
            int query = Integer.parseInt(k[0]);
            send(query, idsOnly ? READ_ID : READ, "");
            Element reply = receive();
            while (true) {
                save(kind, reply);
                for (int i = 2; i < k.length; i += 2) printItems("phone " + k[i + 1], reply, k[i], k[i + 1]);
                if (!String.valueOf(NOT_FINISHED).equals(text(reply, "id"))) break;
                send(query, GET_NEXT_PORTION, "");
                reply = receive();
            }
            String edits = edits(kind, k);
            if (edits != null) {
                send(Integer.parseInt(k[1]), PERFORM_EDITING, edits);
                Element statuses = receive();
                save(kind + "-statuses", statuses);
                int n = printItems(kind + " status", statuses, "statuses", "status");
                if (n == 0) System.out.println(kind + " status: no failures reported");
            }
        }
        send(STATE_CHANGED, DONE, "");
        System.out.println("DONE sent");
        // the phone closes the connection on DONE
        while (reader.read() != -1) { }
    }

    /** The items of IN/<kind>/*.xml grouped into the lists of the edit command, or null. */
    String edits(String kind, String[] k) throws Exception {
        File[] files = new File(in, kind).listFiles((d, name) -> name.endsWith(".xml"));
        if (files == null || files.length == 0) return null;
        Arrays.sort(files);
        List<String> itemNames = new ArrayList<>();
        for (int i = 3; i < k.length; i += 2) itemNames.add(k[i]);
        Map<String, StringBuilder> lists = new LinkedHashMap<>();
        int opNum = 0;
        for (File f : files) {
            List<Element> items = new ArrayList<>();
            collect(parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)), itemNames, items);
            for (Element item : items) {
                opNum++;
                if (child(item, "opNum") == null) {
                    Element num = item.getOwnerDocument().createElement("opNum");
                    num.setTextContent(String.valueOf(opNum));
                    item.appendChild(num);
                }
                String list = k[2 + 2 * itemNames.indexOf(item.getNodeName())];
                lists.computeIfAbsent(list, x -> new StringBuilder()).append(serialize(item));
                System.out.println("pc " + item.getNodeName() + " sent (" + f.getName() + "): " + describe(item));
            }
        }
        if (lists.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < k.length; i += 2)
            if (lists.containsKey(k[i])) sb.append("<").append(k[i]).append(">").append(lists.get(k[i])).append("</").append(k[i]).append(">");
        return sb.toString();
    }

    static void collect(Element el, List<String> names, List<Element> items) {
        if (names.contains(el.getNodeName())) {
            items.add(el);
            return;
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) collect((Element) n, names, items);
    }

    int printItems(String label, Element reply, String listName, String itemName) {
        Element list = child(reply, listName);
        int n = 0;
        if (list == null) return 0;
        for (Node item = list.getFirstChild(); item != null; item = item.getNextSibling()) {
            if (item instanceof Element && item.getNodeName().equals(itemName)) {
                System.out.println(label + ": " + describe((Element) item));
                n++;
            }
        }
        return n;
    }

    /** name=value of an item's simple child elements. */
    static String describe(Element item) {
        StringBuilder sb = new StringBuilder();
        for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && child((Element) n, null) == null) {
                String v = n.getTextContent().trim().replace('\n', ' ');
                if (v.length() > 60) v = v.substring(0, 60) + "...";
                sb.append(sb.length() == 0 ? "" : " ").append(n.getNodeName()).append("=").append(v);
            }
        }
        return sb.toString();
    }

    void save(String kind, Element reply) throws Exception {
        File f = new File(out, String.format("%03d-%s.xml", ++saved, kind));
        Files.write(f.toPath(), serialize(reply).getBytes(StandardCharsets.UTF_8));
    }

    void send(int type, int id, String body) throws Exception {
        writer.write("<command><type>" + type + "</type><id>" + id + "</id>" + body + END + "\n");
        writer.flush();
    }

    /** The next whole <command> from the phone. */
    Element receive() throws Exception {
        char[] buf = new char[8192];
        int idx;
        while ((idx = pending.indexOf(END)) < 0) {
            int n = reader.read(buf);
            if (n < 0) throw new Exception("the phone closed the connection");
            pending.append(buf, 0, n);
        }
        String message = pending.substring(0, idx + END.length()).trim();
        pending.delete(0, idx + END.length());
        return parse(message);
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
    }

    static String serialize(Node node) throws Exception {
        StringWriter sw = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    /** First child element with that name (any element when name is null). */
    static Element child(Element el, String name) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) return (Element) n;
        return null;
    }

    static String text(Element el, String name) {
        Element c = child(el, name);
        return c == null ? null : c.getTextContent().trim();
    }
}
