package com.priralor.android.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralor.android.pcsync.fragments.PCSyncPreferenceFragment;
import com.priralor.android.pcsync.models.Command;

import java.util.ArrayList;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The command dispatcher of the WiFi sync client: contacts and calendars through ContactsManager
 * and EventsManager, tasks and notes through pcsync's CommandManager.
 */
public class CommandManager {

    /**
     * Ordinals of these enums travel as plain numbers in the XML, the same as pcsync's.
     */
    public enum CommandType {GENERAL,
        ctTransferContacts,
        ctServerQueriesContacts,
        ctEditContacts,
        STATE_CHANGED,
        ctTransferCalendars,
        ctServerQueriesCalendars,
        ctEditCalendars,
        TRANSFER_TASKS,
        SERVER_QUERIES_TASKS,
        EDIT_TASKS,
        TRANSFER_NOTES,
        SERVER_QUERIES_NOTES,
        EDIT_NOTES}

    public enum ServerQueriesCommand {sqRead, sqGetNextPortion, sqReadId}
    public enum EditCommand {ecPerformEditing, ecProcessingStatus}
    public enum TransferCommand {tcFinished, tcNotFinished}
    public enum ChangedCommand {ccDeactivated, ccActivated, ccDone, ccConnectedInfo, ccClientReconnect, ccCancel, ccDisconnect, ccWinInfo}
    public enum Operation {opCreate, opUpdate, opDelete, opNone}

    private Context context = null;
    private ContactsManager contactsManager = null;
    private EventsManager eventsManager = null;
    /** Answers the tasks and notes commands, as it does for the organiser's PC-sync screen. */
    private final com.priralor.android.pcsync.managers.CommandManager tasksAndNotes = new com.priralor.android.pcsync.managers.CommandManager();

    private AndroidClient androidClient;

    public static class DeviceUuidFactory {
        public static UUID getDeviceUuid(Context context) {
            return com.priralor.android.pcsync.models.DeviceUuidFactory.getDeviceUuid(context);
        }
    }

    public void setAndroidClient(AndroidClient androidClient) {
        this.androidClient = androidClient;
    }

