/*
 * Holds commission figures for the Rep, Srp, Dis, Div, Reg and Rvp levels plus a total. Each has a
 * percent and two amounts suffixed 75 and 100, followed by a personal set of amounts with no
 * percents. The same class serves as RateEngineOutput.TotalCommissions and as each product
 * detail's CommissionAmounts. It has no methods, so whatever fills it decides whether the totals
 * match the sum of the levels.
 */
package com.Mirenix.RateEngine;

public class RateEngineOutputCommissionDetail {
	
	//commission fields
	public double RepPercent          = 0.00;	
	public double RepCommission75     = 0.00;	
	public double RepCommission100    = 0.00;	
	public double SrpPercent          = 0.00;	
	public double SrpCommission75     = 0.00;	
	public double SrpCommission100    = 0.00;	
	public double DisPercent          = 0.00;	
	public double DisCommission75     = 0.00;	
	public double DisCommission100    = 0.00;	
	public double DivPercent          = 0.00;	
	public double DivCommission75     = 0.00;	
	public double DivCommission100    = 0.00;	
	public double RegPercent          = 0.00;
	public double RegCommission75     = 0.00;
	public double RegCommission100    = 0.00;
	public double RvpPercent          = 0.00;
	public double RvpCommission75     = 0.00;
	public double RvpCommission100    = 0.00;
	/**
	 * These totals are plain stored values; no code here adds the level fields into them.
	 */
	public double TotalPercent        = 0.00;
	public double TotalCommission75   = 0.00;
	public double TotalCommission100  = 0.00;

	
	
	//personal commission fields
	public double RepPersonalCommission75     = 0.00;	
	/**
	 * The personal set has the same two amounts for each level but no percent field.
	 */
	public double RepPersonalCommission100    = 0.00;	
	public double SrpPersonalCommission75     = 0.00;	
	public double SrpPersonalCommission100    = 0.00;	
	public double DisPersonalCommission75     = 0.00;	
	public double DisPersonalCommission100    = 0.00;	
	public double DivPersonalCommission75     = 0.00;	
	public double DivPersonalCommission100    = 0.00;	
	public double RegPersonalCommission75     = 0.00;
	public double RegPersonalCommission100    = 0.00;
	public double RvpPersonalCommission75     = 0.00;
	public double RvpPersonalCommission100    = 0.00;
	/**
	 * Like the totals above, these personal totals are only as correct as the code that writes
	 * them.
	 */
	public double TotalPersonalCommission75   = 0.00;
	public double TotalPersonalCommission100  = 0.00;
	
}
