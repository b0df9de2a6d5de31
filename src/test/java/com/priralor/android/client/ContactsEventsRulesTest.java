/*
 * Checks rules of the contacts and calendar sync by calling ContactsManager and EventsManager
 * directly with XML built in the test, then reading rows back through the providers that
 * DeviceProviders registers. A contact's hash must be the same in the edit status, the full read
 * and the ids-only read, and a contact joined from two raw contacts must be sent once across
 * batched reads. Event times are stored as the UTC values sent, while all-day and recurring events
 * keep their length. A duration written by another app is read back as an end time, and an update
 * replaces the reminders. Calendars without an account and updates of missing events are covered
 * too.
 */
package com.priralor.android.client;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import devicestubs.DeviceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the contacts and calendar sync rest on, through ContactsManager and EventsManager. */
@RunWith(RobolectricTestRunner.class)
public class ContactsEventsRulesTest {
    /**
     * The day shared by the timed events; each event adds its own hour and minute.
     */
    private static final String DAY = "<year>2026</year><month>12</month><day>18</day>";
    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() {
        DeviceProviders.register();
        app = RuntimeEnvironment.getApplication();
        // The zone is saved so tearDown can restore it for the tests that run later in the same
        // JVM.
        zone = TimeZone.getDefault();
        // times travel in UTC whatever the phone's zone
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Parses a fragment and returns its root element, the form the data classes are built from.
     */
    private static Node node(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Returns group 1 of every match in order, so each regex needs one capturing group; no match
     * gives an empty list.
     */
    private static List<String> all(String text, String regex) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) found.add(m.group(1));
        return found;
    }

    /**
     * opNum is always 1 here, so the statuses are told apart only by their order.
     */
    private static String event(String op, String body) {
        return "<event><operation>" + op + "</operation><opNum>1</opNum>" + body + "</event>";
    }

    /**
     * Each string is parsed into one EventData, and all of them are sent in a single editEvents
     * call that returns the status XML.
     */
    private String editEvents(EventsManager events, String... xml) throws Exception {
        ArrayList<EventsManager.EventData> list = new ArrayList<>();
        for (String x : xml) list.add(new EventsManager.EventData(node(x)));
        return events.editEvents(list);
    }

    /** The full read of events and the ids-only read of the same events. */
    private String[] readEvents(EventsManager events) {
        // Each read calls allCalendarsXML first, just as the contacts reads call allGroupsXML
        // before allContactsXML; idsOnly selects which form allEventsXML writes.
        events.idsOnly = false;
        events.allCalendarsXML(null);
        String full = events.allEventsXML();
        events.idsOnly = true;
        events.allCalendarsXML(null);
        return new String[] {full, events.allEventsXML()};
    }

    @Test
    public void contactHashIsTheSameInStatusFullReadAndIdsRead() throws Exception {
        ContactsManager contacts = new ContactsManager(app);
        ArrayList<ContactsManager.GroupData> groups = new ArrayList<>();
        // The group is created first so its new id can go into the contact's groupID.
        groups.add(new ContactsManager.GroupData(node("<group><operation>0</operation><opNum>1</opNum><name>Team</name></group>")));
        String groupStatus = contacts.editGroups(groups);
        long groupId = Long.parseLong(all(groupStatus, "<id>(\\d+)</id>").get(0));
        ArrayList<ContactsManager.ContactData> list = new ArrayList<>();
        // The contact fills many kinds of fields, including a note with an escaped ampersand, so
        // the hash covers more than the name.
        list.add(new ContactsManager.ContactData(node("<contact><operation>0</operation><opNum>2</opNum><firstName>Ann</firstName>"
                + "<lastName>Lee</lastName><nickname>Annie</nickname><note>a &amp; b</note><thumbnail>iVBORw0KGgo=</thumbnail>"
                + "<addresses><address><type>_$!&lt;Home&gt;!$_</type><streets>1 Main St</streets><city>Springfield</city></address></addresses>"
                + "<IMs><IM><type>_$!&lt;Work&gt;!$_</type><service>Skype</service><username>ann.lee</username></IM></IMs>"
                + "<urls><url><link>https://example.org</link><type>_$!&lt;Homepage&gt;!$_</type></url></urls>"
                + "<contactEvents><event><value>1990-05-01</value><type>_$!&lt;Birthday&gt;!$_</type></event></contactEvents>"
                + "<groupID>" + groupId + "</groupID></contact>")));
        String status = contacts.editContacts(list);
        // Hashes can be negative, which is why the pattern allows a minus sign.
        String hash = all(status, "<hashCode>(-?\\d+)</hashCode>").get(0);

        contacts.idsOnly = false;
        contacts.allGroupsXML(null);
        String full = contacts.allContactsXML();
        contacts.idsOnly = true;
        contacts.allGroupsXML(null);
        String ids = contacts.allContactsXML();

        // Exactly one hash, equal to the one in the status, must appear in each read.
        assertEquals(List.of(hash), all(full, "<hashCode>(-?\\d+)</hashCode>"));
        assertEquals(List.of(hash), all(ids, "<hashCode>(-?\\d+)</hashCode>"));
        assertTrue(full, full.contains("<groupID>" + groupId + "</groupID>") && full.contains("<username>ann.lee</username>")
                && full.contains("<note>a &amp; b</note>") && full.contains("<thumbnail>iVBORw0KGgo=") && full.contains("<city>Springfield</city>"));
    }

