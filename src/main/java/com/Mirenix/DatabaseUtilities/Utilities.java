package com.Mirenix.DatabaseUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Utilities 
{
	/**
	 * Counts whole years up to endingDate, taking one off when that month/day comes before the
	 * birth month/day. A birth date on or after endingDate returns 0.
	 */
	public int CalcAge(GregorianCalendar birthDate, boolean calcAgeToday) 
	{
		// Note: this calculates the age as of today (calcAgeToday = true) or 
		// the age as of six months from today (calcAgeToday = false)
		
		GregorianCalendar endingDate;
		if (calcAgeToday)
			endingDate = new GregorianCalendar();
		else
		{
			endingDate = new GregorianCalendar();
			endingDate.add(Calendar.MONTH, 6);
		}

		// equals compares time to the millisecond and the calendar settings, so the same day at
		// another time is not equal.
		if (birthDate.after(endingDate) || 
			birthDate.equals(endingDate)		)
			return 0;

		int diffYear = endingDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

		//If the birthday has not occurred this year (future day), then subtract 1 from the year difference
		if (endingDate.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)) 
			diffYear--;
		//If the birthday has not occurred this year (future day of current month), then subtract 1 from the 
		// year difference
		else
			if (endingDate.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH) && 
				endingDate.get(Calendar.DATE)  < birthDate.get(Calendar.DATE)		)
				diffYear--;
		
		return diffYear;
	}

	public boolean dateIsDefaultDate(GregorianCalendar dateToCheck) 
	{
		// Calendar.MONTH is zero-based, so this matches year 1, first month, day 1.
		if	(dateToCheck.get(Calendar.YEAR) 	== 1 && 
			 dateToCheck.get(Calendar.MONTH) 	== 0 && 
			 dateToCheck.get(Calendar.DATE) 	== 1    )
			return true;
		else 
			return false;
	}
}
