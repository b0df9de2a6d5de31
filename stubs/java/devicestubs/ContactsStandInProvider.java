// Stand-in for the device's contacts provider (authority com.android.contacts, Android's
// ContactsContract), which Robolectric does not have. SQLite-backed, only what the app's
// client.ContactsManager uses: raw_contacts, raw_contacts/#, raw_contacts/#/entity, data, groups,
// groups/# and contacts/#/photo. Every raw contact is its own aggregate contact (contact_id = _id);
// the provider keeps display_name and version up to date as the real one does. Deletes remove rows
// at once (the sync-adapter parameters are ignored).
package devicestubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandInProvider extends TableProvider {
    private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
            + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB";

    @Override
    protected String databaseName() {
        return "standin_contacts.db";
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                    + " version INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT, sourceid TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
                    + " data_version INTEGER NOT NULL DEFAULT 0, " + DATA_COLUMNS + ")",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT,"
                    + " account_name TEXT, account_type TEXT, group_visible INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TRIGGER raw_contacts_aggregate AFTER INSERT ON raw_contacts BEGIN"
                    + " UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
            "CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN"
                    + " DELETE FROM data WHERE raw_contact_id = old._id; END",
            "CREATE TRIGGER groups_deleted AFTER DELETE ON groups BEGIN DELETE FROM data WHERE mimetype = '"
                    + CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = old._id; END",
            "CREATE VIEW entities AS SELECT raw_contacts._id AS _id, raw_contacts.sourceid AS sourceid,"
                    + " data._id AS data_id, data.mimetype AS mimetype, data.data_version AS data_version,"
                    + " data.data1, data.data2, data.data3, data.data4, data.data5, data.data6, data.data7, data.data8,"
                    + " data.data9, data.data10, data.data11, data.data12, data.data13, data.data14, data.data15"
                    + " FROM raw_contacts LEFT JOIN data ON data.raw_contact_id = raw_contacts._id",
        };
    }

    @Override
    protected String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && rowId(uri) >= 0 && path.get(0).equals("raw_contacts") && path.get(2).equals("entity")) return "entities";
        if (path.size() == 3 && rowId(uri) >= 0 && path.get(0).equals("contacts") && path.get(2).equals("photo")) return "photo";
        return super.table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("photo".equals(table(uri))) {
            return helper.getReadableDatabase().rawQuery("SELECT data.data15 AS data15 FROM data JOIN raw_contacts"
                    + " ON raw_contacts._id = data.raw_contact_id WHERE raw_contacts.contact_id = ? AND data.mimetype = ?"
                    + " ORDER BY data._id LIMIT 1", new String[] {String.valueOf(rowId(uri)), CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = super.insert(uri, values);
        if ("data".equals(table(uri))) changed(values.getAsLong("raw_contact_id"));
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // rawIds finds raw contacts only for the data table, so updating a raw_contacts row itself
        // leaves its version as it was. The real provider also changes the version when the raw
        // contact row itself changes.
        List<Long> rawIds = rawIds(uri, selection, selectionArgs);
        int count = super.update(uri, values, selection, selectionArgs);
        for (long rawId : rawIds) changed(rawId);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Long> rawIds = rawIds(uri, selection, selectionArgs);
        int count = super.delete(uri, selection, selectionArgs);
        for (long rawId : rawIds) changed(rawId);
        return count;
    }

    /** The raw contacts whose data rows a data update or delete touches. */
    private List<Long> rawIds(Uri uri, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<Long>();
        if (!"data".equals(table(uri))) return ids;
        Cursor c = helper.getReadableDatabase().query(true, "data", new String[] {"raw_contact_id"}, where(uri, selection), selectionArgs, null, null, null, null);
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        return ids;
    }

    /** After a change to its data: bumps the raw contact's version and derives its display name. */
    private void changed(long rawId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String name = null;
        int best = 0;
        Cursor c = db.query("data", new String[] {"mimetype", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9"},
                "raw_contact_id = ?", new String[] {String.valueOf(rawId)}, null, null, "_id");
        while (c.moveToNext()) {
            String mime = c.getString(0);
            String text = null;
            int rank = 0;
            // Only the name parts in data2 to data9 build a structured name here, and data1 is
            // ignored, so a name row that holds only data1 gives no display name. The real
            // provider instead splits data1 into its parts and can use it as the display name.
            if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                // prefix given middle family, suffix; else the phonetic given middle family
                text = join(join(join(join(c.getString(4), c.getString(2), " "), c.getString(5), " "), c.getString(3), " "), c.getString(6), ", ");
                rank = 40;
                if (text == null) {
                    text = join(join(c.getString(7), c.getString(9), " "), c.getString(8), " ");
                    rank = 37;
                }
            } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                text = c.getString(1);
                rank = 35;
            } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                text = c.getString(1);
                rank = 30;
            } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                text = c.getString(1);
                rank = 20;
            } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                text = c.getString(1);
                rank = 10;
            }
            if (text != null && text.length() > 0 && rank > best) {
                name = text;
                best = rank;
            }
        }
        c.close();
        db.execSQL("UPDATE raw_contacts SET version = version + 1, display_name = ? WHERE _id = ?", new Object[] {name, rawId});
    }

    private static String join(String a, String b, String separator) {
        if (a == null || a.length() == 0) return b == null || b.length() == 0 ? null : b;
        if (b == null || b.length() == 0) return a;
        return a + separator + b;
    }
}
