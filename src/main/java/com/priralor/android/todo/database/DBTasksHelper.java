/*
 * Stores a to-do list in a local SQLite database through one process-wide helper, whose single
 * writable connection is kept in a static field and used by every method. Tasks sit in a Tasks
 * table, with a RepeatInfo table for repeat rules and two reminder tables keyed by task id, while
 * categories are stored through Cupboard and read through CategoryRepository. Reads turn cursor
 * rows into ETask objects in provideTask, which also loads that task's reminders, recurrence and
 * category. Writes keep the manual position column in step by shifting the rows around the one
 * inserted, moved or removed. Deletion is soft unless asked otherwise: the row is flagged deleted
 * and its updated time stamped.
 */
package com.priralor.android.todo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.priralor.android.outlooksyncm.EPIMBaseObject;
import com.priralor.android.outlooksyncm.EPIMGlobalObject;
import com.priralor.android.outlooksyncm.EPIMSQLiteOpenHelper;
import com.priralor.android.outlooksyncm.R;
import com.priralor.android.outlooksyncm.SQLiteRepository;
import com.priralor.android.todo.database.repository.CategoryRepository;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.Category;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.ETaskSync;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;
import com.priralor.android.todo.specifications.CategoryDeleted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

/**
 * The Cupboard instance built in the static block is passed to the base constructor, so the static
 * block must run before any instance is made, which class initialization ensures.
 */
public class DBTasksHelper extends EPIMSQLiteOpenHelper
{
    public static final String TASKS_TABLE = "Tasks";
    public static final String REPEAT_INFO_TABLE = "RepeatInfo";
    /**
     * Holds the live reminder times, any number per task, keyed by eventId = Tasks._id and stored
     * in milliseconds.
     */
    private static final String EVENT_REMINDER_TABLE = "event_reminder";
    /**
     * Gets the same rows as the live table whenever a task is added or updated, but updateReminder
     * and updateReminders change only the live table. createNextTaskFromSeries reads this one, so
     * the next task in a series starts from the reminders as they were last saved, not as later
     * moved or removed.
     */
    private static final String EVENT_SHADOW_REMINDER_TABLE = "event_shadow_reminder";
    public static final String REMINDER_TIME = "alert_time";

    private static final String TAG = "TasksDbAdapter";

    /**
     * Built with annotation support and with Category registered, so createTables and
     * upgradeTables in the open-helper callbacks cover the Category table.
     */
    public static Cupboard cupboard;

    private static final String DATABASE_NAME = "tasksdb";
    private static final int DATABASE_VERSION = 1;
    private static final int SQLITE_MAX_VARIABLE_NUMBER = 999;

    public static int types[] = {TRecurrence.TYPE_DAILY, TRecurrence.TYPE_WEEKLY, TRecurrence.TYPE_MONTHLY_ONDAY,
            TRecurrence.TYPE_MONTHLY_EVERY, TRecurrence.TYPE_YEARLY, TRecurrence.TYPE_CUSTOM, TRecurrence.TYPE_EVERY_WEEKDAY};

    /**
     * Both are static and set once, by the first getInstance call; every later call reuses the
     * same helper and connection.
     */
    private static DBTasksHelper mDbHelper;
    private static SQLiteDatabase mDatabase;

    /**
     * Always the application context, so the long-lived singleton does not hold on to a
     * short-lived Activity.
     */
    private Context mContext;

    static {
        cupboard = new CupboardBuilder().useAnnotations().build();
        cupboard.register(Category.class);
    }

    /**
     * Lazily creates the singleton. The check and assignment are not synchronized, so the first
     * call should not race with another thread.
     */
    public static DBTasksHelper getInstance(Context context)
    {
        if(mDbHelper == null)
        {
            mDbHelper = new DBTasksHelper(context.getApplicationContext());
        }
        return mDbHelper;
    }

