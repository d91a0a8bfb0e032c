/*
 * Builds a 5 by 5 quick-quote premium grid from a JSON request. Columns vary the units of one
 * primary product and rows vary the units of one spouse product. BuildTable copies the JSON into a
 * RateEngineInput and runs one calculation to find the two increment products and their current
 * units. FindStartingPoint then decides how many steps below the current amount the grid begins.
 * The increment products' Units in that same input are rewritten for each cell, validated and
 * recalculated, and premiums go into QuickQuotePremiumTableData records at spouseRow*5 +
 * primaryColumn, returned as JSON with headers, highlight and note texts.
 */
package com.Mirenix.DatabaseUtilities;

import android.content.Context;

import com.Mirenix.RateEngine.RateEngineCalculator;
import com.Mirenix.RateEngine.RateEngineInput;
import com.Mirenix.RateEngine.RateEngineOutput;
import com.Mirenix.RateEngine.RateEngineOutputProductDetail;
import com.Mirenix.RateEngine.RateEngineProductInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickQuotePremiumTable
{	
	/**
	 * Holds the latest calculator output. GetIndexForProduct reads it, so a calculation must run
	 * before that call. The cell loop overwrites it, so the policy fee text reflects the last cell
	 * that reached CalculatePremium, or the first calculation if none did.
	 */
	RateEngineOutput						rateEngineOutput;


	/**
	 * A JSONException, such as a missing key, or a failure of the first premium calculation returns
	 * {"exception": ...} instead of the table. Other exceptions propagate.
	 */
	public JSONObject BuildTable(Context activity, JSONObject p1_Json_QuickQuotePremiumTableInputRecord)
		throws JSONException
	{
	try
	{
		int											activePrimaryRow = 0;
		List<QuickQuotePremiumTableData> 	quickQuotePremiumTableData = new ArrayList <QuickQuotePremiumTableData> ();
		
		JSONObject p2_Json_TableInputControlRecord 	= p1_Json_QuickQuotePremiumTableInputRecord.getJSONObject("rateEnginePremiumTableInputControlRecord");
		JSONObject p3_Json_RateEngineInputRecord 		= p1_Json_QuickQuotePremiumTableInputRecord.getJSONObject("rateEngineInputRecord");
		JSONObject p4_Json_primaryPersonalInfo 		= p3_Json_RateEngineInputRecord.getJSONObject("primaryPersonalInfo");
		// Spouse info and SpouseProductInfo are read with get*, so they must be present even when
		// includeSpouse is 0; a missing key ends in the exception packet.
		JSONObject p5_Json_spousePersonalInfo 			= p3_Json_RateEngineInputRecord.getJSONObject("spousePersonalInfo");
		JSONArray p6_Json_primaryProductInfoArray 	= p3_Json_RateEngineInputRecord.getJSONArray("PrimaryProductInfo");
		JSONArray p7_Json_spouseProductInfoArray 		= p3_Json_RateEngineInputRecord.getJSONArray("SpouseProductInfo");
		
		RateEngineInput  rateEngineInput = new RateEngineInput();
	    rateEngineInput.StateOfSale 					= p3_Json_RateEngineInputRecord.getString("stateOfSale");
	    rateEngineInput.CountryCode 					= p3_Json_RateEngineInputRecord.getInt("countryCode");
	    rateEngineInput.PremiumMode 					= p3_Json_RateEngineInputRecord.getInt("premiumMode");
	    rateEngineInput.ChildRiderUnits 				= p3_Json_RateEngineInputRecord.getInt("childRiderUnits");
	    rateEngineInput.IncludeSpouse 					= p3_Json_RateEngineInputRecord.getInt("includeSpouse");
	    
	    rateEngineInput.PrimaryPersonalInfo.Age 				= p4_Json_primaryPersonalInfo.getInt("age");
	    rateEngineInput.PrimaryPersonalInfo.InsuranceClass 	= p4_Json_primaryPersonalInfo.getInt("insuranceClass");
	    rateEngineInput.PrimaryPersonalInfo.WaiverOfPremium 	= p4_Json_primaryPersonalInfo.getInt("waiverOfPremium");
	    rateEngineInput.PrimaryPersonalInfo.ProductGroup 		= p4_Json_primaryPersonalInfo.getInt("productGroup");

	    rateEngineInput.SpousePersonalInfo.Age 					= p5_Json_spousePersonalInfo.getInt("age");
	    rateEngineInput.SpousePersonalInfo.InsuranceClass 		= p5_Json_spousePersonalInfo.getInt("insuranceClass");
	    rateEngineInput.SpousePersonalInfo.WaiverOfPremium 	= p5_Json_spousePersonalInfo.getInt("waiverOfPremium");
	    rateEngineInput.SpousePersonalInfo.ProductGroup 		= p5_Json_spousePersonalInfo.getInt("productGroup");

	    RateEngineProductInfo rateEngineProductInfo;
	    JSONObject p8_Json_primaryProductInfoRecord;
	    
	    // Primary products are copied without filtering, unlike spouse products below.
	    int primaryProductCount = p6_Json_primaryProductInfoArray.length();
		for (int primaryProductInfoCounter = 0; primaryProductInfoCounter < primaryProductCount; primaryProductInfoCounter++) 
		{
			p8_Json_primaryProductInfoRecord = p6_Json_primaryProductInfoArray.getJSONObject(primaryProductInfoCounter);
			rateEngineProductInfo = new RateEngineProductInfo();
			rateEngineProductInfo.ProductID = p8_Json_primaryProductInfoRecord.getInt("ProductID");
			rateEngineProductInfo.Units 		= p8_Json_primaryProductInfoRecord.getInt("Units");
			rateEngineInput.PrimaryProductInfo.add(rateEngineProductInfo);
		}

		int includeSpouse = p3_Json_RateEngineInputRecord.getInt("includeSpouse");
		if (includeSpouse == 1)
		{
			JSONObject p9_Json_spouseProductInfoRecord;
			int spouseProductCount = p7_Json_spouseProductInfoArray.length();
			for (int spouseProductInfoCounter = 0; spouseProductInfoCounter < spouseProductCount; spouseProductInfoCounter++) 
			{
				p9_Json_spouseProductInfoRecord = p7_Json_spouseProductInfoArray.getJSONObject(spouseProductInfoCounter);
				rateEngineProductInfo = new RateEngineProductInfo();
				rateEngineProductInfo.ProductID 	= p9_Json_spouseProductInfoRecord.getInt("ProductID");
				rateEngineProductInfo.Units 		= p9_Json_spouseProductInfoRecord.getInt("Units");
				// Spouse entries with a zero or negative ProductID or Units are dropped and never
				// reach the calculator.
				if (rateEngineProductInfo.ProductID > 0 && rateEngineProductInfo.Units > 0)
					rateEngineInput.SpouseProductInfo.add(rateEngineProductInfo);
			}
		}

		// Turns the spouse off in both the input and the local flag when no spouse product
		// survived, including when includeSpouse was 1 but every entry was filtered out; all later
		// spouse steps test the local flag.
		if (rateEngineInput.SpouseProductInfo.size() == 0)
		{
			rateEngineInput.IncludeSpouse = 0;
			includeSpouse = 0;
		}
			
		int primaryIncrementProductID 			= p2_Json_TableInputControlRecord.getInt("Primary_Increment_Product_ID");
		RateEngineCalculator rateEngineCalculator = new RateEngineCalculator();
		rateEngineOutput = null;
		try
		{
			// This first calculation uses the quoted amounts unchanged; its per-product details
			// supply the increment products' positions and starting units.
			rateEngineOutput = rateEngineCalculator.CalculatePremium(rateEngineInput, false, activity);
		}
		catch(Exception ex)
		{
			return new JSONObject().put("exception", ex);
		}

		int spouseIncrementIndex 					= -1;
		int spouseIncrementProductUnits 			= 0;
		// The position comes from the output detail list but later indexes
		// rateEngineInput.PrimaryProductInfo, so both lists are addressed by the same index; an ID
		// with no match gives 0.
		int primaryIncrementProductIndex 		= GetIndexForProduct(true, primaryIncrementProductID);
		int primaryIncrementProductUnits 		= rateEngineOutput.PrimaryProductDetail.get(primaryIncrementProductIndex).Units;
		if (includeSpouse == 1)
		{
			int spouseIncrementProductID 	= p2_Json_TableInputControlRecord.getInt("Spouse_Increment_Product_ID");
			spouseIncrementIndex 	= GetIndexForProduct(false, spouseIncrementProductID);
			// Looked up only with a spouse; otherwise spouseIncrementIndex stays -1 and is
			// reported that way in the output.
			spouseIncrementProductUnits = rateEngineOutput.SpouseProductDetail.get(spouseIncrementIndex).Units;
		}
			
		quickQuotePremiumTableData.clear();

		// Each header slot keeps "N/A" unless some cell in that column or row gets a valid
		// premium.
		JSONArray primaryUnitHeaderArray = new JSONArray();
		primaryUnitHeaderArray.put("N/A");
		primaryUnitHeaderArray.put("N/A");
		primaryUnitHeaderArray.put("N/A");
		primaryUnitHeaderArray.put("N/A");
		primaryUnitHeaderArray.put("N/A");

		JSONArray spouseUnitHeaderArray = new JSONArray();
		spouseUnitHeaderArray.put("N/A");
		spouseUnitHeaderArray.put("N/A");
		spouseUnitHeaderArray.put("N/A");
		spouseUnitHeaderArray.put("N/A");
		spouseUnitHeaderArray.put("N/A");
		
		QuickQuotePremiumTableData quickQuotePremiumTableDataRecord;
		
		// Creates all 25 cells spouse-major, so row r and column c sit at r*5+c; cells never
		// calculated keep Premium -1 and units -1.
		for (int spouseTableCounter = 0; spouseTableCounter < 5; spouseTableCounter++)
			for (int primaryTableCounter = 0; primaryTableCounter < 5; primaryTableCounter++)
			{
				quickQuotePremiumTableDataRecord = new QuickQuotePremiumTableData();
				quickQuotePremiumTableDataRecord.PrimaryIndex = primaryTableCounter;
				quickQuotePremiumTableDataRecord.SpouseIndex = spouseTableCounter;
				quickQuotePremiumTableData.add(quickQuotePremiumTableDataRecord);
			}
		
		int currentPrimaryProductUnits 	= 0;
		int currentSpouseProductUnits 		= 0;
		int premiumModeDivisor 					= 0;

		currentPrimaryProductUnits = 0;
		
		// Total across all primary products, which FindStartingPoint checks against product
		// limits.
		for (RateEngineProductInfo rateEngineProductInfoResult : rateEngineInput.PrimaryProductInfo) 
			currentPrimaryProductUnits += rateEngineProductInfoResult.Units;
		

		
		int incrementAmount = p2_Json_TableInputControlRecord.getInt("Increment_Amount");


		// The database is opened only to get the revision for StateOfSale from the state list; it
		// is closed before the limit checks that receive that revision.
		QQDataBaseHelper 				qqDataBaseHelper = new QQDataBaseHelper(activity);
		qqDataBaseHelper.openQQDataBase();

		QQUtilities qqUtilities	= new QQUtilities();

		List<QQState> qqStateList = qqDataBaseHelper.selectAllQQState();
		
		int qqState_Version = qqUtilities.GetRevisionForState(rateEngineInput.StateOfSale, qqStateList);
	
		qqDataBaseHelper.close();

		int primaryIncrementStart 			= FindStartingPoint(incrementAmount, primaryIncrementProductUnits, currentPrimaryProductUnits, 
									  						 		rateEngineInput.PrimaryPersonalInfo.ProductGroup, rateEngineInput.PrimaryPersonalInfo.Age, "Primary", rateEngineInput.CountryCode, 
									  						 		rateEngineInput.PrimaryPersonalInfo.InsuranceClass, qqState_Version);
		// Example: increment units 25, Increment_Amount 10 and start -2 give 5, so columns hold 5,
		// 15, 25, 35, 45 and the quoted amount lands in column 2.
		int primaryIncrementProductUnitsStartPoint 	= primaryIncrementProductUnits + (primaryIncrementStart * incrementAmount);
		
		int spouseIncrementStart = 0;
		// Breaking out of the labeled block skips the spouse start point; activePrimaryRow counts
		// the spouse rows calculated, 1 or 5.
		active_for:
		{
			// without a spouse only a single row is calculated
			if (includeSpouse == 0)
			{
				activePrimaryRow = 1;
				break active_for;
			}
			else
				activePrimaryRow = 5;
	

			currentSpouseProductUnits = 0;
	
			for (RateEngineProductInfo rateEngineProductInfoResult : rateEngineInput.SpouseProductInfo) 
				currentSpouseProductUnits += rateEngineProductInfoResult.Units;
				
	
			spouseIncrementStart = FindStartingPoint(incrementAmount, spouseIncrementProductUnits, currentSpouseProductUnits,
													   rateEngineInput.SpousePersonalInfo.ProductGroup, rateEngineInput.SpousePersonalInfo.Age, "Spouse", rateEngineInput.CountryCode,
													   rateEngineInput.SpousePersonalInfo.InsuranceClass, qqState_Version);
	
			// From here spouseIncrementProductUnits holds the first row's units rather than the
			// quoted amount.
			spouseIncrementProductUnits = spouseIncrementProductUnits + (spouseIncrementStart * incrementAmount);
		
		}

		boolean invalidInputDetected = false;
		
		// Maps PremiumMode to the multiplier for the minimum premium test below: 2 gives 6, 4
		// gives 3, 1 gives 12, 12 gives 1; any other mode leaves 0, so that test never rejects.
		switch(rateEngineInput.PremiumMode) 
		{
            case 2:
                premiumModeDivisor = 6;
                break;
            case 4:
                premiumModeDivisor = 3;
                break;
            case 1:
                premiumModeDivisor = 12;
                break;
            case 12:
                premiumModeDivisor = 1;
                break;
    	}

		int primaryProductUnits = primaryIncrementProductUnitsStartPoint;
		int spouseProductUnits 	= spouseIncrementProductUnits;
		
		for (int spouseTableRowCounter = 0; spouseTableRowCounter < activePrimaryRow; spouseTableRowCounter++)
		{
			// Units are overwritten in place in the input lists, so each calculation sees the
			// current row's and column's amounts.
			if (includeSpouse == 1)
				rateEngineInput.SpouseProductInfo.get(spouseIncrementIndex).Units = spouseProductUnits;

			currentSpouseProductUnits = 0;
	
			for (RateEngineProductInfo rateEngineProductInfoResult : rateEngineInput.SpouseProductInfo) 
				currentSpouseProductUnits += rateEngineProductInfoResult.Units;
				
			// Every row restarts at the same first column amount so columns line up across rows.
			primaryProductUnits = primaryIncrementProductUnitsStartPoint;
	
			for (int primaryTableRowCounter = 0; primaryTableRowCounter < 5; primaryTableRowCounter++)
			{
				rateEngineInput.PrimaryProductInfo.get(primaryIncrementProductIndex).Units = primaryProductUnits;
	
				int primaryProductUnitsCheck 	= rateEngineInput.PrimaryProductInfo.get(primaryIncrementProductIndex).Units;
				int spouseProductUnitsCheck 	= 0;
				if (includeSpouse == 1)
					spouseProductUnitsCheck = rateEngineInput.SpouseProductInfo.get(spouseIncrementIndex).Units;

				// Negative units skip validation and calculation and mark the cell -1.
				if (primaryProductUnitsCheck < 0	||
					spouseProductUnitsCheck < 0	)
						quickQuotePremiumTableData.get(spouseTableRowCounter*5+primaryTableRowCounter).Premium = -1;
				else
				{
					 invalidInputDetected = !rateEngineCalculator.ValidateInput(rateEngineInput, activity, false);
					 
					 if (invalidInputDetected)
						 quickQuotePremiumTableData.get(spouseTableRowCounter*5+primaryTableRowCounter).Premium = -1;
					 else
					 {
						rateEngineOutput = rateEngineCalculator.CalculatePremium(rateEngineInput, false, activity);

					
						// Example: PremiumMode 1 makes the floor 15*12 = 180, so a total premium
						// of 179.99 is stored as -1.
						if (rateEngineOutput.TotalPremium < (15 * premiumModeDivisor))
							quickQuotePremiumTableData.get(spouseTableRowCounter*5+primaryTableRowCounter).Premium = -1;
						else
						{
							currentPrimaryProductUnits = 0;
							
							for (RateEngineProductInfo rateEngineProductInfoResult : rateEngineInput.PrimaryProductInfo) 
								currentPrimaryProductUnits += rateEngineProductInfoResult.Units;

							// The header shows the total of all primary products, not just the
							// increment product, so 1250 formats as "1,250K"; each valid cell in
							// the column rewrites the same slot.
							primaryUnitHeaderArray.put(primaryTableRowCounter, StaticFunctions.FormatNumber(currentPrimaryProductUnits, "#,##0") + "K");
							
							double premium = rateEngineOutput.TotalPremium;
						
							quickQuotePremiumTableData.get(spouseTableRowCounter*5+primaryTableRowCounter).Premium = premium;
		
							if (includeSpouse == 1)
								spouseUnitHeaderArray.put(spouseTableRowCounter, StaticFunctions.FormatNumber(currentSpouseProductUnits, "#,##0") + "K");
		
							// Cells record the increment products' units, not the totals shown in
							// the headers.
							quickQuotePremiumTableData.get(spouseTableRowCounter*5+primaryTableRowCounter).PrimaryUnits = primaryProductUnits;
							quickQuotePremiumTableData.get(spouseTableRowCounter*5+primaryTableRowCounter).SpouseUnits = spouseProductUnits;
						}
					 }
				}
				
				// Advanced whatever the cell's outcome, so a rejected cell still holds its
				// column's amount.
				primaryProductUnits = primaryProductUnits + incrementAmount;
	
			}
			
			if (includeSpouse == 1)
				spouseProductUnits = spouseProductUnits + incrementAmount;

		}
		
			//****************************************************************************************************
			// build output record
			//****************************************************************************************************

			JSONObject outputRecord 		= new JSONObject();
			JSONArray premiumTableRecord 	= null; 

			outputRecord.put("primaryUnitHeader", primaryUnitHeaderArray);
			outputRecord.put("spouseUnitHeader", spouseUnitHeaderArray);
			// Cell index of the quoted amounts, since starts run 0 to -4: column |primaryStart|
			// and row |spouseStart|, so -2 and -1 give 2 + 5 = 7.
			outputRecord.put("highlightedRow", (Math.abs(primaryIncrementStart) + (Math.abs(spouseIncrementStart) * 5)));

			//set premium included with text
			if (rateEngineInput.ChildRiderUnits > 0)
				outputRecord.put("childRiderText", "Premiums include $" + rateEngineInput.ChildRiderUnits + ",000 Child Rider.");
			else
				outputRecord.put("childRiderText", "");

			// Only these exact 1 and 0 pairs produce text; other values give an empty string. The
			// spouse flag is read from the input even when the spouse was turned off above.
			if  	(rateEngineInput.PrimaryPersonalInfo.WaiverOfPremium 	== 1	&&
				rateEngineInput.SpousePersonalInfo.WaiverOfPremium 		== 1) 
				outputRecord.put("waiverOfPremiumText", "Waiver of Premium included for client and spouse.");
			else 
	        	if (rateEngineInput.PrimaryPersonalInfo.WaiverOfPremium == 1 &&
	        		rateEngineInput.SpousePersonalInfo.WaiverOfPremium 	== 0)
	        		outputRecord.put("waiverOfPremiumText", "Waiver of Premium included for client.");
	        	else
		        	if (rateEngineInput.PrimaryPersonalInfo.WaiverOfPremium 	== 0 &&
		        		rateEngineInput.SpousePersonalInfo.WaiverOfPremium 		== 1)
		        		outputRecord.put("waiverOfPremiumText", "Waiver of Premium included for spouse.");
		        	else
		        		outputRecord.put("waiverOfPremiumText", "");

			outputRecord.put("policyFeeText", "Annual Policy Fee included = " + StaticFunctions.FormatNumber(rateEngineOutput.PolicyFee, "$#,##0.00") + ".");
			
			//****************************************************************************************************
			// indexes to the primary and spouse products to the increments for 5 pack units
			//****************************************************************************************************
			outputRecord.put("primaryProductToIncrementIndex", primaryIncrementProductIndex);
			// Remains -1 when no spouse is included.
			outputRecord.put("spouseProductToIncrementIndex", spouseIncrementIndex);
			
			JSONObject  premiumTableRecordDetail;
			premiumTableRecord = new JSONArray();

			for (QuickQuotePremiumTableData quickQuotePremiumTableDataRecord1 : quickQuotePremiumTableData)
			{
				premiumTableRecordDetail = new JSONObject();
				premiumTableRecordDetail.put("primaryIndex", quickQuotePremiumTableDataRecord1.PrimaryIndex);
				premiumTableRecordDetail.put("spouseIndex", quickQuotePremiumTableDataRecord1.SpouseIndex);
				premiumTableRecordDetail.put("primaryUnits", quickQuotePremiumTableDataRecord1.PrimaryUnits);
				premiumTableRecordDetail.put("spouseUnits", quickQuotePremiumTableDataRecord1.SpouseUnits);
				// -1 markers are emitted as is; other premiums are rounded to two places half up,
				// so 10.126 becomes 10.13.
				if (quickQuotePremiumTableDataRecord1.Premium == -1)
					premiumTableRecordDetail.put("premium", quickQuotePremiumTableDataRecord1.Premium);
				else
					premiumTableRecordDetail.put("premium", StaticFunctions.Round(quickQuotePremiumTableDataRecord1.Premium, 2, BigDecimal.ROUND_HALF_UP));
					
			

				premiumTableRecord.put(premiumTableRecordDetail);
			}
			
			outputRecord.put("rateEnginePremiumTableData", premiumTableRecord);

		
			JSONObject outputPacket = new JSONObject();
			outputPacket.put("rateEnginePremiumTableOutputRecord", outputRecord);
			
			return outputPacket;
		
		}
		catch(JSONException ex)
		{
			JSONObject jSONObjectOutputPacketError = new JSONObject();

			jSONObjectOutputPacketError.put("exception", ex);
			
			return jSONObjectOutputPacketError;
		}
	}

	
	/**
	 * Returns the zero-based position of the first matching ProductID in the primary or spouse
	 * output list; with no match it returns 0, the first product, not -1.
	 */
	private int GetIndexForProduct(boolean isPrimary, int p8_ProductID)
	{
		int index = -1;

		if (isPrimary)
		{
			for(RateEngineOutputProductDetail productDetail: rateEngineOutput.PrimaryProductDetail) 
			{
				index++;
				if (productDetail.ProductID == p8_ProductID)
				{
					return index;
				}
			}

		}
		else
		{
			for(RateEngineOutputProductDetail productDetail: rateEngineOutput.SpouseProductDetail) 
			{
				index++;
				if (productDetail.ProductID == p8_ProductID)
				{
					return index;
				}
			}
		
		}

		
		return 0;
	}
	

	/**
	 * Returns how many Increment_Amount steps, 0 to -4, the grid starts below the current amount,
	 * based on how far totalUnits can move down and up while CheckMinAndMax returns an empty
	 * string.
	 */
	private int FindStartingPoint(int incrementAmount, int incrementUnits, int totalUnits, int productGroup, int ageNearest, 
			String insured, int countryCode, int insuranceClass, int version)
	{

		QQUtilities qqUtilities	= new QQUtilities();
        String minMaxResult 			= "";
        int primarySteps 				= 0;
        int down 						= 0;
        int	up 							= 0;
        int minSteps 					= 0;
        
        // Steps the increment product can drop while staying at zero or above: 25 units with
        // increment 10 gives 2. An Increment_Amount of 0 throws ArithmeticException here.
        primarySteps = incrementUnits / incrementAmount;

		//****************************************************************************************************
		// Find down steps
		//****************************************************************************************************
		down = 0;
        // Note: We'll try our downward search with a decrement of 1 to 4 steps
        for (int x = 1 ; x < 5; x++)
        {
            // down becomes the largest passing x, not the length of an unbroken passing run; a
            // failing step between passing ones does not stop it.
            minMaxResult = qqUtilities.CheckMinAndMax(productGroup, ageNearest, totalUnits - (x * incrementAmount), insured, countryCode, insuranceClass, version);

            if (minMaxResult.equals(""))
                down = x;
        }

       
        //****************************************************************************************************
        // Find up steps 
		//****************************************************************************************************
        up = 0;
        // Note: We'll try our upward search with an increment of 1 to 4 steps
        for (int y = 1; y < 5; y++)
        {
            // up likewise becomes the largest passing y.
            minMaxResult = qqUtilities.CheckMinAndMax(productGroup, ageNearest, totalUnits + (y * incrementAmount), insured, countryCode, insuranceClass, version);

            if (minMaxResult.equals(""))
                up = y;
        }

        // Caps the downward steps by how far the increment product itself can fall.
        minSteps = Math.min(primarySteps, down);

        // Example: up 4 and minSteps 1 return -1, up 1 and minSteps 3 return -3. Any pair not
        // listed below returns -2.
        if (up >= 2 && minSteps >= 2)
        {
            // Trace: incrementUnits 25, increment 10, checks pass at totalUnits -10 and -20 but
            // fail at -30 and -40, and all four upward checks pass: down 2, up 4, minSteps
            // min(2,2) = 2, so -2.
            return -2;
        }
        else
		if (up == 1 && minSteps == 3)
		{
			return -3;
		}
        else
        if (up == 0 && minSteps == 4)
        {
            return -4;
        }
        else
		if (up == 4 && minSteps == 1)
		{
		 return -1;
		}
		else
	    if (up == 4 && minSteps == 0)
	    {
    	 return 0;
	    }
	    else
		if (up == 0 && minSteps == 3)
		{
		 return -3;
		}
		else
	    if (up == 3 && minSteps == 0)
	    {
    	 return -1;
	    }
	    else
    	   return -2;
	}

}
