/*
 * Builds the XML messages of a paged task-transfer protocol and applies incoming task and category
 * edits to the local database. An outgoing transfer is stateful: the first call of allIdsXML or
 * allDataXML sends the categories, and each later call, usually through nextPortion, sends one
 * portion of tasks from allTasksXML until it emits FINISHED and calls reset. syncStep, lastIndex,
 * taskCount, taskIds, idsOnly and the cached category map carry that progress between calls, so
 * one instance serves one transfer at a time. Incoming XML nodes are parsed into TaskData and
 * CategoryData, and editTasks and editCategories apply them through DBTasksHelper and
 * CategoryRepository and return status fragments. Category ids are shifted by one at the boundary:
 * stored ids up to 8 are sent one lower, and received ids up to 7 are raised by one.
 */
package com.priralor.android.pcsync.managers;

import android.content.Context;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.outlooksyncm.SpecificationUtil;
import com.priralor.android.pcsync.models.AndroidClient;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.database.repository.CategoryRepository;
import com.priralor.android.todo.models.Category;
import com.priralor.android.todo.models.ETaskSync;
import com.priralor.android.todo.models.Priority;
import com.priralor.android.todo.models.TRecurrence;
import com.priralor.android.todo.specifications.CategoryDeleted;
import com.priralor.android.todo.specifications.CategoryWithNone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TasksManager {
    /**
     * Static, so every instance and both nested parsers share it. The constructor sets it to UTC,
     * while dateFormat keeps the default time zone.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Context mContext;
    private DBTasksHelper mDbHelper;
    private CategoryRepository categorySQLiteRepository;
    /**
     * Built lazily by the first task portion of a transfer and cleared by reset, so each transfer
     * reads the current categories.
     */
    private LongSparseArray<Category> categoryLongSparseArray = null;

    /**
     * Number of tasks already sent in this transfer. It is compared with taskCount to decide
     * FINISHED.
     */
    private int lastIndex = 0;
    /**
     * -1 means not yet counted. The first allTasksXML call of a transfer loads the real count and
     * the category map.
     */
    private long taskCount = -1;

    /**
     * Selects which generator nextPortion continues with. It is set only by allIdsXML, after its
     * reset.
     */
    private boolean idsOnly;
    /**
     * Explicit list of requested tasks, taken by allDataXML only on its first step. When it is
     * null, the tasks are paged through the whole table instead.
     */
    private ArrayList<TaskData> taskIds;
    /**
     * 0 means the next call sends the categories document. Any higher value means the next calls
     * send task portions.
     */
    int syncStep;

    /**
     * Page size for id-only portions. Full-data portions use AndroidClient.MAX_ITEMS_COUNT
     * instead.
     */
    private static int MAX_ID_ITEMS_COUNT = 250;

    public TasksManager(Context context) {
        mContext = context;
        syncStep = 0;
        mDbHelper = DBTasksHelper.getInstance(context);
        // Changes the shared static format, so all later formatting and parsing through
        // timeFormat, including in TaskData, uses UTC.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	categorySQLiteRepository = mDbHelper.getCategoryRepository();
    }

    /**
     * Continues whichever transfer is running. idsOnly stays true only after allIdsXML has started
     * an id listing.
     */
    public String nextPortion() {
        if (idsOnly) {
            return allIdsXML();
        }
        return allDataXML(null);
    }

    /**
     * Id-only transfer. The first call discards any earlier transfer state and sends the
     * categories. Each later call sends up to MAX_ID_ITEMS_COUNT tasks carrying only id and
     * lastChanged.
     */
    public String allIdsXML() {
        StringBuilder sb = new StringBuilder();
        if (syncStep == 0) {
            reset();
            // Must come after reset, because reset clears idsOnly.
            idsOnly = true;
            allCategoriesXML(sb);
            syncStep++;
        } else {
            allTasksXML(false, sb);
        }
        return sb.toString();
    }

    /**
     * Full-data transfer. idList is read only while syncStep is 0, so the null passed by
     * nextPortion on later calls does not replace it. For example, allDataXML(list) sends the
     * categories with NOT_FINISHED, then nextPortion sends every listed task in one portion and
     * finishes.
     */
    public String allDataXML(ArrayList<TaskData> idList) {
        if (syncStep == 0) {
            taskIds = idList;
        }

        StringBuilder sb = new StringBuilder();
        if (syncStep == 0) {
            syncStep++;
            allCategoriesXML(sb);
        } else {
            allTasksXML(sb);
        }
        return sb.toString();
    }

    /**
     * Writes a complete command document holding the categories that pass both the
     * CategoryDeleted(false) and CategoryWithNone(false) filters. It then adds the transfer status
     * id, so the caller knows whether task portions follow.
     */
    public void allCategoriesXML(StringBuilder sb) {
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<command>\n");
        sb.append("\t<type>").append(CommandManager.CommandType.TRANSFER_TASKS.ordinal()).append("</type>\n");

        List<Category> categories = categorySQLiteRepository.get(SpecificationUtil.and(new CategoryDeleted(false),
							             new CategoryWithNone(false)));
        if (categories.size() > 0) {
            sb.append("\t<categories>\n");
            for (Category category: categories) {
                sb.append("\t\t<category>\n");
                // Low global ids are shifted down by one for the desktop side
                long globalId = category.getGlobalId();
                // For example, stored id 1 goes out as 0 and 8 as 7, while 9 is sent unchanged.
                // CategoryData and TaskData add the one back for incoming ids up to 7.
                if (globalId <= 8) {
                    globalId = globalId - 1;
                }
                sb.append("\t\t\t<id>").append(globalId).append("</id>\n");
                sb.append("\t\t\t<lastModified>").append(timeFormat.format(category.getLastChanged()))
                  .append("</lastModified>\n");

                String categoryName = category.getText();
                int color = category.getColor();
                sb.append("\t\t\t<text>").append(CommandManager.prepareToXML(categoryName)).append("</text>\n");
                // Sent as decimal "r:g:b", so pure red becomes 255:0:0 and alpha is dropped.
                // CategoryData parses this same form.
                sb.append("\t\t\t<color>").append(Color.red(color)).append(":").append(Color.green(color))
                  .append(":").append(Color.blue(color)).append("</color>\n");
                sb.append("\t\t</category>\n");
            }
            sb.append("\t</categories>\n");
        }
        // Only an empty explicit id list ends the transfer here. A null list, as in every id-only
        // transfer, always reports NOT_FINISHED so that task portions are requested.
        if (taskIds != null && taskIds.size() == 0) {
            reset();
            sb.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
        } else {
            sb.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
        }
        sb.append("</command>");
    }

    public void allTasksXML(StringBuilder sb) {
        allTasksXML(true, sb);
    }

    /**
     * Emits one task portion. The first portion of a transfer loads taskCount and includes it in a
     * count element. The rows are then fetched either by explicit id list or by offset lastIndex,
     * and lastIndex advances by the rows returned. For example, with 600 tasks in id-only mode,
     * the portions hold 250, 250 and 100 rows, lastIndex goes 250, 500, 600, and only the third
     * portion reports FINISHED and resets.
     */
    public void allTasksXML(boolean allData, StringBuilder sb) {
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<command>\n");
        sb.append("\t<type>").append(CommandManager.CommandType.TRANSFER_TASKS.ordinal()).append("</type>\n");
        if (taskCount < 0) {
            taskCount = mDbHelper.getAllSyncTasksCount();
	    // Filtered only by CategoryDeleted(false), unlike the category listing, which also applies
	    // CategoryWithNone(false). Tasks in categories missing from the listing can still be
	    // resolved here.
	    categoryLongSparseArray
	      = categorySQLiteRepository.getSparseArray(categorySQLiteRepository.get(SpecificationUtil.and(new CategoryDeleted(false))));
        }

        List<ETaskSync> data = null;
        // With an explicit id list, every requested task is fetched in one portion. taskCount
        // becomes the number found, so this portion also finishes the transfer.
        if (taskIds != null) {
            List<Long> idList = new ArrayList<>(taskIds.size());
            for (TaskData taskData: taskIds) {
                idList.add(taskData.globalId);
            }
            data = mDbHelper.getSyncTasksByGlobalIdList(idList, categoryLongSparseArray);
            taskCount = data.size();
        } else {
            if (allData) {
                // Offset paging ordered by _ID keeps the row order stable across calls, so
                // consecutive offsets neither skip nor repeat rows.
                data = mDbHelper.getAllSyncTasks(categoryLongSparseArray, lastIndex, AndroidClient.MAX_ITEMS_COUNT, BaseColumns._ID);
            } else {
                data = mDbHelper.getAllSyncTasks(categoryLongSparseArray, lastIndex, MAX_ID_ITEMS_COUNT, BaseColumns._ID);
            }
        }
        // Only the first portion carries the count. With an explicit list, lastIndex is still 0,
        // so the count sent is the number of tasks found.
        if (lastIndex == 0) {
            sb.append("\t<count>").append(taskCount).append("</count>\n");
        }
        if (data != null && data.size() > 0) {
            sb.append("\t<tasks>\n");
            for (ETaskSync task: data) {
                sb.append("\t\t<task>\n");
                sb.append("\t\t\t<id>").append(task.getGlobalId()).append("</id>\n");
                sb.append("\t\t\t<lastChanged>").append(timeFormat.format(task.getLastChanged().getTime())).append("</lastChanged>\n");
                // When allData is false, each task carries only its id and lastChanged.
                if (allData) {
                    if ((task.getGooglePos()!=null) && (task.getGooglePos().length() > 0))
                        sb.append("\t\t\t<googlePos>").append(CommandManager.prepareToXML(task.getGooglePos())).append("</googlePos>\n");
                    if ((task.getGoogleID()!=null) && (task.getGoogleID().length() > 0))
                        sb.append("\t\t\t<googleId>").append(CommandManager.prepareToXML(task.getGoogleID())).append("</googleId>\n");
                    if ((task.getSubject()!=null) && (task.getSubject().length() > 0))
                        sb.append("\t\t\t<title>").append(CommandManager.prepareToXML(task.getSubject())).append("</title>\n");
                    if (task.getStartTime() != null) {
                        // A time-enabled start is sent as a full UTC timestamp, otherwise as the
                        // 10-character date only. TaskData tells the two apart by that length.
                        String time = task.isEnabledStartTime() ? timeFormat.format(task.getStartTime().getTime()) :
                                                                dateFormat.format(task.getStartTime().getTime());
                        sb.append("\t\t\t<startTime>").append(time).append("</startTime>\n");
                    }
                    if (task.getDueTime() != null) {
                        String time = task.isEnabledDueTime() ? timeFormat.format(task.getDueTime().getTime()) :
                                                              dateFormat.format(task.getDueTime().getTime());
                        sb.append("\t\t\t<dueTime>").append(time).append("</dueTime>\n");
                    }

                    sb.append("\t\t\t<completion>").append(task.getCompletion()).append("</completion>\n");

                    // Sends -(id - 1), so id 2 becomes -1, id 1 becomes 0 and id 0 becomes 1.
                    // TaskData maps back by sign only: zero is MEDIUM, positive is HIGH and
                    // negative is LOW.
                    int priority = task.getPriority().getId();
                    priority--;
                    priority = -priority;
                    sb.append("\t\t\t<priority>").append(priority).append("</priority>\n");

                    Category category = task.getCategory();
                    // Categories with a local id of 1 or less are omitted. On the way in, TaskData
                    // falls back to categoryId 1 when none is given.
                    if (category != null && category.getId() > 1) {
                        long globalID = category.getGlobalId();
                        if (globalID <= 8) {
                            globalID--;
                        }
                        sb.append("\t\t\t<categoryId>").append(globalID).append("</categoryId>\n");
                    }

                    // One alertTime element per reminder. TaskData collects every alertTime
                    // element back into reminders.
                    List<GregorianCalendar> listAlarm = task.getRemindersTime();
                    for (GregorianCalendar calendar : listAlarm) {
                        sb.append("\t\t\t<alertTime>").append(timeFormat.format(calendar.getTime())).append("</alertTime>\n");
                    }

                    TRecurrence recurrence = task.getRecurrence();
                    // A type of 0 means no recurrence. repeatType and repeatEndType are sent as
                    // enum ordinals, and TaskData indexes values() with them, so both enums must
                    // keep their order.
                    if (recurrence.getType() != 0) {
                        sb.append("\t\t\t<repeatInfo>\n");
                        sb.append("\t\t\t\t<endTime>").append(timeFormat.format(recurrence.getEndDate().getTime())).append("</endTime>\n");
                        sb.append("\t\t\t\t<repeatType>").append(recurrence.getRecurrenceType().ordinal()).append("</repeatType>\n");
                        sb.append("\t\t\t\t<repeatEndType>").append(recurrence.getRangeType().ordinal()).append("</repeatEndType>\n");

                        sb.append("\t\t\t\t<occurCount>").append(recurrence.getOccurrences()).append("</occurCount>\n");
                        sb.append("\t\t\t\t<number>").append(recurrence.getNumber()).append("</number>\n");
                        sb.append("\t\t\t\t<day>").append(recurrence.getDay()).append("</day>\n");
                        sb.append("\t\t\t\t<weekMask>").append(recurrence.getWeekMask()).append("</weekMask>\n");
                        sb.append("\t\t\t\t<weekNumber>").append(recurrence.getWeekNumber()).append("</weekNumber>\n");
                        sb.append("\t\t\t\t<weekDay>").append(recurrence.getWeekDay()).append("</weekDay>\n");
                        sb.append("\t\t\t\t<month>").append(recurrence.getMonth()).append("</month>\n");
                        sb.append("\t\t\t</repeatInfo>\n");
                    }
                    if (task.getNotes() != null && task.getNotes().length() > 0) {
                        sb.append("\t\t\t<notes>").append(CommandManager.prepareToXML(task.getNotes())).append("</notes>\n");
                    }
                }

                sb.append("\t\t</task>\n");
            }
            // Advanced by the rows actually returned, so a short final page still reaches
            // taskCount.
            lastIndex += data.size();
            sb.append("\t</tasks>\n");
        }
        // With no tasks at all, taskCount is 0 and the first portion already reports FINISHED.
        if (lastIndex < taskCount) {
            sb.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
            sb.append("</command>");
        } else {
            sb.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
            sb.append("</command>");
            reset();
        }
    }

    /**
     * With winVersionNum at 7.0 or above, only operations with a negative code are reported. The
     * three category helpers return 0 every time, so that branch returns an empty string. Older
     * clients get a status for every operation, and a create also gets an id.
     */
    public String editCategories(ArrayList<CategoryData> categoriesData) {
        StringBuilder sb = new StringBuilder();
        if (CommandManager.winVersionNum >= 7.0F) {
            for (CategoryData categoryData: categoriesData) {
                int code = 0;
                switch (categoryData.operation) {
                    case CREATE : {
                        code = createCategory(categoryData);
                        break;
                    }
                    case UPDATE : {
                        code = updateCategory(categoryData);
                        break;
                    }
                    case DELETE : {
                        code = deleteCategory(categoryData);
                        break;
                    }
                }
                if (code < 0) {
                    sb.append("\t\t<status>\n");
                    sb.append("\t\t\t<opNum>").append(categoryData.opNum).append("</opNum>\n");
                    sb.append("\t\t\t<code>").append(code).append("</code>\n");
                    sb.append("\t\t</status>\n");
                }
            }
        } else {
            for (CategoryData categoryData: categoriesData) {
                sb.append("\t\t<status>\n");
                sb.append("\t\t\t<opNum>").append(categoryData.opNum).append("</opNum>\n");
                switch (categoryData.operation) {
                    case CREATE : {
                        sb.append("\t\t\t<code>").append(createCategory(categoryData)).append("</code>\n");
                        // Read from the category after createCategory has stored it through the
                        // repository.
                        sb.append("\t\t\t<id>").append(categoryData.category.getGlobalId()).append("</id>\n");
                        break;
                    }
                    case UPDATE : {
                        sb.append("\t\t\t<code>").append(updateCategory(categoryData)).append("</code>\n");
                        break;
                    }
                    case DELETE : {
                        sb.append("\t\t\t<code>").append(deleteCategory(categoryData)).append("</code>\n");
                        break;
                    }
                }
                sb.append("\t\t</status>\n");
            }
        }

        return sb.toString();
    }

    private int createCategory(CategoryData categoryData) {
        // Stamps the current time before storing, so the stored category carries the moment of
        // this edit.
        categoryData.category.setLastChanged(System.currentTimeMillis());
        categorySQLiteRepository.put(categoryData.category);
        return 0;
    }

    private int updateCategory(CategoryData categoryData) {
        // resolveGlobalId runs against mDbHelper before the repository write, so the update sees
        // whatever it sets on the category.
        categoryData.category.resolveGlobalId(mDbHelper);
        categorySQLiteRepository.update(categoryData.category);
        return 0;
    }

    private int deleteCategory(CategoryData categoryData) {
        categoryData.category.resolveGlobalId(mDbHelper);
        categorySQLiteRepository.delete(categoryData.category);
        return 0;
    }

    /**
     * For winVersionNum 7.0 and above, all operations run in one database transaction. It is
     * marked successful only if the loop completes, and endTransaction runs in finally, so an
     * exception ends the transaction unmarked and propagates. Older clients get no transaction and
     * a status for every operation.
     */
    public String editTasks(ArrayList<TaskData> taskDataList) {
        StringBuilder sb = new StringBuilder();
        int code;
        if (CommandManager.winVersionNum >= 7.0F) {
            try {
                mDbHelper.beginTransaction();
                for (TaskData taskData: taskDataList) {
                    code = 0;
                    switch (taskData.operation) {
                        case CREATE : {
                            code = createTask(taskData);
                            break;
                        }
                        case UPDATE : {
                            code = updateTask(taskData);
                            break;
                        }
                        case DELETE : {
                            code = deleteTask(taskData);
                            break;
                        }
                    }
                    if (code < 0) {
                        sb.append("\t\t<status>\n");
                        sb.append("\t\t\t<opNum>").append(taskData.opNum).append("</opNum>\n");
                        sb.append("\t\t\t<code>").append(code).append("</code>\n");
                        sb.append("\t\t</status>\n");
                    }
                }
                mDbHelper.setTransactionSuccessful();
            } finally {
                mDbHelper.endTransaction();
            }
        } else {
            for (TaskData taskData: taskDataList) {
                sb.append("\t\t<status>\n");
                sb.append("\t\t\t<opNum>").append(taskData.opNum).append("</opNum>\n");
                switch (taskData.operation) {
                    case CREATE : {
                        sb.append("\t\t\t<code>").append(createTask(taskData)).append("</code>\n");
                        // Read after createTask, from the ETaskSync object that was passed to
                        // addTask.
                        sb.append("\t\t\t<id>").append(taskData.taskSync.getGlobalId()).append("</id>\n");
                        break;
                    }
                    case UPDATE : {
                        sb.append("\t\t\t<code>").append(updateTask(taskData)).append("</code>\n");
                        break;
                    }
                    case DELETE : {
                        sb.append("\t\t\t<code>").append(deleteTask(taskData)).append("</code>\n");
                        break;
                    }
                }
                sb.append("\t\t</status>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Category ids above 1 go through resolveCategoryGlobalId before the lookup. A category the
     * repository does not find is replaced by a new empty Category. An addTask result below 1 is
     * reported as -1.
     */
    private int createTask(TaskData taskData) {
        if (taskData.categoryId > 1) {
            taskData.categoryId = mDbHelper.resolveCategoryGlobalId(taskData.categoryId);
        }
	Category category = categorySQLiteRepository.get(taskData.categoryId);
	if (category == null) {
	    category = new Category();
	}
        taskData.taskSync.setCategory(category);
        long id = mDbHelper.addTask(taskData.taskSync);
        if (id < 1) {
            return -1;
        }

        return 0;
    }

    /**
     * Resolves the category the same way as createTask, then maps the task's global id through
     * resolveTaskGlobalId. A RuntimeException from that lookup becomes code -1, and no update is
     * made.
     */
    private int updateTask(TaskData taskData) {
        if (taskData.categoryId > 1) {
            taskData.categoryId = mDbHelper.resolveCategoryGlobalId(taskData.categoryId);
        }
	Category category = categorySQLiteRepository.get(taskData.categoryId);
	if (category == null) {
	    taskData.taskSync.setCategory(new Category());
	} else {
	    taskData.taskSync.setCategory(category);
	}
	Long taskID;
	try {
	    taskID = mDbHelper.resolveTaskGlobalId(taskData.taskSync.getGlobalId());
	} catch (RuntimeException e) {
	    return -1;
	}

        taskData.taskSync.setId(taskID);
	mDbHelper.updateTask(taskData.taskSync, true);
        return 0;
    }

    /**
     * Any exception from the lookup or the delete is caught and printed, and 0 is still returned.
     * Failed deletions therefore never appear in the status lists.
     */
    private int deleteTask(TaskData taskData) {
        try {
            Long taskID = mDbHelper.resolveTaskGlobalId(taskData.taskSync.getGlobalId());
            mDbHelper.deleteTask(taskID, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns every field to the start-of-transfer state, including idsOnly, so nextPortion falls
     * back to the full-data transfer.
     */
    public void reset() {
        lastIndex = 0;
        taskCount = -1;
        taskIds = null;
        syncStep = 0;
        // Cleared so the next transfer rebuilds the map from the categories as they are then.
        categoryLongSparseArray = null;

        idsOnly = false;
    }

    /**
     * One task edit parsed from an XML node. operation, opNum and taskSync are filled only when
     * the node has an operation element.
     */
    public static class TaskData {
        public CommandManager.Operation operation;
        public int opNum;
        public Long globalId;
        public long categoryId;

        public ETaskSync taskSync;

        public int status = 0;

        /**
         * The id element is optional and leaves globalId null. Without an operation element, the
         * constructor returns early with taskSync null and categoryId 0. A missing opNum or any
         * parse error throws out of the constructor.
         */
        public TaskData(Node tNode) throws Exception {
            globalId = null;
            Node child = CommandManager.getChild(tNode, "id");
            if (child != null) {
                globalId = Long.parseLong(child.getFirstChild().getNodeValue());
            }

            child = CommandManager.getChild(tNode, "operation");
            if (child == null) return;
            operation = CommandManager.Operation.values()[Integer.parseInt(child.getFirstChild().getNodeValue())];

            child = CommandManager.getChild(tNode, "opNum");
            if (child == null) {
                throw new Exception("No opNum");
            }
            opNum = Integer.parseInt(child.getFirstChild().getNodeValue());

            taskSync = new ETaskSync(null, globalId);
            child = CommandManager.getChild(tNode, "googlePos");
            if (child != null) {
                taskSync.setGooglePos(CommandManager.getComplexValue(child));
            }
            child = CommandManager.getChild(tNode, "title");
            if (child != null) {
                taskSync.setSubject(CommandManager.getComplexValue(child));
            }
            child = CommandManager.getChild(tNode, "startTime");
            if (child != null) {
                GregorianCalendar calendar = new GregorianCalendar();
                String time = child.getFirstChild().getNodeValue();
                // The date-only form "yyyy-MM-dd" is exactly 10 characters. Anything longer is
                // parsed as a full UTC timestamp and turns the time on.
                if (time.length() > 10) {
                    calendar.setTime(timeFormat.parse(time));
                    taskSync.setEnableStartTime(true);
                } else {
                    calendar.setTime(dateFormat.parse(time));
                    taskSync.setEnableStartTime(false);
                }
                taskSync.setStartTime(calendar);
            }
            child = CommandManager.getChild(tNode, "dueTime");
            if (child != null) {
                GregorianCalendar calendar = new GregorianCalendar();
                String time = child.getFirstChild().getNodeValue();
                if (time.length() > 10) {
                    calendar.setTime(timeFormat.parse(time));
                    taskSync.setEnableDueTime(true);
                } else {
                    calendar.setTime(dateFormat.parse(time));
                    taskSync.setEnableDueTime(false);
                }
                taskSync.setDueTime(calendar);
            }
            child = CommandManager.getChild(tNode, "completion");
            if (child != null) {
                int completion = Integer.valueOf(child.getFirstChild().getNodeValue());
                // Values above 100 become 0, while negative values pass through unchanged before
                // the byte cast.
                if (completion > 100) {
                    completion = 0;
                }
                taskSync.setCompletion((byte)completion);
            }
            child = CommandManager.getChild(tNode, "priority");
            if (child != null) {
                int intPriority = Integer.valueOf(child.getFirstChild().getNodeValue());
                Priority priority;
                if (intPriority == 0) {
                    priority = Priority.MEDIUM;
                } else if (intPriority > 0) {
                    priority = Priority.HIGH;
                } else {
                    priority = Priority.LOW;
                }
                taskSync.setPriority(priority);
            }
            // getElementsByTagName searches all descendants, not only direct children. Elements
            // with no text or empty text are skipped.
            NodeList children = ((Element)tNode).getElementsByTagName("alertTime");
            for (int i = 0; i < children.getLength(); i++) {
                child = children.item(i).getFirstChild();
                GregorianCalendar calendar = new GregorianCalendar();
                String time = child == null ? null : child.getNodeValue();
                if (!TextUtils.isEmpty(time)){
                    calendar.setTime(timeFormat.parse(time));
                    taskSync.addReminderTime(calendar);
                }
            }
            child = CommandManager.getChild(tNode, "repeatInfo");
            if (child != null) {
                // The recurrence is anchored on the start time, else the due time, else the
                // current moment.
                GregorianCalendar tempCalendar = new GregorianCalendar();
                if (taskSync.getStartTime() != null) {
                    tempCalendar = taskSync.getStartTime();
                } else if (taskSync.getDueTime() != null) {
                    tempCalendar = taskSync.getDueTime();
                }
                GregorianCalendar endDate = new GregorianCalendar();
                // The endTime element is parsed with the UTC timeFormat.
                endDate.setTime(timeFormat.parse(CommandManager.getChildValue(child, "endTime")));
                int type = Integer.parseInt(CommandManager.getChildValue(child, "repeatType"));
                byte number = Byte.parseByte(CommandManager.getChildValue(child, "number"));
                // type indexes both DBTasksHelper.types and RecurrenceType. An interval above 1
                // overrides the mapped value: weekly with an interval of exactly 2 becomes every
                // 2 weeks, and every other case becomes custom.
                int repeatType = DBTasksHelper.types[type];
                if (number > 1){
                    if (repeatType == TRecurrence.TYPE_WEEKLY && number == 2) {
                        repeatType = TRecurrence.TYPE_EVERY_2_WEEKS;
                    } else {
                        repeatType = TRecurrence.TYPE_CUSTOM;
                    }
                }
                // Both enums are indexed by the received ordinals, so a value outside their range
                // throws ArrayIndexOutOfBoundsException out of the constructor.
                TRecurrence tRecurrence = new TRecurrence(repeatType, tempCalendar, TRecurrence.RecurrenceType.values()[type], number,
                Byte.parseByte(CommandManager.getChildValue(child, "day")),
                Byte.parseByte(CommandManager.getChildValue(child, "weekMask")),
                Byte.parseByte(CommandManager.getChildValue(child, "weekNumber")),
                Byte.parseByte(CommandManager.getChildValue(child, "weekDay")),
                Byte.parseByte(CommandManager.getChildValue(child, "month")),
                TRecurrence.RangeType.values()[Integer.parseInt(CommandManager.getChildValue(child, "repeatEndType"))],
                Integer.parseInt(CommandManager.getChildValue(child, "occurCount")),
                endDate);
                taskSync.setRecurrence(tRecurrence);
            }
            child = CommandManager.getChild(tNode, "notes");
            if (child!=null) {
                taskSync.setNotes(CommandManager.getComplexValue(child));
            }
            child = CommandManager.getChild(tNode, "categoryId");
            if (child != null) {
                try {
                    // Wire ids 0 to 7 become 1 to 8, mirroring the decrement in allTasksXML. For
                    // example, 3 becomes 4 and 9 stays 9, while unparsable text becomes -1.
                    categoryId = Long.parseLong(child.getFirstChild().getNodeValue());
                    if (categoryId <= 7) {
                        categoryId++;
                    }
                } catch (Exception e) {
                    categoryId = -1;
                }
            }
            // Catches both a missing element (field still 0) and the -1 from a parse failure, so
            // every parsed edit ends with categoryId of at least 1.
            if (categoryId < 1) {
                categoryId = 1;
            }
        }
    }

    /**
     * One category edit parsed from an XML node. Only globalId is set when the node has no
     * operation element.
     */
    public static class CategoryData {
        public CommandManager.Operation operation;
        public int opNum;
        public Long globalId = null;

        public Category category;

        public CategoryData(Node tNode) throws Exception {
	    String categoryText = null;
            Node child = CommandManager.getChild(tNode, "id");
            if (child != null) {
                globalId = Long.parseLong(child.getFirstChild().getNodeValue());
            }
            // Applied before the operation check, so even an operation-less node gets the shifted
            // id. For example, wire 0 becomes 1 and 7 becomes 8.
            if (globalId != null && globalId <= 7) {
                globalId = globalId + 1;
            }
            child = CommandManager.getChild(tNode, "operation");
            if (child == null) return;
            operation = CommandManager.Operation.values()[Integer.parseInt(child.getFirstChild().getNodeValue())];

            child = CommandManager.getChild(tNode, "opNum");
            if (child == null) {
                throw new Exception("No opNum");
            }
            opNum = Integer.parseInt(child.getFirstChild().getNodeValue());

            child = CommandManager.getChild(tNode, "text");
            if (child != null) {
                categoryText = CommandManager.getComplexValue(child);
            }
	    int color = 0;
            child = CommandManager.getChild(tNode, "color");
            if (child != null) {
                String strColor = CommandManager.getComplexValue(child);
                if (strColor != null && strColor.length() > 0) {
                    String[] colors = strColor.split(":");
                    // Color is set only for exactly three parts. Any other shape leaves it 0, and
                    // a non-numeric part throws NumberFormatException out of the constructor.
                    if (colors != null && colors.length == 3) {
                        color = Color.rgb(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]),
                                          Integer.parseInt(colors[2]));
                    }
                }
            }
	    // Built even when text or color were absent, with text null and color 0. globalId stays
	    // null when no id element came.
	    category = new Category(null, globalId, color, categoryText, false, false, true,
				    0L, 2);
        }
    }
}
