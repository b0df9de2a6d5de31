/*
 * Models a task's repeat rule: an int type code (the TYPE_* constants), a start date, pattern
 * fields taken from that date, and a range that ends after a count of occurrences, at an end date,
 * or never. setType maps the code through recurrenceTypes to a RecurrenceType and refreshes the
 * pattern fields from startDate, so startDate must be set before it runs. updateEndTime turns the
 * occurrence count into an end date, and updateOccurrences turns the end date back into a count.
 * incrementDate steps one occurrence and hasNext uses it to test the range, while Parcelable
 * support and getValuesRecurrence carry the rule between screens and label it from string
 * resources.
 */
package com.priralor.android.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.outlooksyncm.R;

import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

public class TRecurrence implements Parcelable {
	/**
	 * Count used as the initial range for built-in types, and as the fallback in updateOccurrences
	 * for TYPE_NONE, TYPE_CUSTOM and unknown codes.
	 */
	private static final int OCCURRENCE_DEFAULT = 10;

	public static final int TYPE_NONE = 0;

	/**
	 * Codes 1 to 7 index recurrenceTypes at type - 1 and label positions 1 to 7 in
	 * getValuesRecurrence, so their values and order must stay in step with both; TYPE_CUSTOM has
	 * no table entry.
	 */
	public static final int TYPE_DAILY = 1;
	public static final int TYPE_EVERY_WEEKDAY = 2;
	public static final int TYPE_WEEKLY = 3;
	public static final int TYPE_EVERY_2_WEEKS = 4;
	public static final int TYPE_MONTHLY_EVERY = 5;
	public static final int TYPE_MONTHLY_ONDAY = 6;
	public static final int TYPE_YEARLY = 7;
	public static final int TYPE_CUSTOM = 8;

	public enum RecurrenceType {
		RECURRENCE_DAILY,
		RECURRENCE_WEEKLY,
		RECURRENCE_MONTHLY_1,
		RECURRENCE_MONTHLY_2,
		RECURRENCE_YEARLY_1,
		RECURRENCE_YEARLY_2,
		RECURRENCE_WORKDAYS
	}

	public enum RangeType {
		RANGE_OCCURRENCE,
		RANGE_END_DATE,
		RANGE_NO_END_DATE
	}

	/**
	 * One entry per code from TYPE_DAILY to TYPE_YEARLY, looked up at type - 1. TYPE_WEEKLY and
	 * TYPE_EVERY_2_WEEKS share RECURRENCE_WEEKLY and differ only by number (1 or 2); a code of 9
	 * or more would index past the seven entries in setType.
	 */
	private static final RecurrenceType recurrenceTypes[] = {
            RecurrenceType.RECURRENCE_DAILY,
            RecurrenceType.RECURRENCE_WORKDAYS,
            RecurrenceType.RECURRENCE_WEEKLY,
            RecurrenceType.RECURRENCE_WEEKLY,
            RecurrenceType.RECURRENCE_MONTHLY_2,
            RecurrenceType.RECURRENCE_MONTHLY_1,
            RecurrenceType.RECURRENCE_YEARLY_1
    };


	/**
	 * One of the TYPE_* codes; it selects the branch in every switch of the class.
	 */
	private int type;
	private GregorianCalendar startDate;
	private RecurrenceType recurrenceType;
	/**
	 * setType writes 2 here for TYPE_EVERY_2_WEEKS and 1 for every other non-custom code.
	 */
	private byte number;        /* For daily, every number days; for weekly every
							   number weeks; for monthly, by days or by weeks */
	private byte day;           /* used in "Monthly recurs every N day" and
							   "Yearly recurs every GOV day of month" */
	private byte weekMask;      /* weekly, bit 0: monday, bit 1: tuesday.., bit 6 - sunday */
	private byte weekNumber;    /* used in "Monthly recurs on Xth WWW" and
							   2. Yearly recurs on Xth NNN of MMM */
	private byte weekDay;       /* used in "Monthly recurs on Xth WWW" and
							   2. Yearly recurs on XNth WWW of MMM */
	private byte month;         /* used in 2. Yearly recurs on Xth NNN of MMM */

	/**
	 * Chooses which of occurrences and rangeEndDate bounds the series; equals compares only the
	 * one this selects.
	 */
	private RangeType rangeType;
	private int occurrences;
	private GregorianCalendar rangeEndDate;

