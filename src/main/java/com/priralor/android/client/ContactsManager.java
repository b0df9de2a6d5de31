/*
 * Converts contacts and contact groups between XML DOM nodes from a sync peer and the Android
 * contacts provider, in both directions. On import, ContactData and GroupData parse nodes into
 * fields and ready-made ContentValues rows. editContacts and editGroups then create, update or
 * delete provider rows and return <status> fragments. On export, allGroupsXML writes the groups
 * and stores a raw-contact id filter. allContactsXML then pages through raw contacts on a cursor
 * kept between calls until it reports finished, and reset abandons that state. Which account
 * receives new rows and which accounts are skipped on export come from shared preferences, through
 * getAccountForContacts, getAccountsNotForContactsFrom and accountInExcludeList.
 */
package com.priralor.android.client;

import static com.priralor.android.client.AndroidClient.appendLog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.priralor.android.outlooksync.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Instances carry state between calls: an export cursor with its seen-aggregate list and exclude
 * list, and a target-account cache for an import batch. Every call on one instance shares that
 * state.
 */
public class ContactsManager {

    /**
     * Used for shared preferences, the account manager and resource strings; openPhoto also takes
     * its own resolver from it.
     */
    public Context          context = null;
    /**
     * Resolver taken from the context in the constructor; every query and write outside openPhoto
     * goes through it.
     */
    public ContentResolver  cr = null;
    /**
     * Set by allGroupsXML. When non-null, allContactsXML exports only raw contacts whose _ID
     * equals the id of one of these entries. reset sets it back to null.
     */
    private ArrayList<ContactData> contactIds;
    
    /**
     * Wire-format type labels shared by import and export. Import matches them with
     * equalsIgnoreCase to choose a provider TYPE constant, and any other text becomes TYPE_CUSTOM
     * with that text as LABEL. Export writes them through prepareToXML, so "_$!<Home>!$_" goes out
     * as "_$!&lt;Home&gt;!$_".
     */
    public final static String SPEC_TYPE_LABEL_ANNIVERSARY = "_$!<Anniversary>!$_";
    public final static String SPEC_TYPE_LABEL_ASSISTANT = "_$!<Assistant>!$_";
    public final static String SPEC_TYPE_LABEL_BIRTHDAY = "_$!<Birthday>!$_";
    public final static String SPEC_TYPE_LABEL_BLOG = "_$!<Blog>!$_";
    public final static String SPEC_TYPE_LABEL_CALLBACK = "_$!<Callback>!$_";
    public final static String SPEC_TYPE_LABEL_CAR = "_$!<Car>!$_";
    public final static String SPEC_TYPE_LABEL_COMPANY_MAIN = "_$!<CompanyMain>!$_";
    public final static String SPEC_TYPE_LABEL_FTP = "_$!<FTP>!$_";
    public final static String SPEC_TYPE_LABEL_HOME = "_$!<Home>!$_";
    public final static String SPEC_TYPE_LABEL_HOMEPAGE = "_$!<Homepage>!$_";
    public final static String SPEC_TYPE_LABEL_HOME_FAX = "_$!<HomeFAX>!$_";
    public final static String SPEC_TYPE_LABEL_ISDN = "_$!<ISDN>!$_";
    public final static String SPEC_TYPE_LABEL_MAIN = "_$!<Main>!$_";
    public final static String SPEC_TYPE_LABEL_MMS = "_$!<MMS>!$_";
    public final static String SPEC_TYPE_LABEL_MOBILE = "_$!<Mobile>!$_";
    public final static String SPEC_TYPE_LABEL_OTHER = "_$!<Other>!$_";
    public final static String SPEC_TYPE_LABEL_OTHER_FAX = "_$!<OtherFAX>!$_";
    public final static String SPEC_TYPE_LABEL_PAGER = "_$!<Pager>!$_";
    public final static String SPEC_TYPE_LABEL_PROFILE = "_$!<Profile>!$_";
    public final static String SPEC_TYPE_LABEL_RADIO = "_$!<Radio>!$_";
    public final static String SPEC_TYPE_LABEL_TELEX = "_$!<TELEX>!$_";
    public final static String SPEC_TYPE_LABEL_TTY_TDD = "_$!<TTY>!$_";
    public final static String SPEC_TYPE_LABEL_WORK = "_$!<Work>!$_";
    public final static String SPEC_TYPE_LABEL_WORK_FAX = "_$!<WorkFAX>!$_";
    public final static String SPEC_TYPE_LABEL_WORK_MOBILE = "_$!<WorkMobile>!$_";
    public final static String SPEC_TYPE_LABEL_WORK_PAGER = "_$!<WorkPager>!$_";

    /**
     * One contact as read from XML: scalar name and work fields plus ready-made ContentValues
     * rows. Each row carries MIMETYPE and kind-specific columns but no RAW_CONTACT_ID;
     * createContactWithData and updateContactWithData add that before inserting. The same object
     * then carries id, contactId, contactVersion and hashCode back into the status reply.
     */
    public static class ContactData
    {
        /**
         * Raw contact _ID, or -1 when the XML has no id element; createContactWithData overwrites
         * it with the new row's id.
         */
        public long id;
        /**
         * Aggregate contact id, or -1 when absent. deleteContactWithData uses it only when it is
         * greater than zero.
         */
        public long contactId;
        /**
         * Decimal text of the String.hashCode computed by contactXML(c, true) after create or
         * update, matching what an idsOnly export sends.
         */
        public String hashCode;
        public int contactVersion;
        /**
         * Chosen by index into CommandManager.Operation.values(), so the number in the XML is an
         * enum ordinal.
         */
        public CommandManager.Operation operation;
        /**
         * Echoed in the <status> reply so each result can be matched to its request; stays 0 when
         * absent.
         */
        public int opNum;
        public String firstName;
        public String lastName;
        public String middleName;
        public String prefix;
        public String suffix;
        public String nickname;
        public String firstNamePhonetic;
        public String lastNamePhonetic;
        public String middleNamePhonetic;
        public String organization;
        public String jobTitle;
        public String department;
        public String notes;
        /**
         * Stream over the Base64-decoded thumbnail; it is read fully into one byte array when the
         * photo row is written.
         */
        public InputStream photo;
        /**
         * Row lists are filled in document order and inserted in that order, so the provider sees
         * entries in the order the XML listed them.
         */
        public final ArrayList<ContentValues> eMails = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> postals = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> phones = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> ims = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> urls = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> events = new ArrayList<ContentValues>();
        /**
         * One GroupMembership row per non-zero groupID child of the contact node.
         */
        public final ArrayList<ContentValues> groups = new ArrayList<ContentValues>();

