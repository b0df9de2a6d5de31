/*
 * Runs whole contact and calendar syncs from MainActivity's manual connect against a PcStandInRun
 * peer, with device providers registered and permissions granted. Each test first writes records
 * on the phone through the content providers, then lets the peer send one file of PC edits. It
 * checks the peer's printed lines for what the phone sent and the providers for what the edits
 * left behind. The sync helper builds a new peer in its own folder on every call, so one test can
 * sync twice. The contacts and events helpers read stored rows back into a single string that can
 * be compared.
 */
package com.priralor.android.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.priralor.android.outlooksync.R;
import com.priralor.android.outlooksync.interfaces.MainActivity;
import com.priralor.android.pcsync.PcStandInRun;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import devicestubs.DeviceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PC sync of contacts and of calendar events, each run from MainActivity's manual connect
 * against the PC stand-in in stubs/pc on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsEventsSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        DeviceProviders.register();
        app = RuntimeEnvironment.getApplication();
        PcStandInRun.grantPermissions(app);
    }

    @Test
    public void syncContactsBothWays() throws Exception {
        // the sync settings: new contacts go to the Google account, the Exchange account's stay off the PC
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.org", "com.google"));
        // The second account is the one the CONTACTS_NOT_FROM settings name, so its contacts must
        // not reach the PC.
        shadowOf(AccountManager.get(app)).addAccount(new Account("work@example.org", "com.android.exchange"));
        // commit stores the settings synchronously, before the sync reads them.
        app.getSharedPreferences(ContactsManager.EPIM_PREFS, Context.MODE_PRIVATE).edit()
                .putString(ContactsManager.CONTACTS_TO_NAME, "me@example.org").putString(ContactsManager.CONTACTS_TO_TYPE, "com.google")
                .putString(ContactsManager.CONTACTS_NOT_FROM_NAMES, "work@example.org")
                .putString(ContactsManager.CONTACTS_NOT_FROM_TYPES, "com.android.exchange").commit();
        // With no account, this contact is in neither account, so the phone sends it to the PC but
        // contacts(), which lists only the target account's type, leaves it out.
        long phoneId = insertContact("Bea", "Phone", "+1 555 0199", null);
        // This contact sits in the excluded account, so the phone must not send it.
        insertContact("Wes", "Work", "+1 555 0198", "work@example.org");
        // The group is the first edit and the contact the second, which is why the contact's
        // status has opNum 2.
        String text = sync("contacts", "<contacts><group><operation>0</operation><name>Friends</name></group>"
                + "<contact><operation>0</operation><firstName>Ann</firstName><lastName>Lee</lastName>"
                + "<organization>ACME</organization><jobTitle>Boss</jobTitle>"
                + "<emails><email><value>ann@example.org</value><type>_$!&lt;Work&gt;!$_</type></email></emails>"
                + "<phones><phone><number>+1 555 0100</number><type>_$!&lt;Mobile&gt;!$_</type></phone>"
                + "<phone><number>+1 555 0101</number><type>_$!&lt;Work&gt;!$_</type></phone></phones></contact></contacts>", R.string.synchronizing_contacts);
        // The phone contact's line in the full read supplies its hash, which is checked again
        // against the ids-only read of the second sync.
        String hash = find(text, "phone contact: id=" + phoneId + " contactId=\\d+ .*title=Bea Phone firstName=Bea lastName=Phone hashCode=(-?\\d+)");
        assertFalse(text, text.contains("Wes"));
        long newId = Long.parseLong(find(text, "contacts status: opNum=2 code=0 id=(\\d+) contactId=\\d+ contactVersion=\\d+ hashCode=-?\\d+"));
        // The new contact landed in the target account with its company, job title, email and both
        // phones, listed in row order.
        assertEquals("[Ann Lee|me@example.org|ACME|Boss|ann@example.org|+1 555 0100|+1 555 0101]", contacts());

        // The second sync changes the new contact's last name and deletes the phone contact; with
        // --ids the phone's contacts are printed only as ids and hashes.
        text = sync("contacts", "<contacts><contact><operation>1</operation><id>" + newId + "</id><firstName>Ann</firstName>"
                + "<lastName>Smith</lastName></contact><contact><operation>2</operation><id>" + phoneId + "</id></contact></contacts>",
                R.string.synchronizing_contacts, "--ids");
        // In the ids form, the phone contact's contactId equals its raw id and its hash equals the
        // one from the full read.
        assertTrue(text, text.contains("phone contact: id=" + phoneId + " contactId=" + phoneId + " hashCode=" + hash));
        // The update's status carries no id, only a contactId, which here equals the raw id
        // returned for the add.
        assertTrue(text, text.matches("(?s).*contacts status: opNum=1 code=0 contactId=" + newId + " contactVersion=\\d+ hashCode=-?\\d+.*"));
        // Only the name remains: the update replaced the contact's company, email and phone rows,
        // and the deleted phone contact was never in the target account.
        assertEquals("[Ann Smith|me@example.org]", contacts());
    }

    @Test
    public void syncCalendarEventsBothWays() throws Exception {
        ContentValues v = new ContentValues();
        v.put("calendar_displayName", "Home");
        v.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        v.put("account_name", "me@example.org");
        v.put("account_type", "com.google");
        // The last path segment of the returned URI is the new row's id.
        long homeId = Long.parseLong(insert(CalendarContract.Calendars.CONTENT_URI, v).getLastPathSegment());
        v = new ContentValues();
        v.put("calendar_id", homeId);
        v.put("title", "Dentist");
        v.put("dtstart", 1797501600000L); // 2026-12-17 10:00 UTC
        v.put("dtend", 1797505200000L);
        v.put("eventTimezone", "Europe/Berlin");
        long phoneEvent = Long.parseLong(insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
        String day = "<year>2026</year><month>12</month><day>18</day>";
        // The PC file first adds calendar PC, then three events that name it by title: a timed one
        // with a zone, an all-day one, and a weekly one with an alarm.
        String text = sync("calendars", "<calendars><calendar><operation>0</operation><title>PC</title>"
                + "<color><r>200</r><g>16</g><b>32</b></color></calendar>"
                + "<event><operation>0</operation><title>Meeting</title><calendar><title>PC</title></calendar>"
                + "<starts>" + day + "<hour>9</hour><minute>30</minute></starts><ends>" + day + "<hour>10</hour><minute>15</minute></ends>"
                + "<eventTimezone>Europe/Berlin</eventTimezone></event>"
                + "<event><operation>0</operation><title>Holiday</title><allDay>1</allDay><calendar><title>PC</title></calendar>"
                + "<starts>" + day + "<hour>0</hour><minute>0</minute></starts>"
                + "<ends><year>2026</year><month>12</month><day>19</day><hour>0</hour><minute>0</minute></ends></event>"
                + "<event><operation>0</operation><title>Standup</title><calendar><title>PC</title></calendar><rrule>FREQ=WEEKLY;BYDAY=FR</rrule>"
                + "<starts>" + day + "<hour>8</hour><minute>0</minute></starts><ends>" + day + "<hour>8</hour><minute>15</minute></ends>"
                + "<alarm><minutes>10</minutes><method>1</method></alarm></event></calendars>", R.string.synchronizing_appointments);
        // The phone's own calendar and event are printed with their ids, zone and account type.
        assertTrue(text, text.contains("phone calendar: id=" + homeId + " title=Home"));
        assertTrue(text, text.matches("(?s).*phone event: id=" + phoneEvent + " calendarId=" + homeId
                + " title=Dentist .*eventTimezone=Europe/Berlin .*accountType=com.google hashCode=-?\\d+.*"));
        // Statuses are numbered by position: the calendar is 1 and the events 2 to 4, each with
        // code 0.
        long calId = Long.parseLong(find(text, "calendars status: opNum=1 code=0 id=(\\d+)"));
        for (int op = 2; op <= 4; op++) assertTrue(text, text.matches("(?s).*calendars status: opNum=" + op + " code=0 id=\\d+ hashCode=-?\\d+.*"));
        // Stored rows keep the sent hours as UTC. Meeting lasts 45 minutes, 2,700,000 ms. Holiday
        // is one full day with allDay 1. Standup stores no dtend but P900S, its 15 minutes, plus
        // one reminder of 10 minutes with method 1.
        assertEquals("[PC|Meeting|1797586200000|1797588900000|null|null|0|, PC|Holiday|1797552000000|1797638400000|null|null|1|, "
                + "PC|Standup|1797580800000|null|P900S|FREQ=WEEKLY;BYDAY=FR|0|10/1]", events(calId));
    }

    /** Runs one sync from the app's manual connect: the stand-in sends IN/kind/1.xml; the status dialog shows the kind's step. */
    private String sync(String kind, String edits, int step, String... options) throws Exception {
        // Options are appended after the kind exactly as given, so "--ids" reaches the peer
        // unchanged.
        List<String> args = new ArrayList<>(List.of("--kinds", kind));
        args.addAll(List.of(options));
        // A new folder on every call keeps the input and output files of two syncs in one test
        // apart.
        PcStandInRun pc = new PcStandInRun(tmp.newFolder(), args.toArray(new String[0]));
        pc.in(kind, "1.xml", edits);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchToManualFragment();
        // Runs pending main-thread work so the manual fragment's fields can be found.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.manual_fragment_ip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.manual_fragment_port)).setText("" + pc.port);
        activity.findViewById(R.id.manual_fragment_connect_button).performClick();
        Set<String> shown = new HashSet<>();
        // The callback records each dialog text it sees, including null once the dialog is gone; a
        // set is enough because the test only checks that the kind's step appeared.
        String printed = pc.finish(() -> shown.add(activity.statusDialog == null ? null : activity.statusDialog.getText()));
        // The printed text must show the run ended with DONE sent, and the dialog must have shown
        // the kind's step at least once.
        assertTrue(printed + shown, printed.contains("DONE sent") && shown.contains(app.getString(step)));
        return printed;
    }

    /**
     * Returns group 1 of the first match; on failure the message shows the whole text that was
     * searched.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " not in\n" + text, m.find());
        return m.group(1);
    }

    private Uri insert(Uri uri, ContentValues v) {
        return app.getContentResolver().insert(uri, v);
    }

    /**
     * Inserts a raw contact in the named account, or with no account when none is given, then adds
     * a name row and a phone row, and returns the raw id.
     */
    private long insertContact(String first, String last, String phone, String exchangeAccount) {
        ContentValues v = new ContentValues();
        if (exchangeAccount != null) {
            v.put(ContactsContract.RawContacts.ACCOUNT_NAME, exchangeAccount);
            v.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.android.exchange");
        }
        long id = Long.parseLong(insert(ContactsContract.RawContacts.CONTENT_URI, v).getLastPathSegment());
        // Clearing reuses the values object so no field from the raw-contact insert leaks into the
        // data rows.
        v.clear();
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

    /** Contacts stored in the Google account: display name, account, then the data1 and title of their rows. */
    private String contacts() {
        // The raw contacts are filtered by account type only and ordered by _id.
        List<String> all = new ArrayList<>();
        Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"_id", "display_name", "account_name"}, "account_type = 'com.google'", null, "_id");
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder(c.getString(1) + "|" + c.getString(2));
            // Data rows are limited to organization, email and phone and ordered by _id; each row
            // adds its data1, and organization rows also add data4, the job title column for that
            // kind.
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
        // All columns are read and ordered by _id, so the list follows insertion order.
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, "calendar_id = " + calId, null, "_id");
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder();
            // The calendar name is looked up again for every event; all the rows share calId, so
            // the name is always the same.
            Cursor cal = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {"name"}, "_id = " + calId, null, null);
            cal.moveToFirst();
            s.append(cal.getString(0));
            cal.close();
            // Missing values print as null, such as the dtend of a recurring event.
            for (String col : new String[] {"title", "dtstart", "dtend", "duration", "rrule", "allDay"}) s.append("|").append(c.getString(c.getColumnIndexOrThrow(col)));
            s.append("|");
            // Reminders are written as minutes/method with no separator between them, so "10/1" is
            // one reminder of 10 minutes using method 1.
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
