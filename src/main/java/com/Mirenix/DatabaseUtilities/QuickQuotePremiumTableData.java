/*
 * One cell of the 5 by 5 premium grid; -1 defaults mark cells never filled.
 */
package com.Mirenix.DatabaseUtilities;

public class QuickQuotePremiumTableData
{
	public int PrimaryIndex = -1;
	public int SpouseIndex = -1;

	public boolean PrimaryIsValid = false;
	public boolean SpouseIsValid = false;

	public int PrimaryUnits = -1;
	public int SpouseUnits = -1;

	public double Premium = -1.0;
}