    @Test
    public void contactJoinedAcrossBatchesIsSentOnce() throws Exception {
        List<Long> raw = new ArrayList<>();
        // 52 raw contacts are inserted with empty values; their ids are taken from the returned
        // URIs.
        for (int i = 0; i < 52; i++)
            raw.add(Long.parseLong(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment()));
        // the last raw contact is joined into the first one's contact, which goes in the first batch
        ContentValues v = new ContentValues();
        v.put("contact_id", raw.get(0));
        app.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, v, "_id = ?", new String[] {String.valueOf(raw.get(51))});
        ContactsManager contacts = new ContactsManager(app);
        contacts.idsOnly = true;
        contacts.allGroupsXML(null);
        // The list is read in batches, so two reads are joined; together they must cover every
        // contact once.
        String sent = contacts.allContactsXML() + contacts.allContactsXML();

        // 52 raw contacts minus the one joined into another leave 51 contacts, and each contactId
        // appears exactly once.
        assertTrue(sent, sent.contains("<count>51</count>"));
        assertEquals(51, all(sent, "<contactId>(\\d+)</contactId>").size());
    }

    @Test
    public void eventTimesAreUtcAllDayAndRecurringKeepTheirLength() throws Exception {
        EventsManager events = new EventsManager(app);
        // Three adds: a timed event with its own zone, a one-day all-day event, and a weekly event
        // from 23:00 to 00:30 the next day with a 10-minute alarm.
        String status = editEvents(events,
                event("0", "<title>Timed</title><starts>" + DAY + "<hour>9</hour><minute>30</minute></starts>"
                        + "<ends>" + DAY + "<hour>10</hour><minute>15</minute></ends><eventTimezone>Europe/Berlin</eventTimezone>"),
                event("0", "<title>AllDay</title><allDay>1</allDay><starts>" + DAY + "<hour>0</hour><minute>0</minute></starts>"
                        + "<ends><year>2026</year><month>12</month><day>19</day><hour>0</hour><minute>0</minute></ends>"),
                event("0", "<title>Weekly</title><rrule>FREQ=WEEKLY</rrule><starts>" + DAY + "<hour>23</hour><minute>0</minute></starts>"
                        + "<ends><year>2026</year><month>12</month><day>19</day><hour>0</hour><minute>30</minute></ends>"
                        + "<alarm><minutes>10</minutes><method>1</method></alarm>"));
        List<String> hashes = all(status, "<hashCode>(-?\\d+)</hashCode>");
        // Every add must succeed with code 0.
        assertEquals(all(status, "<code>(-?\\d+)</code>").toString(), "[0, 0, 0]");

        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"dtstart", "dtend", "duration", "eventTimezone", "rrule"}, null, null, "_id");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2))
                .append('|').append(c.getString(3)).append('|').append(c.getString(4)).append('\n');
        c.close();
        // Times are the sent hour and minute read as UTC, not in the New York default or the
        // event's own zone. The timed event ends 2,700,000 ms, 45 minutes, after its start,
        // matching 09:30 to 10:15. The all-day event spans 86,400,000 ms and is stored in GMT. The
        // weekly event stores no dtend but a duration of 5400 s, the 90 minutes from 23:00 to
        // 00:30, and takes the phone's zone.
        assertEquals("1797586200000|1797588900000|null|Europe/Berlin|null\n1797552000000|1797638400000|null|GMT|null\n"
                + "1797634800000|null|P5400S|America/New_York|FREQ=WEEKLY\n", rows.toString());

        String[] read = readEvents(events);
        // Both reads must give the same hashes as the statuses, in the same order.
        assertEquals(hashes, all(read[0], "<hashCode>(-?\\d+)</hashCode>"));
        assertEquals(hashes, all(read[1], "<hashCode>(-?\\d+)</hashCode>"));
        // Reading converts back to the sent hours, 9 and 10, 0 and 0, 23 and 0; the weekly event's
        // end hour comes from its start plus its duration, since it has no dtend.
        assertEquals("[9, 10, 0, 0, 23, 0]", all(read[0], "<hour>(\\d+)</hour>").toString());
        assertTrue(read[0], read[0].contains("<rrule>FREQ=WEEKLY</rrule>") && read[0].contains("<minutes>10</minutes>"));
    }

    @Test
    public void durationWrittenByOtherAppsAndRemindersReplacedOnUpdate() throws Exception {
        EventsManager events = new EventsManager(app);
        // A daily event from 7:00 to 8:00 with two reminders, at 5 and 60 minutes.
        String status = editEvents(events, event("0", "<title>Gym</title><rrule>FREQ=DAILY</rrule><starts>" + DAY
                + "<hour>7</hour><minute>0</minute></starts><ends>" + DAY + "<hour>8</hour><minute>0</minute></ends>"
                + "<alarm><minutes>5</minutes><method>1</method></alarm><alarm><minutes>60</minutes><method>2</method></alarm>"));
        long id = Long.parseLong(all(status, "<id>(\\d+)</id>").get(0));
        ContentValues v = new ContentValues();
        v.put("duration", "PT1H30M");
        // Another app's duration of one hour thirty minutes replaces the stored length.
        app.getContentResolver().update(CalendarContract.Events.CONTENT_URI, v, "_id = " + id, null);
        String full = readEvents(events)[0];
        // The read derives the end from the start plus that duration: 7:00 plus 1 h 30 min gives
        // 8:30, even though 8:00 was sent.
        assertTrue(full, full.contains("<hour>8</hour>\n\t\t\t\t<minute>30</minute>\n\t\t\t</ends>"));

        // The update sends a 45-minute length and a single 15-minute alarm.
        status = editEvents(events, event("1", "<id>" + id + "</id><title>Gym</title><rrule>FREQ=DAILY</rrule><starts>" + DAY
                + "<hour>7</hour><minute>0</minute></starts><ends>" + DAY + "<hour>7</hour><minute>45</minute></ends>"
                + "<alarm><minutes>15</minutes><method>1</method></alarm>"));
        assertEquals("[0]", all(status, "<code>(-?\\d+)</code>").toString());
        full = readEvents(events)[0];
        // Only the new reminder is left, so the update replaced the old two instead of adding to
        // them.
        assertEquals("[15]", all(full, "<minutes>(\\d+)</minutes>").toString());
        // The update's status hash must match the hash read back afterwards.
        assertEquals(all(status, "<hashCode>(-?\\d+)</hashCode>"), all(full, "<hashCode>(-?\\d+)</hashCode>"));
    }

    @Test
    public void calendarsWithoutTitleOrAccountAndMissingEvents() throws Exception {
        EventsManager events = new EventsManager(app);
        ArrayList<EventsManager.CalendarData> list = new ArrayList<>();
        // The Work calendar is created through editCalendars and must still be listed beside the
        // orphan further down.
        list.add(new EventsManager.CalendarData(node("<calendar><operation>0</operation><opNum>1</opNum><title>Work</title></calendar>")));
        events.editCalendars(list);
        String status = editEvents(events,
                event("0", "<title>Untitled calendar</title><calendar><color><r>1</r><g>2</g><b>3</b></color></calendar>"
                        + "<starts>" + DAY + "<hour>9</hour><minute>0</minute></starts><ends>" + DAY + "<hour>10</hour><minute>0</minute></ends>"),
                event("1", "<id>999</id><title>Gone</title><starts>" + DAY + "<hour>9</hour><minute>0</minute></starts>"
                        + "<ends>" + DAY + "<hour>10</hour><minute>0</minute></ends>"));
        // The add succeeds and the update of the missing event gets -1.
        assertEquals("[0, -1]", all(status, "<code>(-?\\d+)</code>").toString());
        // The failed update's status must not carry an id of -1.
        assertFalse(status, status.contains("<id>-1</id>"));

        ContentValues v = new ContentValues();
        v.put("calendar_displayName", "Orphan");
        v.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // This calendar goes straight into the provider with no account name or type.
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
        String calendars = events.allCalendarsXML(null);
        // allCalendarsXML must list the calendar without an account as well as Work.
        assertTrue(calendars, calendars.contains("<title>Orphan</title>") && calendars.contains("<title>Work</title>"));
    }
}
