/*
 * Connects the device calendar provider to an XML command protocol. It reads calendars and events
 * through the content resolver and writes them out as XML, and it applies create, update and
 * delete operations parsed from XML back to the provider. Incoming nodes are parsed into
 * CalendarData and EventData, which editCalendars and editEvents dispatch by operation to private
 * helpers that return a numeric code per item. For outgoing data, allCalendarsXML stores the
 * requested event list, and repeated allEventsXML calls then page through one cached events cursor
 * until a reply is marked finished; reset discards that paging state. Which accounts take part is
 * decided from shared preferences and the device account list by getAccountForEvents,
 * getAccountsNotForEventsFrom and accountInExcludeList.
 */
package com.priralor.android.client;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.priralor.android.outlooksync.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Node;

public class EventsManager {
	/**
	 * Keys in the EPIM_PREFS preferences file. The NOT_FROM pair holds parallel "||"-separated
	 * name and type lists, which getAccountsNotForEventsFrom splits and matches by index. The TO
	 * pair names the preferred target account read by getAccountForEvents.
	 */
	public static final String EVENTS_NOT_FROM_NAMES = "events_not_from_names";
	public static final String EVENTS_NOT_FROM_TYPES = "events_not_from_types";
	public static final String EVENTS_TO_NAME = "events_to_name";
	public static final String EVENTS_TO_TYPE = "events_to_type";
	public static final String EVENTS_LOCAL_NAME = "events_local_name";
	public static final String EVENTS_LOCAL_TYPE = "events_local_type";
	public static final String EPIM_PREFS = "epim_prefs";

	/**
	 * Calendar record parsed from one XML node; editCalendars consumes it, and checkEventCalendar
	 * uses it to find or create a calendar for an event.
	 */
	public static class CalendarData {
		public CommandManager.Operation operation;
		public int opNum;
		public long id;
		public String title;
		public int color;

		/**
		 * Each child element is optional. A missing id becomes -1, and other missing fields keep
		 * their Java defaults (null operation, 0 opNum, null title, color 0). A present but
		 * malformed number throws out of the constructor.
		 */
		public CalendarData(Node cNode) throws Exception{
			Node nNode = CommandManager.getChild(cNode, "id");
			if (nNode == null) {
				id = -1;
			} else {
				id = Long.parseLong(nNode.getFirstChild().getNodeValue());
			}

			nNode = CommandManager.getChild(cNode, "operation");
			if (nNode != null) {
				// The operation is sent as an ordinal and indexed straight into
				// Operation.values(), so the sender's numbering must match the enum order; an
				// index past the end throws.
				operation = CommandManager.Operation.values()[Integer.parseInt(nNode.getFirstChild().getNodeValue())];
			}
			nNode = CommandManager.getChild(cNode, "opNum");
			if (nNode != null) {
				opNum = Integer.parseInt(nNode.getFirstChild().getNodeValue());
			}
			nNode = CommandManager.getChild(cNode, "title");
			if (nNode != null) {
				// getValue joins every child text node, so a title split into several text or
				// CDATA nodes still arrives whole.
				title = getValue(nNode);
			}
			nNode = CommandManager.getChild(cNode, "color");
			if (nNode != null) {
				int r, g, b;

				r = Integer.parseInt(CommandManager.getChildValue(nNode, "r"));
				g = Integer.parseInt(CommandManager.getChildValue(nNode, "g"));
				b = Integer.parseInt(CommandManager.getChildValue(nNode, "b"));

				// Color.rgb sets full alpha, so r=255, g=0, b=0 gives 0xFFFF0000; allCalendarsXML
				// writes the same three channels back out from the stored color.
				color = Color.rgb(r, g, b);
			}
		}
	}

	/**
	 * Event record parsed from XML. It carries the fields written by eventXML plus operation,
	 * opNum and hashCode, which the create and update helpers fill with the fingerprint of the
	 * stored row.
	 */
	public static class EventData {
		public CommandManager.Operation operation;
		public int opNum;
		public long id;
		public String hashCode;
		public String title;
		public String location;
		public String notes;
		public boolean allDay;
		public String eventTimezone;
		public String eventEndTimezone;
		public long starts, ends;
		public long calendarId;
		public CalendarData calendar;
		public String rrule;
		public String origId;
		public long origTime;
		public boolean origAllDay;
		public int availability;
		public int accessLevel;
		public int status;

		/**
		 * Child rows of the event, created empty in the constructor and appended in document
		 * order. The create and update helpers write each one as a separate provider row.
		 */
		public final ArrayList<AlarmData> alarms;
		public final ArrayList<AttendeeData> attendees;
		public final ArrayList<ExtPropData> extProps;

		/**
		 * One participant, copied field for field into and out of the attendee columns.
		 */
		public static class AttendeeData {
			public String name;
			public String eMail;
			public int relation;
			public int status;
			public int type;

			public AttendeeData() { }
		}

		public static class AlarmData {
			public int minutes;
			public int method;

			public AlarmData() { }
		}

		public static class ExtPropData {
			public String name;
			public String value;

			public ExtPropData() {
			}
		}