    /**
     * Returns the reply XML, or null when the command needs no reply.
     */
    public String processXMLCommand(Context context, String xml) throws Exception {
        String res = null;
        this.context = context;

        Command command = new Command(xml, context);
        androidClient.doCommandReceived(command.type);
        switch (CommandType.values()[command.type]) {
            case STATE_CHANGED:
                ChangedCommand changed = ChangedCommand.values()[command.id];
                if (changed == ChangedCommand.ccDone) {
                    androidClient.disconnect();
                    androidClient.doDone();
                    this.reset();
                } else if (changed == ChangedCommand.ccClientReconnect) {
                    String address = androidClient.getAddress();
                    int port = androidClient.getPort();
                    AndroidClient.setReconnecting(true);
                    androidClient.disconnect();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    androidClient.connect(address, port);
                } else if (changed == ChangedCommand.ccCancel || changed == ChangedCommand.ccDisconnect) {
                    this.reset();
                    if (changed == ChangedCommand.ccDisconnect)
                        androidClient.disconnect();
                } else if (changed == ChangedCommand.ccWinInfo) {
                    SharedPreferences settings = context.getSharedPreferences(PCSyncPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
                    settings.edit().putString(PCSyncPreferenceFragment.PREF_EPIM_WIN_VERSION, command.winVersion).apply();
                    com.priralor.android.pcsync.managers.CommandManager.winVersionNum = command.winVersionNum;
                }
                break;
            case ctServerQueriesContacts:
                res = performContactsQuery(command.id, xml);
                break;
            case ctEditContacts:
                res = processContactsEdit(command.id, xml);
                break;
            case ctServerQueriesCalendars:
                res = performCalendarsQuery(command.id, xml);
                break;
            case ctEditCalendars:
                res = processCalendarsEdit(command.id, xml);
                break;
            case SERVER_QUERIES_TASKS:
            case EDIT_TASKS:
            case SERVER_QUERIES_NOTES:
            case EDIT_NOTES:
                res = tasksAndNotes.processTasksAndNotes(context, command);
                break;
            default:
                break;
        }
        return res;
    }

    private String performContactsQuery(int id, String xml) throws Exception {
        if (contactsManager == null) contactsManager = new ContactsManager(context);
        switch (ServerQueriesCommand.values()[id]) {
            case sqRead:
                contactsManager.idsOnly = false;
                return contactsManager.allGroupsXML(parseList(xml, "contacts", "contact", ContactsManager.ContactData::new));
            case sqGetNextPortion:
                return contactsManager.allContactsXML();
            case sqReadId:
                contactsManager.idsOnly = true;
                return contactsManager.allGroupsXML(null);
            default: return null;
        }
    }

    private String processContactsEdit(int id, String xml) throws Exception {
        if (id != EditCommand.ecPerformEditing.ordinal()) return null;
        if (contactsManager == null) contactsManager = new ContactsManager(context);
        StringBuilder statuses = new StringBuilder();
        ArrayList<ContactsManager.GroupData> groups = parseList(xml, "groups", "group", ContactsManager.GroupData::new);
        if (groups != null) statuses.append(contactsManager.editGroups(groups));
        ArrayList<ContactsManager.ContactData> contacts = parseList(xml, "contacts", "contact", ContactsManager.ContactData::new);
        if (contacts != null) statuses.append(contactsManager.editContacts(contacts));
        return statusesXML(CommandType.ctEditContacts, statuses);
    }

    private String performCalendarsQuery(int id, String xml) throws Exception {
        if (eventsManager == null) eventsManager = new EventsManager(context);
        switch (ServerQueriesCommand.values()[id]) {
            case sqRead:
                eventsManager.idsOnly = false;
                return eventsManager.allCalendarsXML(parseList(xml, "events", "event", EventsManager.EventData::new));
            case sqGetNextPortion:
                return eventsManager.allEventsXML();
            case sqReadId:
                eventsManager.idsOnly = true;
                return eventsManager.allCalendarsXML(null);
            default: return null;
        }
    }

    private String processCalendarsEdit(int id, String xml) throws Exception {
        if (id != EditCommand.ecPerformEditing.ordinal()) return null;
        if (eventsManager == null) eventsManager = new EventsManager(context);
        StringBuilder statuses = new StringBuilder();
        ArrayList<EventsManager.CalendarData> calendars = parseList(xml, "calendars", "calendar", EventsManager.CalendarData::new);
        if (calendars != null) statuses.append(eventsManager.editCalendars(calendars));
        ArrayList<EventsManager.EventData> events = parseList(xml, "events", "event", EventsManager.EventData::new);
        if (events != null) statuses.append(eventsManager.editEvents(events));
        return statusesXML(CommandType.ctEditCalendars, statuses);
    }

    /**
     * The items under command/listName named itemName, each built by its (Node) constructor; null
     * when listName is absent.
     */
    private interface ItemParser<T> {
        T parse(Node node) throws Exception;
    }

    private static <T> ArrayList<T> parseList(String xml, String listName, String itemName, ItemParser<T> parser) throws Exception {
        Element root = Command.loadXMLFromString(xml).getDocumentElement();
        Node list = getChild(root, listName);
        if (list == null) return null;
        ArrayList<T> items = new ArrayList<T>();
        for (Node node = list.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(itemName))
                items.add(parser.parse(node));
        }
        return items;
    }

    private static String statusesXML(CommandType type, CharSequence statuses) {
        StringBuilder builder = new StringBuilder();
        builder.append("<command>\n");
        builder.append("\t<type>").append(type.ordinal()).append("</type>\n");
        builder.append("\t<id>").append(EditCommand.ecProcessingStatus.ordinal()).append("</id>\n");
        builder.append("\t<statuses>\n").append(statuses).append("\t</statuses>\n");
        builder.append("</command>");
        return builder.toString();
    }

    /**
     * The CONNECTED_INFO handshake, in pcsync's format with this client's sync version.
     */
    public String connectedInfo(Context context) {
        return tasksAndNotes.connectedInfo(context, AndroidClient.ANDROID_SYNC_VERSION);
    }

    /**
     * Drops the managers and their paging state, so the next query starts a fresh sync.
     */
    public void reset() {
        if (contactsManager != null) {
            contactsManager.reset();
            contactsManager = null;
        }
        if (eventsManager != null) {
            eventsManager.reset();
            eventsManager = null;
        }
        tasksAndNotes.reset();
    }

    public static Node getChild(Node node, String name) {
        return com.priralor.android.pcsync.managers.CommandManager.getChild(node, name);
    }

    public static String getChildValue(Node node, String name) {
        return com.priralor.android.pcsync.managers.CommandManager.getChildValue(node, name);
    }
}
