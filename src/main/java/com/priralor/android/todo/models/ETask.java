/*
 * Holds one to-do item: subject, optional start and due times each with its own enable flag, a
 * completion percentage, priority, reminder times, a recurrence, notes, a list position and a
 * category, on top of the ids kept by EPIMGlobalObject. Every constructor, the Parcel one
 * included, passes through init, which replaces a null priority, reminder list, recurrence or
 * category with a default. writeToParcel and the Parcel constructor must read and write fields in
 * the same order. compareTo orders tasks by start, then due, then id, and SortedTasksList moves a
 * list of tasks, optionally without those in hidden categories, into a new list.
 */
package com.priralor.android.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.LongSparseArray;

import com.priralor.android.outlooksyncm.EPIMGlobalObject;
import com.priralor.android.todo.database.DBTasksHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ETask extends EPIMGlobalObject implements Comparable<Object>, Parcelable
{
    protected String googleId, googlePos;
    protected String subject;
	/**
	 * Either time may be null, and the enable flags are kept apart from them, so a task can hold a
	 * time that is switched off.
	 */
	protected GregorianCalendar startTime, dueTime;
    protected Category category;
    protected boolean enableStartTime;
    protected boolean enableDueTime;

	/**
	 * Percent done: isCompleted treats 100 or more as finished, and setCompleted writes exactly
	 * 100 or 0.
	 */
	protected byte completion;
	protected Priority priority;

	/**
	 * init sets this to an empty list when given null; in a Parcel each entry travels as millis,
	 * with -1 for a null entry.
	 */
	protected List<GregorianCalendar> remindersTime;

	protected TRecurrence recurrence;

	protected String notes;
	// task index, read and written through getIndex/setIndex
	protected int position;

	protected ETask()
	{
		// The default recurrence does not repeat and starts now, and its end time is derived by
		// updateEndTime before init stores it.
		TRecurrence rec = new TRecurrence(TRecurrence.TYPE_NONE);
		rec.setStartTime(new GregorianCalendar());
		rec.updateEndTime();

		init(null, null, null, null,  null, null, false, null, false,
                (byte) 0, Priority.MEDIUM, null, rec, null, 0, null);
	}

	/**
	 * Same defaults as the protected no-argument constructor, but with the given ids.
	 */
	public ETask(Long id, Long globalId)
	{
		TRecurrence rec = new TRecurrence(TRecurrence.TYPE_NONE);
		rec.setStartTime(new GregorianCalendar());
		rec.updateEndTime();

		init(id, globalId, null, null,  null, null, false, null, false,
                (byte) 0, Priority.MEDIUM, null, rec, null, 0, null);
	}

	public ETask(Long id, Long globalId, String googleId, String googlePos, String subject, GregorianCalendar startTime, boolean enableStartTime, GregorianCalendar dueTime,
            boolean enableDueTime, byte completion, Priority priority, List<GregorianCalendar> remindersTime, TRecurrence recurrence, String notes, int index, Category category) {
		init(id, globalId, googleId, googlePos, subject, startTime, enableStartTime, dueTime, enableDueTime, completion, priority, remindersTime, recurrence, notes, index, category);
	}

    /**
     * Variant without the Google fields; position starts at 0.
     */
    public ETask(Long id, Long globalId, String subject, GregorianCalendar startTime, boolean enableStartTime, GregorianCalendar dueTime,
            boolean enableDueTime, byte completion, Priority priority,
                 List<GregorianCalendar> remindersTime, TRecurrence recurrence, String notes, Category category) {
        init(id, globalId, null, null, subject, startTime, enableStartTime, dueTime, enableDueTime, completion, priority, remindersTime, recurrence, notes, 0, category);
    }

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	protected ETask(Parcel in) {
		Long id = in.readLong();
		Long globalId = in.readLong();
        String googleId = in.readString();
        String googlePos = in.readString();
		String subject = in.readString();
		long millis = in.readLong();
		GregorianCalendar startTime = null;
		// Only a positive value restores a calendar, so the -1 written for a null time comes back
		// as null.
		if (millis > 0)
		{
			startTime = new GregorianCalendar();
			startTime.setTimeInMillis(millis);
		}
		byte flag = in.readByte();
		boolean enableStartTime = 1 == flag;

		millis = in.readLong();
		GregorianCalendar dueTime = null;
		if (millis > 0)
		{
			dueTime = new GregorianCalendar();
			dueTime.setTimeInMillis(millis);
		}
		flag = in.readByte();
		boolean enableDueTime = 1 == flag;

		byte completion = in.readByte();
		// Priority is rebuilt from the single byte that writeToParcel stores from its id.
		Priority priority = Priority.valueOfID(in.readByte());

		List<GregorianCalendar> remindersTime = new ArrayList<>();

		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			GregorianCalendar reminderTime = null;
			millis = in.readLong();
			// A reminder stored as -1 is skipped rather than added as null, so the list can come
			// back shorter: three entries with one null read back as two.
			if (millis > 0)
			{
				reminderTime = new GregorianCalendar();
				reminderTime.setTimeInMillis(millis);

				remindersTime.add(reminderTime);
			}
		}

		TRecurrence recurrence = in.readParcelable(TRecurrence.class.getClassLoader());
		String notes = in.readString();
		int index = in.readInt();
		Category category = in.readParcelable(Category.class.getClassLoader());

		init(id, globalId, googleId, googlePos, subject, startTime, enableStartTime, dueTime, enableDueTime, completion, priority, remindersTime, recurrence, notes, index, category);
	}

    public static final Creator<ETask> CREATOR = new Creator<ETask>() {
        @Override
        public ETask createFromParcel(Parcel in) {
            return new ETask(in);
        }

        @Override
        public ETask[] newArray(int size) {
            return new ETask[size];
        }
    };

    /**
     * Fills in defaults so later code can rely on a non-null priority, reminder list, recurrence
     * and category: MEDIUM, an empty list, TRecurrence(TYPE_NONE) and Category(1L, 1L).
     */
    protected void init(Long id, Long globalId, String googleId, String googlePos, String subject, GregorianCalendar startTime, boolean enableStartTime,
                        GregorianCalendar dueTime, boolean enableDueTime, byte completion, Priority priority,
                        List<GregorianCalendar> remindersTime, TRecurrence recurrence, String notes, int index, Category category) {
		// The parent stores id and globalId before the task fields are set.
		init(id, globalId);

        this.googleId = googleId;
        this.googlePos = googlePos;
		this.subject = checkStringNonNull(subject);
		this.startTime = startTime;
        this.enableStartTime = enableStartTime;
		this.dueTime = dueTime;
        this.enableDueTime = enableDueTime;
		this.completion = completion;
		this.priority = priority;
		if (priority == null)
		{
			this.priority = Priority.MEDIUM;
		}

		this.remindersTime = remindersTime;
		if (remindersTime == null)
		{
			this.remindersTime = new ArrayList<>();
		}

		this.recurrence = recurrence;
		if (recurrence == null)
		{
			// Unlike the constructors' default, this recurrence gets no start time.
			this.recurrence = new TRecurrence(TRecurrence.TYPE_NONE);
		}

		this.notes = checkStringNonNull(notes);

		this.position = index;

		this.category = category;
        if (category == null)
        {
            // Same fallback category that setCategory uses, but here only null is replaced, while
            // setCategory also replaces a category whose id is null.
            this.category = new Category(1L, 1L);
        }
	}

	/**
	 * Start and due are cloned and recurrence goes through TRecurrence.copy, but the new reminder
	 * list holds the same calendar objects and the category is the same instance, so editing a
	 * reminder or the category in place affects both tasks.
	 */
	public static ETask copy(ETask o)
	{
		ArrayList<GregorianCalendar> remindersTime = new ArrayList<>(o.remindersTime.size());
		for (GregorianCalendar reminderTime : o.remindersTime)
		{
			remindersTime.add(reminderTime);
		}

		return new ETask(o.id, o.globalId, o.googleId, o.googlePos, o.subject, o.startTime == null ? null : (GregorianCalendar) o.startTime.clone(), o.enableStartTime,
				o.dueTime == null ? null : (GregorianCalendar) o.dueTime.clone(), o.enableDueTime, o.completion, o.priority, remindersTime, TRecurrence.copy(o
						.recurrence), o.notes, o.position, o.category);
	}
	
	/**
	 * With no due time, start becomes today at 00:00:00.000; otherwise it becomes a clone of the
	 * due time, so the two fields do not share one calendar.
	 */
	public void setDefaultStartTime()
	{
		if (null == dueTime)
		{
			startTime = new GregorianCalendar();
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			startTime.set(Calendar.MINUTE , 0);
			startTime.set(Calendar.HOUR_OF_DAY , 0);
		}
		else
		{
			startTime = (GregorianCalendar) dueTime.clone();
		}
	}
	
	/**
	 * Mirror of setDefaultStartTime: today at midnight, or a clone of the start time when one
	 * exists.
	 */
	public void setDefaultDueTime()
	{
		if (null == startTime)
		{
			dueTime = new GregorianCalendar();
			dueTime.set(Calendar.SECOND, 0);
			dueTime.set(Calendar.MILLISECOND, 0);
			dueTime.set(Calendar.MINUTE , 0);
			dueTime.set(Calendar.HOUR_OF_DAY , 0);
		}
		else
		{
			dueTime = (GregorianCalendar) startTime.clone();
		}
	}
	
	public void setId(long id)
	{
		this.id = id;
	}

    public String getGoogleID() {
        return googleId;
    }

    public String getGooglePos() {
        return googlePos;
    }

	public String getSubject()
	{
		return subject;
	}

	public GregorianCalendar getStartTime()
	{
		return startTime;
	}
	
	public boolean isEnabledStartTime()
	{
		return enableStartTime;
	}

	/**
	 * The start getters need a non-null startTime; months are Calendar's 0-based values and the
	 * day of week is one of Calendar's SUNDAY to SATURDAY constants.
	 */
	public int getStartHours()
	{
		return startTime.get(Calendar.HOUR_OF_DAY);
	}

	public int getStartMinutes()
	{
		return startTime.get(Calendar.MINUTE);
	}

	public int getStartYear()
	{
		return startTime.get(Calendar.YEAR);
	}

	public int getStartMonth()
	{
		return startTime.get(Calendar.MONTH);
	}

	public int getStartDate()
	{
		return startTime.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getStartDayOfWeek()
	{
		return startTime.get(Calendar.DAY_OF_WEEK);
	}

	public GregorianCalendar getDueTime()
	{
		return dueTime;
	}
	
	public boolean isEnabledDueTime()
	{
		return enableDueTime;
	}
	
	/**
	 * The due getters need a non-null dueTime and return the same Calendar field values as the
	 * start getters.
	 */
	public int getDueHours()
	{
		return dueTime.get(Calendar.HOUR_OF_DAY);
	}

	public int getDueMinutes()
	{
		return dueTime.get(Calendar.MINUTE);
	}

	public int getDueYear()
	{
		return dueTime.get(Calendar.YEAR);
	}

	public int getDueMonth()
	{
		return dueTime.get(Calendar.MONTH);
	}

	public int getDueDate()
	{
		return dueTime.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getDueDayOfWeek()
	{
		return dueTime.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * For example, completion 100 gives true and 99 gives false.
	 */
	public boolean isCompleted()
	{
		return completion >= 100;
	}
	
	public byte getCompletion()
	{
		return completion;
	}

	public Priority getPriority()
	{
		return priority;
	}

	public int getIndex()
	{
		return position;
	}

	public List<GregorianCalendar> getRemindersTime()
	{
		return remindersTime;
	}

	/**
	 * These static helpers apply the same field reads and writes to any reminder calendar passed
	 * in.
	 */
	public static int getReminderYear(GregorianCalendar g)
	{
		return g.get(Calendar.YEAR);
	}

	public static int getReminderMonth(GregorianCalendar g)
	{
		return g.get(Calendar.MONTH);
	}

	public static int getReminderDate(GregorianCalendar g)
	{
		return g.get(Calendar.DAY_OF_MONTH);
	}
	
	public static int getReminderDayOfWeek(GregorianCalendar g)
	{
		return g.get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getReminderHours(GregorianCalendar g)
	{
		return g.get(Calendar.HOUR_OF_DAY);
	}

	public static int getReminderMinutes(GregorianCalendar g)
	{
		return g.get(Calendar.MINUTE);
	}

	public TRecurrence getRecurrence()
	{
		return recurrence;
	}

	public String getNotes()
	{
		return notes;
	}

    public Category getCategory() {
        return category;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setGooglePos(String googlePos) {
        this.googlePos = googlePos;
    }

	/**
	 * A null subject is stored as an empty string.
	 */
	public void setSubject(String subject)
	{
		if (subject != null)
			this.subject = subject;
		else
			this.subject = "";
	}

	public void setStartTime(GregorianCalendar startTime)
	{
		this.startTime = startTime;
	}
	
	public void setEnableStartTime(boolean enableStartTime)
	{
		this.enableStartTime = enableStartTime;
	}

	/**
	 * These setters change the existing startTime in place, so a calendar the caller also holds
	 * changes too; startTime must be non-null.
	 */
	public void setStartHours(int hours)
	{
		startTime.set(Calendar.HOUR_OF_DAY, hours);
	}

	public void setStartMinutes(int minutes)
	{
		startTime.set(Calendar.MINUTE, minutes);
	}

	public void setStartYear(int year)
	{
		startTime.set(Calendar.YEAR, year);
	}

	public void setStartMonth(int month)
	{
		startTime.set(Calendar.MONTH, month);
	}

	public void setStartDate(int date)
	{
		startTime.set(Calendar.DAY_OF_MONTH, date);
	}

	public void setDueTime(GregorianCalendar dueTime)
	{
		this.dueTime = dueTime;
	}
	
	public void setEnableDueTime(boolean enableDueTime)
	{
		this.enableDueTime = enableDueTime;
	}

	/**
	 * Like the start setters, these change dueTime in place and need it to be non-null.
	 */
	public void setDueHours(int hours)
	{
		dueTime.set(Calendar.HOUR_OF_DAY, hours);
	}

	public void setDueMinutes(int minutes)
	{
		dueTime.set(Calendar.MINUTE, minutes);
	}

	public void setDueYear(int year)
	{
		dueTime.set(Calendar.YEAR, year);
	}

	public void setDueMonth(int month)
	{
		dueTime.set(Calendar.MONTH, month);
	}

	public void setDueDate(int date)
	{
		dueTime.set(Calendar.DAY_OF_MONTH, date);
	}

	public void setCompleted(boolean completed)
	{
		this.completion = (byte) (completed ? 100 : 0);
	}
	
	public void setCompletion(byte completion)
	{
		this.completion = completion;
	}

	public void setPriority(Priority priority)
	{
		this.priority = priority;
	}

	public void setRemindersTime(List<GregorianCalendar> remindersTime)
	{
		this.remindersTime = remindersTime;
	}

	/**
	 * Appends to whichever list is current, whether from init or from setRemindersTime.
	 */
	public void addReminderTime(GregorianCalendar remindersTime)
	{
		this.remindersTime.add(remindersTime);
	}

	public static void setReminderYear(GregorianCalendar g, int year)
	{
		g.set(Calendar.YEAR, year);
	}

	public static void setReminderMonth(GregorianCalendar g, int month)
	{
		g.set(Calendar.MONTH, month);
	}

	public static void setReminderDate(GregorianCalendar g, int day)
	{
		g.set(Calendar.DAY_OF_MONTH, day);
	}

	public static void setReminderHours(GregorianCalendar g, int hours)
	{
		g.set(Calendar.HOUR_OF_DAY, hours);
	}

	public static void setReminderMinutes(GregorianCalendar g, int minutes)
	{
		g.set(Calendar.MINUTE, minutes);
	}

	public void setRecurrence(TRecurrence recurrence)
	{
		this.recurrence = recurrence;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public void setIndex(int index)
	{
		this.position = index;
	}

    public void setCategory(Category category) {
        if (category != null && category.getId() != null) {
            this.category = category;
        } else {
            this.category = new Category(1L, 1L);
        }
    }

	/**
	 * Compares year, month and day of month only, so 10:00 and 23:59 on one date give true; it
	 * also returns true when either argument is null or both are the same instance.
	 */
	public static boolean isOneday(GregorianCalendar curTime, GregorianCalendar checkTime)
	{
		if ((null != curTime) && (null != checkTime))
		{
			if (curTime != checkTime)
			{
				if (curTime.get(Calendar.MONTH) != checkTime.get(Calendar.MONTH))
					return false;
				if (curTime.get(Calendar.YEAR) != checkTime.get(Calendar.YEAR))
					return false;
				if (curTime.get(Calendar.DAY_OF_MONTH) != checkTime.get(Calendar.DAY_OF_MONTH))
					return false;
			}
		}
		return true;
	}

	/** A time not set sorts after every set one. */
	private static long timeOf(GregorianCalendar time) {
		return time == null ? Long.MAX_VALUE : time.getTimeInMillis();
	}

	/**
	 * Earlier start first, then earlier due, then lower id, with a missing time sorting last; for
	 * example, two tasks without a start and with due times of 5 and 9 millis sort the 5 first.
	 * The argument is cast, so a non-ETask throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		ETask cmp = (ETask) another;

		if (timeOf(this.getStartTime()) < timeOf(cmp.getStartTime()))
			return -1;
		if (timeOf(this.getStartTime()) > timeOf(cmp.getStartTime()))
			return +1;
		if (timeOf(this.getDueTime()) < timeOf(cmp.getDueTime()))
			return -1;
		if (timeOf(this.getDueTime()) > timeOf(cmp.getDueTime()))
			return +1;
		if (this.getId() < cmp.getId())
			return -1;
		if (this.getId() > cmp.getId())
			return +1;
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if ( !(o instanceof ETask) )
			return false;

		// googleId and googlePos take no part in the comparison below.
		ETask cmp = (ETask)o;
		
		// Ids are compared only when both are set, so a task without an id can equal one with an
		// id and the same content.
		if ((cmp.getId() != null) && (getId() != null))
		{
	    	if ( !cmp.getId().equals(getId()) )
				return false;
		}

        if (cmp.getGlobalId() != getGlobalId())
            return false;
		if ( !cmp.getSubject().equals(getSubject()) )
			return false;
		if ( cmp.isEnabledStartTime() != isEnabledStartTime() )
			return false;
		// Times match when both are null, when they are one instance, or when their millis are
		// equal.
		if ( (cmp.getStartTime() != getStartTime()) && ( (cmp.getStartTime() == null) || (getStartTime() == null) 
				|| (cmp.getStartTime().getTimeInMillis() != getStartTime().getTimeInMillis())) )
			return false;
		if ( cmp.isEnabledDueTime() != isEnabledDueTime() )
			return false;
		if ( (cmp.getDueTime() != getDueTime()) && ( (cmp.getDueTime() == null) || (getDueTime() == null) 
				|| (cmp.getDueTime().getTimeInMillis() != getDueTime().getTimeInMillis())) )
			return false;
		// Completion counts only as done or not done, so 30 and 60 are treated as equal.
		if ( cmp.isCompleted() != isCompleted() )
			return false;
		if ( !cmp.getPriority().equals(getPriority()) )
			return false;
		
		// Reminders must match in count and, position by position, in millis, so their order
		// matters.
		if (cmp.getRemindersTime().size() != getRemindersTime().size())
      		return false;

		for (int i = 0; i < cmp.getRemindersTime().size(); i++)
		{
			if ( (cmp.getRemindersTime().get(i) != getRemindersTime().get(i)) && ( (cmp.getRemindersTime().get(i) == null) 
					|| (getRemindersTime().get(i) == null) ||
					(cmp.getRemindersTime().get(i).getTimeInMillis() != getRemindersTime().get(i).getTimeInMillis())) )
				return false;
		}
		
		if ( !cmp.getRecurrence().equals(getRecurrence()) )
			return false;
		if ( !cmp.getNotes().equals(getNotes()) )
			return false;
		if ( cmp.position != position )
			return false;
        if ( !cmp.getCategory().equals(getCategory()) )
            return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Uses only globalId, which equals also requires to match, so equal tasks get the same
		// hash.
		return (int) globalId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(globalId);
        dest.writeString(googleId);
        dest.writeString(googlePos);
		dest.writeString(subject);
        // -1 marks a missing time; the reader restores only positive values.
        dest.writeLong(startTime != null ? startTime.getTimeInMillis() : -1);
        dest.writeByte((byte) (enableStartTime ? 1 : 0));
		dest.writeLong(dueTime != null ? dueTime.getTimeInMillis() : -1);
        dest.writeByte((byte) (enableDueTime ? 1 : 0));
		dest.writeByte(completion);
		// Priority goes out as its id in one byte.
		dest.writeByte((byte) priority.getId());
		dest.writeInt(remindersTime.size());
		for (GregorianCalendar reminderTime : remindersTime)
		{
			dest.writeLong(reminderTime != null ? reminderTime.getTimeInMillis() : -1);
		}

		dest.writeParcelable(recurrence, flags);
		dest.writeString(notes);
		dest.writeInt(position);
        dest.writeParcelable(category, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * A list of tasks built by moving them out of a caller's list.
     */
    public static class SortedTasksList extends ArrayList<ETask> {
        private static final long serialVersionUID = 42L;

        public static SortedTasksList initSortedTasksList(ArrayList<ETask> tasksList, boolean hideTasks) {
            SortedTasksList sortedTasksList = new SortedTasksList();

            LongSparseArray<ETask> invisibleTasks = new LongSparseArray<>(tasksList != null ? tasksList.size() : 0);

            if (tasksList != null && tasksList.size() != 0) {
                // Walks from the end so that remove(i) never shifts an element not yet visited;
                // tasks whose category is hidden leave the input list and are not added.
                if (hideTasks) {
                    ETask curItem;
                    for (int i = tasksList.size() - 1; i >= 0; i--) {
                        curItem = tasksList.get(i);
                        if (!curItem.getCategory().getToDoTaskVisibility()) {
                            invisibleTasks.append(curItem.getId(), curItem);
                            tasksList.remove(i);
                        }
                    }
                }

                LongSparseArray<ETask> indexMap = new LongSparseArray<>(tasksList.size());

                ETask curItem;
                // Also walks backwards, inserting each task at index 0, so the result keeps the
                // input order while the input list is emptied: [A, B, C] yields [A, B, C] and
                // leaves the input empty. No sorting is done here.
                for (int i = tasksList.size() - 1; i >= 0; i--) {
                    curItem = tasksList.get(i);
                    indexMap.put(curItem.getId(), curItem);
                    sortedTasksList.add(0, curItem);
                    tasksList.remove(i);
                }
            }

            return sortedTasksList;
        }

        /**
         * Fetches tasks with the given filter and the flag for hiding completed ones, then hands
         * them to the list overload; the cast requires getTasks to return an ArrayList.
         */
        public static SortedTasksList initSortedTasksList(DBTasksHelper tasksAdapter, int filter, boolean hideCompleted,
                                                          boolean hideTasks)
        {
            ArrayList<ETask> tasksList = (ArrayList<ETask>)tasksAdapter.getTasks(filter, hideCompleted);
            return initSortedTasksList(tasksList, hideTasks);
        }
    }

	/**
	 * Matches only this task's own id and returns null otherwise.
	 */
	public ETask depthFirstSearch(long id)
	{
		if (getId() == id)
			return this;

		return null;
	}
}
