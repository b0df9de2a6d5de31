/*
 * Extends a task with a lastChanged time: the id-only constructor sets it to the current time,
 * while the full constructor stores whatever is passed, null included.
 */
package com.priralor.android.todo.models;

import java.util.GregorianCalendar;
import java.util.List;

public class ETaskSync extends ETask {
	protected GregorianCalendar lastChanged;

	public ETaskSync(Long id, Long globalId)
	{
		super(id, globalId);

		lastChanged = new GregorianCalendar();
	}

	public ETaskSync(Long id, Long globalId, String googleId, String googlePos, String subject, GregorianCalendar startTime, boolean enableStartTime,
                     GregorianCalendar dueTime, boolean enableDueTime, byte completion, Priority priority, List<GregorianCalendar> remindersTime,
                     TRecurrence recurrence, String notes, GregorianCalendar lastChanged, int index, Category category)
	{
		super(id, globalId, googleId, googlePos, subject, startTime, enableStartTime, dueTime, enableDueTime, completion, priority, remindersTime, recurrence, notes, index, category);

		this.lastChanged = lastChanged;
	}

	/**
	 * Overrides the inherited setId that takes a Long, alongside ETask's setId(long) overload.
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	
	public GregorianCalendar getLastChanged()
	{
		return lastChanged;
	}

	/**
	 * Stores the given calendar object itself, not a copy.
	 */
	public void setLastChanged(GregorianCalendar lastChanged)
	{
		this.lastChanged = lastChanged;
	}
}