	/**
	 * Starts at the current time; for built-in codes it derives the pattern from that start, sets
	 * a count range of OCCURRENCE_DEFAULT and computes the matching end date.
	 */
	public TRecurrence(int type) {
		startDate = new GregorianCalendar();
		rangeEndDate = new GregorianCalendar();
		// For TYPE_CUSTOM the two calendars, the type and the first pattern and range values are
		// set (writeToParcel needs both enums), and every other field keeps its Java default.
		if (type != TYPE_CUSTOM) {
			setType(type);
			rangeType = RangeType.RANGE_OCCURRENCE;
			occurrences = OCCURRENCE_DEFAULT;
			// Needs occurrences set on the line before, since the end date is derived from it.
			updateEndTime();
		} else {
			this.type = type;
			recurrenceType = RecurrenceType.RECURRENCE_DAILY;
			rangeType = RangeType.RANGE_OCCURRENCE;
		}
	}

	/**
	 * Stores every value as given, with no derivation; the calendars are kept by reference, so
	 * setEndDate later writes into the caller's endTime object. copy passes clones so the new
	 * instance shares no calendars.
	 */
	public TRecurrence(int type, GregorianCalendar startDate, RecurrenceType recurrenceType, byte number, byte day,
					   byte weekMask, byte weekNumber, byte weekDay, byte month,
					   RangeType range, int occurrences, GregorianCalendar endTime) {
		this.type = type;
		this.startDate = startDate;
		this.recurrenceType = recurrenceType;
		this.number = number;
		this.day = day;
		this.weekMask = weekMask;
		this.weekNumber = weekNumber;
		this.weekDay = weekDay;
		this.month = month;
		this.rangeType = range;
		this.occurrences = occurrences;
		this.rangeEndDate = endTime;
	}

	public int getType() {
		return type;
	}

	public GregorianCalendar getStartDate() {
		return startDate;
	}

	public RecurrenceType getRecurrenceType() {
		return recurrenceType;
	}

	public byte getNumber() {
		return number;
	}

	public byte getDay() {
		return day;
	}

	public byte getWeekMask() {
		return weekMask;
	}

	public byte getWeekNumber() {
		return weekNumber;
	}

	public byte getWeekDay() {
		return weekDay;
	}

	public byte getMonth() {
		return month;
	}

	public RangeType getRangeType() {
		return rangeType;
	}

	public int getOccurrences() {
		return occurrences;
	}

	public GregorianCalendar getEndDate() {
		return rangeEndDate;
	}

	public void setType(int type) {
		this.type = type;
		// Non-custom codes reset number and recurrenceType and re-derive the pattern from
		// startDate; TYPE_CUSTOM only records the code and keeps the current pattern.
		if (type != TRecurrence.TYPE_CUSTOM) {
			number = (byte) (type == TRecurrence.TYPE_EVERY_2_WEEKS ? 2 : 1);
			if (type > 0) {
				// Codes 1 to 7 read the table; TYPE_NONE or a negative code falls back to
				// RECURRENCE_DAILY.
				recurrenceType = recurrenceTypes[type - 1];
			} else recurrenceType = RecurrenceType.RECURRENCE_DAILY;
			updateInfo();
		}
	}

	public void setStartTime(GregorianCalendar startTime) {
		// Cloned so later edits to the caller's calendar don't move this start; the pattern fields
		// are not re-derived here.
		this.startDate = (GregorianCalendar) startTime.clone();
	}

	public void setRange(RangeType range) {
		rangeType = range;
	}

	public void setOccurrences(int occurrences) {
		this.occurrences = occurrences;
	}

	public void setEndDate(GregorianCalendar endTime) {
		// Copies the instant into the existing rangeEndDate rather than storing endTime, so the
		// field must already be non-null.
		rangeEndDate.setTimeInMillis(endTime.getTimeInMillis());
	}

	public static TRecurrence copy(TRecurrence tRecurrence) {
		// startDate is null-checked before cloning while rangeEndDate is cloned directly.
		return new TRecurrence(tRecurrence.type,
				tRecurrence.startDate == null ? null : (GregorianCalendar) tRecurrence.startDate.clone(),
				tRecurrence.recurrenceType,
				tRecurrence.number,
				tRecurrence.day,
				tRecurrence.weekMask,
				tRecurrence.weekNumber,
				tRecurrence.weekDay,
				tRecurrence.month,
				tRecurrence.rangeType,
				tRecurrence.occurrences,
				(GregorianCalendar) tRecurrence.rangeEndDate.clone());
	}

