// Stand-in for the device's calendar provider (authority com.android.calendar, Android's
// CalendarContract), which Robolectric does not have. SQLite-backed, only what the app's
// client.EventsManager uses: calendars, calendars/#, events, events/#, reminders, attendees and
// extendedproperties. Events are read with their calendar's account_name and account_type, as on
// the device; deleting a calendar or an event removes what hangs on it. Deletes remove rows at once
// (the sync-adapter parameters are ignored).
package devicestubs;

public class CalendarStandInProvider extends TableProvider {
    @Override
    protected String databaseName() {
        return "standin_calendar.db";
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                    + " calendar_color INTEGER, calendar_access_level INTEGER, account_name TEXT, account_type TEXT,"
                    + " ownerAccount TEXT, sync_events INTEGER NOT NULL DEFAULT 0, visible INTEGER NOT NULL DEFAULT 1,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT,"
                    + " eventLocation TEXT, description TEXT, eventStatus INTEGER, organizer TEXT, dtstart INTEGER,"
                    + " dtend INTEGER, duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                    + " rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id TEXT, originalInstanceTime INTEGER,"
                    + " originalAllDay INTEGER, availability INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER,"
                    + " method INTEGER)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, attendeeName TEXT,"
                    + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeStatus INTEGER, attendeeType INTEGER)",
            "CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, name TEXT,"
                    + " value TEXT)",
            "CREATE VIEW events_view AS SELECT events.*, calendars.account_name AS account_name,"
                    + " calendars.account_type AS account_type FROM events LEFT JOIN calendars ON calendars._id = events.calendar_id",
            "CREATE TRIGGER calendars_deleted AFTER DELETE ON calendars BEGIN"
                    + " DELETE FROM events WHERE calendar_id = old._id; END",
            "CREATE TRIGGER events_deleted AFTER DELETE ON events BEGIN"
                    + " DELETE FROM reminders WHERE event_id = old._id;"
                    + " DELETE FROM attendees WHERE event_id = old._id;"
                    + " DELETE FROM extendedproperties WHERE event_id = old._id; END",
        };
    }

    @Override
    protected String readTable(String table) {
        return table.equals("events") ? "events_view" : table;
    }
}
