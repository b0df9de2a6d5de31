/*
 * Handles commands the PC sends as XML and builds the XML replies the phone sends back.
 * processXMLCommand parses a Command, tells the AndroidClient it arrived, then either acts on a
 * state change (done, reconnect, cancel, disconnect, PC version) or passes task and note queries
 * and edits to a TasksManager or NotesManager created on first use. Those managers keep paging
 * state between commands, so one CommandManager must receive a whole sync, and reset() drops them
 * when a sync is done or cancelled. connectedInfo builds the handshake, and the static helpers
 * escape text and read DOM nodes for parsing, as NotesManager.NoteData does.
 */
package com.priralor.android.pcsync.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralor.android.pcsync.fragments.PCSyncPreferenceFragment;
import com.priralor.android.pcsync.models.AndroidClient;
import com.priralor.android.pcsync.models.Command;
import com.priralor.android.pcsync.models.DeviceUuidFactory;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.openudid.OpenUDID_manager;
import org.w3c.dom.Node;

public class CommandManager {

    public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    public static final String XML_HEADER_2 = "<?xml version=\"1.0\"?>\n";

    /**
     * Commands carry these values as ordinal numbers in their type tag, so the order of the
     * constants is part of the message format: inserting or reordering one changes the numbers
     * both sides must agree on.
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

    /**
     * These are also sent and read by ordinal in the id tag, so their order must match the PC side
     * too.
     */
    public enum ServerQueriesCommand {READ, GET_NEXT_PORTION, READ_ID}
    public enum EditCommand {PERFORM_EDITING, PROCESSING_STATUS}
    public enum TransferCommand {FINISHED, NOT_FINISHED}
    public enum ChangedCommand {DEACTIVATED, ACTIVATED, DONE, CONNECTED_INFO, CLIENT_RECONNECT, CANCEL, DISCONNECT, WIN_INFO}
    public enum Operation {CREATE, UPDATE, DELETE, NONE}

    public static final String datePattern = "yyyy-MM-dd";
    public static final String timePattern = "yyyy-MM-dd HH:mm:ss";

    /**
     * Numeric PC version from the last WIN_INFO command, 0 until one arrives; it is static so
     * NotesManager.editNotes can read it to choose its reply format, and unlike the version string
     * it is not kept across process restarts.
     */
    public static float winVersionNum = 0f;

    /**
     * Replaced on every public entry call; the lazily built managers and getClientID read it, so
     * it must be set before they run.
     */
    private Context context = null;
    private TasksManager taskManager = null;
    private NotesManager notesManager = null;

    private static final String CLIENT_ID = "client_id";

    private AndroidClient androidClient;

    public void setAndroidClient(AndroidClient androidClient) {
        this.androidClient = androidClient;
    }