		/**
		 * Parses one event element. Unknown child elements are ignored, and a missing id becomes
		 * -1. A parse error inside the field loop has its stack trace written to the app log and
		 * is then rethrown.
		 */
		public EventData(Node cNode) throws Exception {
			alarms = new ArrayList<AlarmData>();
			attendees = new ArrayList<AttendeeData>();
			extProps = new ArrayList<ExtPropData>();
			// Start with empty strings rather than null, because the create and update helpers
			// call length() on both time zones without a null check.
			eventTimezone = "";
			eventEndTimezone = "";
			calendarId = 0;
			calendar = null;

			Node nNode = CommandManager.getChild(cNode, "id");
			if (nNode == null) {
				id = -1;
			} else {
				id = Long.parseLong(nNode.getFirstChild().getNodeValue());
			}
            // These appendLog calls mark progress, so the log shows which field was reached before
            // a failure.
            AndroidClient.appendLog("ID");

			nNode = CommandManager.getChild(cNode, "operation");
			if (nNode != null) {
				operation = CommandManager.Operation.values()[Integer.parseInt(nNode.getFirstChild().getNodeValue())];
			}
            AndroidClient.appendLog("Operation");
			nNode = CommandManager.getChild(cNode, "opNum");
			if (nNode != null) {
				opNum = Integer.parseInt(nNode.getFirstChild().getNodeValue());
			}
            AndroidClient.appendLog("OpNum");
            try{
            	// Time zones are read first so they are known before any date fields
            	for (Node cChild = cNode.getFirstChild(); cChild != null; cChild = cChild.getNextSibling()){
                    if (cChild.getNodeName().equals("eventTimezone")) {
                        eventTimezone = getValue(cChild);
                    } else if (cChild.getNodeName().equals("eventEndTimezone")) {
                        eventEndTimezone = getValue(cChild);
                    }
            	}
	            for (Node cChild = cNode.getFirstChild(); cChild != null; cChild = cChild.getNextSibling()) {

	                if (cChild.getNodeName().equals("title")) {
	                	title = getValue(cChild);
	                } else if (cChild.getNodeName().equals("location")) {
	                    location = getValue(cChild);
	                } else if (cChild.getNodeName().equals("notes")) {
	                    notes = getValue(cChild);
	                } else if (cChild.getNodeName().equals("allDay")) {
	                    // Only the exact text "1" means all-day; "true" or "0" give false.
	                    allDay = cChild.getFirstChild().getNodeValue().equals("1");
	                } else if (cChild.getNodeName().equals("rrule")) {
	                    rrule = getValue(cChild);
	                } else if (cChild.getNodeName().equals("origId")) {
	                    origId = cChild.getFirstChild().getNodeValue();
	                } else if (cChild.getNodeName().equals("origTime")) {
						// The five date parts are treated as UTC wall-clock fields with seconds
						// and milliseconds cleared, the reverse of how eventXML writes them. The
						// time zone elements read above are stored but not applied here.
						int year, month, day, hour, minute;
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

						year = Integer.parseInt(CommandManager.getChildValue(cChild, "year"));
						month = Integer.parseInt(CommandManager.getChildValue(cChild, "month"));
						day = Integer.parseInt(CommandManager.getChildValue(cChild, "day"));
						hour = Integer.parseInt(CommandManager.getChildValue(cChild, "hour"));
						minute = Integer.parseInt(CommandManager.getChildValue(cChild, "minute"));

						calendar.set(Calendar.YEAR, year);
						// Calendar months are zero-based, so an incoming month 1 becomes
						// Calendar.JANUARY (0).
						calendar.set(Calendar.MONTH, month - 1);
						calendar.set(Calendar.DAY_OF_MONTH, day);
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						origTime = calendar.getTimeInMillis();
	                } else if (cChild.getNodeName().equals("origAllDay")) {
	                    origAllDay = cChild.getFirstChild().getNodeValue().equals("1");
	                } else if (cChild.getNodeName().equals("starts")) {
						int year, month, day, hour, minute;
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

						year = Integer.parseInt(CommandManager.getChildValue(cChild, "year"));
						month = Integer.parseInt(CommandManager.getChildValue(cChild, "month"));
						day = Integer.parseInt(CommandManager.getChildValue(cChild, "day"));
						hour = Integer.parseInt(CommandManager.getChildValue(cChild, "hour"));
						minute = Integer.parseInt(CommandManager.getChildValue(cChild, "minute"));

						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month - 1);
						calendar.set(Calendar.DAY_OF_MONTH, day);
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						// Same UTC conversion as origTime; for example, year 1970, month 1, day 1,
						// hour 1, minute 0 gives 3600000 ms.
						starts = calendar.getTimeInMillis();
	                } else if (cChild.getNodeName().equals("ends")) {
						int year, month, day, hour, minute;
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

						year = Integer.parseInt(CommandManager.getChildValue(cChild, "year"));
						month = Integer.parseInt(CommandManager.getChildValue(cChild, "month"));
						day = Integer.parseInt(CommandManager.getChildValue(cChild, "day"));
						hour = Integer.parseInt(CommandManager.getChildValue(cChild, "hour"));
						minute = Integer.parseInt(CommandManager.getChildValue(cChild, "minute"));

						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month - 1);
						calendar.set(Calendar.DAY_OF_MONTH, day);
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						ends = calendar.getTimeInMillis();
	                } else if (cChild.getNodeName().equals("calendarId")) {
	                    // A bad or empty calendarId falls back to 0, which checkEventCalendar
	                    // treats as "no explicit calendar", because provider ids start at 1.
	                    try {
	                        calendarId = Long.parseLong(cChild.getFirstChild().getNodeValue());
	                    } catch (Exception e){
	                        calendarId = 0;
	                    }
	                } else if (cChild.getNodeName().equals("calendar")) {
	                    // An unparsable calendar element is dropped and calendar stays null, so
	                    // checkEventCalendar cannot match or create a calendar by title for this
	                    // event.
	                    try {
	                        calendar = new CalendarData(cChild);
	                    } catch (Exception e){
	                    }
	                } else if (cChild.getNodeName().equals("availability")) {
	                    availability = Integer.parseInt(cChild.getFirstChild().getNodeValue());
	                } else if (cChild.getNodeName().equals("accessLevel")) {
	                    accessLevel = Integer.parseInt(cChild.getFirstChild().getNodeValue());
	                } else if (cChild.getNodeName().equals("status")) {
	                    status = Integer.parseInt(cChild.getFirstChild().getNodeValue());
	                } else if (cChild.getNodeName().equals("alarm")) {
						// minutes and method are both required; a missing or non-numeric value
						// throws and aborts the whole event.
						AlarmData alarmData = new AlarmData();

						alarmData.minutes = Integer.parseInt(CommandManager.getChildValue(cChild, "minutes"));
						alarmData.method = Integer.parseInt(CommandManager.getChildValue(cChild, "method"));
						alarms.add(alarmData);
					} else if (cChild.getNodeName().equals("attendee")) {
						// name and email are taken as getChildValue returns them, but relation,
						// status and type must parse as integers.
						AttendeeData attendeeData = new AttendeeData();

						attendeeData.name = CommandManager.getChildValue(cChild, "name");
						attendeeData.eMail = CommandManager.getChildValue(cChild, "email");
						attendeeData.relation = Integer.parseInt(CommandManager.getChildValue(cChild, "relation"));
						attendeeData.status = Integer.parseInt(CommandManager.getChildValue(cChild, "status"));
						attendeeData.type = Integer.parseInt(CommandManager.getChildValue(cChild, "type"));
	                    attendees.add(attendeeData);
					} else if (cChild.getNodeName().equals("extProp")) {
						ExtPropData extPropData = new ExtPropData();

						extPropData.name = CommandManager.getChildValue(cChild, "name");
						extPropData.value = CommandManager.getChildValue(cChild, "value");
						extProps.add(extPropData);
					}
	                // Every child is logged, including ones that matched no branch.
	                AndroidClient.appendLog("Field: " + cChild.getNodeName());
	            }
            } catch (Exception e){
            	// The trace is logged element by element before rethrowing, so the caller still
            	// sees the original exception.
            	StackTraceElement[] elements;

                elements = e.getStackTrace();
            	for (int i = 0;i < elements.length;i++){
            		AndroidClient.appendLog(elements[i].toString());
            	}
            	throw e;
            }
        }
	}

	/**
	 * Concatenates the values of all direct children of el. With no children the result is "".
	 */
	private static String getValue(Node el) {
		String res = "";

		Node item = el.getFirstChild();
		while(item !=null) {
			res += item.getNodeValue();
			item = item.getNextSibling();
		}
		return res;
	}

	/**
	 * Escapes the five XML special characters for the hand-built XML output. A null input comes
	 * back as null.
	 */
	private String prepareToXML(String str) {
 		if (str == null) {
			return null;
		}

		// The ampersand must be replaced first; otherwise the "&" in the entities added below
		// would be escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
		str = str.replace("&", "&amp;");
		str = str.replace("<", "&lt;");
		str = str.replace(">", "&gt;");
		str = str.replace("\"", "&quot;");
		str = str.replace("'", "&apos;");

		return str;
	}

	/**
	 * Source of the content resolver, resources and shared preferences for every instance method.
	 */
	public Context context = null;
	/**
	 * Cached exclusion list shared by allCalendarsXML and successive allEventsXML calls. It is
	 * built lazily and cleared when paging ends or reset runs.
	 */
	List<Account> accountsNotFor = null;
	/**
	 * Open cursor kept between allEventsXML calls so each call resumes where the previous page
	 * stopped. Null means the next call starts a new listing.
	 */
	Cursor eventsCursor = null;
	/**
	 * When true, allEventsXML emits only each event's id and content hash instead of the full
	 * event body.
	 */
	public Boolean idsOnly = false;

	public EventsManager(Context context) {
		this.context = context;
	}

	/**
	 * Calendars sorted by display name, the order used for the calendar listing.
	 */
	private Cursor getCalendars(){
		return getCalendars(true);
	}

	/**
	 * Column order matters because callers read by index: 0 id, 1 name, 2 display name, 3 color, 4
	 * access level, 5 account name, 6 account type. Unsorted results are used when the order is
	 * irrelevant.
	 */
	private Cursor getCalendars(boolean pSort) {
		Uri calendars = MyCalendarContract.Calendars.CONTENT_URI;
		String[] params = new String[] { 
				"_id", "name", MyCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, MyCalendarContract.Calendars.CALENDAR_COLOR, MyCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, MyCalendarContract.Calendars.ACCOUNT_NAME, MyCalendarContract.Calendars.ACCOUNT_TYPE
				};
		// Before Ice Cream Sandwich no filter is applied, so deleted calendars are returned too.
		String select = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH?null:"deleted <> 1";
		String sortOrder = pSort?MyCalendarContract.Calendars.CALENDAR_DISPLAY_NAME+" COLLATE LOCALIZED ASC":null;
		return context.getContentResolver().query(calendars, params, select, null, sortOrder);
	}

	/**
	 * Returns true when a calendar or event with this account should be left out. Only null names
	 * or types, certain known account types and the local entries can ever be kept; every other
	 * account type is excluded outright.
	 */
	public boolean accountInExcludeList(String accName, String accType, List<Account> accounts){
		boolean ret = false;

		// Example: an account of type "com.example" fails this test and is excluded. A
		// "com.google" account is excluded only if it appears in accounts.
		if (accName == null || accType == null || accType.equals("com.google") || accType.equals("com.android.exchange") || accType.equals("com.priralor.android.outlooksync") || (accType.equals("com.lge.sync") && accName.equals("Phone")) || accType.equals("LOCAL")){
	        for (Account account:accounts){
	        	if (account == null){
	        		// A null entry in the list stands for local storage. It matches accounts with
	        		// a null name or type, LOCAL in any case, or the "Phone" account of the
	        		// com.lge.sync type.
	        		if (accName == null || accType == null || accType.equalsIgnoreCase("LOCAL") || (accType.equals("com.lge.sync") && accName.equals("Phone"))){
	        			ret = true;
	        			break;
	        		}
	        	} else {
	        		// Device accounts match by name and type ignoring case, so the preference
	        		// lists need not match the case exactly.
	        		if (account.name.equalsIgnoreCase(accName) && account.type.equalsIgnoreCase(accType)){
	        			ret = true;
	        			break;
	        		}
	        	}
	        }
		} else {
			// This branch is the one that excludes every account type not named in the test above.
			ret = true;
		}

        return ret;
	}

	
	
	/**
	 * Builds the calendar listing reply and stores pEventIds for the following allEventsXML calls.
	 * The trailing id element tells the peer whether an event transfer follows.
	 */
	public String allCalendarsXML(ArrayList<EventData> pEventIds){
	    StringBuilder ret = null;
        Cursor managedCursor = null;
        Account acc = null;
		int i = 0;

		// The stored list limits allEventsXML to these event ids. A null list means all events are
		// sent.
		eventIds = pEventIds;
		
		android.util.Log.i("AndroidClient","Getting calendars...");

        ret = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        ret.append("<command>\n");
        ret.append("\t<type>"+CommandManager.CommandType.ctTransferCalendars.ordinal()+"</type>\n");
        try {
        	managedCursor = getCalendars();
        } catch (Exception e){
            android.util.Log.e("AndroidClient", "Error: "+e.getMessage());
            managedCursor = null;
        }
		// When no target account is resolved, the literal local/LOCAL pair stands in, so the first
		// pass lists calendars of that account.
		acc = getAccountForEvents(context);
		if (accountsNotFor == null){
			accountsNotFor = getAccountsNotForEventsFrom(context);
		}
        if (acc == null){
        	acc = new Account("local", "LOCAL");
        }
        if (managedCursor != null && managedCursor.getCount()>0){
            ret.append("\t<calendars>\n");
			// First pass lists the calendars of the events account, second pass the rest
			for (i = 0;i < 2;i++){
				// Both passes walk the same cursor from the start. Pass 0 takes only rows of the
				// target account and pass 1 takes all others, so target-account calendars come
				// first in the output.
				managedCursor.moveToFirst();
				do {
					// Calendars with no access or free/busy-only access are skipped because their
					// details cannot be read.
					if (managedCursor.getInt(4) == MyCalendarContract.Calendars.CAL_ACCESS_NONE || managedCursor.getInt(4) == MyCalendarContract.Calendars.CAL_ACCESS_FREEBUSY){
						//there is no inf about calendar
					} else {
						String accName = managedCursor.getString(5);
						String accType = managedCursor.getString(6);
						if (!accountInExcludeList(accName, accType, accountsNotFor)){
					   		// Each calendar is written exactly once: in pass 0 if its account
					   		// equals acc, otherwise in pass 1, and only if it is not excluded.
					   		if ((i == 0 && acc.name.equals(accName) && acc.type.equals(accType)) || (i > 0 && !((acc.name.equals(accName) && acc.type.equals(accType))))){
								ret.append("\t\t<calendar>\n");
								ret.append("\t\t\t<id>"+managedCursor.getLong(0)+"</id>\n");
								ret.append("\t\t\t<title>"+prepareToXML(managedCursor.getString(2))+"</title>\n");
								int color = managedCursor.getInt(3);
								int b = Color.blue(color);
								int g = Color.green(color);
								int r = Color.red(color);
								ret.append("\t\t\t<color>\n");
								ret.append("\t\t\t\t<r>"+r+"</r>\n");
								ret.append("\t\t\t\t<g>"+g+"</g>\n");
								ret.append("\t\t\t\t<b>"+b+"</b>\n");
								ret.append("\t\t\t</color>\n");
								int access = managedCursor.getInt(4);
								// 1 when the access level lets events be written, meaning
								// contributor or higher (contributor, editor, owner, root,
								// override); 0 for the remaining levels.
								ret.append("\t\t\t<allowsContentModifications>"+(((access==MyCalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR||access==MyCalendarContract.Calendars.CAL_ACCESS_EDITOR||access==MyCalendarContract.Calendars.CAL_ACCESS_OWNER||access==MyCalendarContract.Calendars.CAL_ACCESS_ROOT||access==MyCalendarContract.Calendars.CAL_ACCESS_OVERRIDE)?1:0))+"</allowsContentModifications>\n");
								// 0 only for calendars of the app's own account type held with
								// owner or root access; every other calendar is reported as
								// immutable (1).
								ret.append("\t\t\t<immutable>"+("com.priralor.android.outlooksync".equalsIgnoreCase(accType)?(((access==MyCalendarContract.Calendars.CAL_ACCESS_OWNER||access==MyCalendarContract.Calendars.CAL_ACCESS_ROOT)?0:1)):1)+"</immutable>\n");
								if (accName != null) ret.append("\t\t\t<accountName>"+prepareToXML(accName)+"</accountName>\n");
								if (accType != null) ret.append("\t\t\t<accountType>"+prepareToXML(accType)+"</accountType>\n");
								ret.append("\t\t</calendar>\n");
					    	}
						}
			        }
				} while (managedCursor.moveToNext());
			}
			ret.append("\t</calendars>\n");
        }
        if (managedCursor != null) managedCursor.close();
        
        // An empty list means no events are wanted, so paging state is cleared and the reply is
        // marked finished. A null or non-empty list leaves the transfer open for allEventsXML.
        if (eventIds != null && eventIds.size() == 0){
        	reset();
    		ret.append("\t<id>");
    		ret.append(com.priralor.android.pcsync.managers.CommandManager.TransferCommand.FINISHED.ordinal());
    		ret.append("</id>\n");
        } else {
	    	ret.append("\t<id>");
	    	ret.append(com.priralor.android.pcsync.managers.CommandManager.TransferCommand.NOT_FINISHED.ordinal());
	    	ret.append("</id>\n");
        }
        ret.append("</command>");

        return ret.toString();
    }
	
	
	
	/**
	 * Serializes the event at the cursor's current row together with its reminders, attendees and
	 * extended properties, which are queried separately by event id. The String.hashCode of the
	 * XML built so far serves as a change fingerprint. With idsOnly set, only that number is
	 * returned; otherwise it is embedded and the full element is returned.
	 */
	private String eventXML(Cursor eventData, boolean idsOnly){
		long id;
		StringBuilder ret = new StringBuilder();
		String accName = "";
		String accType = "";
		
        ret.append("\t\t<event>\n");
        accName = eventData.getString(eventData.getColumnIndexOrThrow(MyCalendarContract.Events.ACCOUNT_NAME));
        accType = eventData.getString(eventData.getColumnIndexOrThrow(MyCalendarContract.Events.ACCOUNT_TYPE));
		
		// The id selects child rows in the three queries below.
		id = eventData.getLong(eventData.getColumnIndexOrThrow("_id"));
		ret.append("\t\t\t<id>"+id+"</id>\n");
		ret.append("\t\t\t<calendarId>"+eventData.getLong(eventData.getColumnIndexOrThrow("calendar_id"))+"</calendarId>\n");

		String title = eventData.getString(eventData.getColumnIndexOrThrow("title"));
		if (title != null && title.length() > 0){
			ret.append("\t\t\t<title>"+prepareToXML(title)+"</title>\n");
		}
		
		String location = eventData.getString(eventData.getColumnIndexOrThrow("eventLocation"));
		if (location != null && location.length() > 0){
			ret.append("\t\t\t<location>"+prepareToXML(location)+"</location>\n");
		}
		
		String notes = eventData.getString(eventData.getColumnIndexOrThrow("description"));
		if (notes != null && notes.length() > 0){
			ret.append("\t\t\t<notes>"+prepareToXML(notes)+"</notes>\n");
		}
		
		// Any positive allDay value counts; the element is written only when true and omitted
		// otherwise.
		boolean allDay = eventData.getInt(eventData.getColumnIndexOrThrow("allDay"))>0;
		if (allDay){
			ret.append("\t\t\t<allDay>1</allDay>\n");
		}
		
		ret.append("\t\t\t<availability>"+eventData.getInt(eventData.getColumnIndexOrThrow(MyCalendarContract.Events.AVAILABILITY))+"</availability>\n");	
		ret.append("\t\t\t<status>"+eventData.getInt(eventData.getColumnIndexOrThrow("eventStatus"))+"</status>\n");
		ret.append("\t\t\t<accessLevel>"+eventData.getInt(eventData.getColumnIndexOrThrow(MyCalendarContract.Events.ACCESS_LEVEL))+"</accessLevel>\n");
		String organizer = eventData.getString(eventData.getColumnIndexOrThrow("organizer"));
		if (organizer != null && organizer.length() > 0){
			ret.append("\t\t\t<organizer>"+prepareToXML(organizer)+"</organizer>\n");
		}
		
		// Times are split into UTC calendar fields with a one-based month. For example, dtstart 0
		// is written as year 1970, month 1, day 1, hour 0, minute 0.
		long starts = eventData.getLong(eventData.getColumnIndexOrThrow("dtstart"));
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(starts);
		ret.append("\t\t\t<starts>\n");
		ret.append("\t\t\t\t<year>"+calendar.get(Calendar.YEAR)+"</year>\n");
		ret.append("\t\t\t\t<month>"+(calendar.get(Calendar.MONTH)+1)+"</month>\n");
		ret.append("\t\t\t\t<day>"+calendar.get(Calendar.DAY_OF_MONTH)+"</day>\n");
		ret.append("\t\t\t\t<hour>"+calendar.get(Calendar.HOUR_OF_DAY)+"</hour>\n");
		ret.append("\t\t\t\t<minute>"+calendar.get(Calendar.MINUTE)+"</minute>\n");
		ret.append("\t\t\t</starts>\n");
		String eventTZ;
		// A null time zone column is treated as empty and the element is then omitted.
		if (!eventData.isNull(eventData.getColumnIndexOrThrow("eventTimezone"))){
			eventTZ = eventData.getString(eventData.getColumnIndexOrThrow("eventTimezone"));
		} else {
			eventTZ = "";
		}
		if (eventTZ.length() != 0){
			ret.append("\t\t\t<eventTimezone>"+prepareToXML(eventTZ)+"</eventTimezone>\n");
		}
		
		long ends;
		// Recurring events may have no dtend. In that case the end is derived from dtstart plus
		// the parsed duration, and a missing or unparsable duration counts as one hour (3600000
		// ms).
		if (!eventData.isNull(eventData.getColumnIndexOrThrow("dtend"))){
			ends = eventData.getLong(eventData.getColumnIndexOrThrow("dtend"));
		} else {
			String duration = eventData.getString(eventData.getColumnIndexOrThrow("duration"));
			Duration parsedDuration = new Duration();
			long durationMillis = 3600000l;
			starts = eventData.getLong(eventData.getColumnIndexOrThrow("dtstart"));
			try {
				parsedDuration.parse(duration);
				durationMillis = parsedDuration.getMillis();
			} catch (Exception e){}
			ends = starts + durationMillis;
		}
		// If the end is before the start, the output end becomes start plus one day for all-day
		// events and start plus one hour otherwise; only the written fields change, not the ends
		// variable.
		if (ends < starts){
			if (allDay){
				calendar.setTimeInMillis(starts + 24*60*60*1000l);
			} else {
				calendar.setTimeInMillis(starts + 60*60*1000);
			}
		} else {
			calendar.setTimeInMillis(ends);
		}
		ret.append("\t\t\t<ends>\n");
		ret.append("\t\t\t\t<year>"+calendar.get(Calendar.YEAR)+"</year>\n");
		ret.append("\t\t\t\t<month>"+(calendar.get(Calendar.MONTH)+1)+"</month>\n");
		ret.append("\t\t\t\t<day>"+calendar.get(Calendar.DAY_OF_MONTH)+"</day>\n");
		ret.append("\t\t\t\t<hour>"+calendar.get(Calendar.HOUR_OF_DAY)+"</hour>\n");
		ret.append("\t\t\t\t<minute>"+calendar.get(Calendar.MINUTE)+"</minute>\n");
		ret.append("\t\t\t</ends>\n");
		String eventTZe;
		if (!eventData.isNull(eventData.getColumnIndexOrThrow(MyCalendarContract.Events.EVENT_END_TIMEZONE))){
			eventTZe = eventData.getString(eventData.getColumnIndexOrThrow(MyCalendarContract.Events.EVENT_END_TIMEZONE));
		} else {
			eventTZe = "";
		}
		// The end time zone falls back to the start zone when it is empty or when the end was
		// derived from a duration.
		if (eventTZe.length() == 0 || eventData.isNull(eventData.getColumnIndexOrThrow("dtend"))){
			eventTZe = eventTZ;
		}
		if (eventTZe.length() != 0){
			ret.append("\t\t\t<eventEndTimezone>"+prepareToXML(eventTZe)+"</eventEndTimezone>\n");
		}
		
		String rrule = eventData.getString(eventData.getColumnIndexOrThrow("rrule"));
		if (rrule != null){
			ret.append("\t\t\t<rrule>"+prepareToXML(rrule)+"</rrule>\n");
		}
		
		String rdate = eventData.getString(eventData.getColumnIndexOrThrow("rdate"));
		if (rdate != null){
			ret.append("\t\t\t<rdate>"+prepareToXML(rdate)+"</rdate>\n");
		}
		
		String exrule = eventData.getString(eventData.getColumnIndexOrThrow("exrule"));
		if (exrule != null){
			ret.append("\t\t\t<exrule>"+prepareToXML(exrule)+"</exrule>\n");
		}
		
		String exdate = eventData.getString(eventData.getColumnIndexOrThrow("exdate"));
		if (exdate != null){
			ret.append("\t\t\t<exdate>"+prepareToXML(exdate)+"</exdate>\n");
		}
		
		String origId = eventData.getString(eventData.getColumnIndexOrThrow(MyCalendarContract.Events.ORIGINAL_ID));
		if (origId != null){
			ret.append("\t\t\t<origId>"+prepareToXML(origId)+"</origId>\n");
		}
		
		// origAllDay is written only for an exact 1; a null or 0 value writes nothing.
		if (!eventData.isNull(eventData.getColumnIndexOrThrow("originalAllDay")) && eventData.getInt(eventData.getColumnIndexOrThrow("originalAllDay"))==1){
			ret.append("\t\t\t<origAllDay>1</origAllDay>\n");
		}
		
		// Set only on exception rows of a recurring event; it uses the same UTC field layout as
		// starts.
		if (!eventData.isNull(eventData.getColumnIndexOrThrow("originalInstanceTime"))){
			calendar.setTimeInMillis(eventData.getLong(eventData.getColumnIndexOrThrow("originalInstanceTime")));
			ret.append("\t\t\t<origTime>\n");
			ret.append("\t\t\t\t<year>"+calendar.get(Calendar.YEAR)+"</year>\n");
			ret.append("\t\t\t\t<month>"+(calendar.get(Calendar.MONTH)+1)+"</month>\n");
			ret.append("\t\t\t\t<day>"+calendar.get(Calendar.DAY_OF_MONTH)+"</day>\n");
			ret.append("\t\t\t\t<hour>"+calendar.get(Calendar.HOUR_OF_DAY)+"</hour>\n");
			ret.append("\t\t\t\t<minute>"+calendar.get(Calendar.MINUTE)+"</minute>\n");
			ret.append("\t\t\t</origTime>\n");
		}
		
		Cursor cur;
		final String[] REMINDER_PROJECTION = new String[] {
	        "minutes",
	        "method"
		};
		final String REMINDER_SELECTION = "event_id = " + id;
		// Reminders for this event, written in provider order, one alarm element each.
		cur = context.getContentResolver().query(MyCalendarContract.Reminders.CONTENT_URI, REMINDER_PROJECTION, REMINDER_SELECTION, null, null);
		try {
			cur.moveToFirst();
			while(cur.isAfterLast() == false){
				ret.append("\t\t\t<alarm>\n");
				ret.append("\t\t\t\t<minutes>"+cur.getInt(0)+"</minutes>\n");
				ret.append("\t\t\t\t<method>"+cur.getInt(1)+"</method>\n");
				ret.append("\t\t\t</alarm>\n");
		
				cur.moveToNext();
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		
		final String[] ATTENDEE_PROJECTION = new String[] {
	        "attendeeName",
	        "attendeeEmail",
	        "attendeeRelationship",
	        "attendeeStatus",
	        "attendeeType"
	    };
		final String ATTENDEE_SELECTION = "event_id = " + id;
		// Attendees are written with a null name turned into an empty string. A null email is
		// passed to prepareToXML, which returns null.
		cur = context.getContentResolver().query(MyCalendarContract.Attendees.CONTENT_URI, ATTENDEE_PROJECTION, ATTENDEE_SELECTION, null, null);
		try {
			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				ret.append("\t\t\t<attendee>\n");
				String name = cur.getString(0);
				if (name == null){
					name = "";
				}
				ret.append("\t\t\t\t<name>"+prepareToXML(name)+"</name>\n");
				ret.append("\t\t\t\t<email>"+prepareToXML(cur.getString(1))+"</email>\n");
				ret.append("\t\t\t\t<relation>"+cur.getInt(2)+"</relation>\n");
				ret.append("\t\t\t\t<status>"+cur.getInt(3)+"</status>\n");
				ret.append("\t\t\t\t<type>"+cur.getInt(4)+"</type>\n");
				ret.append("\t\t\t</attendee>\n");

				cur.moveToNext();
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}

		final String[] EXT_PROP_PROJECTION = new String[] {
			"name",
			"value"
		};
		final String EXT_PROP_SELECTION = "event_id = " + id;
		// Extended properties are written as name/value pairs in provider order.
		cur = context.getContentResolver().query(MyCalendarContract.ExtendedProperties.CONTENT_URI, EXT_PROP_PROJECTION, EXT_PROP_SELECTION, null, null);
		try {
			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				ret.append("\t\t\t<extProp>\n");
				ret.append("\t\t\t\t<name>"+prepareToXML(cur.getString(0))+"</name>\n");
				ret.append("\t\t\t\t<value>"+prepareToXML(cur.getString(1))+"</value>\n");
				ret.append("\t\t\t</extProp>\n");

				cur.moveToNext();
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}

		if (accName != null) ret.append("\t\t\t<accountName>"+prepareToXML(accName)+"</accountName>\n");
		if (accType != null) ret.append("\t\t\t<accountType>"+prepareToXML(accType)+"</accountType>\n");
		
		// The hash covers everything written so far, including the account fields, so a change to
		// any of them, or to a reminder, attendee or property, produces a different value. It
		// excludes the hashCode element and the closing tag.
		int hc = ret.toString().hashCode();
		// This early return is the form used by allEventsXML in id-only mode and by the create and
		// update helpers to report the hash after writing.
		if (idsOnly) return String.valueOf(hc);
		ret.append("\t\t\t<hashCode>"+hc+"</hashCode>\n");

		ret.append("\t\t</event>\n");
		return ret.toString();
    }
    
	/**
	 * Every column of every non-deleted event; eventXML looks columns up by name.
	 */
	private Cursor getEvents(){
		Uri events = MyCalendarContract.Events.CONTENT_URI;
		return context.getContentResolver().query(events, null, "deleted <> 1", null, null);
	}

	
	
	/**
	 * Event filter set by allCalendarsXML and cleared by reset. It holds only parsed ids here; the
	 * other EventData fields are not read by the listing.
	 */
	private ArrayList<EventData> eventIds;
	
    /**
     * Returns one page of events per call. The first call after a reset or a finished listing also
     * emits a count element; later calls continue from eventsCursor. The reply ends with
     * NOT_FINISHED while rows remain and with FINISHED once the cursor is used up, at which point
     * the cursor and exclusion list are released.
     */
    public String allEventsXML(){
    	StringBuilder ret = null;
        ret = new StringBuilder();
    	
    	if (idsOnly){
        	android.util.Log.i("AndroidClient","Getting events info...");
        } else {
        	android.util.Log.i("AndroidClient","Getting events...");
        }
        ret.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        ret.append("<command>\n");
        ret.append("\t<type>"+CommandManager.CommandType.ctTransferCalendars.ordinal()+"</type>\n");
        List<Long> ids = null;
        // Rebuilt on every call from eventIds. ids stays null, meaning "no filter", when eventIds
        // is null or empty.
        if (eventIds != null){
			for (EventData ed:eventIds){
        		if (ids == null){
        			ids = new ArrayList<Long>(0);
        		}
        		ids.add(ed.id);
        	}
        }

		if (accountsNotFor == null){
			accountsNotFor = getAccountsNotForEventsFrom(context);
		}
        
        // Only a fresh listing counts matching rows: rows that pass the id filter and are not
        // excluded by account. The cursor is then rewound so the paging loop starts at the first
        // row.
        if (eventsCursor == null){
	        int count = 0;
	        
	        eventsCursor = getEvents();
	        if (eventsCursor.getCount()>0){
	        	eventsCursor.moveToFirst();
	        	do {
	        		if (ids == null || ids.contains(eventsCursor.getLong(eventsCursor.getColumnIndexOrThrow("_id")))){
		        		String accName = eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(MyCalendarContract.Events.ACCOUNT_NAME));
		        		String accType = eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(MyCalendarContract.Events.ACCOUNT_TYPE));
		        		
		        		if (!accountInExcludeList(accName, accType, accountsNotFor)){
		        			count++;
		        		}
	        		}
		        } while (eventsCursor.moveToNext());
	        	eventsCursor.moveToFirst();
	        }
	        // The count is the total across all pages, so the peer knows in advance how many
	        // events to expect.
	        ret.append("\t<count>"+count+"</count>\n");
        }
        // An empty cursor, or one already moved past its last row by the previous page, skips the
        // loop and goes straight to the finished reply.
        if (!eventsCursor.isAfterLast()){
	        int count = 0;
        	
	        ret.append("\t<events>\n");
	    	do {
	    		if (ids == null || ids.contains(eventsCursor.getLong(eventsCursor.getColumnIndexOrThrow("_id")))){
	        		String accName = eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(MyCalendarContract.Events.ACCOUNT_NAME));
	        		String accType = eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(MyCalendarContract.Events.ACCOUNT_TYPE));
	        		
	        		if (!accountInExcludeList(accName, accType, accountsNotFor)){
	    	    		count++;
	    				// The same filter as in the counting pass decides which rows are written,
	    				// so the number of events written over all pages equals the count.
	    				if (idsOnly){
	    					ret.append("\t\t<event>\n");
	    					ret.append("\t\t\t<id>"+eventsCursor.getLong(eventsCursor.getColumnIndexOrThrow("_id"))+"</id>\n");
	    					ret.append("\t\t\t<hashCode>"+eventXML(eventsCursor, true)+"</hashCode>\n");
	    					ret.append("\t\t</event>\n");
	    				} else {
	    					ret.append(eventXML(eventsCursor, false));
	    				}
	    				// Events are sent in portions of 50; the cursor is kept for the next call
	    				if (count >= AndroidClient.MAX_ITEMS_COUNT){
	    					// Step past the row just written so that the next call's do-while
	    					// begins with an unsent row.
	    					eventsCursor.moveToNext();
	    					ret.append("\t</events>\n");
	    			    	ret.append("\t<id>"+CommandManager.TransferCommand.tcNotFinished.ordinal()+"</id>\n");
	    			    	ret.append("</command>");
	    					return ret.toString();
	    				}
	        		}
	    		}
	        } while (eventsCursor.moveToNext());
	        ret.append("\t</events>\n");
        }

        // Reached only after the last row, so the next call starts a new listing with a new query
        // and count.
        eventsCursor.close();
        eventsCursor = null;
    	accountsNotFor = null;
        ret.append("\t<id>"+CommandManager.TransferCommand.tcFinished.ordinal()+"</id>\n");
        ret.append("</command>");
        return ret.toString();
    }
    
    /**
     * Abandons any listing in progress: it closes the cursor if still open and clears the
     * exclusion cache and the event filter, so the next allEventsXML starts from the first row
     * with a count.
     */
    public void reset(){
    	if (eventsCursor != null){
    		if (!eventsCursor.isClosed()){
	    		eventsCursor.close();
    		}
    		eventsCursor = null;
    	}
    	accountsNotFor = null;
    	eventIds = null;
    }
    

    /**
     * Marks the URI as a sync-adapter call for the given account, which the calendar provider
     * requires for inserting calendars and for writing columns reserved to sync adapters. Null
     * account parts are simply not appended.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri, String accType, String accName) {
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(MyCalendarContract.CALLER_IS_SYNCADAPTER, "true");
        if (accType != null) {
        	builder.appendQueryParameter(MyCalendarContract.Calendars.ACCOUNT_TYPE, accType);
        }
        if (accName != null) {
        	builder.appendQueryParameter(MyCalendarContract.Calendars.ACCOUNT_NAME, accName);
        }
        return builder.build();
    }

    
    
	/**
	 * Returns the first device account of the app's own type. If there is none, it creates one
	 * named after the app and sets it syncable with automatic sync for the calendar authority, so
	 * repeated calls return the same account.
	 */
	public static android.accounts.Account getOutlookAccount(Context context){
		android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
	    Account[] accounts = am.getAccounts();
	    for (int i = 0;i < accounts.length;i++){
	        if (accounts[i].type.equals("com.priralor.android.outlooksync")){
	        	android.accounts.Account acc = accounts[i];
	        	android.util.Log.i("TAG", "Account events: "+acc);
	        	return acc;
	        }
	    }
		android.util.Log.i("TAG", "Creating Account");
    	android.accounts.Account ret = new android.accounts.Account(context.getString(R.string.app_name),"com.priralor.android.outlooksync");
		// The return value of addAccountExplicitly is not checked; the new Account object is
		// returned either way.
		am.addAccountExplicitly(ret, "password", null);
		ContentResolver.setIsSyncable(ret, "com.android.calendar", 1);
		ContentResolver.setSyncAutomatically(ret, "com.android.calendar", true);
		return ret;
	}
	
	/**
	 * Resolves the account that receives new events. With no stored preference the app's own
	 * account is used. The special name "phone" yields null, meaning local calendars. A stored
	 * account that still exists is returned as is. Otherwise the first com.google account is used,
	 * then the first Exchange account, then the app's own account.
	 */
	public static android.accounts.Account getAccountForEvents(Context context){
		android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        android.accounts.Account ret = null;
    	SharedPreferences prefs = context.getSharedPreferences(EPIM_PREFS, Context.MODE_PRIVATE);
    	String accName = prefs.getString(EVENTS_TO_NAME, "");
    	String accType = prefs.getString(EVENTS_TO_TYPE, "");
        // An empty preference returns at once, so the fallback search inside the loop runs only
        // after a stored account was not found.
        if (accName.equals("")){
        	return getOutlookAccount(context);
        }
    	// The loop runs at most twice. The first pass checks the stored account; if that fails the
    	// name is reset to empty and a second pass picks a fallback that always sets a name, which
    	// ends the loop.
    	do {
        	if (accName.equals("")){
        		// No preferred account: take Google, then Exchange, then the Outlook sync account
        		for (int i = 0;i < accounts.length;i++){
        			if (accounts[i].type.equals("com.google")){
        				ret = accounts[i];
        				accName = accounts[i].name;
        				accType = "com.google";
        				break;
        			}
        		}
	        	if (accName.equals("")){
	        		for (int i = 0;i < accounts.length;i++){
	        			if (accounts[i].type.equals("com.android.exchange")){
	        				ret = accounts[i];
	        				accName = accounts[i].name;
	        				accType = "com.android.exchange";
	        				break;
	        			}
	        		}
	        	}
	        	if (accName.equals("")){
					ret = getOutlookAccount(context);
					accName = ret.name;
					accType = "com.priralor.android.outlooksync";
	        	}
	        	if (!accName.equals("")){
	        		continue;
	        	}
        	} else if (!accName.equals("phone")){
	        	// Exact, case-sensitive match of both name and type against the current device
	        	// accounts.
	        	for (int i = 0;i < accounts.length;i++){
	        		if (accounts[i].name.equals(accName) && accounts[i].type.equals(accType)){
	        			ret = accounts[i];
	        			break;
	        		}
	        	}
	        	if (ret == null){ //До сихпор не нашли предпочтительного
	    			accName = accType = "";
	        	}
	        	// continue jumps to the while test, which ends the loop when the account was found
	        	// and repeats it when the name was just cleared.
	        	continue;
        	}
        	// Reached only for the "phone" preference; null account and name end the loop and make
        	// the method return null.
        	accName = accType = null;
        	ret = null;
    	} while (accName == "");
    	
    	android.util.Log.i("TAG", "Account events: "+ret);
    	return ret;
	}
	
	/**
	 * Builds the exclusion list for accountInExcludeList. It contains null when the stored pairs
	 * include phone/phone and the target account is not null, plus each device account other than
	 * the target that matches a stored name/type pair. The target account is never excluded.
	 */
	public static List<Account> getAccountsNotForEventsFrom(Context context){
		android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        List<android.accounts.Account> ret = new ArrayList<android.accounts.Account>();
    	android.accounts.Account account = getAccountForEvents(context);
    	
    	SharedPreferences prefs = context.getSharedPreferences(EPIM_PREFS, Context.MODE_PRIVATE);
    	String names = prefs.getString(EVENTS_NOT_FROM_NAMES, "");
    	String types = prefs.getString(EVENTS_NOT_FROM_TYPES, "");
	    // TextUtils.split takes a regular expression, so the pipes are escaped; an empty
	    // preference yields an empty array.
	    String[] arrNames = TextUtils.split(names, "\\|\\|");
	    String[] arrTypes = TextUtils.split(types, "\\|\\|");
	    
	    // A null entry stands for the phone's local calendars
	    if (account != null) for (int i = 0;i < arrNames.length;i++){
	    	// Names and types are paired by index, so both lists must have entries in the same
	    	// order.
	    	if (arrNames[i].equalsIgnoreCase("phone") && arrTypes[i].equalsIgnoreCase("phone")){
	    		ret.add(null);
	    		break;
	    	}
	    }
    	// Each device account is added at most once, on its first matching pair.
    	for (int i = 0;i < accounts.length;i++){
	        if (accounts[i].equals(account)){
	        	continue;
	        }
    		for (int acn = 0;acn < arrNames.length;acn++){
    			if (accounts[i].name.equals(arrNames[acn]) && accounts[i].type.equals(arrTypes[acn])){
    				ret.add(accounts[i]);
    				break;
    			}
    		}
    	}
    	
    	return ret;
	}
	
    /**
     * Inserts a calendar described by data and stores the new row id in data.id. It always returns
     * 0; when the target account is not the app's own, nothing is inserted and data.id is set to
     * -1.
     */
    private int createCalendarWithData(CalendarData data) {
		android.util.Log.i("AndroidClient", "Creating calendar with data...");
		Account eventsAccount = getAccountForEvents(context);
		Account outlookAccount = getOutlookAccount(context);
		String accType = "LOCAL";
		String accName = "local";
        ContentValues values = new ContentValues();
        values.put("name", data.title);
        values.put(MyCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, data.title);
        values.put(MyCalendarContract.Calendars.CALENDAR_COLOR, data.color);
        values.put(MyCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, MyCalendarContract.Calendars.CAL_ACCESS_OWNER);  
        values.put("sync_events", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	values.put("visible", 1);
        }
        Uri calendarUri = MyCalendarContract.Calendars.CONTENT_URI;
        // No target account means the "phone" preference, so the calendar goes to the literal
        // local/LOCAL account through a sync-adapter URI.
        if (eventsAccount == null){
        	values.put(MyCalendarContract.Calendars.ACCOUNT_TYPE, accType);
        	values.put(MyCalendarContract.Calendars.ACCOUNT_NAME, accName);
        	values.put("ownerAccount", accName);
        	calendarUri = addCallerIsSyncAdapterParameter(calendarUri, accType, accName);
        } else {
        	// Calendars are created only for the app's own account, never for another account that
        	// is the target.
        	if (!eventsAccount.equals(outlookAccount)){
				data.id = -1;
				return 0;
        	}
        	accType = eventsAccount.type;
        	accName = eventsAccount.name;
        	values.put(MyCalendarContract.Calendars.ACCOUNT_TYPE, accType);
        	values.put(MyCalendarContract.Calendars.ACCOUNT_NAME, accName);
        	values.put("ownerAccount", accName);
        	calendarUri = addCallerIsSyncAdapterParameter(calendarUri, accType, accName);
    		android.util.Log.i("AndroidClient", "accType: "+accType);
    		android.util.Log.i("AndroidClient", "accName: "+accName);
        }
        Uri result = context.getContentResolver().insert(calendarUri, values);
		// parseId takes the trailing id segment of the returned row URI.
		data.id = ContentUris.parseId(result);
        return 0;
    }
    
    /**
     * Renames and recolors the calendar with id data.id and always returns 0; the result of update
     * is not inspected.
     */
    private int updateCalendarWithData(CalendarData data) {
		android.util.Log.i("AndroidClient", "Updating calendar with data...");
        ContentValues values = new ContentValues();
        values.put("name", data.title);
        values.put(MyCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, data.title);
        values.put(MyCalendarContract.Calendars.CALENDAR_COLOR, data.color);
        Uri updateUri = ContentUris.withAppendedId(MyCalendarContract.Calendars.CONTENT_URI, data.id);
        context.getContentResolver().update(updateUri, values, null, null);
        return 0;
    }
    
    /**
     * Deletes the calendar with id data.id and always returns 0, whether or not a row was deleted.
     */
    private int deleteCalendarWithData(CalendarData data) {
		android.util.Log.i("AndroidClient", "Deleting calendar with data...");
        Uri deleteUri = ContentUris.withAppendedId(MyCalendarContract.Calendars.CONTENT_URI, data.id);
        context.getContentResolver().delete(deleteUri, null, null);
        return 0;
    }
    
    /**
     * Applies each calendar operation in list order and returns one status fragment per item,
     * echoing opNum so the peer can pair replies with requests. Only create also reports the new
     * id, which is -1 when creation was skipped.
     */
    public String editCalendars(ArrayList<CalendarData> calendars){
		android.util.Log.i("AndroidClient","Editing calendars...");
        StringBuilder ret = new StringBuilder();
        
        for (CalendarData cd:calendars){
	        ret.append("\t\t<status>\n");
	        ret.append("\t\t\t<opNum>"+cd.opNum+"</opNum>\n");
	        // An operation that is none of the three cases still produces a status element, but
	        // without a code.
	        switch(cd.operation){
	        	case opCreate:
	        		AndroidClient.appendLog("Creating calendar...");
			        ret.append("\t\t\t<code>"+createCalendarWithData(cd)+"</code>\n");
			        ret.append("\t\t\t<id>"+cd.id+"</id>\n");
	        		break;
	        	case opUpdate:
	        		AndroidClient.appendLog("Updating calendar...");
			        ret.append("\t\t\t<code>"+updateCalendarWithData(cd)+"</code>\n");
	        		break;
	        	case opDelete:
	        		AndroidClient.appendLog("Deleting calendar...");
			        ret.append("\t\t\t<code>"+deleteCalendarWithData(cd)+"</code>\n");
	        		break;
	        }
	        ret.append("\t\t</status>\n");
        }
        return ret.toString();
    }
    
    /**
     * Chooses the calendar id for an event. Order of preference: the calendar whose id equals
     * data.calendarId in the target account or of type com.google; then the first target-account
     * calendar whose title matches data.calendar; then, for the app's own or the local account, a
     * calendar newly created from data.calendar; then the first target-account calendar; and
     * finally 1. It returns 0 only if the calendar query throws.
     */
    private long checkEventCalendar(EventData data){
        long newId = 0;
        long colId = 0;
        long calId = 0;
        Account eventsAccount = getAccountForEvents(context);
		Account outlookAccount = getOutlookAccount(context);
        Cursor managedCursor = null;
        try {
        	// Sort order does not matter here because only the first match of each kind is kept.
        	managedCursor = getCalendars(false);
        } catch (Exception e){
            android.util.Log.e("AndroidClient", "Error: "+e.getMessage());
        	return 0;            
        }

        if (managedCursor.getCount()>0){
	        managedCursor.moveToFirst();
            do {
				// With no target account, only LOCAL-type calendars count as candidates; otherwise
				// the account name and type must both match.
				if (eventsAccount==null && managedCursor.getString(6).equals("LOCAL") || (eventsAccount!=null && managedCursor.getString(5).equals(eventsAccount.name) && managedCursor.getString(6).equals(eventsAccount.type))){
					if (calId == 0){
						calId = managedCursor.getLong(0);
					}
					if (data.calendar != null){
						String title = managedCursor.getString(2);
						// colId keeps the first calendar with an equal title; later ones with the
						// same title are ignored.
						if (data.calendar.title != null && data.calendar.title.equals(title) && colId == 0){
							colId = managedCursor.getLong(0);
						}
					}
					if (data.calendarId == managedCursor.getLong(0)){
						newId = managedCursor.getLong(0);
					}
				}
				// An explicit com.google calendar id is accepted even when it belongs to another
				// account than the target.
				if (data.calendarId == managedCursor.getLong(0) && managedCursor.getString(6).equalsIgnoreCase("com.google")){
					newId = managedCursor.getLong(0);
				}
	        } while (managedCursor.moveToNext());
        }
        managedCursor.close();
        
        // An explicit calendarId match wins over every other choice.
        if (newId != 0){
        	return newId;
        }
        
        // Creating a missing calendar is attempted only where createCalendarWithData can insert
        // one: the local account or the app's own account.
        if (eventsAccount == null || eventsAccount.equals(outlookAccount)){
            if (colId != 0){
            	return colId;
            } else if (data.calendar != null){ //Пытаемся создать календарь
            	int res;
            	// For the app's own account the new id comes back through data.calendar.id; a
            	// non-positive id leaves newId at 0, and 1 is returned.
            	res = createCalendarWithData(data.calendar);
            	if (res == 0){
            		newId = data.calendar.id;
            	}
                if (newId != 0){
                	return newId;
                }
                return 1;
            }
        } else {
            if (colId != 0){
            	return colId;
            }
        }
        
    	// The first target-account calendar serves as the default when no title match exists and
    	// nothing was created.
    	if (calId != 0){
    		return calId;
    	}
    	return 1;
    }
    
    /**
     * Inserts the event and its reminders, attendees and extended properties, sets data.id and
     * data.hashCode, and returns 0. It returns -1 when no calendar is found or any step throws. If
     * a child insert fails after the event row is written, data.id stays set.
     */
    private int createEventWithData(EventData data) {
		android.util.Log.i("AndroidClient", "Creating event with data...");
    	try {
            ContentValues values = new ContentValues();
            
            // Checked first because the chosen calendar decides the account used for every
            // sync-adapter URI below.
            long calId = checkEventCalendar(data);
            if (calId <= 0){
            	return -1;
            }
            values.put("calendar_id", calId);
            Uri calendarUri;
        	Cursor cur;
			String accType = "LOCAL";
			String accName = "local";
			final String[] EVENT_PROJECTION = new String[] {
		        MyCalendarContract.Calendars.ACCOUNT_TYPE,
		        MyCalendarContract.Calendars.ACCOUNT_NAME
			};
			// The events are written as the owning calendar's account. If the calendar row is
			// missing, the LOCAL/local defaults remain.
			cur = context.getContentResolver().query(ContentUris.withAppendedId(MyCalendarContract.Calendars.CONTENT_URI, calId), EVENT_PROJECTION, null, null, null);
			if (cur.getCount() >= 1){
				cur.moveToFirst();
				accType = cur.getString(0);
				accName = cur.getString(1);
			}
			cur.close();
    		android.util.Log.i("AndroidClient", "accType: "+accType);
    		android.util.Log.i("AndroidClient", "accName: "+accName);
    		calendarUri = addCallerIsSyncAdapterParameter(MyCalendarContract.Events.CONTENT_URI, accType, accName);
            values.put("title", data.title);
            if (data.allDay){
                values.put("allDay", 1);
            }
            // Time zone rule: an empty zone on a timed event uses the device default. All-day
            // events, and zones that resolve to "UTC", are stored as "GMT". Other names pass
            // through TimeZone.getTimeZone, which maps unknown ids to "GMT", so "Europe/Berlin" is
            // kept and an unknown name becomes "GMT".
            if (data.eventTimezone.length() == 0 && !data.allDay){
                values.put("eventTimezone", java.util.TimeZone.getDefault().getID());
            } else {
            	if (!java.util.TimeZone.getTimeZone(data.eventTimezone).getID().equals("UTC") && !data.allDay){
            		values.put("eventTimezone",java.util.TimeZone.getTimeZone(data.eventTimezone).getID());
            	} else {
            		values.put("eventTimezone","GMT");
            	}
            }
            values.put("dtstart", data.starts);
            // Single events store dtend with an end time zone. Recurring events store rrule and a
            // duration instead, as the calendar provider expects for repeating rows.
            if (data.rrule == null || data.rrule.length() <= 0){
	            if (data.eventEndTimezone.length() == 0 && !data.allDay){
	            	values.put(MyCalendarContract.Events.EVENT_END_TIMEZONE, java.util.TimeZone.getDefault().getID());
	            } else {
	            	if (!java.util.TimeZone.getTimeZone(data.eventEndTimezone).getID().equals("UTC") && !data.allDay){
	            		values.put(MyCalendarContract.Events.EVENT_END_TIMEZONE,java.util.TimeZone.getTimeZone(data.eventEndTimezone).getID());
	            	} else {
	            		values.put(MyCalendarContract.Events.EVENT_END_TIMEZONE,"GMT");
	            	}
	            }
            	values.put("dtend", data.ends);
            } else {
            	// The duration is the incoming end minus start; for example 5400000 ms for a
            	// 90-minute occurrence.
            	Duration duration = new Duration();
            	duration.setMillis(data.ends - data.starts);
                values.put("duration", duration.toString());
                values.put("rrule", data.rrule);
            }
            if (data.location != null && data.location.length() > 0){
            	values.put("eventLocation", data.location);
            }
            if (data.notes != null && data.notes.length() > 0){
            	values.put("description", data.notes);
            }
            if (data.origId != null && data.origId.length() > 0){
	            values.put(MyCalendarContract.Events.ORIGINAL_ID, data.origId);
	            values.put("originalInstanceTime", data.origTime);
	            if (data.origAllDay){
		            values.put("originalAllDay", 1);
	            }
            }
            values.put(MyCalendarContract.Events.AVAILABILITY, data.availability);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            	values.put(MyCalendarContract.Events.ACCESS_LEVEL, data.accessLevel);
            }
            values.put("eventStatus", data.status);
            // Children are inserted only after this, because they need the new event id.
            Uri result = context.getContentResolver().insert(addCallerIsSyncAdapterParameter(calendarUri, accType, accName), values);
			data.id = ContentUris.parseId(result);

			// One reminder row per alarm, in the order they were parsed.
			for (EventData.AlarmData ad:data.alarms){
        		values.clear();
        		values.put("event_id", data.id);
        		values.put("minutes", ad.minutes);
        		values.put("method", ad.method);
        		context.getContentResolver().insert(addCallerIsSyncAdapterParameter(MyCalendarContract.Reminders.CONTENT_URI, accType, accName), values);
			}

			for (EventData.AttendeeData ad:data.attendees){
        		values.clear();
        		values.put("event_id", data.id);
        		values.put("attendeeEmail", ad.eMail);
        		if (ad.name != null && ad.name.length() > 0){
        			values.put("attendeeName", ad.name);
        		}
        		values.put("attendeeRelationship", ad.relation);
	           	values.put("attendeeStatus", ad.status);
	           	values.put("attendeeType", ad.type);
           		context.getContentResolver().insert(addCallerIsSyncAdapterParameter(MyCalendarContract.Attendees.CONTENT_URI, accType, accName), values);
			}

			for (EventData.ExtPropData expd:data.extProps){
				values.clear();
				values.put("event_id", data.id);
				values.put("name", expd.name);
				values.put("value", expd.value);
				context.getContentResolver().insert(addCallerIsSyncAdapterParameter(MyCalendarContract.ExtendedProperties.CONTENT_URI, accType, accName), values);
			}
			
			// The stored row is read back and hashed with eventXML, so the returned hash equals
			// what a later allEventsXML will report for this event unchanged.
			cur = context.getContentResolver().query(result, null, null, null, null);
			cur.moveToFirst();
			data.hashCode = eventXML(cur, true);
			cur.close();
            	
    	} catch (Exception e){
    		e.printStackTrace();
    		AndroidClient.appendLog(e.toString());
        	StackTraceElement[] elements;
        	
            elements = e.getStackTrace();
        	for (int i = 0;i < elements.length;i++){
        		AndroidClient.appendLog(elements[i].toString());
        	}
        	return -1;
    	}
        
        return 0;
    }
    
	/**
	 * Overwrites every event column from data and replaces all child rows of event data.id, then
	 * recomputes data.hashCode. It returns 0 on success and -1 when no calendar is found or any
	 * step throws; steps done before a failure stay applied.
	 */
	private int updateEventWithData(EventData data) {
    	android.util.Log.i("AndroidClient", "updating event with data...");
    	try {
    		
            ContentValues values = new ContentValues();
            values.put("title", data.title);
            Uri updateUri = MyCalendarContract.Events.CONTENT_URI;
            
            // allDay is always written here, unlike in create, so an event can be switched back to
            // a timed event.
            if (data.allDay){
                values.put("allDay", 1);
            } else {
                values.put("allDay", 0);
            }
            if (data.eventTimezone.length() == 0 && !data.allDay){
                values.put("eventTimezone", java.util.TimeZone.getDefault().getID());
            } else {
            	if (!java.util.TimeZone.getTimeZone(data.eventTimezone).getID().equals("UTC") && !data.allDay){
            		values.put("eventTimezone",java.util.TimeZone.getTimeZone(data.eventTimezone).getID());
            	} else {
            		values.put("eventTimezone","GMT");
            	}
            }
            values.put("dtstart", data.starts);
            // The columns of the other form are set to null so that switching between single and
            // recurring leaves no stale dtend, duration or rrule.
            if (data.rrule == null || data.rrule.length() <= 0){
	            if (data.eventEndTimezone.length() == 0 && !data.allDay){
	            	values.put(MyCalendarContract.Events.EVENT_END_TIMEZONE, java.util.TimeZone.getDefault().getID());
	            } else {
	            	if (!java.util.TimeZone.getTimeZone(data.eventEndTimezone).getID().equals("UTC") && !data.allDay){
	            		values.put(MyCalendarContract.Events.EVENT_END_TIMEZONE,java.util.TimeZone.getTimeZone(data.eventEndTimezone).getID());
	            	} else {
	            		values.put(MyCalendarContract.Events.EVENT_END_TIMEZONE,"GMT");
	            	}
	            }
            	values.put("dtend", data.ends);
	            // Explicit nulls clear the recurrence columns on an event that was recurring
	            // before.
	            values.put("duration", (String)null);
	            values.put("rrule", (String)null);
            } else {
	            // For a recurring event the end time and end zone are cleared and only the
	            // duration remains.
	            values.put(MyCalendarContract.Events.EVENT_END_TIMEZONE, (String)null);
            	values.put("dtend", (String)null);
            	Duration duration = new Duration();
            	duration.setMillis(data.ends - data.starts);
                values.put("duration", duration.toString());
                values.put("rrule", data.rrule);
            }
            // Resolved before the update so that the event can be moved to the calendar chosen
            // now.
            long calId = checkEventCalendar(data);
            if (calId <= 0){
            	return -1;
            }
            values.put("calendar_id", calId);
            // Location and notes are written even when null, which clears any old values.
            values.put("eventLocation", data.location);
            values.put("description", data.notes);
            if (data.origId != null && data.origId.length() > 0){
	            values.put(MyCalendarContract.Events.ORIGINAL_ID, data.origId);
	            values.put("originalInstanceTime", data.origTime);
	            if (data.origAllDay){
		            values.put("originalAllDay", 1);
	            } else {
		            values.put("originalAllDay", 0);
            	}
            } else {
	            // Without an origId, the original-instance columns are cleared so the row no
	            // longer refers to a parent event.
	            values.put(MyCalendarContract.Events.ORIGINAL_ID, (String)null);
	            values.put("originalInstanceTime", (String)null);
	            values.put("originalAllDay", (String)null);
            }
            values.put(MyCalendarContract.Events.AVAILABILITY, data.availability);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	   	values.put(MyCalendarContract.Events.ACCESS_LEVEL, data.accessLevel);
            }
            values.put("eventStatus", data.status);
            updateUri = ContentUris.withAppendedId(updateUri, data.id);
			Cursor cur;
			String accType = "LOCAL";
			String accName = "local";
			final String[] EVENT_PROJECTION = new String[] {
		        MyCalendarContract.Calendars.ACCOUNT_TYPE,
		        MyCalendarContract.Calendars.ACCOUNT_NAME
			};
			cur = context.getContentResolver().query(ContentUris.withAppendedId(MyCalendarContract.Calendars.CONTENT_URI, calId), EVENT_PROJECTION, null, null, null);
			if (cur.getCount() >= 1){
				cur.moveToFirst();
				accType = cur.getString(0);
				accName = cur.getString(1);
			}
			cur.close();
            // Updates through a sync-adapter URI for the calendar's account, as the create helper
            // does.
            context.getContentResolver().update(addCallerIsSyncAdapterParameter(updateUri, accType, accName), values, null, null);

            Uri remindersUri = MyCalendarContract.Reminders.CONTENT_URI;
            // Children are replaced rather than merged: all existing reminders, attendees and
            // properties of the event are deleted, then the incoming ones are inserted.
            context.getContentResolver().delete(remindersUri, "event_id = " + data.id, null);
            for (EventData.AlarmData ad:data.alarms){
        		values.clear();
        		values.put("event_id", data.id);
        		values.put("minutes", ad.minutes);
        		values.put("method", ad.method);
        		context.getContentResolver().insert(addCallerIsSyncAdapterParameter(remindersUri, accType, accName), values);
            }

            Uri attendeesUri = MyCalendarContract.Attendees.CONTENT_URI;
            context.getContentResolver().delete(attendeesUri, "event_id = " + data.id, null);
            for (EventData.AttendeeData ad:data.attendees){
        		values.clear();
        		values.put("event_id", data.id);
        		values.put("attendeeEmail", ad.eMail);
        		if (ad.name != null && ad.name.length() > 0){
        			values.put("attendeeName", ad.name);
        		}
        		values.put("attendeeRelationship", ad.relation);
	           	values.put("attendeeStatus", ad.status);
	           	values.put("attendeeType", ad.type);
           		context.getContentResolver().insert(addCallerIsSyncAdapterParameter(attendeesUri, accType, accName), values);
            }

            // Unlike the reminder and attendee deletes, this delete goes through the sync-adapter
            // URI.
            Uri extPropsUri = addCallerIsSyncAdapterParameter(MyCalendarContract.ExtendedProperties.CONTENT_URI, accType, accName);
            context.getContentResolver().delete(extPropsUri, "event_id = " + data.id, null);
            for (EventData.ExtPropData expd:data.extProps){
           		values.clear();
           		values.put("event_id", data.id);
           		values.put("name", expd.name);
           		values.put("value", expd.value);
           		context.getContentResolver().insert(addCallerIsSyncAdapterParameter(MyCalendarContract.ExtendedProperties.CONTENT_URI, accType, accName), values);
            }
            
            // The row is re-read after all writes so the hash covers the new children as well.
            cur = context.getContentResolver().query(updateUri, null, null, null, null);
            cur.moveToFirst();
            data.hashCode = eventXML(cur, true);
            cur.close();
            
    	} catch (Exception e){
    		AndroidClient.appendLog(e.toString());
        	StackTraceElement[] elements;
        	
            elements = e.getStackTrace();
        	for (int i = 0;i < elements.length;i++){
        		AndroidClient.appendLog(elements[i].toString());
        	}
        	return -1;
    	}
        return 0;
    }
    
    /**
     * Deletes event data.id and returns 0 even when the delete throws; the error is only logged.
     */
    private int deleteEventWithData(EventData data) {
		android.util.Log.i("AndroidClient", "Deleting event with data...");
    	try {
            Uri deleteUri = ContentUris.withAppendedId(MyCalendarContract.Events.CONTENT_URI, data.id);
            context.getContentResolver().delete(deleteUri, null, null);
    	} catch (Exception e){
    		AndroidClient.appendLog(e.toString());
        	StackTraceElement[] elements;
        	
            elements = e.getStackTrace();
        	for (int i = 0;i < elements.length;i++){
        		AndroidClient.appendLog(elements[i].toString());
        	}
    	}
        return 0;
    }
    
    /**
     * Applies each event operation in list order and returns one status fragment per item with its
     * opNum and code. Create also reports the new id, and create and update report the hash of the
     * stored row so the peer can store it for later comparison.
     */
    public String editEvents(ArrayList<EventData> events){
		android.util.Log.i("AndroidClient","Editing events...");
		AndroidClient.appendLog("Editing events...");
        StringBuilder ret = new StringBuilder();
        
        for (EventData ed:events){
	        ret.append("\t\t<status>\n");
	        ret.append("\t\t\t<opNum>"+ed.opNum+"</opNum>\n");
	        AndroidClient.appendLog("Event: "+ed.title);
	        AndroidClient.appendLog("Operation: "+ed.operation.name());
	        // A null operation would throw here, because name() is called on it above and a switch
	        // on a null enum throws.
	        switch(ed.operation){
	        	case opCreate:
	        		AndroidClient.appendLog("Creating event...");
			        ret.append("\t\t\t<code>"+createEventWithData(ed)+"</code>\n");
			        ret.append("\t\t\t<id>"+ed.id+"</id>\n");
			        ret.append("\t\t\t<hashCode>"+ed.hashCode+"</hashCode>\n");
	        		break;
	        	case opUpdate:
	        		AndroidClient.appendLog("Updating event...");
			        ret.append("\t\t\t<code>"+updateEventWithData(ed)+"</code>\n");
			        ret.append("\t\t\t<hashCode>"+ed.hashCode+"</hashCode>\n");
	        		break;
	        	case opDelete:
	        		AndroidClient.appendLog("Deleting event...");
			        ret.append("\t\t\t<code>"+deleteEventWithData(ed)+"</code>\n");
	        		break;
	        }
	        ret.append("\t\t</status>\n");
	    }
        return ret.toString();
    }
}