        /**
         * Each known child is looked up by name with CommandManager.getChild, and an absent child
         * leaves its field null. Numeric fields parse the first child's text, so an element that
         * is present but empty or non-numeric throws, which aborts the whole contact.
         */
        public ContactData(final Node contactNode) throws Exception
        {
            Node el;
            final String EMAIL_MIME_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            final String POSTAL_MIME_TYPE = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
            final String PHONE_MIME_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            final String IM_MIME_TYPE = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
            final String WEBSITE_MIME_TYPE = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
            final String EVENT_MIME_TYPE = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;

            // Absent id gives -1, the marker for a contact the device does not know yet.
            el = CommandManager.getChild(contactNode, "id");
            if (el == null) id = -1;
            else id = Long.parseLong(el.getFirstChild().getNodeValue());

            el = CommandManager.getChild(contactNode, "contactId");
            if (el == null) contactId = -1;
            else contactId = Long.parseLong(el.getFirstChild().getNodeValue());

            el = CommandManager.getChild(contactNode, "operation");
            // An index outside the range of Operation values throws ArrayIndexOutOfBoundsException
            // rather than being ignored.
            if (el != null) operation = CommandManager.Operation.values()[Integer.parseInt(el.getFirstChild().getNodeValue())];

            el = CommandManager.getChild(contactNode, "opNum");
            if (el != null) opNum = Integer.parseInt(el.getFirstChild().getNodeValue());

            // getValue joins every child node's value, so text the parser split into several nodes
            // arrives whole. An element that is present but empty yields "" rather than null, and
            // that still counts as present for the insert checks later.
            el = CommandManager.getChild(contactNode, "firstName");
            if (el != null) firstName = getValue(el);

            el = CommandManager.getChild(contactNode, "lastName");
            if (el != null) lastName = getValue(el);

            el = CommandManager.getChild(contactNode, "middleName");
            if (el != null) middleName = getValue(el);

            el = CommandManager.getChild(contactNode, "prefix");
            if (el != null) prefix = getValue(el);

            el = CommandManager.getChild(contactNode, "suffix");
            if (el != null) suffix = getValue(el);

            el = CommandManager.getChild(contactNode, "nickname");
            if (el != null) nickname = getValue(el);

            el = CommandManager.getChild(contactNode, "firstNamePhonetic");
            if (el != null) firstNamePhonetic = getValue(el);

            el = CommandManager.getChild(contactNode, "lastNamePhonetic");
            if (el != null) lastNamePhonetic = getValue(el);

            el = CommandManager.getChild(contactNode, "middleNamePhonetic");
            if (el != null) middleNamePhonetic = getValue(el);

            el = CommandManager.getChild(contactNode, "organization");
            if (el != null) organization = getValue(el);

            el = CommandManager.getChild(contactNode, "jobTitle");
            if (el != null) jobTitle = getValue(el);

            el = CommandManager.getChild(contactNode, "department");
            if (el != null) department = getValue(el);

            // The element is named note here, the same name contactXML writes; GroupData reads
            // notes instead.
            el = CommandManager.getChild(contactNode, "note");
            if (el != null) notes = getValue(el);

            el = CommandManager.getChild(contactNode, "thumbnail");
            // Decoded with Base64.DEFAULT, the same flag contactXML uses when encoding the
            // thumbnail on export.
            if (el != null) photo = new ByteArrayInputStream(Base64.decode(el.getFirstChild().getNodeValue(), Base64.DEFAULT));

            el = CommandManager.getChild(contactNode, "emails");
            if (el != null)
            {
                // Walks every child of the list element and skips non-element nodes such as
                // indentation whitespace; each remaining element becomes one row whatever its tag
                // name.
                for (Node email = el.getFirstChild(); email != null; email = email.getNextSibling())
                {
                    if (email.getNodeType() != Node.ELEMENT_NODE) continue;
                    String eMail = CommandManager.getChildValue(email, "value");
                    String type = CommandManager.getChildValue(email, "type");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, EMAIL_MIME_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Email.DATA, eMail);
                    // Example: type "Personal" matches none of the four labels and falls to the
                    // custom branch. That stores TYPE_CUSTOM with LABEL "Personal", and contactXML
                    // writes it back out as <type>Personal</type>.
                    if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME))
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK))
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER))
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MOBILE))
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
                    else
                    {
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                        values.put(ContactsContract.CommonDataKinds.Email.LABEL, type);
                    }
                    eMails.add(values);
                }
            }

            el = CommandManager.getChild(contactNode, "addresses");
            if (el != null)
            {
                for (Node addr = el.getFirstChild(); addr != null; addr = addr.getNextSibling())
                {
                    // Addresses know three labels; Mobile and the other phone-style labels fall
                    // into the custom branch here.
                    if (addr.getNodeType() != Node.ELEMENT_NODE) continue;
                    String type = CommandManager.getChildValue(addr, "type");
                    String streets = CommandManager.getChildValue(addr, "streets");
                    String city = CommandManager.getChildValue(addr, "city");
                    String state = CommandManager.getChildValue(addr, "state");
                    String zip = CommandManager.getChildValue(addr, "zip");
                    String country = CommandManager.getChildValue(addr, "country");
                    String formatted = CommandManager.getChildValue(addr, "formatted");
                    String poBox = CommandManager.getChildValue(addr, "poBox");
                    String neighborhood = CommandManager.getChildValue(addr, "neighborhood");

                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, POSTAL_MIME_TYPE);
                    if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
                    else
                    {
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, type);
                    }
                    // Every address part is put even when getChildValue gave nothing, so each
                    // postal column is set explicitly in the inserted row.
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, formatted);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, streets);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, poBox);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, zip);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
                    postals.add(values);
                }
            }

            el = CommandManager.getChild(contactNode, "phones");
            if (el != null)
            {
                for (Node phone = el.getFirstChild(); phone != null; phone = phone.getNextSibling())
                {
                    if (phone.getNodeType() != Node.ELEMENT_NODE) continue;
                    String number = CommandManager.getChildValue(phone, "number");
                    String type = CommandManager.getChildValue(phone, "type");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, PHONE_MIME_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    // Each check is an exact case-insensitive match against a distinct label, so
                    // the order of the branches does not change the result.
                    if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MOBILE))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK_FAX))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME_FAX))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_PAGER))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_CALLBACK))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_CAR))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CAR);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_COMPANY_MAIN))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_ISDN))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_ISDN);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MAIN))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER_FAX))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_RADIO))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_RADIO);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_TELEX))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_TELEX);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_TTY_TDD))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK_MOBILE))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK_PAGER))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_ASSISTANT))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MMS))
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MMS);
                    else
                    {
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, type);
                    }
                    phones.add(values);
                }
            }

            el = CommandManager.getChild(contactNode, "IMs");
            if (el != null)
            {
                for (Node im = el.getFirstChild(); im != null; im = im.getNextSibling())
                {
                    if (im.getNodeType() != Node.ELEMENT_NODE) continue;
                    String userName = CommandManager.getChildValue(im, "username");
                    String type = CommandManager.getChildValue(im, "type");
                    String service = CommandManager.getChildValue(im, "service");

                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, IM_MIME_TYPE);
                    // The user name goes into the IM row's DATA column, which contactXML reads
                    // back from DATA1.
                    values.put(ContactsContract.CommonDataKinds.Im.DATA, userName);

                    if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME))
                        values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK))
                        values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_WORK);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER))
                        values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
                    else
                    {
                        values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
                        values.put(ContactsContract.CommonDataKinds.Im.LABEL, type);
                    }

                    // Most services match whole names case-insensitively, but Yahoo, Google and
                    // GMail match by case-sensitive prefix. "Yahoo!", which export writes,
                    // therefore maps back to PROTOCOL_YAHOO, while "yahoo" becomes a custom
                    // protocol.
                    if (service.equalsIgnoreCase("AIM"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);
                    else if (service.equalsIgnoreCase("MSN"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);
                    else if (service.startsWith("Yahoo"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
                    else if (service.startsWith("Google") || service.startsWith("GMail"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
                    else if (service.equalsIgnoreCase("Skype"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
                    else if (service.equalsIgnoreCase("QQ"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
                    else if (service.equalsIgnoreCase("ICQ"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
                    else if (service.equalsIgnoreCase("Jabber"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
                    else if (service.equalsIgnoreCase("NetMeeting"))
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING);
                    else
                    {
                        // The export reads the name back from CUSTOM_PROTOCOL when the protocol
                        // is none of the known ones.
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
                        values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, service);
                    }
                    ims.add(values);
                }
            }

            el = CommandManager.getChild(contactNode, "urls");
            if (el != null)
            {
                for (Node url = el.getFirstChild(); url != null; url = url.getNextSibling())
                {
                    if (url.getNodeType() !=  Node.ELEMENT_NODE) continue;
                    String link = CommandManager.getChildValue(url, "link");
                    String type = CommandManager.getChildValue(url, "type");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, WEBSITE_MIME_TYPE);
                    // The link is stored unchanged; no URL parsing or normalising happens.
                    values.put(ContactsContract.CommonDataKinds.Website.URL, link);

                    if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME))
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK))
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER))
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER);

                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOMEPAGE))
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_BLOG))
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_BLOG);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_PROFILE))
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_FTP))
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_FTP);
                    else
                    {
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
                        values.put(ContactsContract.CommonDataKinds.Website.LABEL, type);
                    }
                    urls.add(values);
                }
            }

            el = CommandManager.getChild(contactNode, "contactEvents");
            if (el != null)
            {
                for (Node event = el.getFirstChild(); event != null; event = event.getNextSibling())
                {
                    if (event.getNodeType() !=  Node.ELEMENT_NODE) continue;
                    String date = CommandManager.getChildValue(event, "value");
                    String type = CommandManager.getChildValue(event, "type");
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE, EVENT_MIME_TYPE);
                    // The date text is stored as START_DATE exactly as received, with no parsing
                    // or format check.
                    values.put(ContactsContract.CommonDataKinds.Event.START_DATE, date);

                    if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_BIRTHDAY))
                        values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_ANNIVERSARY))
                        values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
                    else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER))
                        values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_OTHER);
                    else
                    {
                        values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM);
                        values.put(ContactsContract.CommonDataKinds.Event.LABEL, type);
                    }

                    events.add(values);
                }
            }

            // Memberships are found by scanning direct children named groupID rather than with
            // getChild, because a contact may list several groups.
            Node e = contactNode.getFirstChild();

            while(e != null)
            {
                if (e.getNodeName().equals("groupID"))
                {
                    // A non-numeric groupID throws; a groupID of 0 adds no membership row.
                    long groupId = Long.parseLong(e.getFirstChild().getNodeValue());
                    if (groupId != 0)
                    {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
                        groups.add(values);
                    }
                }
                e = e.getNextSibling();
            }
        }
    }

    /**
     * Unlike ContactData, operation and opNum are required here: a missing element throws and
     * stops the parse of this group.
     */
    public static class GroupData
    {
        /**
         * -1 when absent; createGroupWithData replaces it with the id of the inserted group.
         */
        public long id;
        public CommandManager.Operation operation;
        public int opNum;
        /**
         * Filled from the element named name, which allGroupsXML also writes.
         */
        public String title;
        public String notes;

        public GroupData(final Node groupNode) throws Exception
        {
            Node el;
            el = CommandManager.getChild(groupNode, "id");
            if (el == null) id = -1;
            else id = Long.parseLong(el.getFirstChild().getNodeValue());

            el = CommandManager.getChild(groupNode, "operation");
            if (el == null) throw new Exception("No operation");
            else operation = CommandManager.Operation.values()[Integer.parseInt(el.getFirstChild().getNodeValue())];

            el = CommandManager.getChild(groupNode, "opNum");
            if (el == null) throw new Exception("No opNum");
            else opNum = Integer.parseInt(el.getFirstChild().getNodeValue());

            el = CommandManager.getChild(groupNode, "name");
            if (el != null) title = getValue(el);

            el = CommandManager.getChild(groupNode, "notes");
            if (el != null) notes = getValue(el);
        }
    }

    /**
     * Concatenates the values of all child nodes in order, and returns "" when there are none.
     * Example: two text children "Smith " and "& Co" give "Smith & Co".
     */
    private static String getValue(Node el)
    {
    	Node e = el.getFirstChild();

    	String s = "";
    	while (e != null)
    	{
    		s += e.getNodeValue();
    		e = e.getNextSibling();
    	}
    	return s;
    }

    /**
     * Escapes the five XML special characters, and s must be non-null. & is replaced first so that
     * entities made by the later steps are not escaped again: "a<b" becomes "a&lt;b", whereas
     * replacing & last would give "a&amp;lt;b".
     */
    private String prepareToXML(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Non-deleted groups from every account. allGroupsXML reads the columns by position: 0 id, 1
     * title, 2 notes, 3 system id, 4 account name, 5 account type.
     */
    private Cursor getGroups()
    {
        Uri uri = ContactsContract.Groups.CONTENT_URI;

        String[] columns = new String[] {ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.NOTES,
                ContactsContract.Groups.SYSTEM_ID,
                ContactsContract.Groups.ACCOUNT_NAME,
                ContactsContract.Groups.ACCOUNT_TYPE};

        // DELETED <> 1 leaves out groups flagged for deletion but still present in the table.
        return cr.query(uri,
                columns,
                ContactsContract.Groups.DELETED + " <> 1",
                null,
                null);
    }

    /**
     * Returns raw contacts from all accounts; filtering by account is done later in Java through
     * accountInExcludeList.
     */
    private Cursor getContacts()
    {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;

        String[] columns = new String[] {ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE};

        // Same DELETED filter as getGroups. contactXML and allContactsXML read these columns by
        // position, so their order is fixed.
        return cr.query(uri,
                columns,
                ContactsContract.RawContacts.DELETED + " <> 1",
                null,
                null);
    }

    /**
     * Exclude list for exports, loaded on first use from preferences. It is set back to null when
     * a contact export finishes or on reset, so the next transfer rereads it.
     */
    List<Account> accountsNotFor = null;
    /**
     * Non-null while a contact export is in progress; its position marks where the next
     * allContactsXML call resumes.
     */
    private Cursor contactsCursor = null;
    /**
     * Aggregate contact ids already sent in this export, so raw contacts joined into one aggregate
     * produce a single entry. The first pass also uses it to count.
     */
    private final ArrayList<Long> addedIDs = new ArrayList<Long>();

    public ContactsManager(Context context)
    {
        this.context = context;
        cr = context.getContentResolver();
    }

    /**
     * When true, allContactsXML sends only id, contactId, hash and version for each contact
     * instead of its full data.
     */
    public Boolean idsOnly = false;

   
    /**
     * Name of the private SharedPreferences file that holds the account choices read below.
     */
    public static final String EPIM_PREFS = "epim_prefs";

    /**
     * Cached name and type of the device's default account as found by getLocalAccount. The value
     * "none" marks it unknown and makes getLocalAccount probe again.
     */
    public static final String CONTACTS_LOCAL_NAME = "contacts_local_name";
    public static final String CONTACTS_LOCAL_TYPE = "contacts_local_type";
    /**
     * Account that new contacts and groups are written to. An empty name selects the app's own
     * account and the name "phone" selects no account at all.
     */
    public static final String CONTACTS_TO_NAME = "contacts_to_name";
    public static final String CONTACTS_TO_TYPE = "contacts_to_type";
    /**
     * Accounts whose contacts are left out of exports, stored as two lists joined with "||". Entry
     * i of the names pairs with entry i of the types, and the pair phone/phone stands for contacts
     * with no account.
     */
    public static final String CONTACTS_NOT_FROM_NAMES = "contacts_not_from_names";
    public static final String CONTACTS_NOT_FROM_TYPES = "contacts_not_from_types";

   

    /**
     * Adds CALLER_IS_SYNCADAPTER=true plus the account type and name, so the provider treats the
     * write as one made by that account's sync adapter. A null type or name is left out of the
     * query string.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri, String accType, String accName)
    {
        Uri.Builder b = uri.buildUpon();
        b = b.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
        if (accType != null) b = b.appendQueryParameter(RawContacts.ACCOUNT_TYPE, accType);
        if (accName != null) b = b.appendQueryParameter(RawContacts.ACCOUNT_NAME, accName);
        return b.build();
    }

    /**
     * Returns the first account of the app's own type. If none exists, it creates one named after
     * the app_name string and marks it syncable for contacts with automatic sync, so the first
     * call can add an account to the device.
     */
    public static Account getOutlookAccount(Context context)
    {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();

        for (int i = 0; i < accounts.length; i++)
        {
            if (!accounts[i].type.equals("com.priralor.android.outlooksync")) continue;
            Log.i("TAG", "Account contacts: " + accounts[i]);
            return accounts[i];
        }

        Log.i("TAG", "Creating Account");
        Account account = new Account(context.getString(R.string.app_name), "com.priralor.android.outlooksync");
        manager.addAccountExplicitly(account, "password", null);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        return account;
    }

    /**
     * Resolves the write target from preferences. Example: a saved Google account that is no
     * longer on the device is cleared, then the loop picks the first Google account, else the
     * first Exchange account, else the app's account. A saved name of "phone" returns null, which
     * means rows are created without an account.
     */
    public static Account getAccountForContacts(Context context)
    {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        Account account = null;
        SharedPreferences prefs = context.getSharedPreferences(EPIM_PREFS, Context.MODE_PRIVATE);

        String contactsToName = prefs.getString(CONTACTS_TO_NAME, "");
        String contactsToType = prefs.getString(CONTACTS_TO_TYPE, "");

        // With no saved name, the Google and Exchange fallbacks are skipped and the app's account
        // is used directly; the fallbacks apply only to a saved account that is missing.
        if (contactsToName.equals(""))
        {
            account = getOutlookAccount(context);
            contactsToName = account.name;
            contactsToType = account.type;
            return account;
        }

        // An unknown saved account falls back to Google, then Exchange, then the app's own account
        do
        {
            // Reached on a later pass after the saved account was not found and the name was
            // cleared.
            if (contactsToName.equals(""))
            {
                for (int i = 0; i < accounts.length; i++)
                {
                    if (!accounts[i].type.equals("com.google")) continue;
                    account = accounts[i];
                    contactsToName = accounts[i].name;
                    contactsToType = "com.google";
                    break;
                }
                if (contactsToName.equals(""))
                {
                    for (int i = 0; i < accounts.length; i++)
                    {
                        if (!accounts[i].type.equals("com.android.exchange")) continue;
                        account = accounts[i];
                        contactsToName = accounts[i].name;
                        contactsToType = "com.android.exchange";
                        break;
                    }
                }
                if (contactsToName.equals(""))
                {
                    account = getOutlookAccount(context);
                    contactsToName = account.name;
                    contactsToType = "com.priralor.android.outlooksync";
                }
                // A fallback was found, so continue goes to the loop test, which now fails and
                // ends the loop with account set.
                if (!contactsToName.equals("")) continue;
            }
            else if (!contactsToName.equals("phone"))
            {
                // Both name and type must match exactly for the saved account to be accepted.
                for (int i = 0; i < accounts.length; i++)
                {
                    if (!accounts[i].name.equals(contactsToName) || !accounts[i].type.equals(contactsToType)) continue;
                    account = accounts[i];
                    break;
                }
                // No match, so the name and type are cleared and the loop runs again through the
                // fallback branch.
                if (account == null)
                {
                    contactsToName = "";
                    contactsToType = "";
                }
                continue;
            }
            // Only the name "phone" reaches this point; a null account makes callers create rows
            // with no account columns.
            account = null;
            contactsToName = null;
            contactsToType = null;
        } while (contactsToName == "");

        Log.i("TAG", "Account contacts: " + account);
        return account;
    }

    /**
     * Builds the exclude list from preferences. The write-target account is never added, so
     * contacts written there are always exported. A null entry stands for the phone/phone pair.
     */
    public static List<Account> getAccountsNotForContactsFrom(Context context)
    {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        List<Account> accountsList = new ArrayList<Account>();

        Account account = getAccountForContacts(context);
        SharedPreferences prefs = context.getSharedPreferences(EPIM_PREFS, Context.MODE_PRIVATE);

        String contactsNotFromNames = prefs.getString(CONTACTS_NOT_FROM_NAMES, "");
        String contactsNotFromTypes = prefs.getString(CONTACTS_NOT_FROM_TYPES, "");
        // The argument is a regular expression, so "\\|\\|" splits on a literal "||". Example:
        // "a||b" gives ["a","b"], and an empty preference gives an empty array.
        String[] names = TextUtils.split(contactsNotFromNames, "\\|\\|");
        String[] types = TextUtils.split(contactsNotFromTypes, "\\|\\|");

        // The phone/phone pair is honoured only when there is a target account; if the target is
        // itself "phone", no null entry is added. The types list must have at least as many
        // entries as the names list.
        if (account != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equalsIgnoreCase("phone") && types[i].equalsIgnoreCase("phone"))
                {
                    accountsList.add(null);
                    break;
                }
            }
        }

        for (int i = 0; i < accounts.length; i++)
        {
            // Account.equals compares name and type; with a null target nothing is skipped here.
            if (accounts[i].equals(account)) continue;
            for (int k = 0; k < names.length; k++)
            {
                // This lookup matches name and type exactly and case-sensitively, unlike the
                // case-insensitive check in accountInExcludeList.
                if (!accounts[i].name.equals(names[k]) || !accounts[i].type.equals(types[k])) continue;
                accountsList.add(accounts[i]);
                break;
            }
        }

        return accountsList;
    }

    /**
     * Inserts the group into the target account, which is looked up once per editGroups batch
     * through accFound. The new id is stored in gData.id for the reply, and the method returns 0
     * when the insert completes.
     */
    private int createGroupWithData(GroupData gData)
    {
        Log.i("AndroidClient", "Creating group with data...");
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        ContentValues values = new ContentValues();
        
        values.put(Groups.TITLE, gData.title);
        values.put(Groups.NOTES, gData.notes);
        
        if (!accFound)
        {
            useAcc = getAccountForContacts(context);
            accFound = true;
        }

        if (useAcc != null)
        {
            String accountType = useAcc.type;
            String accountName = useAcc.name;
            values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
            values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
            // With a target account the insert goes through the sync-adapter URI naming that
            // account.
            uri = addCallerIsSyncAdapterParameter(uri, accountType, accountName);
        }
        // The new group is marked visible.
        values.put(ContactsContract.Groups.GROUP_VISIBLE, true);

        uri = cr.insert(uri, values);
        // The id is the last path segment of the URI that insert returned.
        gData.id = ContentUris.parseId(uri);
        return 0;
    }

    /**
     * Only title and notes are rewritten; the group keeps its account and other columns.
     */
    private int updateGroupWithData(GroupData gData)
    {
        Log.i("AndroidClient", "Updating group with data...");
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, gData.title);
        values.put(Groups.NOTES, gData.notes);
        Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, gData.id);
        cr.update(uri, values, null, null);
        return 0;
    }

    /**
     * Deletes the one group row named by gData.id; its member contacts are not touched here.
     */
    private int deleteGroupWithData(GroupData gData)
    {
        Log.i("AndroidClient", "Deleting group with data...");
        Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, gData.id);
        cr.delete(uri, null, null);
        return 0;
    }

    /**
     * Target-account cache for one import batch. editGroups and editContacts clear it so
     * preference changes take effect on the next batch. accFound true with useAcc null means rows
     * are written without an account.
     */
    private boolean accFound = false;
    private Account useAcc = null;

    /**
     * Produces one <status> element per item, in input order, with opNum echoed and the helper's
     * code. Create adds the new id. The result is a fragment with no enclosing command element,
     * and an exception from the provider propagates out.
     */
    public String editGroups(final ArrayList<GroupData> data)
    {
        Log.i("AndroidClient", "Editing groups...");
        useAcc = null;
        accFound = false;
        StringBuilder xml = new StringBuilder();

        for (final GroupData gData : data)
        {
            xml.append("\t\t<status>\n");
            xml.append("\t\t\t<opNum>" + gData.opNum + "</opNum>\n");
            switch (gData.operation)
            {
                case opCreate:
                    xml.append("\t\t\t<code>" + createGroupWithData(gData) + "</code>\n");
                    xml.append("\t\t\t<id>" + gData.id + "</id>\n");
                    break;
                case opUpdate:
                    xml.append("\t\t\t<code>" + updateGroupWithData(gData) + "</code>\n");
                    break;
                case opDelete:
                    xml.append("\t\t\t<code>" + deleteGroupWithData(gData) + "</code>\n");
                    break;
            }
            xml.append("\t\t</status>\n");
        }
        return xml.toString();
    }

    /**
     * Finds the device's default account by inserting a temporary raw contact with no account,
     * reading the account the provider gave it, then deleting it. The result is saved in
     * preferences, and any failure or empty type stores "none" and returns null.
     */
    public static Account getLocalAccount(Context context)
    {
        Account localAcc = null;
        ContentResolver cr = context.getContentResolver();
        SharedPreferences prefs = context.getSharedPreferences(EPIM_PREFS, Context.MODE_PRIVATE);

        String accountName = prefs.getString(CONTACTS_LOCAL_NAME, "");
        String accountType = prefs.getString(CONTACTS_LOCAL_TYPE, "");

        if (accountType.length() == 0 || accountType.equals("none"))
        {
            Uri localUri = null;
            ContentValues localValues = new ContentValues();
            localUri = ContactsContract.RawContacts.CONTENT_URI;
            // Aggregation is disabled so the temporary row is not joined with existing contacts
            // while it exists.
            localValues.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
            try
            {
                localUri = cr.insert(localUri, localValues);
                Cursor localCont = null;
                String[] columns = new String[] { ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE };
                try
                {
                    try
                    {
                        localCont = cr.query(localUri, columns, null, null, null);
                        localCont.moveToFirst();
                        accountName = localCont.getString(0);
                        accountType = localCont.getString(1);
                    }
                    finally
                    {
                        localCont.close();
                    }
                }
                finally
                {
                    // The temporary raw contact only serves to learn the default account
                    cr.delete(localUri, null, null);
                }
                // Throwing here sends an empty type down the same "none" path as a failed insert
                // or query.
                if (accountType.length() == 0) throw new Exception();
            }
            catch (Exception e)
            {
                accountName = "none";
                accountType = "none";
            }
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(CONTACTS_LOCAL_NAME, accountName);
            prefsEditor.putString(CONTACTS_LOCAL_TYPE, accountType);
            prefsEditor.commit();
        }
        // "none" from preferences or from a failed probe both give null, meaning there is no local
        // account.
        if (accountType.equals("none")) localAcc = null;
        else localAcc = new Account(accountName, accountType);
        return localAcc;
    }

    /**
     * Starts as a ("none","none") marker so the first accountInExcludeList call resolves it. After
     * that it holds the real account or null, and null is never probed again.
     */
    private Account localAcc = new Account("none", "none");

    /**
     * Returns true when a row's account should be left out of an export. First, any account whose
     * type is not Google, Exchange, the app's, one of two local types or the device's local
     * account is excluded outright, while a null name or type passes. Then the list applies: a
     * named entry matches case-insensitively, and a null entry excludes no-account rows and local
     * ones.
     */
    public boolean accountInExcludeList(String name, String type, List<Account> list)
    {
        if (localAcc != null && localAcc.type.equals("none")) localAcc = getLocalAccount(context);
        if (!(name == null || type == null || type.equals("com.google") || type.equals("com.android.exchange")
                || type.equals("com.priralor.android.outlooksync") || type.equals("com.sonyericsson.localcontacts")
                || type.equals("LOCAL") || localAcc != null && type.equals(localAcc.type) && name.equals(localAcc.name))) return true;

        // Example: name null, type null with a list containing null gives true. "a@x"/"com.google"
        // with an empty list gives false, so that contact is exported.
        for (Account account : list)
        {
            if (account != null)
            {
                if (account.name.equalsIgnoreCase(name) && account.type.equalsIgnoreCase(type)) return true;
            }
            else
            {
                if (name == null || type == null) return true;
                if (type.equalsIgnoreCase("com.sonyericsson.localcontacts")) return true;
                if (type.equalsIgnoreCase("LOCAL")) return true;
                if (localAcc != null && type.equals(localAcc.type) && name.equals(localAcc.name)) return true;
            }
        }
        return false;
    }    

    /**
     * Reads the photo blob of the aggregate contact from its Contacts.Photo directory. Returns
     * null when the query gives no cursor, no row, or a null blob.
     */
    public byte[] openPhoto(long contactId)
    {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = this.context.getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) return null;
        try
        {
            if (cursor.moveToFirst())
            {
                byte[] data = cursor.getBlob(0);
                if (data != null) return data;
            }
        }
        finally
        {
            cursor.close();
        }
        return null;
    }

    /**
     * Opens a transfer by storing ids as the raw-contact filter for allContactsXML and writing
     * every non-excluded group. The closing <id> is FINISHED only for an empty non-null ids list,
     * which also calls reset. A null or non-empty list gives NOT_FINISHED.
     */
    public String allGroupsXML(ArrayList<ContactData> ids)
    {
        contactIds = ids;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

        xml.append("<command>\n");
        xml.append("\t<type>" + CommandManager.CommandType.ctTransferContacts.ordinal() + "</type>\n");
        
        // Loaded once and reused by the following allContactsXML calls until that export finishes
        // or reset runs.
        if (accountsNotFor == null) accountsNotFor = getAccountsNotForContactsFrom(context);

        Cursor cur = getGroups();

        // With no group rows, no <groups> element is written at all.
        if (cur.getCount() > 0)
        {
            xml.append("\t<groups>\n");
            // moveToFirst before the do-while is needed because the loop body reads the current
            // row before the first moveToNext.
            cur.moveToFirst();
            do
            {
                String accName = cur.getString(4);
                String accType = cur.getString(5);
                Log.i("AAA", "Acc Name: " + accName);
                Log.i("AAA", "Acc Type: " + accType);
                // Account name and type come from columns 4 and 5, the last two in getGroups'
                // column list.
                if (!accountInExcludeList(accName, accType, accountsNotFor))
                {
                    xml.append("\t\t<group>\n");
                    long id = cur.getLong(0);
                    xml.append("\t\t\t<id>" + id + "</id>\n");
                    String name = cur.getString(1);
                    appendLog("Adding... (Group: "+name+")");
                    xml.append("\t\t\t<name>" + prepareToXML(name) + "</name>\n");

                    String notes = cur.getString(2);
                    if (notes != null)
                        xml.append("\t\t\t<notes>" + prepareToXML(notes) + "</notes>\n");

                    // Written only when the provider has a system id for the group.
                    String systemID = cur.getString(3);
                    if (systemID != null)
                        xml.append("\t\t\t<systemId>" + prepareToXML(systemID) + "</systemId>\n");

                    if (accName != null)
                        xml.append("\t\t\t<accountName>" + prepareToXML(accName) + "</accountName>\n");

                    if (accType != null)
                        xml.append("\t\t\t<accountType>" + prepareToXML(accType) + "</accountType>\n");

                    xml.append("\t\t</group>\n");
                }
            }
            while (cur.moveToNext());
            xml.append("\t</groups>\n");
        }
        cur.close();

        // A null ids list means all contacts are wanted, so it is treated like a non-empty one.
        if (ids == null || ids.size() != 0)
        {
            xml.append("\t<id>");
            xml.append(com.priralor.android.pcsync.managers.CommandManager.TransferCommand.NOT_FINISHED.ordinal());
            xml.append("</id>\n");
        }
        else
        {
            // Clears contactsCursor, accountsNotFor and contactIds before FINISHED is reported.
            reset();
            xml.append("\t<id>");
            xml.append(com.priralor.android.pcsync.managers.CommandManager.TransferCommand.FINISHED.ordinal());
            xml.append("</id>\n");
        }

        xml.append("</command>");
        appendLog("Success...");

        return xml.toString();
    }

    /**
     * Builds one <contact> element for the raw contact at the cursor's current row, reading
     * columns 0 to 5 in getContacts' order. Scalar fields go straight into xml, and list kinds are
     * collected in their own builders and appended after the rows are read. The hash is
     * String.hashCode of the whole text up to that point, so any change in an exported field, the
     * account, ids or photo changes it.
     */
    private String contactXML(Cursor curs, boolean hashCodeOnly)
    {
        final String EMAIL_MIME_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        final String ADDRESS_MIME_TYPE = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;

        // Column 3 is the aggregate id; it is used for both the <contactId> element and the photo
        // lookup.
        Long conId = curs.getLong(3);
        String accName = curs.getString(4);
        String accType = curs.getString(5);
        int contactVersion = curs.getInt(2);
        
        StringBuilder xml = new StringBuilder();
        xml.append("\t\t<contact>\n");

        long id = curs.getLong(0);
        appendLog("ID: " + id);
        xml.append("\t\t\t<id>" + id + "</id>\n");

        appendLog("ContactID: " + conId);
        xml.append("\t\t\t<contactId>" + conId + "</contactId>\n");

        if (accName != null)
            xml.append("\t\t\t<accountName>" + prepareToXML(accName) + "</accountName>\n");

        if (accType != null)
            xml.append("\t\t\t<accountType>" + prepareToXML(accType) + "</accountType>\n");
        
        byte[] photoBytes = null;
        // The photo is looked up by the aggregate id conId, not by the raw contact id.
        photoBytes = openPhoto(conId);
        
        if (photoBytes != null)
        	xml.append("\t\t\t<thumbnail>" + Base64.encodeToString(photoBytes, Base64.DEFAULT) + "</thumbnail>\n");

        String name = curs.getString(1);
        appendLog("Title: " + name);
        // The display name is written as <title>; ContactData does not read a title element on
        // import.
        if (name != null && name.length() > 0)
            xml.append("\t\t\t<title>" + prepareToXML(name) + "</title>\n");

        // The entity directory of a raw contact returns one row per data item, joined with the raw
        // contact's own columns.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        Uri entityUri = Uri.withAppendedPath(contactUri, Entity.CONTENT_DIRECTORY);

        StringBuilder organization = null;
        StringBuilder emailXML = null;
        StringBuilder postalXML = null;
        StringBuilder phoneXML = null;
        StringBuilder imXML = null;
        StringBuilder urlXML = null;
        StringBuilder eventXML = null;

        appendLog("Getting fields cursor...");
        // Cursor positions map as 0 SOURCE_ID, 1 DATA_ID, 2 MIMETYPE, then 3 to 14 as DATA1 to
        // DATA12, and 15 DATA_VERSION. So position n from 3 up is DATA(n-2); for example 4 is
        // DATA2, the TYPE column of most kinds, and 5 is DATA3, their LABEL.
        Cursor cursor = cr.query(entityUri, new String[] {
            RawContacts.SOURCE_ID,
            Entity.DATA_ID,
            Entity.MIMETYPE,
            Entity.DATA1,
            Entity.DATA2,
            Entity.DATA3,
            Entity.DATA4,
            Entity.DATA5,
            Entity.DATA6,
            Entity.DATA7,
            Entity.DATA8,
            Entity.DATA9,
            Entity.DATA10,
            Entity.DATA11,
            Entity.DATA12,
            Entity.DATA_VERSION},
            null,
            null,
            null);
        appendLog("Done: " + cursor.getCount() + " fields...");
        try
        {
        	String mimeType;
            while (cursor.moveToNext())
            {

                // A raw contact with no data items still yields one row with a null DATA_ID;
                // skipping it keeps that row from being read as a field.
                if (cursor.isNull(1)) continue;

                mimeType = cursor.getString(2);

                appendLog("MIME: " + mimeType);

                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                {
                    // StructuredName columns: DATA2 given, DATA3 family, DATA4 prefix, DATA5
                    // middle, DATA6 suffix, DATA7 phonetic given, DATA8 phonetic middle, DATA9
                    // phonetic family. So nameP[0] is at position 4 and nameS[0], the phonetic
                    // family name, is at position 11.
                    String nameP[] = new String[7];
                    nameP[0] = cursor.getString(4);
                    nameP[1] = cursor.getString(5);
                    nameP[2] = cursor.getString(6);
                    nameP[3] = cursor.getString(7);
                    nameP[4] = cursor.getString(8);
                    nameP[5] = cursor.getString(9);
                    nameP[6] = cursor.getString(10);
                    String nameS[] = new String[4];
                    nameS[0] = cursor.getString(11);

                    // Empty name parts are left out. The order of these tags is part of the hashed
                    // text, so reordering them changes every contact's hash.
                    if (nameP[0] != null && nameP[0].length() > 0)
                        xml.append("\t\t\t<firstName>" + prepareToXML(nameP[0]) + "</firstName>\n");

                    if (nameP[1] != null && nameP[1].length() > 0)
                        xml.append("\t\t\t<lastName>" + prepareToXML(nameP[1]) + "</lastName>\n");

                    if (nameP[3] != null && nameP[3].length() > 0)
                        xml.append("\t\t\t<middleName>" + prepareToXML(nameP[3]) + "</middleName>\n");

                    if (nameP[2] != null && nameP[2].length() > 0)
                        xml.append("\t\t\t<prefix>" + prepareToXML(nameP[2]) + "</prefix>\n");

                    if (nameP[4] != null && nameP[4].length() > 0)
                        xml.append("\t\t\t<suffix>" + prepareToXML(nameP[4]) + "</suffix>\n");

                    if (nameP[5] != null && nameP[5].length() > 0)
                        xml.append("\t\t\t<firstNamePhonetic>" + prepareToXML(nameP[5]) + "</firstNamePhonetic>\n");

                    if (nameS[0] != null && nameS[0].length() > 0)
                        xml.append("\t\t\t<lastNamePhonetic>" + prepareToXML(nameS[0]) + "</lastNamePhonetic>\n");

                    if (nameP[6] != null && nameP[6].length() > 0)
                        xml.append("\t\t\t<middleNamePhonetic>" + prepareToXML(nameP[6]) + "</middleNamePhonetic>\n");
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE))
                {
                    // Only nicknames of TYPE_DEFAULT, the type this class writes on import, are
                    // exported; other nickname types are dropped.
                    if (cursor.getInt(4) == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT)
                    {
                        String nick = cursor.getString(3);
                        if (nick != null && nick.length() > 0)
                            xml.append("\t\t\t<nickname>" + prepareToXML(nick) + "</nickname>\n");
                    }
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
                {
                    // A TYPE_WORK row replaces any earlier organization, and another type is used
                    // only if none has been seen. Example: rows other "A", work "B", other "C"
                    // give "A", then "B" replaces it, and "C" is ignored. Company is DATA1, title
                    // DATA4 and department DATA5.
                    if (cursor.getInt(4) == ContactsContract.CommonDataKinds.Organization.TYPE_WORK || organization == null)
                    {
                        organization = new StringBuilder();
                        String work[] = new String[3];
                        work[0] = cursor.getString(3);
                        work[1] = cursor.getString(6);
                        work[2] = cursor.getString(7);
                        if (work[0] != null && work[0].length() > 0)
                            organization.append("\t\t\t<organization>" + prepareToXML(work[0]) + "</organization>\n");
                        if (work[1] != null && work[1].length() > 0)
                            organization.append("\t\t\t<jobTitle>" + prepareToXML(work[1]) + "</jobTitle>\n");
                        if (work[2] != null && work[2].length() > 0)
                            organization.append("\t\t\t<department>" + prepareToXML(work[2]) + "</department>\n");
                    }
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE))
                {
                    // The note is written where its row appears, so its place among the scalar
                    // elements follows the provider's row order.
                    String note = cursor.getString(3);
                    if (note != null && note.length() > 0)
                    	xml.append("\t\t\t<note>").append(prepareToXML(note)).append("</note>\n");
                }
                else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE))
                {
                    // IM columns: username DATA1 at position 3, type DATA2 at 4, label DATA3 at 5,
                    // protocol DATA5 at 7, custom protocol DATA6 at 8.
                    if (imXML == null) imXML = new StringBuilder();
                    String userName = cursor.getString(3);
                    int type = cursor.getInt(4);
                    int service = cursor.getInt(7);
                    if (userName != null && userName.length() > 0)
                    {
                        imXML.append("\t\t\t\t<IM>\n");
                        // The default branch covers TYPE_CUSTOM and any unknown code: it writes
                        // the label, or the Home label when the label is null.
                        switch (type)
                        {
                            case ContactsContract.CommonDataKinds.Im.TYPE_HOME:
                            	imXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.TYPE_WORK:
                            	imXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK)).append("</type>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.TYPE_OTHER:
                            	imXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_OTHER)).append("</type>\n");
                                break;
                            default:
	                            String label = cursor.getString(5);
	                            if (label != null)
	                            {
	                            	imXML.append("\t\t\t\t\t<type>").append(prepareToXML(label)).append("</type>\n");
	                            }
	                            else
	                            	imXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
	                            break;
                        }
                        // Service names are chosen so the importer maps them back: "Yahoo!" passes
                        // its startsWith("Yahoo") test and "Google" passes startsWith("Google").
                        switch (service)
                        {
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
                            	imXML.append("\t\t\t\t\t<service>AIM</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
                            	imXML.append("\t\t\t\t\t<service>MSN</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
                            	imXML.append("\t\t\t\t\t<service>Yahoo!</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
                            	imXML.append("\t\t\t\t\t<service>Skype</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
                            	imXML.append("\t\t\t\t\t<service>QQ</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                            	imXML.append("\t\t\t\t\t<service>Google</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
                            	imXML.append("\t\t\t\t\t<service>ICQ</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
                            	imXML.append("\t\t\t\t\t<service>Jabber</service>\n");
                                break;
                            case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
                            	imXML.append("\t\t\t\t\t<service>NetMeeting</service>\n");
                                break;
                            default:
	                            // With no custom protocol name, "unknown" is written, which on
	                            // import becomes a custom protocol named "unknown".
	                            String customService = cursor.getString(8);
	                            if (customService != null)
	                            	imXML.append("\t\t\t\t\t<service>").append(prepareToXML(customService)).append("</service>\n");
	                            else
	                            	imXML.append("\t\t\t\t\t<service>unknown</service>\n");
	                            break;	                         
                        }
                        imXML.append("\t\t\t\t\t<username>").append(prepareToXML(userName)).append("</username>\n");
                        imXML.append("\t\t\t\t</IM>\n");
                    }
                }
                else
                {
                    // Phone columns: number DATA1 at position 3, type DATA2 at 4, label DATA3 at
                    // 5. A phone with an empty number is skipped.
                    if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                    {
                        if (phoneXML == null)
                        {
                            appendLog("No phones list builder - creating...");
                            phoneXML = new StringBuilder();
                        }
                        String number = cursor.getString(3);
                        appendLog("Data1 is: " + number);
                        int type = cursor.getInt(4);
                        appendLog("Data2 is: " + type);
                        if (number != null && number.length() > 0)
                        {
                            phoneXML.append("\t\t\t\t<phone>\n");
                            // TYPE_CUSTOM has its own case, using the label or the Mobile label
                            // when it is null. Any other code not listed falls to default and is
                            // sent as Main.
                            switch (type)
                            {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_OTHER_FAX)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME_FAX)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK_FAX)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_OTHER)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_MOBILE)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_PAGER)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_CALLBACK)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_CAR)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_COMPANY_MAIN)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_ISDN)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_MAIN)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_RADIO)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_TELEX)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_TTY_TDD)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK_MOBILE)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK_PAGER)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_ASSISTANT)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_MMS)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                    String label = cursor.getString(5);
                                    appendLog("Data 3: " + label);
                                    if (label != null)
                                    {
                                    	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(label)).append("</type>\n");
                                    }
                                    else 
                                    	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_MOBILE)).append("</type>\n");
                                    break;
                                default:
                                	phoneXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_MAIN)).append("</type>\n");
                                    break;

                            }
                            appendLog("Type added");
                            phoneXML.append("\t\t\t\t\t<number>").append(prepareToXML(number)).append("</number>\n");
                            appendLog("Number added");
                            phoneXML.append("\t\t\t\t</phone>\n");
                            appendLog("XML:\n" + phoneXML.toString());
                        }
                    }
                    else if (mimeType.equals(ADDRESS_MIME_TYPE))
                    {
                        // An address entry is written even when all its parts are empty, unlike
                        // phones, emails, URLs and events, which need a non-empty value.
                        if (postalXML == null)
                        {
                            postalXML = new StringBuilder();
                        }
                        postalXML.append("\t\t\t\t<address>\n");
                        // Postal columns: formatted DATA1, type DATA2, label DATA3, street DATA4,
                        // PO box DATA5, neighborhood DATA6, city DATA7, region DATA8, postcode
                        // DATA9, country DATA10, at positions 3 to 12.
                        String formated = cursor.getString(3);
                        int type = cursor.getInt(4);
                        String label = cursor.getString(5);
                        String streets = cursor.getString(6);
                        String pobox = cursor.getString(7);
                        String neighborhood = cursor.getString(8);
                        String city = cursor.getString(9);
                        String region = cursor.getString(10);
                        String postCode = cursor.getString(11);
                        String country = cursor.getString(12);

                        switch (type)
                        {
                            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                            	postalXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
                                break;
                            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                            	postalXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK)).append("</type>\n");
                                break;
                            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                            	postalXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_OTHER)).append("</type>\n");
                                break;
                            default:
                            	if (label != null)
                            		postalXML.append("\t\t\t\t\t<type>").append(prepareToXML(label)).append("</type>\n");
                            	else postalXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
                                break;
                        }
                        // The tag names match the ones ContactData reads: formatted, streets,
                        // poBox, neighborhood, city, state, zip and country.
                        if (formated != null && formated.length() > 0)
                        	postalXML.append("\t\t\t\t\t<formatted>").append(prepareToXML(formated)).append("</formatted>\n");
                        if (streets != null && streets.length() > 0)
                        	postalXML.append("\t\t\t\t\t<streets>").append(prepareToXML(streets)).append("</streets>\n");
                        if (pobox != null && pobox.length() > 0)
                        	postalXML.append("\t\t\t\t\t<poBox>").append(prepareToXML(pobox)).append("</poBox>\n");
                        if (neighborhood != null && neighborhood.length() > 0)
                        	postalXML.append("\t\t\t\t\t<neighborhood>").append(prepareToXML(neighborhood)).append("</neighborhood>\n");
                        if (city != null && city.length() > 0)
                        	postalXML.append("\t\t\t\t\t<city>").append(prepareToXML(city)).append("</city>\n");
                        if (region != null && region.length() > 0)
                        	postalXML.append("\t\t\t\t\t<state>").append(prepareToXML(region)).append("</state>\n");
                        if (postCode != null && postCode.length() > 0)
                        	postalXML.append("\t\t\t\t\t<zip>").append(prepareToXML(postCode)).append("</zip>\n");
                        if (country != null && country.length() > 0)
                        	postalXML.append("\t\t\t\t\t<country>").append(prepareToXML(country)).append("</country>\n");
                        postalXML.append("\t\t\t\t</address>\n");
                    }
                    else if (mimeType.equals(EMAIL_MIME_TYPE))
                    {
                        // Email columns: address DATA1 at position 3, type DATA2 at 4, label DATA3
                        // at 5; an unknown type with no label is sent as Home.
                        if (emailXML == null)
                        {
                            appendLog("No emails list builder - creating...");
                            emailXML = new StringBuilder();
                        }
                        String value = cursor.getString(3);
                        appendLog("Data1 is: " + value);
                        int type = cursor.getInt(4);
                        appendLog("Data2 is: " + type);
                        if (value != null && value.length() > 0)
                        {
                            emailXML.append("\t\t\t\t<email>\n");
                            switch (type)
                            {
                                case Email.TYPE_HOME:
                                	emailXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
                                    break;
                                case Email.TYPE_WORK:
                                	emailXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK)).append("</type>\n");
                                    break;
                                case Email.TYPE_OTHER:
                                	emailXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_OTHER)).append("</type>\n");
                                    break;
                                case Email.TYPE_MOBILE:
                                	emailXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_MOBILE)).append("</type>\n");
                                    break;
                                default:
	                                String label = cursor.getString(5);
	                                if (label != null)
	                                	emailXML.append("\t\t\t\t\t<type>").append(prepareToXML(label)).append("</type>\n");
	                                else
	                                	emailXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
	                                break;
                            }
                            appendLog("Type added");
                            emailXML.append("\t\t\t\t\t<value>").append(prepareToXML(value)).append("</value>\n");
                            appendLog("Address added");
                            emailXML.append("\t\t\t\t</email>\n");
                            appendLog("XML:\n" + emailXML.toString());
                        }
                    }
                    else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE))
                    {
                        // Website columns follow the same layout; an unknown type with no label is
                        // sent as Homepage.
                        if (urlXML == null)
                        {
                            urlXML = new StringBuilder();
                        }
                        String value = cursor.getString(3);
                        int type = cursor.getInt(4);
                        if (value != null && value.length() > 0)
                        {
                            urlXML.append("\t\t\t\t<url>\n");
                            switch (type)
                            {
                                case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_FTP)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_BLOG)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_PROFILE)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOME)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_WORK)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOMEPAGE)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_OTHER)).append("</type>\n");
                                    break;
                                default:
	                                String label = cursor.getString(5);
	                                if (label != null)
	                                {
	                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(label)).append("</type>\n");
	                                }
	                                else 
	                                	urlXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_HOMEPAGE)).append("</type>\n");
	                                break;
                            }
                            urlXML.append("\t\t\t\t\t<link>").append(prepareToXML(value)).append("</link>\n");
                            urlXML.append("\t\t\t\t</url>\n");
                        }
                    }
                    else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE))
                    {
                        // The event date in DATA1 is sent as stored; an unknown type with no label
                        // is sent as Birthday.
                        if (eventXML == null)
                        {
                            appendLog("No events list builder - creating...");
                            eventXML = new StringBuilder();
                        }
                        String value = cursor.getString(3);
                        appendLog("Data1 is: " + value);
                        int type = cursor.getInt(4);
                        appendLog("Data2 is: " + type);
                        if (value != null && value.length() > 0)
                        {
                            eventXML.append("\t\t\t\t<contactEvent>\n");
                            switch (type)
                            {
                                case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                                	eventXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_BIRTHDAY)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                                	eventXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_ANNIVERSARY)).append("</type>\n");
                                    break;
                                case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                                	eventXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_OTHER)).append("</type>\n");
                                    break;
                                default:
	                                String label = cursor.getString(5);
	                                if (label != null)
	                                {
	                                	eventXML.append("\t\t\t\t\t<type>").append(prepareToXML(label)).append("</type>\n");
	                                }
	                                else
	                                	eventXML.append("\t\t\t\t\t<type>").append(prepareToXML(SPEC_TYPE_LABEL_BIRTHDAY)).append("</type>\n");
	                                break;
                            }
                            appendLog("Type added");
                            eventXML.append("\t\t\t\t\t<value>").append(prepareToXML(value)).append("</value>\n");
                            appendLog("Event added");
                            eventXML.append("\t\t\t\t</contactEvent>\n");
                            appendLog("XML:\n" + eventXML.toString());
                        }
                    }
                    
                    else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE))
                    {
                        // DATA1 of a membership row is the group's row id, the same number the
                        // importer reads from groupID.
                        xml.append("\t\t\t<groupID>" + cursor.getLong(3) + "</groupID>\n");
                    }

                }
                appendLog("Field processed");
            }
            // Appended after all rows, so a contact gets at most one organization block.
            if (organization != null)
            	xml.append(organization.toString());
        }
        catch (Exception e)
        {
            // Any exception while reading rows is logged, and the contact is still emitted with
            // whatever was gathered; its hash then covers that partial text.
            appendLog(e.toString());
        }
        finally
        {
            cursor.close();
            appendLog("Fields cursor closed");
        }
        // List sections are appended in a fixed order of emails, addresses, phones, IMs, URLs and
        // events, and a kind with no rows gets no wrapper element.
        if (emailXML != null)
        {
        	xml.append("\t\t\t<emails>\n");
        	xml.append(emailXML.toString());
        	xml.append("\t\t\t</emails>\n");
        }
        if (postalXML != null)
        {
        	xml.append("\t\t\t<addresses>\n");
        	xml.append(postalXML.toString());
        	xml.append("\t\t\t</addresses>\n");
        }
        if (phoneXML != null)
        {
        	xml.append("\t\t\t<phones>\n");
        	xml.append(phoneXML.toString());
        	xml.append("\t\t\t</phones>\n");
        }
        if (imXML != null)
        {
        	xml.append("\t\t\t<IMs>\n");
        	xml.append(imXML.toString());
        	xml.append("\t\t\t</IMs>\n");
        }
        if (urlXML != null)
        {
        	xml.append("\t\t\t<urls>\n");
        	xml.append(urlXML.toString());
        	xml.append("\t\t\t</urls>\n");
        }
        if (eventXML != null)
        {
        	xml.append("\t\t\t<contactEvents>\n");
        	xml.append(eventXML.toString());
        	xml.append("\t\t\t</contactEvents>\n");
        }

        // Computed before the hashCode and contactVersion tags are added, so a change in the
        // provider's version alone leaves the hash unchanged.
        int hashCode = xml.toString().hashCode();
        // This path returns only the number and leaves out the closing tags; allContactsXML and
        // the create and update methods use it for comparison.
        if (hashCodeOnly) return String.valueOf(hashCode);
		xml.append("\t\t\t<hashCode>" + hashCode + "</hashCode>\n");
		xml.append("\t\t\t<contactVersion>" + contactVersion + "</contactVersion>\n");
		xml.append("\t\t</contact>\n");
		return xml.toString();
    }

    /**
     * Full element including the hash, version and closing tag.
     */
    private String contactXML(Cursor curs)
    {
        return contactXML(curs, false);
    }

    /**
     * Pages a contact export. The first call (no open cursor) opens the cursor, counts distinct
     * aggregates that pass the filters into <count>, rewinds, then emits contacts. A call that
     * reaches the limit stops, leaves the cursor after the last emitted row and reports
     * tcNotFinished. The call that reaches the end closes the cursor and reports tcFinished.
     */
    public String allContactsXML()
    {
        appendLog("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        if (idsOnly) appendLog("Getting contacts info...");
        else appendLog("Getting contacts...");
        Log.i("AndroidClient", "Getting contacts...");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

        xml.append("<command>\n");
        xml.append("\t<type>" + CommandManager.CommandType.ctTransferContacts.ordinal() + "</type>\n");

        // A non-null but empty contactIds list leaves contIds null, which means no id filter is
        // applied.
        List<Long> contIds = null;
        // addedIDs is emptied when a transfer starts, so the one-row-per-aggregate-contact rule
        // holds across all its batches.
        if (contactsCursor == null) addedIDs.clear();
        if (contactIds != null)
        {
        	for (ContactData data : contactIds) 
        	{
        		if (contIds == null) contIds = new ArrayList<Long>(0);
        		contIds.add(data.id);
        	}
        }

        // Kept from allGroupsXML when it already loaded the list; otherwise loaded here.
        if (accountsNotFor == null) accountsNotFor = getAccountsNotForContactsFrom(context);

        if (contactsCursor == null)
        {
            appendLog("Creating cursor...");
            contactsCursor = getContacts();
            Long conId;
            // Counting pass with the same filter and deduplication as the emit pass below.
            if (contactsCursor.moveToFirst())
                do
                {
                    if ((contIds == null || contIds.contains(contactsCursor.getLong(0))) && !accountInExcludeList(contactsCursor.getString(4), contactsCursor.getString(5), accountsNotFor))
                    {
                        conId = contactsCursor.getLong(3);
                        if (!addedIDs.contains(conId)) addedIDs.add(conId);
                    }
                }
                while (contactsCursor.moveToNext());

            // Counts aggregates, not raw rows. Example: rows (r1, contact 7), (r2, contact 7),
            // (r3, contact 9) give a count of 2.
            int count = addedIDs.size();
            appendLog("Created: " + count + " contacts");
            xml.append("\t<count>" + count + "</count>\n");
            contactsCursor.moveToFirst();
            // Cleared after counting so the emit pass starts its deduplication from empty.
            addedIDs.clear();
        }

        // On later calls the cursor sits on the first row not yet examined.
        if (!contactsCursor.isAfterLast())
        {
            Long conId;
            appendLog("Adding contacts to XML...");
            xml.append("\t<contacts>\n");
            int cnt = 0;
            do
            {
                if ((contIds == null || contIds.contains(contactsCursor.getLong(0))) && !accountInExcludeList(contactsCursor.getString(4), contactsCursor.getString(5), accountsNotFor))
                {
                    conId = contactsCursor.getLong(3);
                    // For an aggregate with several raw contacts, only the first raw row in cursor
                    // order is sent.
                    if (!addedIDs.contains(conId))
                    {
                        addedIDs.add(conId);
                        appendLog("Adding contact...");
                        cnt++;
                        if (idsOnly)
                        {
                            xml.append("\t\t<contact>\n");
                            long id = contactsCursor.getLong(0);
                            int contactVersion = contactsCursor.getInt(2);
                            xml.append("\t\t\t<id>" + id + "</id>\n");
                            xml.append("\t\t\t<contactId>" + conId + "</contactId>\n");
                            // The same hash that create and update replies carry, so the peer can
                            // compare values without the full data.
                            xml.append("\t\t\t<hashCode>" + contactXML(contactsCursor, true) + "</hashCode>\n");
                            xml.append("\t\t\t<contactVersion>" + contactVersion + "</contactVersion>\n");
                            xml.append("\t\t</contact>\n");
                        }
                        else xml.append(contactXML(contactsCursor));
                        appendLog("Contact processed");
                        // Contacts are sent in batches of 50; the rest follows on the next call
                        if (cnt >= AndroidClient.MAX_ITEMS_COUNT)
                        {
                            // Moving past the emitted row makes the next call resume after it. If
                            // that row was the last, the next call finds the cursor after the end
                            // and reports finished with no <contacts> element.
                            appendLog("Limit reached - interrupting...");
                            contactsCursor.moveToNext();
                            xml.append("\t</contacts>\n");
                            xml.append("\t<id>" + CommandManager.TransferCommand.tcNotFinished.ordinal() + "</id>\n");
                            xml.append("</command>");
                            appendLog("XML Ready");
                            return xml.toString();
                        }
                    }
                }
            }
            while (contactsCursor.moveToNext());
            xml.append("\t</contacts>\n");
        }

        // Export finished: the cursor and exclude list are dropped. contactIds stays until reset
        // or the next allGroupsXML replaces it.
        appendLog("Transfer ended.");
        contactsCursor.close();
        contactsCursor = null;
        accountsNotFor = null;
        xml.append("\t<id>" + CommandManager.TransferCommand.tcFinished.ordinal() + "</id>\n");
        xml.append("</command>");
        appendLog("XML Ready");

        return xml.toString();
    }

    /**
     * Abandons any export in progress by closing the cursor if it is still open and dropping the
     * exclude list and id filter. The next allContactsXML call starts over with a new count.
     */
    public void reset()
    {
        if (contactsCursor != null)
        {
            if (!contactsCursor.isClosed()) contactsCursor.close();
            contactsCursor = null;
        }
        accountsNotFor = null;
        contactIds = null;
    }

    /**
     * Inserts a raw contact into the batch's target account, through the sync-adapter URI when
     * there is one. It then inserts one data row per field and reads back the aggregate id,
     * version and hash for the reply. Returns 0 when it completes; an exception from the provider
     * propagates to editContacts.
     */
    private int createContactWithData(ContactData contact)
    {
        Log.i("AndroidClient", "Creating contact with data... Opnum: "+ contact.opNum);
        ContentValues values = new ContentValues();

        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
        if (!accFound)
        {
            useAcc = getAccountForContacts(context);
            accFound = true;
        }

        if (useAcc != null)
        {
        	String accountType = useAcc.type;
            String accountName = useAcc.name;
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
            rawContactUri = addCallerIsSyncAdapterParameter(rawContactUri, accountType, accountName);
        }
        // AGGREGATION_MODE_DISABLED tells the provider not to join this raw contact with others.
        values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        Uri result = cr.insert(rawContactUri, values);
        // The new row's id replaces the -1 parsed from the XML and is what the reply reports.
        contact.id = ContentUris.parseId(result);
        values.clear();
        
        // A structured name row is always inserted, even when every name part is null.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.middleName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.prefix);
        values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.suffix);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.firstNamePhonetic);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.lastNamePhonetic);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contact.middleNamePhonetic);

        cr.insert(ContactsContract.Data.CONTENT_URI, values);
        

        // "" from an empty element still counts as present and inserts a nickname row.
        if (contact.nickname != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE,  ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Nickname.NAME, contact.nickname);
            values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        // Written as TYPE_WORK whenever any of the three parts is present; TYPE_WORK is the type
        // contactXML prefers on export.
        if (contact.organization != null || contact.jobTitle != null || contact.department != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.organization);
            values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.jobTitle);
            values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contact.department);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        if (contact.notes != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Note.NOTE, contact.notes);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        // RAW_CONTACT_ID is put into the parsed ContentValues themselves, so the rows in
        // ContactData are changed in place.
        for (ContentValues value : contact.eMails)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.postals)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.phones)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.ims)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.urls)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.events)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }
        
        // Removes any GroupMembership rows already on the new raw contact, so it ends up with
        // exactly the groups listed in the XML.
        cr.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + contact.id + " AND " + ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "\"", null);

        for (ContentValues value : contact.groups)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        if (contact.photo != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            try
            {
                // For a ByteArrayInputStream, available() is the number of bytes left, so one read
                // fills the array. A failure is printed and the contact is kept without a photo.
                byte[] b = new byte[contact.photo.available()];
                contact.photo.read(b);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, b);
                cr.insert(ContactsContract.Data.CONTENT_URI, values);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        // Same order as getContacts so contactXML can read positions 0 to 5; VERSION is repeated
        // at position 6 for the reply.
        String[] columns = new String[]{ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.VERSION};

        // Queries the URI returned by the insert, which names just this raw contact.
        Cursor c = cr.query(result,
                columns,
                null,
                null,
                null);

        c.moveToFirst();
        contact.contactId = c.getLong(3);
        contact.contactVersion = c.getInt(6);
        // The hash is built by re-reading the contact from the provider, so it reflects what was
        // stored rather than the XML received.
        contact.hashCode = contactXML(c, true);
        c.close();

        return 0;
    }

    /**
     * Replaces the contact's data: deletes its rows of twelve known kinds, then inserts rows from
     * ContactData the same way as create. Kinds outside those twelve are kept, and the account and
     * aggregation mode are not touched. Returns -1 when reading back the result fails.
     */
    private int updateContactWithData(ContactData contact)
    {
        Log.i("AndroidClient", "Updating contact with data...");
        // Delete all data fields (if any)
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "\"", null);
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "\"", null);
        // The photo row is deleted even when the update carries no thumbnail, so an update without
        // one leaves the contact with no photo.
        cr.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + contact.id + " AND mimetype = \"" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "\"", null);

        ContentValues values = new ContentValues();
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.middleName);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.prefix);
        values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.suffix);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.firstNamePhonetic);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.lastNamePhonetic);
        values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contact.middleNamePhonetic);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);

        if (contact.nickname != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Nickname.NAME, contact.nickname);
            values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        if (contact.organization != null || contact.jobTitle != null || contact.department != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.organization);
            values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.jobTitle);
            values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contact.department);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        if (contact.notes != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Note.NOTE, contact.notes);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }

        for (ContentValues value : contact.eMails)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.postals)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.phones)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.ims)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.urls)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        for (ContentValues value : contact.events)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        // Memberships were deleted above, so after this the contact belongs exactly to the groups
        // listed in the XML.
        for (ContentValues value : contact.groups)
        {
            value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            cr.insert(ContactsContract.Data.CONTENT_URI, value);
        }

        if (contact.photo != null)
        {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, contact.id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            try
            {
                byte[] b = new byte[contact.photo.available()];
                contact.photo.read(b);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, b);
                cr.insert(ContactsContract.Data.CONTENT_URI, values);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Reads back by the id received in the XML, since an update does not create a new row.
        Uri rowUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.id);
        String[] columns = new String[]{ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.VERSION};

        Cursor c = cr.query(rowUri,
                columns,
                null,
                null,
                null);

        c.moveToFirst();

        try
        {
            contact.contactId = c.getLong(3);
            contact.contactVersion = c.getInt(6);
            contact.hashCode = contactXML(c, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // -1 becomes the status code, and contactId, version and hash keep whatever values
            // they held before this call.
            return -1;
        }
        c.close();


        return 0;
    }

    /**
     * Deletes the raw row by id. When contactId is positive, it also deletes every raw contact
     * whose CONTACT_ID matches, which removes all raw contacts in that aggregate.
     */
    private int deleteContactWithData(ContactData contact)
    {
        Log.i("AndroidClient", "Deleting contact with data...");

        Uri rawUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.id);
        cr.delete(rawUri, null, null);
        if (contact.contactId > 0) cr.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=" + contact.contactId, null);
        return 0;
    }

    /**
     * Clears the target-account cache, then handles each contact in input order. A create reply
     * carries the new id, contactId, version and hash; an update reply carries the same without
     * id; a delete reply carries only its code.
     */
    public String editContacts(ArrayList<ContactData> data)
    {
        Log.i("AndroidClient", "Editing contacts...");
        useAcc = null;
        accFound = false;
        StringBuilder xml = new StringBuilder();

        for (final ContactData contact : data)
        {
            xml.append("\t\t<status>\n");
            xml.append("\t\t\t<opNum>" + contact.opNum + "</opNum>\n");

            switch (contact.operation)
            {
                case opCreate:
                    xml.append("\t\t\t<code>" + createContactWithData(contact) + "</code>\n");
                    xml.append("\t\t\t<id>" + contact.id + "</id>\n");
                    xml.append("\t\t\t<contactId>" + contact.contactId + "</contactId>\n");
                    xml.append("\t\t\t<contactVersion>" + contact.contactVersion + "</contactVersion>\n");
                    xml.append("\t\t\t<hashCode>" + contact.hashCode + "</hashCode>\n");
                    break;
                case opUpdate:
                    xml.append("\t\t\t<code>" + updateContactWithData(contact) + "</code>\n");
                    xml.append("\t\t\t<contactId>" + contact.contactId + "</contactId>\n");
                    xml.append("\t\t\t<contactVersion>" + contact.contactVersion + "</contactVersion>\n");
                    xml.append("\t\t\t<hashCode>" + contact.hashCode + "</hashCode>\n");
                    break;
                case opDelete:
                    xml.append("\t\t\t<code>" + deleteContactWithData(contact) + "</code>\n");
                    break;

            }
            xml.append("\t\t</status>\n");
        }
        return xml.toString();
    }
}