    /**
     * Returns the reply XML, or null when there is none, which is the case for every STATE_CHANGED
     * command and for edits whose id is not PERFORM_EDITING.
     */
    public String processXMLCommand(Context context, String xml) throws Exception {
        String res = null;
        this.context = context;

        Command command = new Command(xml, context);
        androidClient.doCommandReceived(command.type);
        // The numeric type indexes the enum directly, so a number outside its range throws
        // ArrayIndexOutOfBoundsException out of this method.
        switch (CommandType.values()[command.type]) {
            case STATE_CHANGED:
                // DONE ends the session: the connection is closed, the client is told, then any
                // half-finished paging state is dropped.
                if (ChangedCommand.values()[command.id] == ChangedCommand.DONE) {
                    if (androidClient != null) {
                        androidClient.disconnect();
                        androidClient.doDone();
                    }
                    this.reset();
                } else if (ChangedCommand.values()[command.id] == ChangedCommand.CLIENT_RECONNECT) {
                    if (androidClient != null) {
                        // Address and port are read before disconnecting so the new connection
                        // goes back to the same endpoint.
                        String address = androidClient.getAddress();
                        int port = androidClient.getPort();
                        AndroidClient.setReconnecting(true);
                        androidClient.disconnect();
                        try {
                            // Blocks the calling thread for two seconds between closing and
                            // reopening the connection.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        androidClient.connect(address, port);
                    }
                } else if (ChangedCommand.values()[command.id] == ChangedCommand.CANCEL || ChangedCommand.values()[command.id] == ChangedCommand.DISCONNECT) {
                    // Both CANCEL and DISCONNECT drop paging state, but only DISCONNECT also
                    // closes the connection; after CANCEL the client stays connected for the next
                    // command.
                    this.reset();
                    if (ChangedCommand.values()[command.id] == ChangedCommand.DISCONNECT) {
                        if (androidClient != null)
                            androidClient.disconnect();
                    }
                } else if (ChangedCommand.values()[command.id] == ChangedCommand.WIN_INFO) {
                    SharedPreferences settings = context.getSharedPreferences(PCSyncPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
                    // The version string is saved with apply(), which writes to disk in the
                    // background, while its numeric form only goes to the static field.
                    settings.edit().putString(PCSyncPreferenceFragment.PREF_EPIM_WIN_VERSION, command.winVersion).apply();
                    winVersionNum = command.winVersionNum;
                }
                break;
            case SERVER_QUERIES_TASKS:
                res = performTasksQuery(command);
                break;
            case EDIT_TASKS:
                res = processTasksEdit(command);
                break;
            case SERVER_QUERIES_NOTES:
                res = performNotesQuery(command);
                break;
            case EDIT_NOTES:
                res = processNotesEdit(command);
            default:
                break;
        }

        return res;
    }

    public String connectedInfo(Context context) {
        // Advertises the client's own protocol version, AndroidClient.ANDROID_SYNC_VERSION.
        return connectedInfo(context, AndroidClient.ANDROID_SYNC_VERSION);
    }

    /**
     * The CONNECTED_INFO handshake advertising the given sync protocol version.
     */
    public String connectedInfo(Context context, int syncVersion) {
        SharedPreferences settings = context.getSharedPreferences(PCSyncPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
        // An unset contacts type counts as ePIM, and only then is the empty newContactsType tag
        // added.
        String contactsType = settings.getString(PCSyncPreferenceFragment.PREF_CONTACTS_TYPE, PCSyncPreferenceFragment.SYNC_EPIM_CONTACTS);
        boolean epim = contactsType.equals(PCSyncPreferenceFragment.SYNC_EPIM_CONTACTS);

        // Set before getClientID below, which opens its preferences through this field.
        this.context = context;
        StringBuilder builder = new StringBuilder();
        builder.append("<command>\n");
        builder.append("\t<type>").append(CommandType.STATE_CHANGED.ordinal()).append("</type>\n");
        builder.append("\t<id>").append(ChangedCommand.CONNECTED_INFO.ordinal()).append("</id>\n");
        builder.append("\t<MANUFACTURER>").append(prepareToXML(android.os.Build.MANUFACTURER)).append("</MANUFACTURER>\n");
        builder.append("\t<MODEL>").append(prepareToXML(android.os.Build.MODEL)).append("</MODEL>\n");
        builder.append("\t<VERSION>").append(android.os.Build.VERSION.SDK_INT).append("</VERSION>\n");
        try {
            // If DeviceUuidFactory throws, the OpenUDID value is sent in the same UUID tag
            // instead.
            UUID uuid = DeviceUuidFactory.getDeviceUuid(this.context);
            builder.append("\t<UUID>").append(prepareToXML(uuid.toString())).append("</UUID>\n");
        } catch (Exception e) {
            String openUDID = OpenUDID_manager.getOpenUDID();
            builder.append("\t<UUID>").append(prepareToXML(openUDID)).append("</UUID>\n");
        }
        builder.append("\t<ClientID>").append(getClientID()).append("</ClientID>\n");
        builder.append("\t<syncVersion>").append(syncVersion).append("</syncVersion>\n");
        if (epim) {
            builder.append("\t<newContactsType/>\n");
        }

        Calendar cal = Calendar.getInstance();
        // reset zone offset to GMT
        cal.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
        builder.append("\t<NOW>\n")
                .append("\t\t<year>").append(cal.get(Calendar.YEAR)).append("</year>\n")
                .append("\t\t<month>").append(cal.get(Calendar.MONTH) + 1).append("</month>\n")
                .append("\t\t<day>").append(cal.get(Calendar.DAY_OF_MONTH)).append("</day>\n")
                .append("\t\t<hour>").append(cal.get(Calendar.HOUR_OF_DAY)).append("</hour>\n")
                .append("\t\t<minute>").append(cal.get(Calendar.MINUTE)).append("</minute>\n")
                .append("\t\t<second>").append(cal.get(Calendar.SECOND)).append("</second>\n")
                .append("\t\t<millisecond>").append(cal.get(Calendar.MILLISECOND)).append("</millisecond>\n")
                .append("\t</NOW>\n");

        builder.append("</command>");
        return builder.toString();
    }

    /**
     * Uses its own preferences file named client_id, with -1 meaning no id stored yet; the first
     * call picks a random id and saves it with commit(), which writes synchronously, so every
     * later handshake sends the same id.
     */
    private int getClientID() {
        SharedPreferences settings = context.getSharedPreferences(CLIENT_ID, Context.MODE_PRIVATE);
        int id = settings.getInt(CLIENT_ID, -1);
        if (id == -1) {
            Random r = new Random();
            id = Math.abs(r.nextInt());
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(CLIENT_ID, id);
            editor.commit();
        }
        return id;
    }

    /**
     * Answers a tasks or notes query or edit, keeping the paging state between calls. The WiFi
     * client's CommandManager hands these commands on here. Any other command returns null.
     */
    public String processTasksAndNotes(Context context, Command command) {
        this.context = context;
        switch (CommandType.values()[command.type]) {
            case SERVER_QUERIES_TASKS: return performTasksQuery(command);
            case EDIT_TASKS: return processTasksEdit(command);
            case SERVER_QUERIES_NOTES: return performNotesQuery(command);
            case EDIT_NOTES: return processNotesEdit(command);
            default: return null;
        }
    }

    /**
     * The manager is created once and kept, because GET_NEXT_PORTION continues the paging it began
     * on READ or READ_ID; reset() discards it.
     */
    private String performTasksQuery(Command command) {
        if (taskManager == null) {
            taskManager = new TasksManager(this.context);
        }

        switch (ServerQueriesCommand.values()[command.id]) {
            case READ:
                // command.tasks limits the read to the items the PC listed and may be null.
                return taskManager.allDataXML(command.tasks);
            case GET_NEXT_PORTION:
                return taskManager.nextPortion();
            case READ_ID:
                return taskManager.allIdsXML();
            default: return null;
        }
    }

    private String processTasksEdit(Command command) {
        // A PROCESSING_STATUS or other id is not an edit request, so no reply is built.
        if (command.id != EditCommand.PERFORM_EDITING.ordinal()) return null;

        if (taskManager == null) {
            taskManager = new TasksManager(this.context);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<command>\n");
        builder.append("\t<type>").append(CommandType.EDIT_TASKS.ordinal()).append("</type>\n");
        builder.append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n");
        builder.append("\t<statuses>\n");
        // Category statuses are written before task statuses; either list may be missing, and with
        // both missing the reply holds an empty statuses element.
        if (command.categories != null)
            builder.append(taskManager.editCategories(command.categories));

        if (command.tasks != null)
            builder.append(taskManager.editTasks(command.tasks));

        builder.append("\t</statuses>\n");
        builder.append("</command>");
        return builder.toString();
    }

    /**
     * Works like performTasksQuery: the NotesManager built here keeps its page position until
     * GET_NEXT_PORTION reaches the end or reset() runs.
     */
    private String performNotesQuery(Command command) {
        if (notesManager == null) {
            notesManager = new NotesManager(this.context);
        }

        switch (ServerQueriesCommand.values()[command.id]) {
            case READ:
                return notesManager.allDataXML(command.notes);
            case GET_NEXT_PORTION:
                return notesManager.nextPortion();
            case READ_ID:
                return notesManager.allIdsXML();
            default: return null;
        }
    }

    private String processNotesEdit(Command command) {
        if (command.id != EditCommand.PERFORM_EDITING.ordinal()) return null;

        if (notesManager == null) {
            notesManager = new NotesManager(this.context);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<command>\n");
        builder.append("\t<type>").append(CommandType.EDIT_NOTES.ordinal()).append("</type>\n");
        builder.append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n");
        builder.append("\t<statuses>\n");
        if (command.notes != null)
            builder.append(notesManager.editNotes(command.notes));

        builder.append("\t</statuses>\n");
        builder.append("</command>");
        return builder.toString();
    }

    /**
     * Each manager clears its own sync state and is then dropped, so the next query builds a fresh
     * one from the current context.
     */
    public void reset() {
        if (taskManager != null) {
            taskManager.reset();
            taskManager = null;
        }
        if (notesManager != null) {
            notesManager.reset();
            notesManager = null;
        }
    }

    /*==============================  utils =======================================*/
    public static String prepareToXML(String string) {
        if (string == null) return null;
        // & must be replaced first, or the & of entities made by later replacements would be
        // escaped again. For example, "a<b" gives "a&lt;b". A null input returns null.
        return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").
                replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Joins the values of the direct children in order, so a text node "a" followed by a CDATA
     * node "b" gives "ab"; an element with no children gives an empty string.
     */
    public static String getComplexValue(Node el) {
        String str = "";
        Node node = el.getFirstChild();
        while (node != null) {
            str += node.getNodeValue();
            node = node.getNextSibling();
        }
        return str;
    }

    /**
     * Searches only direct children, by exact name, and returns the first match or null.
     */
    public static Node getChild(Node node, String name) {
        Node child = node.getFirstChild();
        while (child != null) {
            if (name.equals(child.getNodeName()))
                return child;
            child = child.getNextSibling();
        }
        return null;
    }

    public static String getChildValue(Node node, String name) {
        node = getChild(node, name);
        if (node != null) {
            // getTextContent takes the text of every descendant, not only the direct text child.
            return node.getTextContent();
        }
        return null;
    }
}
