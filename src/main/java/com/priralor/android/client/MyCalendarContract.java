/*
 * Gives symbolic names for the calendar content provider's URIs, column names and column values,
 * so callers can build queries and ContentValues without their own SDK checks. Table classes such
 * as Events and Calendars implement the column interfaces, so every constant can be reached
 * through the table class, for example Events.TITLE or Calendars.CALENDAR_DISPLAY_NAME. Column
 * names that depend on the version are resolved once, when the class or interface holding them is
 * first initialised. Private static helpers return the pre-API-14 name below Ice Cream Sandwich
 * and the newer name otherwise. The URIs switch authority at API 8 instead.
 */
package com.priralor.android.client;

import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

public final class MyCalendarContract {

    public static final String ACCOUNT_TYPE_LOCAL = "LOCAL"; // CalendarContract.ACCOUNT_TYPE_LOCAL
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter"; // CalendarContract.CALLER_IS_SYNCADAPTER

    /**
     * Each get...Field helper follows one pattern: below API 14 (ICE_CREAM_SANDWICH) it returns
     * the older provider's column name, and from API 14 on the newer one. For example, on an API
     * 10 device this helper yields "_sync_account", and on API 14 or later it yields
     * "account_name".
     */
    private static String getSyncAccountNameField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "_sync_account";
        }
        return "account_name";
    }
    private static String getSyncAccountTypeField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "_sync_account_type";
        }
        return "account_type";
    }
    private static String getSyncDirtyField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "_sync_dirty";
        }
        return "dirty";
    }

    private static String getCalendarLocationField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "location";
        }
        return "calendar_location";
    }

    private static String getCalendarDisplayNameField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "displayName";
        }
        return "calendar_displayName";
    }

    private static String getCalendarColorField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "color";
        }
        return "calendar_color";
    }

    private static String getCalendarAccessLevelField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "access_level";
        }
        return "calendar_access_level";
    }

    private static String getCalendarTimezoneField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "timezone";
        }
        return "calendar_timezone";
    }

    private static String getCalendarCanOrganizerRespondField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "organizerCanRespond";
        }
        return "canOrganizerRespond";
    }


    private static String getEventColorField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "color";
        }
        return "eventColor";
    }

    /**
     * Below API 14 this returns "eventTimezone", which makes EVENT_END_TIMEZONE the same string as
     * EVENT_TIMEZONE on those devices.
     */
    private static String getEventEndTimezoneField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "eventTimezone";
        }
        return "eventEndTimezone";
    }

    private static String getEventAccessLevelField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "visibility";
        }
        return "accessLevel";
    }

    private static String getEventOriginalIDField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "originalEvent";
        }
        return "original_id";
    }

    private static String getEventAvailabilityField(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "transparency";
        }
        return "availability";
    }


    /**
     * ACCOUNT_NAME, ACCOUNT_TYPE and DIRTY are not compile-time constants. They are computed when
     * this interface is first initialised, so they cannot serve as switch case labels or
     * annotation values, unlike _SYNC_ID and DELETED.
     */
    protected interface SyncColumns {
        public static final String _SYNC_ID = "_sync_id";
        public static final String DELETED = "deleted";
        public static final String ACCOUNT_NAME = getSyncAccountNameField();
        public static final String ACCOUNT_TYPE = getSyncAccountTypeField();
        public static final String DIRTY = getSyncDirtyField();

        public static final String CAN_PARTIALLY_UPDATE = "canPartiallyUpdate";
    }

    /**
     * Through its interfaces, Events exposes _ID and _COUNT from BaseColumns together with the
     * sync, event and calendar column names and codes.
     */
    public static final class Events implements BaseColumns, SyncColumns, EventsColumns, CalendarColumns {

        /**
         * Computed once, at class initialisation, by getContentUri; it does not change while the
         * process runs.
         */
        public static final Uri CONTENT_URI = getContentUri();
                                                    
        private static Uri getContentUri() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                return Uri.parse("content://calendar/events");
            }
            return Uri.parse("content://com.android.calendar/events");
        }
    }

    /**
     * Reminders, Attendees and ExtendedProperties also implement this interface, so every event
     * column name can be reached from those classes as well.
     */
    protected interface EventsColumns {

        public static final String CALENDAR_ID = "calendar_id";

        public static final String TITLE = "title";

        public static final String EVENT_LOCATION = "eventLocation";

        public static final String DESCRIPTION = "description";

        public static final String STATUS = "eventStatus";
        /** Value for {@link #STATUS}. */
        public static final int STATUS_TENTATIVE = 0;
        public static final int STATUS_CONFIRMED = 1;
        public static final int STATUS_CANCELED = 2;
        public static final String SELF_ATTENDEE_STATUS = "selfAttendeeStatus";

        /**
         * Below API 14 this resolves to "color", the same string as
         * CalendarColumns.CALENDAR_COLOR, so on those devices Events.EVENT_COLOR and
         * Events.CALENDAR_COLOR name one column.
         */
        public static final String EVENT_COLOR = getEventColorField();

        public static final String DTSTART = "dtstart";

        public static final String DTEND = "dtend";
        public static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
        public static final String ORIGINAL_ALL_DAY = "originalAllDay";
        public static final String LAST_DATE = "lastDate";
        public static final String DURATION = "duration";
        public static final String ALL_DAY = "allDay";
        public static final String EVENT_TIMEZONE = "eventTimezone";

        /**
         * Below API 14 this equals EVENT_TIMEZONE, so putting both keys into one ContentValues
         * sets a single column there.
         */
        public static final String EVENT_END_TIMEZONE = getEventEndTimezoneField();
        public static final String RDATE = "rdate";

        public static final String RRULE = "rrule";
        public static final String EXDATE = "exdate";
        public static final String EXRULE = "exrule";

        /**
         * Below API 14 this is the events' "visibility" column, which holds the same values.
         */
        public static final String ACCESS_LEVEL = getEventAccessLevelField();
        /** Value for {@link #ACCESS_LEVEL}. */
        public static final int ACCESS_DEFAULT = 0;
        public static final int ACCESS_CONFIDENTIAL = 1;
        public static final int ACCESS_PRIVATE = 2;
        public static final int ACCESS_PUBLIC = 3;

        /**
         * Below API 14 the column name is "transparency", and from API 14 it is "availability".
         * One set of codes, BUSY = 0 and FREE = 1, is defined for both names.
         */
        public static final String AVAILABILITY = getEventAvailabilityField();
        /** Value for {@link #AVAILABILITY}. */
        public static final int AVAILABILITY_BUSY = 0;
        public static final int AVAILABILITY_FREE = 1;

        public static final String GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
        public static final String GUESTS_CAN_MODIFY = "guestsCanModify";
        public static final String GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests";
        public static final String ORGANIZER = "organizer";
        public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";
        public static final String HAS_ALARM = "hasAlarm";
        public static final String HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";

        public static final String ORIGINAL_ID = getEventOriginalIDField();
    }

    /**
     * NAME and CALENDAR_LOCATION are declared in this class rather than in an interface, so they
     * belong to Calendars alone. Below API 14, CALENDAR_LOCATION is "location".
     */
    public static final class Calendars implements BaseColumns, SyncColumns, CalendarColumns {

        public static final Uri CONTENT_URI = getContentUri();
                                                    
        private static Uri getContentUri() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                return Uri.parse("content://calendar/calendars");
            }
            return Uri.parse("content://com.android.calendar/calendars");
        }

        public static final String NAME = "name";
        public static final String CALENDAR_LOCATION = getCalendarLocationField();
    }

    // common interface
    protected interface CalendarColumns {

        /**
         * Calendar access levels rise in steps of 100, from NONE (0) to ROOT (800). They are the
         * values for the CALENDAR_ACCESS_LEVEL column.
         */
        public static final int CAL_ACCESS_NONE = 0;
        public static final int CAL_ACCESS_FREEBUSY = 100;
        public static final int CAL_ACCESS_READ = 200;
        public static final int CAL_ACCESS_RESPOND = 300;
        public static final int CAL_ACCESS_OVERRIDE = 400;
        public static final int CAL_ACCESS_CONTRIBUTOR = 500;
        public static final int CAL_ACCESS_EDITOR = 600;
        public static final int CAL_ACCESS_OWNER = 700;
        public static final int CAL_ACCESS_ROOT = 800;

        public static final String ALLOWED_REMINDERS = "allowedReminders";
        public static final String MAX_REMINDERS = "maxReminders";
        public static final String CAN_MODIFY_TIME_ZONE = "canModifyTimeZone";
        public static final String OWNER_ACCOUNT = "ownerAccount";
        public static final String SYNC_EVENTS = "sync_events";
        public static final String VISIBLE = "visible";

        /**
         * These five names switch at API 14. Because Events also implements this interface,
         * Events.CALENDAR_COLOR and the rest resolve to the same strings as on Calendars.
         */
        public static final String CALENDAR_COLOR = getCalendarColorField();
        public static final String CALENDAR_DISPLAY_NAME = getCalendarDisplayNameField();
        public static final String CALENDAR_ACCESS_LEVEL = getCalendarAccessLevelField();
        public static final String CALENDAR_TIME_ZONE = getCalendarTimezoneField();

        public static final String CAN_ORGANIZER_RESPOND = getCalendarCanOrganizerRespondField();

    }

    protected interface RemindersColumns {

        public static final String EVENT_ID = "event_id";

        /**
         * Holds one of METHOD_DEFAULT through METHOD_SMS, the codes 0 to 3.
         */
        public static final String METHOD = "method";

        public static final String MINUTES = "minutes";

        public static final int METHOD_DEFAULT = 0;
        public static final int METHOD_ALERT = 1;
        public static final int METHOD_EMAIL = 2;
        public static final int METHOD_SMS = 3;

        /**
         * A negative marker, kept apart from any minute count of zero or more.
         */
        public static final int MINUTES_DEFAULT = -1;
    }

    /**
     * Reminder rows are linked to an event through EVENT_ID. Because this class also implements
     * EventsColumns, the event column names can be reached through Reminders as well.
     */
    public static final class Reminders implements BaseColumns, RemindersColumns, EventsColumns {

        public static final Uri CONTENT_URI = getContentUri();
                                                    
        private static Uri getContentUri() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                return Uri.parse("content://calendar/reminders");
            }
            return Uri.parse("content://com.android.calendar/reminders");
        }

    }

    /**
     * Each group of ints below is the value set of the string column just above it: relationship 0
     * to 4, type 0 to 2, status 0 to 4.
     */
    protected interface AttendeesColumns {
        public static final String ATTENDEE_NAME = "attendeeName";
        public static final String ATTENDEE_EMAIL = "attendeeEmail";

        public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";
        public static final int RELATIONSHIP_NONE = 0;
        public static final int RELATIONSHIP_ATTENDEE = 1;
        public static final int RELATIONSHIP_ORGANIZER = 2;
        public static final int RELATIONSHIP_PERFORMER = 3;
        public static final int RELATIONSHIP_SPEAKER = 4;

        public static final String ATTENDEE_TYPE = "attendeeType";
        public static final int TYPE_NONE = 0;
        public static final int TYPE_REQUIRED = 1;
        public static final int TYPE_OPTIONAL = 2;

        public static final String ATTENDEE_STATUS = "attendeeStatus";
        public static final int ATTENDEE_STATUS_NONE = 0;
        public static final int ATTENDEE_STATUS_ACCEPTED = 1;
        public static final int ATTENDEE_STATUS_DECLINED = 2;
        public static final int ATTENDEE_STATUS_INVITED = 3;
        public static final int ATTENDEE_STATUS_TENTATIVE = 4;

        /**
         * Same string, "event_id", as RemindersColumns.EVENT_ID and
         * ExtendedPropertiesColumns.EVENT_ID.
         */
        public static final String EVENT_ID = "event_id";
    }

    public static final class Attendees implements BaseColumns, AttendeesColumns, EventsColumns {

        public static final Uri CONTENT_URI = getContentUri();
                                                    
        private static Uri getContentUri() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                return Uri.parse("content://calendar/attendees");
            }
            return Uri.parse("content://com.android.calendar/attendees");
        }

    }

    /**
     * Name/value pairs attached to one event through EVENT_ID.
     */
    protected interface ExtendedPropertiesColumns {

        public static final String EVENT_ID = "event_id";

        public static final String NAME = "name";

        public static final String VALUE = "value";
    }

    /**
     * NAME here is ExtendedPropertiesColumns.NAME. It shares the string "name" with
     * Calendars.NAME, but the two are separate constants.
     */
    public static final class ExtendedProperties implements BaseColumns,
            ExtendedPropertiesColumns, EventsColumns {

        public static final Uri CONTENT_URI = getContentUri();

        private static Uri getContentUri() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                return Uri.parse("content://calendar/extendedproperties");
            }
            return Uri.parse("content://com.android.calendar/extendedproperties");
        }
    }
}
