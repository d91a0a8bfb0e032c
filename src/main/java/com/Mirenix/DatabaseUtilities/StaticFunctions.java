/*
 * Number formatting and rounding helpers. FormatNumber applies a DecimalFormat pattern. Both Round
 * overloads return 0 for infinite or NaN values; one rounds through BigDecimal with a given mode,
 * the other scales by a power of ten.
 */
package com.Mirenix.DatabaseUtilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class StaticFunctions
{
	public static String FormatNumber(double value, String p10_Mask) 
	{
		DecimalFormat decimalFormat = new DecimalFormat(p10_Mask);
        return decimalFormat.format(value);
    }

	public static double Round(double value, int places, int method) 
	{
		if (Double.isInfinite(value) || Double.isNaN(value))
		   return 0;

		// new BigDecimal(double) keeps the exact binary value, so 2.675 is slightly below 2.675
		// and rounds to 2.67 with HALF_UP.
		BigDecimal bigDecimmal = new BigDecimal(value);
		bigDecimmal = bigDecimmal.setScale(places, method);
		return bigDecimmal.doubleValue();
	}

	public static double Round(double value, int precision) 
	{
		if (Double.isInfinite(value) || Double.isNaN(value))
		   return 0;
		else
		   return Math.round(value * Math.pow(10, precision)) / Math.pow(10, precision);
	}


}
