package com.priralor.android.client;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.priralor.android.outlooksync.interfaces.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import devicestubs.DeviceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two PC-sync jobs of contacts and calendar events, each run from the app's start (MainActivity
 * connects to the last good address on its own) against the PC stand-in in stubs/pc on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsEventsSyncTest {
    private Application app;
    private File in, out;

    @Before
    public void setUp() throws Exception {
        DeviceProviders.register();
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("\"home\"");
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        in = Files.createTempDirectory("pc-in").toFile();
        out = Files.createTempDirectory("pc-out").toFile();
    }

    @Test
    public void syncContactsBothWays() throws Exception {
        long phoneId = insertContact("Bea", "Phone", "+1 555 0199");
        String text = sync("contacts", "1.xml", "<contacts><group><operation>0</operation><name>Friends</name></group>"
                + "<contact><operation>0</operation><firstName>Ann</firstName><lastName>Lee</lastName>"
                + "<organization>ACME</organization><jobTitle>Boss</jobTitle>"
                + "<emails><email><value>ann@example.org</value><type>_$!&lt;Work&gt;!$_</type></email></emails>"
                + "<phones><phone><number>+1 555 0100</number><type>_$!&lt;Mobile&gt;!$_</type></phone>"
                + "<phone><number>+1 555 0101</number><type>_$!&lt;Work&gt;!$_</type></phone></phones></contact></contacts>", false);
        String hash = find(text, "phone contact: id=" + phoneId + " contactId=\\d+ .*title=Bea Phone firstName=Bea lastName=Phone hashCode=(-?\\d+)");
        long newId = Long.parseLong(find(text, "contacts status: opNum=2 code=0 id=(\\d+) contactId=\\d+ contactVersion=\\d+ hashCode=-?\\d+"));
        assertEquals("[Ann Lee|com.priralor.android.outlooksync|ACME|Boss|ann@example.org|+1 555 0100|+1 555 0101]", contacts());

        text = sync("contacts", "2.xml", "<contacts><contact><operation>1</operation><id>" + newId + "</id><firstName>Ann</firstName>"
                + "<lastName>Smith</lastName></contact><contact><operation>2</operation><id>" + phoneId + "</id></contact></contacts>", true);
        assertTrue(text, text.contains("phone contact: id=" + phoneId + " contactId=" + phoneId + " hashCode=" + hash));
        assertTrue(text, text.matches("(?s).*contacts status: opNum=1 code=0 contactId=" + newId + " contactVersion=\\d+ hashCode=-?\\d+.*"));
        assertEquals("[Ann Smith|com.priralor.android.outlooksync]", contacts());
    }

    @Test
    public void syncCalendarEventsBothWays() throws Exception {
        ContentValues v = new ContentValues();
        v.put("calendar_displayName", "Home");
        v.put("calendar_access_level", 700);
        v.put("account_name", "me@example.org");
        v.put("account_type", "com.google");
        long homeId = Long.parseLong(insert(CalendarContract.Calendars.CONTENT_URI, v).getLastPathSegment());
        v = new ContentValues();
        v.put("calendar_id", homeId);
        v.put("title", "Dentist");
        v.put("dtstart", 1797501600000L); // 2026-12-17 10:00 UTC
        v.put("dtend", 1797505200000L);
        v.put("eventTimezone", "Europe/Berlin");
        long phoneEvent = Long.parseLong(insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
        String day = "<year>2026</year><month>12</month><day>18</day>";
        String text = sync("calendars", "1.xml", "<calendars><calendar><operation>0</operation><title>PC</title>"
                + "<color><r>200</r><g>16</g><b>32</b></color></calendar>"
                + "<event><operation>0</operation><title>Meeting</title><calendar><title>PC</title></calendar>"
                + "<starts>" + day + "<hour>9</hour><minute>30</minute></starts><ends>" + day + "<hour>10</hour><minute>15</minute></ends>"
                + "<eventTimezone>Europe/Berlin</eventTimezone></event>"
                + "<event><operation>0</operation><title>Holiday</title><allDay>1</allDay><calendar><title>PC</title></calendar>"
                + "<starts>" + day + "<hour>0</hour><minute>0</minute></starts>"
                + "<ends><year>2026</year><month>12</month><day>19</day><hour>0</hour><minute>0</minute></ends></event>"
                + "<event><operation>0</operation><title>Standup</title><calendar><title>PC</title></calendar><rrule>FREQ=WEEKLY;BYDAY=FR</rrule>"
                + "<starts>" + day + "<hour>8</hour><minute>0</minute></starts><ends>" + day + "<hour>8</hour><minute>15</minute></ends>"
                + "<alarm><minutes>10</minutes><method>1</method></alarm></event></calendars>", false);
        assertTrue(text, text.contains("phone calendar: id=" + homeId + " title=Home"));
        assertTrue(text, text.matches("(?s).*phone event: id=" + phoneEvent + " calendarId=" + homeId
                + " title=Dentist .*eventTimezone=Europe/Berlin .*accountType=com.google hashCode=-?\\d+.*"));
        long calId = Long.parseLong(find(text, "calendars status: opNum=1 code=0 id=(\\d+)"));
        for (int op = 2; op <= 4; op++) assertTrue(text, text.matches("(?s).*calendars status: opNum=" + op + " code=0 id=\\d+ hashCode=-?\\d+.*"));
        assertEquals("[PC|Meeting|1797586200000|1797588900000|null|null|0|, PC|Holiday|1797552000000|1797638400000|null|null|1|, "
                + "PC|Standup|1797580800000|null|P900S|FREQ=WEEKLY;BYDAY=FR|0|10/1]", events(calId));
    }

    /** Runs one sync: the stand-in with IN/kind/file holding the edits, the app connecting to it. */
    private String sync(String kind, String file, String edits, boolean idsOnly) throws Exception {
        File dir = new File(in, kind);
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        Files.write(new File(dir, file).toPath(), edits.getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/pc/PcStandIn.java",
                "--port", String.valueOf(port), "--in", in.getPath(), "--out", out.getPath(), "--kinds", kind, "--once"));
        if (idsOnly) cmd.add("--ids");
        Process pc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(pc.getInputStream(), StandardCharsets.UTF_8));
        long t0 = System.currentTimeMillis();
        StringBuilder text = new StringBuilder(reader.readLine()).append('\n');
        System.out.println("TIMING standin up " + (System.currentTimeMillis() - t0));
        app.getSharedPreferences("AndroidClient", 0).edit().putString("last_good_ip", "127.0.0.1").putInt("last_good_port", port).commit();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        System.out.println("TIMING activity " + (System.currentTimeMillis() - t0));
        Thread lines = new Thread(() -> reader.lines().forEach(l -> { synchronized (text) { text.append(l).append('\n'); } }));
        lines.start();
        long lastSync = 0;
        for (int i = 0; i < 1200 && lastSync == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            lastSync = app.getSharedPreferences("AndroidClient", 0).getLong("last_sync_time", 0);
            Thread.sleep(25);
        }
        System.out.println("TIMING done " + (System.currentTimeMillis() - t0) + "\n" + text);
        pc.destroy();
        lines.join(5000);
        app.getSharedPreferences("AndroidClient", 0).edit().remove("last_sync_time").commit();
        assertTrue("no DONE:\n" + text, lastSync > 0);
        return text.toString();
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " not in\n" + text, m.find());
        return m.group(1);
    }

    private Uri insert(Uri uri, ContentValues v) {
        return app.getContentResolver().insert(uri, v);
    }

    private long insertContact(String first, String last, String phone) {
        ContentValues v = new ContentValues();
        long id = Long.parseLong(insert(ContactsContract.RawContacts.CONTENT_URI, v).getLastPathSegment());
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, first);
        v.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, last);
        insert(ContactsContract.Data.CONTENT_URI, v);
        v.clear();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        insert(ContactsContract.Data.CONTENT_URI, v);
        return id;
    }

    /** Contacts stored in an account: display name, account type, then the data1 and title of their rows. */
    private String contacts() {
        List<String> all = new ArrayList<>();
        Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"_id", "display_name", "account_type"}, "account_type IS NOT NULL", null, "_id");
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder(c.getString(1) + "|" + c.getString(2));
            Cursor d = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"mimetype", "data1", "data4"},
                    "raw_contact_id = ? AND mimetype IN (?, ?, ?)", new String[] {c.getString(0),
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "_id");
            while (d.moveToNext()) s.append("|").append(d.getString(1)).append(d.getString(0).endsWith("organization") ? "|" + d.getString(2) : "");
            d.close();
            all.add(s.toString());
        }
        c.close();
        return all.toString();
    }

    /** Events of a calendar: calendar name, title, dtstart, dtend, duration, rrule, allDay, reminders. */
    private String events(long calId) {
        List<String> all = new ArrayList<>();
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, "calendar_id = " + calId, null, "_id");
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder();
            Cursor cal = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {"name"}, "_id = " + calId, null, null);
            cal.moveToFirst();
            s.append(cal.getString(0));
            cal.close();
            for (String col : new String[] {"title", "dtstart", "dtend", "duration", "rrule", "allDay"}) s.append("|").append(c.getString(c.getColumnIndexOrThrow(col)));
            s.append("|");
            Cursor r = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[] {"minutes", "method"},
                    "event_id = " + c.getLong(c.getColumnIndexOrThrow("_id")), null, null);
            while (r.moveToNext()) s.append(r.getInt(0)).append("/").append(r.getInt(1));
            r.close();
            all.add(s.toString());
        }
        c.close();
        return all.toString();
    }
}