	/**
	 * Does nothing while startDate is null.
	 */
	private void updateInfo() {
		if (startDate != null) {
			// Calendar numbers Sunday 1 to Saturday 7; subtracting 1 and mapping 0 to 7 gives
			// Monday 1 to Sunday 7, e.g. Wednesday 4 becomes 3.
			weekDay = (byte) (startDate.get(GregorianCalendar.DAY_OF_WEEK) - 1);
			if (weekDay == 0)
				weekDay = 7;

			day = (byte) startDate.get(GregorianCalendar.DATE);
			month = (byte) (startDate.get(GregorianCalendar.MONTH) + 1);
			// Bit weekDay - 1, matching the weekMask layout: Wednesday (3) gives 1 << 2 = 4,
			// Sunday (7) gives 64.
			weekMask = (byte) (1 << (weekDay - 1));
			// Ordinal of this weekday within the month: day 15 gives 14 / 7 + 1 = 3, days 29 to 31
			// give 5.
			weekNumber = (byte) ((day - 1) / 7 + 1);
		}
	}

	public void updateEndTime() {
		// Starts from a clone so startDate itself is never moved; for TYPE_NONE the end date ends
		// up equal to the start.
		GregorianCalendar endDate = (GregorianCalendar) getStartDate().clone();
		int occurrences = getOccurrences();
		switch (getType()) {
			case TRecurrence.TYPE_DAILY:
				endDate.add(GregorianCalendar.DAY_OF_MONTH, occurrences);
				break;
			case TRecurrence.TYPE_EVERY_WEEKDAY:
				// First term adds two weekend days per five whole occurrences; second term adds
				// one more weekend when the leftover days run past Friday from the start weekday.
				// Start Thursday (DAY_OF_WEEK 5), 3 occurrences: 0 + floor((3 + 5 - 2) / 5) = 1,
				// so 3 + 2 = 5 days are added, landing on Tuesday. Start Monday, 10 occurrences: 2
				// + 0 = 2, so 14 days.
				int workDaysCount = (int) (Math.floor(occurrences / 5.0) + Math.floor(((occurrences % 5) + endDate.get(GregorianCalendar.DAY_OF_WEEK) - 2) / 5.0)); // number of weekends to skip
				endDate.add(GregorianCalendar.DAY_OF_MONTH, occurrences + workDaysCount * 2);
				break;
			case TRecurrence.TYPE_WEEKLY:
				endDate.add(GregorianCalendar.DAY_OF_MONTH, occurrences * 7);
				break;
			case TRecurrence.TYPE_MONTHLY_EVERY:
				endDate.add(GregorianCalendar.MONTH, occurrences);
				// Adding months keeps the day number; these two sets move it to the same Nth
				// weekday as the start, e.g. the second Tuesday.
				endDate.set(GregorianCalendar.DAY_OF_WEEK, getStartDate().get(GregorianCalendar.DAY_OF_WEEK));
				endDate.set(GregorianCalendar.DAY_OF_WEEK_IN_MONTH, getStartDate().get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
				break;
			case TRecurrence.TYPE_EVERY_2_WEEKS:
				endDate.add(GregorianCalendar.DAY_OF_MONTH, occurrences * 14);
				break;
			case TRecurrence.TYPE_MONTHLY_ONDAY:
				endDate.add(GregorianCalendar.MONTH, occurrences);
				break;
			case TRecurrence.TYPE_YEARLY:
				// Falls through into the empty cases, which change nothing.
				endDate.add(GregorianCalendar.YEAR, occurrences);
			case TYPE_NONE:
			default:
		}
		// TYPE_CUSTOM keeps whatever end date it had.
		if (getType() != TRecurrence.TYPE_CUSTOM) {
			setEndDate(endDate);
		}
	}

	public void updateOccurrences() {
		int occurrences = 0;
		// Works on clones because getWeekDaysBetweenTwoDates moves the calendars it is given.
		GregorianCalendar startDate = (GregorianCalendar) getStartDate().clone();
		GregorianCalendar endDate = (GregorianCalendar) getEndDate().clone();

		GregorianCalendar difference = new GregorianCalendar();
		long diffInMs = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		difference.setTimeInMillis(diffInMs);
		switch (getType()) {
			case TRecurrence.TYPE_DAILY:
				// Whole days only, truncated: 36 hours gives 1. The divisors stay within int range
				// (two weeks is 1,209,600,000 ms).
				occurrences = (int) (diffInMs / (1000 * 60 * 60 * 24));
				break;
			case TRecurrence.TYPE_EVERY_WEEKDAY:
				occurrences = getWeekDaysBetweenTwoDates(startDate, endDate);
				break;
			case TRecurrence.TYPE_WEEKLY:
				occurrences = (int) (diffInMs / (1000 * 60 * 60 * 24 * 7));
				break;
			case TRecurrence.TYPE_EVERY_2_WEEKS:
				occurrences = (int) (diffInMs / (1000 * 60 * 60 * 24 * 7 * 2));
				break;
			case TRecurrence.TYPE_MONTHLY_EVERY:
				// Counts calendar months, ignoring the day: March of one year to January of the
				// next gives 1 * 12 + 0 - 2 = 10.
				occurrences = (endDate.get(GregorianCalendar.YEAR) - startDate.get(GregorianCalendar.YEAR)) * 12 + endDate.get(GregorianCalendar.MONTH) - startDate.get(GregorianCalendar.MONTH);
				break;
			case TRecurrence.TYPE_MONTHLY_ONDAY:
				occurrences = (endDate.get(GregorianCalendar.YEAR) - startDate.get(GregorianCalendar.YEAR)) * 12
						+ endDate.get(GregorianCalendar.MONTH) - startDate.get(GregorianCalendar.MONTH);
				break;
			case TRecurrence.TYPE_YEARLY:
				// Calendar years apart, regardless of month or day.
				occurrences = endDate.get(GregorianCalendar.YEAR) - startDate.get(GregorianCalendar.YEAR);
				break;
			case TYPE_NONE:
			default:
				// TYPE_NONE, TYPE_CUSTOM and unknown codes get the default count instead of a
				// derived one.
				occurrences = OCCURRENCE_DEFAULT;
		}
		setOccurrences(occurrences);
	}

	/**
	 * Moves both arguments, so callers must pass calendars they can spare.
	 */
	public static int getWeekDaysBetweenTwoDates(GregorianCalendar earlierDate, GregorianCalendar laterDate) {
		int startDayOfWeek = earlierDate.get(GregorianCalendar.DAY_OF_WEEK);
		// Subtracting DAY_OF_WEEK (Sunday 1 to Saturday 7) backs each date up to the Saturday
		// before its week, so the gap between them is whole weeks.
		earlierDate.add(GregorianCalendar.DAY_OF_MONTH, -startDayOfWeek);
		int endDayOfWeek = laterDate.get(GregorianCalendar.DAY_OF_WEEK);
		laterDate.add(GregorianCalendar.DAY_OF_MONTH, -endDayOfWeek);
		int days = (int) ((laterDate.getTimeInMillis() - earlierDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
		// Removes two weekend days per week: 14 days become 14 - 4 = 10.
		days -= (((days * 2) / 7));
		// Adds back the weekday offsets inside each week. Monday to the next Monday: gap 7, 7 - 2
		// = 5, then 5 - 2 + 2 = 5. Monday to Friday of the same week: 0 - 2 + 6 = 4.
		return days - startDayOfWeek + endDayOfWeek;
	}

	/**
	 * Expects recurArrayId to hold at least eight format strings in TYPE_* order; entries 3 to 7
	 * are filled from date, the rest are returned as loaded.
	 */
	public static String[] getValuesRecurrence(Context context, int recurArrayId, GregorianCalendar date) {
		String[] numbers = context.getResources().getStringArray(R.array.rc_numbers);
		String[] daysOfWeek = context.getResources().getStringArray(R.array.days_of_week);
		String[] daysOfWeekAbb = context.getResources().getStringArray(R.array.days_of_week_abb);
		String[] months = context.getResources().getStringArray(R.array.months);
		String[] recurrence = context.getResources().getStringArray(recurArrayId);
		// DAY_OF_WEEK - 1 indexes from 0 for Sunday, so days_of_week and days_of_week_abb must
		// start with Sunday.
		recurrence[3] = String.format(recurrence[3], daysOfWeek[date.get(GregorianCalendar.DAY_OF_WEEK) - 1]); //day of week name
		recurrence[4] = String.format(recurrence[4], daysOfWeek[date.get(GregorianCalendar.DAY_OF_WEEK) - 1]); //day of week name
		// DAY_OF_WEEK_IN_MONTH runs 1 to 5, so rc_numbers needs five ordinals.
		recurrence[5] = String.format(recurrence[5], numbers[date.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH) - 1], daysOfWeekAbb[date.get(GregorianCalendar.DAY_OF_WEEK) - 1]); //ordinal week of month and day of week
		recurrence[6] = String.format(recurrence[6], date.get(GregorianCalendar.DAY_OF_MONTH));//day of month
		// MONTH is 0-based, so months must list January first.
		recurrence[7] = String.format(recurrence[7], months[date.get(GregorianCalendar.MONTH)], date.get(GregorianCalendar.DAY_OF_MONTH));//month and day of month
		return recurrence;
	}

	public static LinkedHashMap<Integer, String> getValuesRecurrence(Context context, GregorianCalendar date) {
		String[] recurrence = getValuesRecurrence(context, R.array.recurrences_old, date);
		// LinkedHashMap keeps insertion order, so iterating yields the codes 0 to 7 in order;
		// TYPE_CUSTOM has no entry.
		LinkedHashMap<Integer, String> listRecurrence = new LinkedHashMap<>();
		listRecurrence.put(TYPE_NONE, recurrence[0]);
		listRecurrence.put(TYPE_DAILY, recurrence[1]);
		listRecurrence.put(TYPE_EVERY_WEEKDAY, recurrence[2]);
		listRecurrence.put(TYPE_WEEKLY, recurrence[3]);
		listRecurrence.put(TYPE_EVERY_2_WEEKS, recurrence[4]);
		listRecurrence.put(TYPE_MONTHLY_EVERY, recurrence[5]);
		listRecurrence.put(TYPE_MONTHLY_ONDAY, recurrence[6]);
		listRecurrence.put(TYPE_YEARLY, recurrence[7]);
		return listRecurrence;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof TRecurrence)) return false;

		TRecurrence another = (TRecurrence) obj;
		// Requires both start dates to be non-null. Pattern fields such as number, weekMask or day
		// are not compared.
		if (another.getStartDate().getTimeInMillis() != getStartDate().getTimeInMillis()) {
			return false;
		}
		if (another.getType() != getType()) {
			return false;
		}
		if (another.getRangeType() != getRangeType()) {
			return false;
		}
		// Only the bound that the shared range type uses is compared; for RANGE_NO_END_DATE
		// neither is.
		if (another.getRangeType() == RangeType.RANGE_OCCURRENCE) {
			if (another.getOccurrences() != getOccurrences()) return false;

		}
		if (another.getRangeType() == RangeType.RANGE_END_DATE) {
			if (another.getEndDate().getTimeInMillis() != getEndDate().getTimeInMillis()) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 11;
		result = 7 * result + getType();
		// Casting the millisecond time to int keeps only its low 32 bits.
		result = 7 * result + (int) this.startDate.getTimeInMillis();
		result = 7 * result + this.occurrences;
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		//written in the order the Parcel constructor reads
		dest.writeInt(type);
		// Calendars travel as epoch milliseconds only; the reader rebuilds them in the default
		// time zone.
		dest.writeLong(startDate.getTimeInMillis());
		// Enums are sent by ordinal, so reordering RecurrenceType or RangeType constants changes
		// how parceled data is read back.
		dest.writeInt(recurrenceType.ordinal());
		dest.writeByte(number);
		dest.writeByte(day);
		dest.writeByte(weekMask);
		dest.writeByte(weekNumber);
		dest.writeByte(weekDay);
		dest.writeByte(month);
		dest.writeInt(rangeType.ordinal());
		dest.writeInt(occurrences);
		dest.writeLong(rangeEndDate.getTimeInMillis());
	}

	private TRecurrence(Parcel in) {
		type = in.readInt();
		startDate = new GregorianCalendar();
		startDate.setTimeInMillis(in.readLong());
		// An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
		recurrenceType = RecurrenceType.values()[in.readInt()];
		number = in.readByte();
		day = in.readByte();
		weekMask = in.readByte();
		weekNumber = in.readByte();
		weekDay = in.readByte();
		month = in.readByte();
		rangeType = RangeType.values()[in.readInt()];
		occurrences = in.readInt();
		rangeEndDate = new GregorianCalendar();
		rangeEndDate.setTimeInMillis(in.readLong());
	}

	public static final Parcelable.Creator<TRecurrence> CREATOR = new Parcelable.Creator<TRecurrence>() {
		@Override
		public TRecurrence createFromParcel(Parcel in) {
			return new TRecurrence(in);
		}

		@Override
		public TRecurrence[] newArray(int size) {
			return new TRecurrence[size];
		}
	};

	public static GregorianCalendar incrementDate(GregorianCalendar date, TRecurrence tRecurrence) {
		// Works on a clone; the passed date is not changed.
		GregorianCalendar newDate = (GregorianCalendar) date.clone();
		// Day of month before the step, used to clamp monthly and yearly results.
		int savedDate = date.get(GregorianCalendar.DAY_OF_MONTH);
		switch (tRecurrence.getType()) {
			case TRecurrence.TYPE_DAILY:
				newDate.add(GregorianCalendar.DAY_OF_MONTH, 1);
				break;
			case TRecurrence.TYPE_EVERY_WEEKDAY:
				// Friday jumps three days to Monday; any other day advances by one.
				if (newDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY) {
					newDate.add(GregorianCalendar.DAY_OF_MONTH, 3);
				} else newDate.add(GregorianCalendar.DAY_OF_MONTH, 1);
				break;
			case TRecurrence.TYPE_WEEKLY:
				newDate.add(GregorianCalendar.DAY_OF_MONTH, 7);
				break;
			case TRecurrence.TYPE_MONTHLY_EVERY:
				newDate.add(GregorianCalendar.MONTH, 1);
				newDate.set(GregorianCalendar.DAY_OF_WEEK, date.get(GregorianCalendar.DAY_OF_WEEK));
				newDate.set(GregorianCalendar.DAY_OF_WEEK_IN_MONTH, date.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
				break;
			case TRecurrence.TYPE_EVERY_2_WEEKS:
				newDate.add(GregorianCalendar.DAY_OF_MONTH, 14);
				break;
			case TRecurrence.TYPE_MONTHLY_ONDAY:
				newDate.add(GregorianCalendar.MONTH, 1);
				// add already clamps to the new month's last day; the set keeps the original day
				// when it fits. January 31 gives February 28 in a non-leap year, since min(31, 28)
				// = 28.
				newDate.set(GregorianCalendar.DAY_OF_MONTH, Math.min(savedDate, newDate.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
				break;
			case TYPE_YEARLY:
				newDate.add(GregorianCalendar.YEAR, 1);
				// By the same clamp, February 29 in a leap year becomes February 28 of the next
				// year.
				newDate.set(GregorianCalendar.DAY_OF_MONTH, Math.min(savedDate, newDate.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
			// TYPE_NONE, TYPE_CUSTOM and unknown codes return an unchanged copy.
			case TYPE_NONE:
			default:
			//do nothing
		}
		return newDate;
	}

	/**
	 * Always true without an end date; otherwise true when the occurrence after the start falls
	 * on or before the end date. HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND are zeroed on both
	 * dates first.
	 */
	public boolean hasNext() {
		if (rangeType == RangeType.RANGE_NO_END_DATE) return true;
		GregorianCalendar startDate = (GregorianCalendar) getStartDate().clone();
		GregorianCalendar endDate = (GregorianCalendar) getEndDate().clone();
		startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
		startDate.set(GregorianCalendar.MINUTE, 0);
		startDate.set(GregorianCalendar.SECOND, 0);
		startDate.set(GregorianCalendar.MILLISECOND, 0);
		endDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
		endDate.set(GregorianCalendar.MINUTE, 0);
		endDate.set(GregorianCalendar.SECOND, 0);
		endDate.set(GregorianCalendar.MILLISECOND, 0);
		// Both sides are at midnight, so only calendar days are compared; for TYPE_NONE the step
		// leaves the date as is, so the result is true whenever the start day is not after the end
		// day.
		startDate = incrementDate(startDate, this);
		return !startDate.after(endDate);
	}
}