    private DBTasksHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, cupboard);
        // Must be assigned before getWritableDatabase below, because on a fresh install that call
        // runs onCreate, which reads mContext in setDefaultCategories.
        mContext = context.getApplicationContext();
        // Opening the database here creates or upgrades it at once, so every method can use
        // mDatabase without opening it first.
        mDatabase = getWritableDatabase();
    }

    /**
     * Create the tables and insert the default categories
     * 
     * @param db
     *            The database
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // global_id is UNIQUE, so an insert that repeats one fails. Writers in this class store
        // completion only as 0 or 100 and deleted as 0 or 1, and dates as epoch milliseconds, with
        // NULL meaning no date.
        String create_table = "CREATE TABLE " + TASKS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "global_id INTEGER NOT NULL UNIQUE, " +
                "title TEXT, " +
                "date_from INTEGER, " +
                "enable_start_time INTEGER NOT NULL DEFAULT 0, " +
                "date_to INTEGER, " +
                "enable_due_time INTEGER NOT NULL DEFAULT 0, " +
                "completion INTEGER, " +
                "priority INTEGER, " +
                "category_id INTEGER, " +
                "updated INTEGER, " +
                "notes TEXT, " +
                "google_id TEXT, " +
                "google_pos TEXT, " +
                "deleted INTEGER NOT NULL DEFAULT 0, " +
                "recurrence_type INTEGER NOT NULL DEFAULT 0, " +
                "position INTEGER NOT NULL DEFAULT 0" +
                ")";

        // _id is not autoincrement: addRecurrence sets it to the owning task's _id, so each task
        // has at most one repeat row.
        String repeat_info = "CREATE TABLE " + REPEAT_INFO_TABLE + " (_id INTEGER PRIMARY KEY, " +
                "repeat_type INTEGER NOT NULL DEFAULT 0, " +
                "repeat_end_type INTEGER NOT NULL DEFAULT 0, " +
                "occur_count INTEGER NOT NULL DEFAULT 10, " +
                "end_date INTEGER, " +
                "number INTEGER, " +
                "nday INTEGER, " +
                "weekmask INTEGER, " +
                "weeknumber INTEGER, " +
                "nweekday INTEGER, " +
                "nmonth INTEGER, " +
                "regenerate integer" +
                ")";

        // One row per reminder time, so a task with three reminders has three rows here.
        String event_reminder_table = "CREATE TABLE " + EVENT_REMINDER_TABLE + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "eventId INTEGER, " +
                "reminder_time INTEGER);";

        String event_shadow_reminder_table = "CREATE TABLE " + EVENT_SHADOW_REMINDER_TABLE + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "eventId INTEGER, " +
                "reminder_time INTEGER);";

        db.execSQL(create_table);
        db.execSQL(repeat_info);
        db.execSQL(event_reminder_table);
        db.execSQL(event_shadow_reminder_table);
        // Cupboard's tables are created after the hand-written ones, and the default categories
        // are inserted only once their table exists.
        cupboard.withDatabase(db).createTables();

        setDefaultCategories(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the Cupboard-managed tables are brought up to date here; the four tables created by
        // hand are left as they are.
        cupboard.withDatabase(db).upgradeTables();
    }

    public CategoryRepository getCategoryRepository() {
        // Builds a new repository on each call, handing it the shared connection, the Cupboard
        // instance and the singleton's writable database.
        return new CategoryRepository(mContext, mDatabase, cupboard, getInstance(mContext).getWritableDatabase());
    }

    /**
     * Writes through the db passed in from onCreate rather than mDatabase, since onCreate runs
     * inside getWritableDatabase before the constructor has assigned mDatabase.
     */
    private void setDefaultCategories(SQLiteDatabase db) {
        String[] names = mContext.getResources().getStringArray(R.array.default_categories);
        // Six colors, indexed by the same i as the names below, so the default_categories array
        // may hold at most six names or the loop throws ArrayIndexOutOfBoundsException.
        int[] colorsId = new int[] {R.color.blue_category, R.color.green_category, R.color.orange_category,
                R.color.purple_category, R.color.red_category, R.color.yellow_category};

        List<Category> categories = new ArrayList<>();
        // The no-category entry comes first. Each later entry's numeric arguments follow on from
        // it, e.g. the third name (i = 2) gets 4L and 4.
        categories.add(new Category(null, 1L, 0, mContext.getResources().getString(R.string.no_category), false, false, true, 0L, 1));
        for(int i = 0; i < names.length; i++) {
            categories.add(new Category(null, 2L + i, ContextCompat.getColor(mContext, colorsId[i]), names[i], false, false, true, 0L, 2 + i));
        }

        cupboard.withDatabase(db).put(categories);
    }

    /**
     * Counts only non-deleted rows, by fetching their ids and reading the cursor size.
     */
    private int getTaskCount()
    {
        Cursor c = mDatabase.query(TASKS_TABLE, new String[]{"_id"}, "deleted = ?", new String[]{"0"}, null, null, null);
        int num = c.getCount();
        c.close();
        return num;
    }

    /**
     * Returns null both when no row has this id and when the row is soft-deleted. With a null
     * category map, provideTask looks the category up through the repository.
     */
    public ETask getTask(long taskID)
    {
        Cursor cursor = mDatabase.query(TASKS_TABLE, null, "_id = ? AND deleted = ?", new String[]{String.valueOf(taskID), "0"}, null, null, null);
        ETask theTask = null;
        if(cursor.moveToFirst())
        {
            theTask = provideTask(cursor, null);
        }
        cursor.close();
        return theTask;
    }

    /**
     * Unlike getTask(long), this also finds soft-deleted rows; updateTask uses it to restore a
     * deleted task.
     */
    public ETask getTaskDeleted(long taskID)
    {
        Cursor cursor = mDatabase.query(TASKS_TABLE, null, "_id = ?", new String[]{String.valueOf(taskID)}, null, null, null);
        ETask theTask = null;
        if(cursor.moveToFirst())
        {
            theTask = provideTask(cursor, null);
        }
        cursor.close();
        return theTask;
    }

    /**
     * Matches only live rows; if several share a google_id, the first row the cursor returns is
     * used.
     */
    public ETask getTask(String google_id)
    {
        Cursor cursor = mDatabase.query(TASKS_TABLE, null, "google_id = ? AND deleted = ?", new String[]{google_id, "0"}, null, null, null);
        ETask theTask = null;
        if(cursor.moveToFirst())
        {
            theTask = provideTask(cursor, null);
        }
        cursor.close();
        return theTask;
    }

    /**
     * Builds a live-category map once, so each row resolves its category by lookup instead of a
     * query. A task whose category is not in the map gets a null category.
     */
    public List<ETask> getTasks(int sortType, boolean needHideCompleted)
    {
        String sortOrder = getSortOrder(sortType);
        CategoryRepository categoryRepository = getCategoryRepository();
        LongSparseArray<Category> categorySparseArray = categoryRepository.getSparseArray(categoryRepository.get(new CategoryDeleted(false)));

        Cursor cursor;
        List<ETask> tasks = new ArrayList<>();

        if (needHideCompleted) {
            // Completed tasks store 100, so completion < 100 keeps only open ones.
            String selection = "deleted = ?" + " AND completion < ?";
            cursor = mDatabase.query(TASKS_TABLE, null, selection, new String[]{"0", "100"}, null, null, sortOrder);
        } else {
            cursor = mDatabase.query(TASKS_TABLE, null, "deleted = ?", new String[]{"0"}, null, null, sortOrder);
        }
        if(cursor.moveToFirst())
        {
            do
            {
                tasks.add(provideTask(cursor, categorySparseArray));
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return tasks;
    }

    /**
     * The cursor must sit on a row that has every Tasks column, as queries with a null projection
     * give. Each call also runs a query for reminders and one for recurrence, plus one for the
     * category when no map is given. A null cursor yields null.
     */
    public ETask provideTask(Cursor cursor, LongSparseArray<Category> categorySparseArray) {
        if (cursor != null) {
            long taskID = cursor.getLong(cursor.getColumnIndex("_id"));

            GregorianCalendar startTime = null;
            // A NULL date_from leaves startTime null rather than creating a calendar at epoch 0.
            if (!cursor.isNull(cursor.getColumnIndex("date_from"))) {
                startTime = new GregorianCalendar();
                startTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date_from")));
            }

            GregorianCalendar dueTime = null;
            if (!cursor.isNull(cursor.getColumnIndex("date_to"))) {
                dueTime = new GregorianCalendar();
                dueTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date_to")));
            }

            // Loads all reminder times for this task from the live reminder table, in the order
            // the query returns them.
            Cursor cursorReminder = mDatabase.query(EVENT_REMINDER_TABLE, new String[]{"reminder_time"}, "eventId=" + String.valueOf(taskID), null, null, null, null);
            List<GregorianCalendar> remindersTime = new ArrayList<>();

            try {
                if (cursorReminder.moveToFirst()) {
                    int columnIndex = cursorReminder.getColumnIndex("reminder_time");
                    do {
                        GregorianCalendar gt = new GregorianCalendar();
                        gt.setTimeInMillis(cursorReminder.getLong(columnIndex));
                        remindersTime.add(gt);
                    } while (cursorReminder.moveToNext());
                }
            } finally {
                cursorReminder.close();
            }

            // The recurrence starts from a copy of the start time, falling back to the due time
            // and then to the current time. Cloning keeps later changes to the recurrence start
            // from altering the task's own dates.
            GregorianCalendar recurrenceStartTime = startTime != null ? (GregorianCalendar) startTime.clone() : null;
            if (recurrenceStartTime == null && dueTime != null) {
                recurrenceStartTime = (GregorianCalendar) dueTime.clone();
            }

            // Stored as 1 or 0 by addTask and updateTask.
            boolean enable_start_time = cursor.getInt(cursor.getColumnIndex("enable_start_time")) == 1;

            boolean enable_due_time = cursor.getInt(cursor.getColumnIndex("enable_due_time")) == 1;

            // Only -1, 0 and 1 are decoded; any other stored value, e.g. -2 or 3, stays MEDIUM.
            Priority priority = Priority.MEDIUM;
            int cvPriority = cursor.getInt(cursor.getColumnIndex("priority"));
            if (cvPriority == 0) {
                priority = Priority.MEDIUM;
            } else if (cvPriority == 1) {
                priority = Priority.HIGH;
            } else if (cvPriority == -1) {
                priority = Priority.LOW;
            }

            int index = cursor.getInt(cursor.getColumnIndex("position"));
            // getRecurrence gives TYPE_NONE when there is no RepeatInfo row and TYPE_CUSTOM when
            // there is one. Either way the type is then replaced by the recurrence_type column, so
            // that column decides the type.
            TRecurrence recurrence = getRecurrence(taskID);
            recurrence.setStartTime(recurrenceStartTime == null ? new GregorianCalendar() : recurrenceStartTime);
            recurrence.setType(cursor.getInt(cursor.getColumnIndex("recurrence_type")));
            long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
            // When a map is given, a category missing from it yields null instead of a query.
            Category category = categorySparseArray != null ? categorySparseArray.get(categoryId) : getCategoryRepository().get(categoryId);

            // completion holds 0 or 100, so the byte cast keeps its value.
            return new ETask(taskID, cursor.getLong(cursor.getColumnIndex("global_id")),
                    cursor.getString(cursor.getColumnIndex("google_id")),
                    cursor.getString(cursor.getColumnIndex("google_pos")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    startTime, enable_start_time,
                    dueTime, enable_due_time,
                    (byte)cursor.getInt(cursor.getColumnIndex("completion")),
                    priority,
                    remindersTime,
                    recurrence,
                    cursor.getString(cursor.getColumnIndex("notes")),
                    index,
                    category);
        }
        return null;
    }

    /**
     * Returns -1 and writes nothing when the task is completed and the preference deletes
     * completed tasks at once. Otherwise it opens a position slot, inserts the row, sets the new
     * id on the task, and writes the reminders and any repeat row.
     */
    public long addTask(ETask t)
    {
        if (t.isCompleted() && ToDoPreferenceFragment.deleteCompletedRightNow(mContext)) {
            return -1;
        }

        ContentValues args = new ContentValues();

        // Counted before the insert, so 0 means the list was empty and there is nothing to shift.
        int oldTaskCount = getTaskCount();

        // A position of zero or less puts the task at the top, slot 1.
        if (t.getIndex() <= 0) {
            t.setIndex(1);
        }

        if (oldTaskCount > 0) {
            // Opens the target slot; e.g. inserting at 3 with rows at 1..5 moves rows 3..5 to
            // 4..6. The WHERE has no deleted filter, so soft-deleted rows shift as well.
            mDatabase.execSQL("UPDATE " + TASKS_TABLE +
                    " SET position = position+1" +
                    " WHERE position >= " + t.getIndex());
        }

        args.put("global_id", t.getGlobalId());
        args.put("google_id", t.getGoogleID());
        args.put("google_pos", t.getGooglePos());
        args.put("updated", System.currentTimeMillis() - 1);
        args.put("title", t.getSubject());
        args.put("date_from", t.getStartTime() != null ? t.getStartTime().getTimeInMillis() : null);
        args.put("enable_start_time", t.isEnabledStartTime() ? 1 : 0);
        args.put("date_to", t.getDueTime() != null ? t.getDueTime().getTimeInMillis() : null);
        args.put("enable_due_time", t.isEnabledDueTime() ? 1 : 0);
        args.put("completion", t.isCompleted() ? 100 : 0);

        // Maps the priority id to the stored value: id 3 gives -2, id 4 gives 2, id 5 gives 3, and
        // other ids use -(id-1), so id 1 gives 0 and id 2 gives -1.
        if (t.getPriority().getId() == 3) {
            args.put("priority", -2);
        } else if (t.getPriority().getId() == 4) {
            args.put("priority", 2);
        } else if (t.getPriority().getId() == 5) {
            args.put("priority", 3);
        } else {
            args.put("priority", -(t.getPriority().getId() - 1));
        }

        args.put("notes", t.getNotes());
        args.put("recurrence_type", t.getRecurrence().getType());
        args.put("position", t.getIndex());
        args.put("category_id", t.getCategory().getId());

        // insert returns -1 on failure, for example a repeated global_id, and that value is set on
        // the task and used as eventId below as is.
        long id = mDatabase.insert(TASKS_TABLE, null, args);
        t.setId(id);

        // Each reminder goes into both the live and the shadow table with the same time.
        for (GregorianCalendar time : t.getRemindersTime()) {
            ContentValues values = new ContentValues();
            values.put("eventId", id);
            values.put("reminder_time", time.getTimeInMillis());
            mDatabase.insert(EVENT_REMINDER_TABLE, null, values);
            mDatabase.insert(EVENT_SHADOW_REMINDER_TABLE, null, values);
        }

        // A RepeatInfo row is written only for repeating tasks; getRecurrence treats a missing row
        // as TYPE_NONE.
        if (t.getRecurrence().getType() != TRecurrence.TYPE_NONE) {
            addRecurrence(t.getId(), t.getRecurrence());
        }

        return id;
    }

    /**
     * Overwrites the stored row with the task's fields. When needIndexProcess is true it first
     * repositions rows, and it can restore a soft-deleted task. Reminders and the repeat row are
     * replaced to match the task.
     */
    public synchronized void updateTask(ETask task, boolean needIndexProcess)
    {
        if (task.isCompleted() && ToDoPreferenceFragment.deleteCompletedRightNow(mContext)) {
            // A completed task is soft-deleted instead of saved when the preference says so; the
            // rest of the update is skipped.
            deleteTask(task.getId(), false);
            return;
        }

        if (needIndexProcess) {
            // Looks for a live row first, then a soft-deleted one, which marks a restore. With
            // neither, the method returns without writing anything.
            ETask oldTask = getTask(task.getId().longValue());

            boolean restore = false;
            if (oldTask == null) {
                oldTask = getTaskDeleted(task.getId());
                restore = true;
            }
            if (oldTask == null) {
                return;
            }

            if (restore) {
                // A restored task re-enters the list, so a slot is opened at its position as in
                // addTask. deleteTask already closed its old slot when it was soft-deleted.
                int oldTaskCount = getTaskCount();

                if (task.getIndex() <= 0) {
                    task.setIndex(1);
                }

                if (oldTaskCount > 0) {
                    mDatabase.execSQL("UPDATE " + TASKS_TABLE +
                            " SET position = position+1" +
                            " WHERE position >= " + task.getIndex());
                }
            } else if (oldTask.getIndex() != task.getIndex() || task.getIndex() <= 0) {
                // For a move, the old slot is closed and the new one opened. E.g. A1 B2 C3 D4 E5
                // F6 with B moving to 5: the first UPDATE gives C2 D3 E4 F5, the second gives F6,
                // and the row update below puts B at 5. The task's own row keeps its old value
                // during both shifts, since neither WHERE matches it.
                int oldTaskCount = getTaskCount();

                if (task.getIndex() <= 0) {
                    task.setIndex(1);
                }

                if (oldTaskCount > 0) {
                    mDatabase.execSQL("UPDATE " + TASKS_TABLE +
                            " SET position = position-1" +
                            " WHERE position > " + oldTask.getIndex());
                    mDatabase.execSQL("UPDATE " + TASKS_TABLE +
                            " SET position = position+1" +
                            " WHERE position >= " + task.getIndex());
                }
            }
        }

        // Updating a missing RepeatInfo row changes nothing; the branch below inserts or deletes
        // the row as needed.
        updateRecurrence(task.getId(), task.getRecurrence());

        ContentValues args = new ContentValues();
        args.put("updated", System.currentTimeMillis() - 1);
        args.put("title", task.getSubject());
        args.put("date_from", task.getStartTime() != null ? task.getStartTime().getTimeInMillis() : null);
        args.put("enable_start_time", task.isEnabledStartTime() ? 1 : 0);
        args.put("date_to", task.getDueTime() != null ? task.getDueTime().getTimeInMillis() : null);
        args.put("enable_due_time", task.isEnabledDueTime() ? 1 : 0);
        args.put("completion", task.isCompleted() ? 100 : 0);
        // Every priority id here uses -(id-1); e.g. id 2 is stored as -1.
        args.put("priority", -(task.getPriority().getId() - 1));
        args.put("notes", task.getNotes());
        args.put("recurrence_type", task.getRecurrence().getType());
        args.put("position", task.getIndex());
        args.put("category_id", task.getCategory().getId());
        // Clears the deleted flag, which is what completes a restore.
        args.put("deleted", 0);

        if (task.getRecurrence().getType() != TRecurrence.TYPE_NONE) {
            // Writes the repeat row in place when one exists, and inserts it otherwise, because
            // addRecurrence fails on an existing _id.
            if (fetchRecurrence(task.getId()).getCount() > 0) {
                updateRecurrence(task.getId(), task.getRecurrence());
            } else {
                addRecurrence(task.getId(), task.getRecurrence());
            }
        } else {
            deleteRecurrence(task.getId());
        }

        // The id is concatenated into the WHERE clause rather than bound as an argument.
        mDatabase.update(TASKS_TABLE, args, "_id=" + task.getId(), null);

        // Reminders are replaced as a whole in both tables, so the shadow copy follows the edited
        // times.
        mDatabase.delete(EVENT_REMINDER_TABLE, "eventId=" + task.getId(), null);
        mDatabase.delete(EVENT_SHADOW_REMINDER_TABLE, "eventId=" + task.getId(), null);
        for (GregorianCalendar time : task.getRemindersTime()) {
            ContentValues values = new ContentValues();
            values.put("eventId", task.getId());
            values.put("reminder_time", time.getTimeInMillis());
            mDatabase.insert(EVENT_REMINDER_TABLE, null, values);
            mDatabase.insert(EVENT_SHADOW_REMINDER_TABLE, null, values);
        }
    }

    /**
     * Deletes the repeat row, closes the task's position slot, and removes its reminders from both
     * tables. It then removes the row or flags it deleted. Returns whether a Tasks row was
     * changed.
     */
    public synchronized boolean deleteTask(long taskID, boolean physically) {
        deleteRecurrence(taskID);
        // getTask ignores soft-deleted rows, so deleting an already deleted task does not shift
        // positions a second time. With only one live task there is nothing above it to shift.
        ETask task = getTask(taskID);
        if (task != null && getTaskCount() > 1) {
            mDatabase.execSQL("UPDATE " + TASKS_TABLE +
                    " SET position = position-1" +
                    " WHERE position > " + task.getIndex());
        }

        mDatabase.delete(EVENT_REMINDER_TABLE, "eventId=" + String.valueOf(taskID), null);
        mDatabase.delete(EVENT_SHADOW_REMINDER_TABLE, "eventId=" + String.valueOf(taskID), null);

        if(physically)
        {
            // Physical removal. The RepeatInfo and reminder rows were already removed above.
            return mDatabase.delete(TASKS_TABLE, "_id = ?", new String[]{taskID + ""}) > 0;
        }
        else
        {
            // Soft delete: the row stays for sync code, flagged and stamped with the current time.
            ContentValues val = new ContentValues();
            val.put("deleted", 1);
            val.put("updated", new Date().getTime());
            return mDatabase.update(TASKS_TABLE, val, "_id = " + String.valueOf(taskID), null) > 0;
        }
    }

    public long getAllSyncTasksCount() {
        // Counts live rows in SQL instead of loading them; 0 when the cursor has no row.
        Cursor c = mDatabase.rawQuery("SELECT COUNT(*) FROM "+ TASKS_TABLE +" WHERE deleted=0", new String[0]);
        try {
            if(!c.moveToFirst()) {
                return 0;
            }
            return c.getLong(0);
        }finally {
            c.close();
        }
    }

    /**
     * Matches by global_id with no deleted filter, so soft-deleted rows are returned too. Returns
     * an empty list when nothing matches.
     */
    public ArrayList<ETaskSync> getSyncTasksByGlobalIdList(List<Long> idList, LongSparseArray<Category> categorySparseArray) {
        ArrayList<ETaskSync> objects = new ArrayList<>(0);
        String selection = "global_id IN (" + SQLiteRepository.getCommaSeparatedIdList(idList) + ")";
        Cursor c = mDatabase.query(TASKS_TABLE, null, selection, null, null, null, null);

        try {
            if(c.moveToFirst()) {
                int count = c.getCount();
                objects = new ArrayList<>(count);
                do {
                    objects.add(provideTaskSync(c, categorySparseArray));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return objects;
    }

    public ArrayList<ETaskSync> getAllSyncTasks(LongSparseArray<Category> categorySparseArray, int offset, int limit, String order) {
        ArrayList<ETaskSync> objects = new ArrayList<>(0);

        // SQLite reads LIMIT a,b as offset a and count b; e.g. offset 20 and limit 10 give
        // "20,10", rows 21 to 30. An offset of 0 sends only the count.
        String limitString = String.valueOf(limit);
        if (offset > 0) {
            limitString = String.format("%s,%s", offset, limitString);
        }

        // The order string is passed straight to the ORDER BY clause; null leaves the order to
        // SQLite.
        Cursor c = mDatabase.query(TASKS_TABLE, null, "deleted=0", null, null, null, order, limitString);
        try {
            if(c.moveToFirst()) {
                int count = c.getCount();
                objects = new ArrayList<>(count);
                do {
                    objects.add(provideTaskSync(c, categorySparseArray));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return objects;
    }

    /**
     * Returns every live task in no set order, with the category map used as in provideTask.
     */
    public ArrayList<ETaskSync> getAllSyncTasks(LongSparseArray<Category> categorySparseArray) {
        ArrayList<ETaskSync> objects = new ArrayList<>(0);

        Cursor c = mDatabase.query(TASKS_TABLE, null, "deleted= ?", new String[]{"0"}, null, null, null);
        try {
            if(c.moveToFirst()) {
                int count = c.getCount();
                objects = new ArrayList<>(count);
                do {
                    objects.add(provideTaskSync(c, categorySparseArray));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return objects;
    }

    /**
     * Builds the ETask with provideTask, then copies its fields into an ETaskSync along with the
     * row's updated time. A null cursor yields null.
     */
    public ETaskSync provideTaskSync(Cursor cursor, LongSparseArray<Category> categorySparseArray) {
        ETaskSync ts = null;
        if(cursor != null) {
            GregorianCalendar updated = new GregorianCalendar();
            updated.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("updated")));

            ETask task = provideTask(cursor, categorySparseArray);

            ts = new ETaskSync(task.getId(), task.getGlobalId(),
                    task.getGoogleID(), task.getGooglePos(),
                    task.getSubject(),
                    task.getStartTime(), task.isEnabledStartTime(),
                    task.getDueTime(), task.isEnabledDueTime(),
                    task.getCompletion(), task.getPriority(),
                    task.getRemindersTime(),
                    task.getRecurrence(),
                    task.getNotes(),
                    updated,
                    task.getIndex(),
                    task.getCategory()
            );
        }
        return ts;
    }

    public synchronized boolean deleteTaskWithChildren(long taskID, boolean physically)
    {
        // Gives the same result as deleteTask(taskID, physically).
        return deleteTask(taskID, physically);
    }

    public synchronized boolean deleteTaskWithChildren(ETask task, boolean physically)
    {
        // Uses the task's id only; other fields of the object are not read.
        return deleteTask(task.getId(), physically);
    }

    /**
     * The cursor is returned open and the caller must close it. The % and _ characters in the
     * search text still act as LIKE wildcards.
     */
    public Cursor getSuggestions(String search, int sortType, boolean toHideCompleted) throws SQLException
    {
        String sortOrder = getSortOrder(sortType);
        // the search text is bound as an argument of both LIKE patterns
        String pattern = "%" + search + "%";
        String selection = "deleted = ?" + " AND " + "(title LIKE ? OR notes LIKE ?)";
        if (toHideCompleted) {
            // The completion test goes in front of the selection, so "100" must come first in the
            // argument array to match the first placeholder.
            selection = "completion < ?" + " AND " + selection;
            return mDatabase.query(TASKS_TABLE, null, selection, new String[]{"100", "0", pattern, pattern}, null, null, sortOrder);
        } else {
            return mDatabase.query(TASKS_TABLE, null, selection, new String[]{"0", pattern, pattern}, null, null, sortOrder);
        }
    }

    /**
     * Resolves categories through one live-category map built before the query, then maps each
     * matching row through provideTask.
     */
    public List<ETask> searchTasks(String search, int sortType, boolean toHideCompleted)
    {
        CategoryRepository categoryRepository = getCategoryRepository();
        LongSparseArray<Category> categorySparseArray = categoryRepository.getSparseArray(categoryRepository.get(new CategoryDeleted(false)));
        List<ETask> tasks = new ArrayList<>();

        Cursor cursor = getSuggestions(search, sortType, toHideCompleted);

        if (cursor.moveToFirst()) {
            do {
                tasks.add(provideTask(cursor, categorySparseArray));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return tasks;
    }

    /**
     * Sets completion to 100 or 0 on a live row only and stamps the current time. It then
     * soft-deletes the task when it was completed and the preference deletes completed tasks at
     * once.
     */
    public synchronized void changeCompletionTaskWithChildren(long id, boolean completion)
    {
        ContentValues val = new ContentValues();
        val.put("updated", System.currentTimeMillis());
        val.put("completion", completion ? 100 : 0);

        mDatabase.update(TASKS_TABLE, val, "_id = ? AND deleted = ?", new String[]{String.valueOf(id), "0"});

        if (completion && ToDoPreferenceFragment.deleteCompletedRightNow(mContext)) {
            deleteTask(id, false);
        }
    }

    /**
     * True when any live reminder row has this eventId, whether or not the task itself is deleted
     * or completed.
     */
    public boolean existingTaskOrChildrenReminder(long id)
    {
        boolean existence;
        Cursor cursor = mDatabase.query(EVENT_REMINDER_TABLE, null, "eventId="+String.valueOf(id), null,
            null, null, null);
        try {
            existence = cursor.moveToFirst() && cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
        return existence;
    }

    /**
     * method to return repeat information of a Task object
     * 
     * @param id
     * @return TRecurrence object for the Task with given id
     */
    public TRecurrence getRecurrence(long id) {
        // fetchRecurrence has already moved to the first row, so a count above zero means the
        // cursor sits on a readable row.
        Cursor cursor = fetchRecurrence(id);
        TRecurrence task_recurrence = new TRecurrence(TRecurrence.TYPE_NONE);
        if (cursor.getCount() > 0) {
            GregorianCalendar end_date = new GregorianCalendar();
            // addRecurrence always writes end_date, so a stored row has a value here.
            end_date.setTimeInMillis(cursor.getLong(cursor
                    .getColumnIndex("end_date")));

            // repeat_type and repeat_end_type hold enum ordinals, written by addRecurrence and
            // updateRecurrence, and are read back by index into values(). A stored ordinal out of
            // range throws ArrayIndexOutOfBoundsException.
            task_recurrence = new TRecurrence(
                    TRecurrence.TYPE_CUSTOM,
                    null, TRecurrence.RecurrenceType.values()[cursor.getInt(cursor
                            .getColumnIndex("repeat_type"))],
                    (byte) cursor.getInt(cursor
                            .getColumnIndex("number")),
                    (byte) cursor.getInt(cursor
                            .getColumnIndex("nday")),
                    (byte) cursor.getInt(cursor
                            .getColumnIndex("weekmask")),
                    (byte) cursor.getInt(cursor
                            .getColumnIndex("weeknumber")),
                    (byte) cursor.getInt(cursor
                            .getColumnIndex("nweekday")),
                    (byte) cursor.getInt(cursor
                            .getColumnIndex("nmonth")), TRecurrence.RangeType.values()[cursor
                            .getInt(cursor
                                    .getColumnIndex("repeat_end_type"))],
                    cursor.getInt(cursor
                            .getColumnIndex("occur_count")),
                    end_date);
        }

        cursor.close();
        return task_recurrence;
    }

    /**
     * Return a Cursor over the list of repeat information for object id
     * 
     * @param id
     * @return Cursor over all recurrent data of task
     */
    public Cursor fetchRecurrence(long id) {
        // _id is the primary key, so the cursor holds at most one row. It is already moved to that
        // row and the caller must close it.
        Cursor cursor = mDatabase.query(true, REPEAT_INFO_TABLE, null,
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Creates a new entry in RepeatInfo table
     * 
     * @param id
     * @param recurrence
     * @return boolean true if the entry was inserted
     */
    private synchronized boolean addRecurrence(long id, TRecurrence recurrence) {
        // Uses the task id as _id, so the insert fails and this returns false when the task
        // already has a repeat row.
        ContentValues args = new ContentValues();
        args.put("_id", id);
        args.put("repeat_type", recurrence.getRecurrenceType().ordinal());
        args.put("repeat_end_type", recurrence.getRangeType().ordinal());
        args.put("occur_count", recurrence.getOccurrences());
        // getEndDate must not be null here, or this throws NullPointerException.
        args.put("end_date", recurrence.getEndDate()
                .getTimeInMillis());
        args.put("number", recurrence.getNumber());
        args.put("nday", recurrence.getDay());
        args.put("weekmask", recurrence.getWeekMask());
        args.put("weeknumber", recurrence.getWeekNumber());
        args.put("nweekday", recurrence.getWeekDay());
        args.put("nmonth", recurrence.getMonth());
        return mDatabase.insert(REPEAT_INFO_TABLE, null, args) > 0;
    }

    /**
     * Provide TRecurrence object and update in database
     * 
     * @param id
     * @param recurrence
     * @return boolean true if update succeeded
     */
    private synchronized boolean updateRecurrence(long id,
            TRecurrence recurrence) {
        // Returns false when the task has no repeat row, since then no row is updated.
        ContentValues args = new ContentValues();
        args.put("repeat_type", recurrence.getRecurrenceType().ordinal());
        args.put("repeat_end_type", recurrence.getRangeType().ordinal());
        args.put("occur_count", recurrence.getOccurrences());
        args.put("end_date", recurrence.getEndDate()
                .getTimeInMillis());
        args.put("number", recurrence.getNumber());
        args.put("nday", recurrence.getDay());
        args.put("weekmask", recurrence.getWeekMask());
        args.put("weeknumber", recurrence.getWeekNumber());
        args.put("nweekday", recurrence.getWeekDay());
        args.put("nmonth", recurrence.getMonth());
        return mDatabase.update(REPEAT_INFO_TABLE, args,
                "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * deleteRecurrence delete recurrence data from RepeatInfo table and reset
     * recurrence_type of the task in "Tasks" table to 0
     * 
     * @param id
     * @return boolean return true if delete successful
     */
    private synchronized boolean deleteRecurrence(long id) {
        // Resetting recurrence_type keeps provideTask from reading the task as repeating once its
        // repeat row is gone.
        ContentValues args = new ContentValues();
        args.put("recurrence_type",
                0);
        mDatabase.update(TASKS_TABLE, args, "_id = ?", new String[]{String.valueOf(id)});

        return mDatabase.delete(REPEAT_INFO_TABLE, "_id = ?", new String[]{String.valueOf(id)})
                > 0;
    }

    /**
     * Finds live, uncompleted tasks that have at least one live reminder at or before the given
     * time. The caller must close the cursor.
     */
    public Cursor getTasksWithReminderCursor(GregorianCalendar before)
    {
        return mDatabase.query(TASKS_TABLE, null, "_id IN (SELECT eventId FROM " + EVENT_REMINDER_TABLE + " WHERE reminder_time <= ?) AND completion <> ? AND deleted = ?",
            new String[]{before.getTimeInMillis() + "", "100", "0"}, null, null, null);
    }

    /**
     * Passes a null category map, so each row also runs a category query.
     */
    public ArrayList<ETask> getTasksWithReminder(GregorianCalendar before)
    {
        ArrayList<ETask> tasks = new ArrayList<>();
        Cursor cursor = getTasksWithReminderCursor(before);
        if (cursor.moveToFirst()) {
            do {
                tasks.add(provideTask(cursor, null));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tasks;
    }

    /**
     * Returns the earliest reminder strictly after the given time among live, uncompleted tasks,
     * or -1 when there is none.
     */
    public long getNextReminderTime(GregorianCalendar after) {
        long reminderTime;
        Cursor cursor = mDatabase.rawQuery("SELECT t2.reminder_time FROM " + TASKS_TABLE + " t1 "+
                " INNER JOIN " + EVENT_REMINDER_TABLE + " t2 on t1._id=eventId WHERE t2.reminder_time>" + after.getTimeInMillis() +
                " AND t1.completion<>100 AND t1.deleted=0 " +
                " ORDER BY reminder_time LIMIT 1", null);
        if (cursor.moveToFirst()) {
            reminderTime = cursor.getLong(0);
        } else {
            reminderTime = -1;
        }
        cursor.close();

        return reminderTime;
    }

    /**
     * Adds the next task in a series. It copies the given task with a new global id, since
     * global_id is unique, and clears its Google fields and completion. Its dates and reminders
     * move forward one step of the recurrence. Returns without writing when the recurrence has no
     * next step.
     */
    public void createNextTaskFromSeries(ETask task)
    {
        if (!task.getRecurrence().hasNext()) {
            return;
        }
        ETask newTask = ETask.copy(task);
        newTask.generateNewGlobalId();
        newTask.setGoogleId(null);
        newTask.setGooglePos(null);
        newTask.setCompleted(false);
        if (newTask.getStartTime() != null) {
            newTask.setStartTime(TRecurrence.incrementDate(newTask.getStartTime(), newTask.getRecurrence()));
        }
        if (newTask.getDueTime() != null) {
            newTask.setDueTime(TRecurrence.incrementDate(newTask.getDueTime(), newTask.getRecurrence()));
        }

        // Reminder times come from the shadow table, which updateReminder and updateReminders
        // leave unchanged.
        Cursor cursorReminder = mDatabase.query(EVENT_SHADOW_REMINDER_TABLE, new String[]{"reminder_time"}, "eventId=" + String.valueOf(task.getId()), null, null, null, null);

        List<GregorianCalendar> remindersTime = new ArrayList<>();

        try {
            if (cursorReminder.moveToFirst()) {
                int columnIndex = cursorReminder.getColumnIndex("reminder_time");
                do {
                    GregorianCalendar gt = new GregorianCalendar();
                    gt.setTimeInMillis(cursorReminder.getLong(columnIndex));
                    remindersTime.add(gt);
                } while (cursorReminder.moveToNext());
            }
        } finally {
            cursorReminder.close();
        }

        newTask.setRemindersTime(remindersTime);

        // Replaces each reminder with its advanced time in place, keeping the list order.
        for (int i = 0; i < newTask.getRemindersTime().size(); i++) {
            newTask.getRemindersTime().set(i, TRecurrence.incrementDate(newTask.getRemindersTime().get(i), newTask.getRecurrence()));
        }

        // The recurrence now starts from the new start time, or from the new due time when there
        // is no start time.
        if (newTask.getStartTime() != null) {
            newTask.getRecurrence().setStartTime(newTask.getStartTime());
        } else {
            newTask.getRecurrence().setStartTime(newTask.getDueTime());
        }
        newTask.getRecurrence().updateOccurrences();

        // addTask opens a position slot and writes the reminders to both tables. It adds nothing
        // when the copy is completed, which setCompleted(false) above rules out unless the copy
        // ignores it.
        addTask(newTask);
    }

    /**
     * Acts only when the task row exists, deleted or not, and stamps its updated time. Reminders
     * strictly before timeFrom are deleted when timeTo is 0, otherwise moved to timeTo. E.g.
     * timeFrom 1000 and timeTo 5000 move a reminder at 900 to 5000 and leave one at 1000 alone.
     * Only the live table changes.
     */
    public synchronized void updateReminder(ETask task, long timeFrom, long timeTo)
    {
        Cursor cursor = mDatabase.query(TASKS_TABLE, new String[]{"_id"}, "_id = ?", new String[]{String.valueOf(task.getId())}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                ContentValues val = new ContentValues();
                val.put("updated", new GregorianCalendar().getTimeInMillis());

                mDatabase.update(TASKS_TABLE, val, "_id = ?", new String[]{String.valueOf(task.getId())});

                if (timeTo == 0) {
                    mDatabase.delete(EVENT_REMINDER_TABLE, "reminder_time<" + String.valueOf(timeFrom) + " AND eventId=" + task.getId(), null);
                } else {
                    val = new ContentValues();
                    val.put("reminder_time", timeTo);
                    mDatabase.update(EVENT_REMINDER_TABLE, val, "reminder_time<" + String.valueOf(timeFrom) + " AND eventId=" + task.getId(), null);
                }
            }
        } finally {
            cursor.close();
        }
    }

    public synchronized void updateReminders(long timeFrom, long timeTo)
    {
        // Stamps the affected tasks first, because its subquery picks them by their old reminder
        // times, which the next step deletes or moves. Only reminders above 0 count.
        mDatabase.execSQL("UPDATE " + TASKS_TABLE + " SET updated=" + String.valueOf(System.currentTimeMillis())
                + " WHERE _id IN ( SELECT eventId FROM " + EVENT_REMINDER_TABLE + " WHERE reminder_time>0 AND reminder_time<" + String.valueOf(timeFrom) + ")");
        if (timeTo == 0) {
            mDatabase.delete(EVENT_REMINDER_TABLE, "reminder_time > ? AND reminder_time < ?", new String[]{"0", timeFrom+""});
        } else {
            ContentValues val = new ContentValues();
            val.put("reminder_time", timeTo);
            mDatabase.update(EVENT_REMINDER_TABLE, val, "reminder_time > 0 AND reminder_time < ?", new String[]{timeFrom+""});
        }
    }

    /**
     * Sets one row's position without shifting other rows, so the caller must keep the positions
     * in order.
     */
    public boolean updateTaskPosition(long id, int position)
    {
        ContentValues val = new ContentValues();
        val.put("position", position);
        val.put("updated", System.currentTimeMillis() - 1);

        return mDatabase.update(TASKS_TABLE, val, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * positionFrom must be the row's current position. The rows in between shift by one toward
     * positionFrom, then the row takes positionTo. E.g. from 2 to 5, rows at 3..5 become 2..4;
     * from 5 to 2, rows at 2..4 become 3..5. The bounds leave out positionFrom itself, so the
     * moving row is untouched until the last update. Soft-deleted rows shift as well.
     */
    public boolean moveTask(long id, int positionFrom, int positionTo) {
        // Every changed row gets this same timestamp.
        long updated = System.currentTimeMillis() - 1;
        if (positionFrom < positionTo) {
            mDatabase.execSQL("UPDATE " + TASKS_TABLE + " SET position = position-1, updated=" + Long.toString(updated)
                + " WHERE position<=" + positionTo + " AND position>" + positionFrom);
        } else {
            mDatabase.execSQL("UPDATE " + TASKS_TABLE + " SET position = position+1, updated=" + Long.toString(updated)
                    + " WHERE position<" + positionFrom + " AND position>=" + positionTo);
        }

        ContentValues cv = new ContentValues();
        cv.put("position", positionTo);
        cv.put("updated", updated);

        return mDatabase.update(TASKS_TABLE, cv, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Finds the live row at the highest position below this task's, breaking ties by larger _id,
     * which matches the SORT_MANUALLY order. Returns null when the task is at the top.
     */
    public ETask getPreviousTask(ETask task) {
        ETask prevTask = null;

        String[] selection = new String[1];
        selection[0] = String.valueOf(task.getIndex());
        Cursor cursor = mDatabase.query(TASKS_TABLE, null, "position < ?" +
                " AND deleted = 0", selection, null, null, "position DESC, _id DESC");

        if (cursor.moveToFirst()) {
            prevTask = provideTask(cursor, null);
        }

        cursor.close();
        return prevTask;
    }

    /**
     * Returns false without changing anything when no live task is completed. Otherwise it closes
     * each completed task's slot and repeat row, then removes or flags every row with completion
     * 100.
     */
    public boolean deleteCompletedTasks(boolean physically) {
        //delete recurrence
        Cursor taskCursor = mDatabase.query(DBTasksHelper.TASKS_TABLE,
                new String[] { "_id", "position" }, "completion = 100 AND deleted = ?",
                new String[] { "0" }, null, null, "position DESC");

        if (taskCursor.moveToFirst()) {
            int index_id = taskCursor.getColumnIndex("_id");
            int index_pos = taskCursor.getColumnIndex("position");
            do {
                // For each live completed row, the recurrence is removed and the slots above its
                // position close up. Rows go from the last position up, so each position read is
                // still current when its slot closes.
                deleteRecurrence(taskCursor.getLong(index_id));
                mDatabase.execSQL("UPDATE " + TASKS_TABLE +
                        " SET position = position-1" +
                        " WHERE position > "
                        + taskCursor.getInt(index_pos));
            } while (taskCursor.moveToNext());
            taskCursor.close();
        } else {
            taskCursor.close();
            return false;
        }

        if(physically)
        {
            // The WHERE tests only completion, so rows already soft-deleted and completed are
            // removed here too.
            return mDatabase.delete(TASKS_TABLE, "completion = ?", new String[]{"100"}) > 0;
        }
        else
        {
            // Also matches rows already soft-deleted and completed, giving them a new updated
            // time.
            ContentValues val = new ContentValues();
            val.put("deleted", 1);
            val.put("updated", System.currentTimeMillis());
            return mDatabase.update(TASKS_TABLE, val, "completion = ?", new String[]{"100"}) > 0;
        }
    }

    public void clearDeletedTasks() {
        // Physically removes every soft-deleted row.
        mDatabase.delete(TASKS_TABLE, "deleted != ?", new String[]{"0"});
    }

    /**
     * Clears google_id on every row, deleted ones included.
     */
    public synchronized void clearTasksGoogleId()
    {
        ContentValues val = new ContentValues();
        val.putNull("google_id");
        mDatabase.update(TASKS_TABLE, val, null, null);
    }

    public boolean updateTaskGoogleData(long id, String googleID, String googlePos)
    {
        ContentValues args = new ContentValues();
        // A null or empty googleID is stored as NULL. googlePos is stored as given, null included.
        if(googleID != null && googleID.length() > 0)
        {
            args.put("google_id", googleID);
        }
        else
        {
            args.putNull("google_id");
        }
        args.put("google_pos", googlePos);
        return mDatabase.update(TASKS_TABLE, args, "_id=" + Long.toString(id), null) > 0;
    }
    
    /**
     * Returns soft-deleted rows sorted by title without regard to case. The caller must close the
     * cursor.
     */
    public Cursor fetchDeletedTasks()
    {
        return mDatabase.query(TASKS_TABLE, null, "deleted=1", null, null, null, "UPPER(title) ASC");
    }

    /**
     * Returns live rows in the order chosen by getSortOrder; the caller must close the cursor.
     */
    public Cursor fetchAllTasks(int sortType)
    {
        String sortOrder = getSortOrder(sortType);
        return mDatabase.query(TASKS_TABLE, null, "deleted=0", null, null, null, sortOrder);
    }

    @Override
    public <T extends EPIMBaseObject> LongSparseArray<T> getSparseArray(Collection<T> objects) {
        LongSparseArray<T> array = new LongSparseArray<>(objects.size());
        for (T object: objects)
        {
            array.put(object.getId(), object);
        }

        return array;
    }

    /**
     * Keys each object by its global id; when two share one, the later one replaces the earlier.
     */
    public <T extends EPIMGlobalObject> LongSparseArray<T> getGlobalIdSparseArray(List<T> objects) {
        LongSparseArray<T> array = new LongSparseArray<>(objects.size());
        for (T object: objects)
        {
            array.put(object.getGlobalId(), object);
        }

        return array;
    }

    /**
     * Matches soft-deleted rows too, and throws RuntimeException when no row has this global id.
     */
    public Long resolveTaskGlobalId(Long globalId) {
        Long id;
        Cursor c = mDatabase.query(TASKS_TABLE, new String[] {"_id"}, "global_id=" + globalId, null, null, null, null);
        try {
            if(c.moveToFirst()) {
                id = c.getLong(c.getColumnIndex("_id"));
            } else {
                throw new RuntimeException("Can't resolve global id");
            }
        } finally {
            c.close();
        }

        return id;
    }

    /**
     * Queries the table Cupboard created for Category, named after the class. Returns null instead
     * of throwing when no row matches.
     */
    public Long resolveCategoryGlobalId(Long globalId) {
        Long id;
        Cursor c = mDatabase.query(Category.class.getSimpleName(), new String[] {"_id"}, "global_id=" + globalId, null, null, null, null);
        try {
            if(c.moveToFirst()) {
                id = c.getLong(c.getColumnIndex("_id"));
            } else {
                id = null;
            }
        } finally {
            c.close();
        }

        return id;
    }
    
    /**
     * These wrap the shared connection's transaction calls. Changes commit only when
     * setTransactionSuccessful is called before endTransaction, otherwise they roll back.
     */
    public void beginTransaction() {
        mDatabase.beginTransaction();
    }
    
    public void endTransaction() {
        mDatabase.endTransaction();
    }
    
    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    /**
     * Turns a sort preference into an ORDER BY clause. Any value not listed sorts by title
     * ascending, without regard to case.
     */
    private String getSortOrder(int sortType) {
        String sortOrder;
        switch (sortType) {
            case ToDoPreferenceFragment.SORT_MANUALLY: sortOrder = "position ASC, _id DESC"; break;
            case ToDoPreferenceFragment.SORT_BY_GOOGLE: sortOrder = "google_pos ASC"; break;
            case ToDoPreferenceFragment.SORT_BY_TITLE_UP: sortOrder = "UPPER(title) DESC"; break;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_DOWN: sortOrder = "priority ASC"; break;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_UP: sortOrder = "priority DESC"; break;
            // SQLite sorts NULL before any value in ascending order, so the IS NULL term moves
            // tasks without a due date to the end. In descending order (SORT_BY_DUE_DATE_UP) they
            // already come last.
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_DOWN: sortOrder = "date_to IS NULL,date_to ASC"; break;
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_UP: sortOrder = "date_to DESC"; break;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_DOWN: sortOrder = "date_from ASC"; break;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_UP: sortOrder = "date_from DESC"; break;
            case ToDoPreferenceFragment.SORT_BY_TIME_DOWN: sortOrder = "updated ASC"; break;
            case ToDoPreferenceFragment.SORT_BY_TIME_UP: sortOrder = "updated DESC"; break;
            default: sortOrder = "UPPER(title) ASC"; break;
        }
        return sortOrder;
    }
}
