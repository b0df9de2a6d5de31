package com.priralor.android.todo.models;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Reminder offsets before a task's start time.
 */
public enum CReminder
{
	/**
	 * NONE's id -1 is what valueOfID returns for any id no constant carries.
	 */
	NONE (-1),
	AT_EVENT_TIME	(0),				//At event time
	MINUTE_1		(1),				//1 minute before event
	MINUTES_5		(2),				//5 minutes before event
	MINUTES_10		(3),				//10 minutes before event
	MINUTES_15		(4),				//15 minutes before event
	MINUTES_20		(5),				//20 minutes before event
	MINUTES_25		(6),				//25 minutes before event
	MINUTES_30		(7),				//30 minutes before event
	MINUTES_45		(8),				//45 minutes before event
	HOUR_1			(9),				//1 hour before event
	HOURS_2			(10),				//2 hours before event
	HOURS_3			(11),				//3 hours before event
	HOURS_12		(12),				//12 hours before event
	HOURS_24		(13),				//1 day before event
	DAYS_2			(14),				//2 days before event
	WEEK			(15),				//1 week before event
	CUSTOM			(16),				//Custom reminder time
	/**
	 * HOURS_6 and HOURS_9 come after CUSTOM, so id order is not offset order. The arrays below are
	 * indexed by position, not by id.
	 */
	HOURS_6			(17),				//6 hours before event
	HOURS_9			(18),				//9 hours before event
    ;

	//time accuracy in seconds
	private static final float ACCURACY 	= 59.0f;

	//reminder offsets in minutes, matching the order of types
	public static final int[] durations =
		{ 	0,			// 0 minutes
			1,			// 1 minute
			5,			// 5 minutes
			10,			// 10 minutes
			15,			// 15 minutes
			20,			// 20 minutes
			25,			// 25 minutes
			30,			// 30 minutes
			45,			// 45 minutes
			60 * 1,		// 1 hour (in minutes)
			60 * 2,		// 2 hours (in minutes)
			60 * 3,		// 3 hours (in minutes)
			60 * 12,	// 12 hours (in minutes)
			60 * 24,	// 1 day (in minutes)
			60 * 2 * 24,// 2 days (in minutes)
			60 * 7 * 24,// 1 week (in minutes)
			360,		// 6 hours
			540			// 9 hours
		};

	/**
	 * Parallel to durations: types[j] is the reminder for durations[j] minutes, e.g. index 16 is
	 * HOURS_6 and 360. NONE and CUSTOM have no fixed offset and are left out, so both arrays must
	 * keep the same length and order.
	 */
	private static final CReminder[] types =
		{	AT_EVENT_TIME,
			MINUTE_1,
			MINUTES_5,
			MINUTES_10,
			MINUTES_15,
			MINUTES_20,
			MINUTES_25,
			MINUTES_30,
			MINUTES_45,
			HOUR_1,
			HOURS_2,
			HOURS_3,
			HOURS_12,
			HOURS_24,
			DAYS_2,
			WEEK,
			HOURS_6,
			HOURS_9
		};

	private int id;

	private CReminder( int id )
	{
		this.id	= id;
	}

	/**
	 * Linear scan over all constants. An unknown id yields NONE, never null.
	 */
	public static CReminder valueOfID( int id )
	{
		CReminder[] values = values();
		for( int i = 0; i < values.length; i++ )
		{
			if( values[ i ].getId() == id )
			{
				return values[ i ];
			}
		}
		return NONE;
	}

	/**
	 * Returns the time when the reminder should go off.
	 * @param type
	 * @param startTime
	 * @return GregorianCalendar reminderTime
	 */
	public static GregorianCalendar countReminderTime( CReminder type, GregorianCalendar startTime )
	{
		// Built in the default time zone, so the hour and day steps below follow that zone's
		// wall-clock time.
		GregorianCalendar reminderTime = new GregorianCalendar();

		switch( type )
		{
			case MINUTE_1 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -1 );
				break;

			case MINUTES_5 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -5 );
				break;

			case MINUTES_10 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -10 );
				break;

			case MINUTES_15 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -15 );
				break;

			case MINUTES_20 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -20 );
				break;	
				
			case MINUTES_25 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -25 );
				break;	
				
			case MINUTES_30 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -30 );
				break;	
				
			case MINUTES_45 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.MINUTE, -45 );
				break;	
				
			case HOUR_1 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.HOUR_OF_DAY, -1 );
				break;

			case HOURS_2 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.HOUR_OF_DAY, -2 );
				break;

			case HOURS_3 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.HOUR_OF_DAY, -3 );
				break;

			case HOURS_6 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.HOUR_OF_DAY, -6 );
				break;

			case HOURS_9 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.HOUR_OF_DAY, -9 );
				break;						
				
			case HOURS_12 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.HOUR_OF_DAY, -12 );
				break;
				
			case HOURS_24 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				// Day steps move the calendar date and keep the clock time, so across a
				// daylight-saving change the gap can differ from 24 hours.
				reminderTime.add( Calendar.DAY_OF_YEAR, -1 );
				break;

			case DAYS_2 :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.DAY_OF_YEAR, -2 );
				break;

			case WEEK :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				reminderTime.add( Calendar.DAY_OF_YEAR, -7 );
				break;		
				
			case AT_EVENT_TIME :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				break;
				
			// CUSTOM has no fixed offset here, so the start time comes back unchanged.
			case CUSTOM :
				reminderTime.setTimeInMillis( startTime.getTimeInMillis() );
				break;
				
			// Epoch 0 marks "no reminder"; getTypeOfTime maps it back to NONE.
			case NONE :
				reminderTime.setTimeInMillis( 0 );
				break;		

			default:
				break;
		}

		return reminderTime;
	}

	/**
	 * Inverse of countReminderTime: maps the gap between start and reminder back to a type, within
	 * ACCURACY seconds. Example: start 10:00 and reminder 9:45 give 900 s, which is 15 * 60, so
	 * MINUTES_15. A gap near no duration gives CUSTOM.
	 */
	public static CReminder getTypeOfTime( GregorianCalendar startTime, GregorianCalendar reminderTime )
	{
		if( reminderTime.getTimeInMillis() == 0 )
		{
			return NONE;
		}

		CReminder typeCR 	= CUSTOM;
		// Long division truncates to whole seconds before the value becomes a float.
		float delayCR 			= ( startTime.getTimeInMillis() - reminderTime.getTimeInMillis() ) / 1000l;
		float diff				= 0;
		// No break, so where windows overlap the later entry wins. A 30 s gap is within 59 s of
		// both 0 and 60 s, so MINUTE_1 is returned.
		for( int j = 0; j < durations.length; j++ )
		{
			diff			= delayCR - durations[ j ] * 60;
			if( Math.abs( diff ) <= ACCURACY )
			{
				typeCR	= types[ j ];
			}
		}

		return typeCR;
	}
	
	public int getId()
	{
		return id;
	}
}
