/*
 * Checks a rate request for a primary insured and an optional spouse, then prices it and can split
 * commission across six levels. ValidateInput runs its checks in a fixed order and stops at the
 * first failure, showing at most one alert. CalculatePremium copies the selected products into an
 * output and looks up rates through one QQDataBaseHelper that stays open for the whole call. It
 * then applies the payment-mode factor, a single policy fee and waiver charges, adds a child
 * rider, and sums the per-product commissions. CalcCommissions fills each product's commission
 * fields and is called only from CalculatePremium. Both public methods derive the same state
 * revision from the state table, one for min/max checks and one for rate lookups.
 */
package com.Mirenix.RateEngine;

import android.content.Context;

import com.Mirenix.DatabaseUtilities.QQDataBaseHelper;
import com.Mirenix.DatabaseUtilities.QQState;
import com.Mirenix.DatabaseUtilities.QQUtilities;
import com.Mirenix.DatabaseUtilities.StaticFunctions;
import com.Mirenix.DatabaseUtilities.ValidationAlert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds no state; each call builds its own database helper and utilities, so one instance can be
 * reused across requests.
 */
public class RateEngineCalculator 
{
	
	public RateEngineCalculator()
	{
	
		
	}
	
	
	
	/**
	 * Returns true only when every check passes. Each failing check returns false at once, so at
	 * most one alert is shown and later checks are skipped. With showAlert false the same checks
	 * run silently, but the database is still opened to read the state list.
	 */
	public boolean ValidateInput(RateEngineInput input, Context context, boolean showAlert)
	{
		boolean validInput = true;
		String message = "";

		ValidationAlert alert = new ValidationAlert();
		QQUtilities myQQUtilities = new QQUtilities();
		
		// An empty StateOfSale is rejected first, before the state revision lookup below uses it.
		if(input.StateOfSale.equals(""))
		{				
			if(showAlert)
				alert.ShowAlert(context, "Validation", "Location of Transaction not selected.");
			return false;
		}
		
		// The age range is inclusive: 18 and 70 pass, 17 and 71 fail.
		if (!((input.PrimaryPersonalInfo.Age >= 18) && (input.PrimaryPersonalInfo.Age <= 70)))
		{
			if(showAlert)
				alert.ShowAlert(context, "Validation", "Primary must be between the ages of 18 and 70.");
			return false;				
		}
		
		
	
		
		// Insurance class must be 1 through 5 inclusive.
		if (!((input.PrimaryPersonalInfo.InsuranceClass >= 1) && (input.PrimaryPersonalInfo.InsuranceClass <= 5)))
		{
			if(showAlert)
				alert.ShowAlert(context, "Validation", "Primary Insurance Class is invalid.");
			return false;				
		}
		
		
		// The primary needs at least one product. The WV check below depends on this check running
		// first, because it reads element 0.
		if (!(input.PrimaryProductInfo.size() > 0))
		{
			if(showAlert)
				alert.ShowAlert(context, "Validation", "Please select products for the Primary.");
			return false;				
		}
		
		
		
		// Waiver of premium is allowed up to age 55 inclusive; age 56 with WaiverOfPremium 1
		// fails.
		if (input.PrimaryPersonalInfo.Age > 55 && input.PrimaryPersonalInfo.WaiverOfPremium == 1)
		{
			if(showAlert)
				alert.ShowAlert(context, "Validation", "Primary Waiver of Premium is not available for ages past 55.");
			return false;
		}
		
		// Spouse checks mirror the primary ones and run only when IncludeSpouse is 1.
		if (input.IncludeSpouse == 1)
		{
			if (!((input.SpousePersonalInfo.Age >= 18) && (input.SpousePersonalInfo.Age <= 70)))
			{
				if(showAlert)
					alert.ShowAlert(context, "Validation", "Spouse must be between the ages of 18 and 70.");
				return false;				
			}
			
			
			
			if (!((input.SpousePersonalInfo.InsuranceClass >= 1) && (input.SpousePersonalInfo.InsuranceClass <= 5)))
			{
				if(showAlert)
					alert.ShowAlert(context, "Validation", "Spouse Insurance Class is invalid.");
				return false;				
			}
			
			
			if (!(input.SpouseProductInfo.size() > 0))
			{
				if(showAlert)
					alert.ShowAlert(context, "Validation", "Please select products for the Spouse.");
				return false;				
			}
			
			
			
			if (input.SpousePersonalInfo.Age > 55 && input.SpousePersonalInfo.WaiverOfPremium == 1)
			{
				if(showAlert)
					alert.ShowAlert(context, "Validation", "Spouse Waiver of Premium is not available for ages past 55.");
				return false;
			}
		}
		
		
		// Modes 1, 2, 4 and 12 are accepted. These are the values CalculatePremium maps to a
		// factor, with 1 going through its default branch.
		switch (input.PremiumMode)
		{
			case 1:
			case 2:
			case 4:
			case 12:
				break;
			default:
				{
					if(showAlert)
						alert.ShowAlert(context, "Validation", "Premium Mode not selected.");
					return false;
				}
				
		}
	
		
		
		// get(0) cannot fail here, because the empty-list check above has already returned for an
		// empty list. Only the first primary product's Units is tested, not the sum.
		if (input.StateOfSale.equalsIgnoreCase("WV") && input.PrimaryPersonalInfo.ProductGroup == 2 && input.PrimaryProductInfo.get(0).Units < 26)
		{
			if(showAlert)
				alert.ShowAlert(context, "Validation", "The Primary Insured's base policy must have a minimum face amount equal to or greater than $26,000.");
			return false;
		}
		
		
		
		
		// Sum of units over all primary products, checked against the min/max rules for the
		// primary's product group, age, class and country.
		int totalUnits = 0;		
		
		for(RateEngineProductInfo productInfo: input.PrimaryProductInfo)
		{
			totalUnits += productInfo.Units; 	
		}		
 	
		
		// The database stays open only long enough to read the state list, and is closed before
		// CheckMinAndMax runs.
		QQDataBaseHelper dbHelper = new QQDataBaseHelper(context);
		
		
		
		dbHelper.openQQDataBase();
		
		List<QQState> stateList = dbHelper.selectAllQQState();
	
		
		// The state revision selects which min/max rules apply; CalculatePremium derives it the
		// same way for its rate lookups.
		int stateRev = myQQUtilities.GetRevisionForState(input.StateOfSale, stateList);
		
		
		dbHelper.close();
		
		
		
		
		message = myQQUtilities.CheckMinAndMax(input.PrimaryPersonalInfo.ProductGroup, input.PrimaryPersonalInfo.Age, totalUnits, "Primary", input.CountryCode, input.PrimaryPersonalInfo.InsuranceClass, stateRev);
		
		// CheckMinAndMax signals success with an empty message; any other text becomes the alert.
		if (message.equals("") == false)
		{
			
			if(showAlert)				
				alert.ShowAlert(context, "Validation", message);
			return false;
		}
	 
		
				
		if (input.IncludeSpouse == 1)
		{
			// Reset so that the spouse min/max check uses only the spouse's units.
			// CalculatePremium instead pools both insureds' units.
			totalUnits = 0;   		
			for(RateEngineProductInfo productInfo: input.SpouseProductInfo)
			{
				totalUnits += productInfo.Units; 	
			}	
			
			
			message = myQQUtilities.CheckMinAndMax(input.SpousePersonalInfo.ProductGroup, input.SpousePersonalInfo.Age, totalUnits, "Spouse", input.CountryCode, input.SpousePersonalInfo.InsuranceClass, stateRev);

			if (!message.equals(""))
			{
				
				if(showAlert)				
					alert.ShowAlert(context, "Validation", message);
				
				
				return false;
			} 
	 
		}
		
		// In NY, any selected product with ID 202 or 185 and positive units fails, for either
		// insured. The spouse list is scanned even when IncludeSpouse is 0.
		if(input.StateOfSale.equals("NY"))
		{
			for(RateEngineProductInfo productInfo: input.PrimaryProductInfo)
			{
				if((productInfo.ProductID == 202 || productInfo.ProductID == 185) && productInfo.Units > 0)
				{					
					if(showAlert)
						alert.ShowAlert(context, "Validation", "Please verify selected products on the Product Tab.");
					return false;
				}
					
			}
			
			for(RateEngineProductInfo productInfo: input.SpouseProductInfo)
			{
				if((productInfo.ProductID == 202 || productInfo.ProductID == 185) && productInfo.Units > 0)
				{					
					if(showAlert)
						alert.ShowAlert(context, "Validation", "Please verify selected products on the Product Tab.");
					return false;
				}
					
			}
		}
		
		
		
		
		// Reaching this line means every check above passed.
		return validInput;
	}
	
	
	/**
	 * Runs no validation of its own. SelectCommissionRateInfo runs for every product regardless of
	 * the flag; calculateCommissions only controls the CalcCommissions calls and the commission
	 * totals.
	 */
	public RateEngineOutput CalculatePremium(RateEngineInput input, boolean calculateCommissions, Context context)
	{
		QQDataBaseHelper dbHelper = new QQDataBaseHelper(context);		
		RateEngineOutput output = new RateEngineOutput();	
		QQUtilities myQQUtilities = new QQUtilities();
		
		// Opened once and closed just before the return; every lookup below needs it open.
		dbHelper.openQQDataBase();

		
		// The spouse age is copied even when no spouse is included.
		output.PrimaryAge = input.PrimaryPersonalInfo.Age;
		output.SpouseAge = input.SpousePersonalInfo.Age;
		output.PremiumMode = input.PremiumMode;
		
		
		// totalUnits pools the primary's units and, when a spouse is included, the spouse's units.
		// This pooled total is passed to every rate and commission lookup, including the child
		// rider's.
		int totalUnits = 0;
		
		for(RateEngineProductInfo productInfo: input.PrimaryProductInfo)
		{
			totalUnits += productInfo.Units;
			
			// Each selected product becomes a detail carrying only ID and units; the lookups
			// further down supply its rates.
			RateEngineOutputProductDetail productDetail = new RateEngineOutputProductDetail();
			
			productDetail.ProductID = productInfo.ProductID;
			productDetail.Units = productInfo.Units;
			output.TotalUnits += productInfo.Units;
			output.PrimaryProductDetail.add(productDetail);
		}
		
		if (input.IncludeSpouse == 1)
		{
			for(RateEngineProductInfo productInfo: input.SpouseProductInfo)
			{
				totalUnits += productInfo.Units;
				
				RateEngineOutputProductDetail productDetail = new RateEngineOutputProductDetail();
				
				productDetail.ProductID = productInfo.ProductID;
				productDetail.Units = productInfo.Units;
				output.TotalUnits += productInfo.Units;
				output.SpouseProductDetail.add(productDetail);
			}
		}
		
		
			// One child rider detail with ProductID 0 is always added, even when ChildRiderUnits
			// is 0. Its units count toward output.TotalUnits but not toward totalUnits.
			RateEngineOutputProductDetail productDetail = new RateEngineOutputProductDetail();
			
			productDetail.ProductID = 0;
			productDetail.Units = input.ChildRiderUnits;
			output.TotalUnits += input.ChildRiderUnits;
			output.ChildProductDetail.add(productDetail);
		
		
		
	
		List<QQState> stateList = dbHelper.selectAllQQState();
	
		
		int stateRev = myQQUtilities.GetRevisionForState(input.StateOfSale, stateList);
		
		
		
		
		
		// Nothing in this method sets Rate, WPRate, AgeOtherPersonWPRate or CommissionRateFile on
		// primary details before the pricing loop reads them, so these lookups must run first. The
		// fifth argument is the other insured's age.
		for(RateEngineOutputProductDetail outputProductDetail: output.PrimaryProductDetail)
		{
			dbHelper.SelectRateInfo(outputProductDetail, totalUnits, input.PrimaryPersonalInfo.Age, input.PrimaryPersonalInfo.InsuranceClass, input.SpousePersonalInfo.Age, stateRev);
			
			// Runs after SelectRateInfo on the same detail, and passes that detail's
			// CommissionRateFile.
			dbHelper.SelectCommissionRateInfo(outputProductDetail.CommissionAmounts, outputProductDetail.CommissionRateFile, totalUnits, input.PrimaryPersonalInfo.Age);
		}
 
		
		if (input.IncludeSpouse == 1)
		{
			for(RateEngineOutputProductDetail outputProductDetail: output.SpouseProductDetail)
			{
				// For the spouse the roles swap: the spouse's age and class come first, and the
				// primary's age is passed as the other person's age.
				dbHelper.SelectRateInfo(outputProductDetail, totalUnits, input.SpousePersonalInfo.Age, input.SpousePersonalInfo.InsuranceClass, input.PrimaryPersonalInfo.Age, stateRev); 
					
				dbHelper.SelectCommissionRateInfo(outputProductDetail.CommissionAmounts, outputProductDetail.CommissionRateFile, totalUnits, input.SpousePersonalInfo.Age);
			}
		}
		
	
		
			
		// CountryCode 2 gets a policy fee of 85 and any other value gets 75. The fee is charged
		// once per case, on the first primary product.
		if (input.CountryCode == 2)
		{
			output.PolicyFee = 85;
		}
		else
		{
			output.PolicyFee = 75;
		}
		
		

		// modeFactor scales the annual premium down to one payment, and paymentsPerYear scales
		// commissions back up. For example, monthly gives .095 per payment and 12 payments, so the
		// commission base is 1.14 times the annual amount.
		double modeFactor = 1;
		int paymentsPerYear = 12;
		
		switch(input.PremiumMode)
		{
			case 2:
				modeFactor = .52;
				paymentsPerYear = 2;
				break;
			case 4:
				modeFactor = .265;
				paymentsPerYear = 4;
				break;
			case 12:
				modeFactor = .095;
				paymentsPerYear = 12;
				break;
			// Mode 1 and any unvalidated value land here: annual, factor 1, one payment.
			default:
				modeFactor = 1;
				paymentsPerYear = 1;
				break;
		}

 	
	
		
		// Local copy of the fee, so it can be zeroed after the first product without changing
		// output.PolicyFee.
		double policyFee = output.PolicyFee;
		// Running unit count, held at 500 once reached, used to find each product's units50 share.
		int	unitsSum  = 0;
		
		for(RateEngineOutputProductDetail prodDetail: output.PrimaryProductDetail)
		{
			int units50 = 0;
			
			
			
			
			
			// units beyond the first 500 make the case jumbo and are excluded from the 75% commission
			if (unitsSum + prodDetail.Units  > 500)
			{
				output.IsJumbo = 1;
				
				// Example: products of 300 and 250 units. The first gives units50 300; the second
				// crosses 500 and gets 200; a third product would get 0.
				units50 = 500 - unitsSum;
				
				unitsSum = 500;
				
				
			}
			else
			{
				unitsSum += prodDetail.Units;
				units50 = prodDetail.Units;
			}
			
			
			
		
			
			// Premium per payment is (rate × units + fee) × modeFactor, then .0045 is added and
			// the result rounded half up to cents. A sub-cent remainder of .0005 or more therefore
			// rounds up: 10.0006 becomes 10.01. Example: rate 1.2, 100 units, fee 75, monthly
			// gives 195 × .095 = 18.525, then 18.5295, which rounds to 18.53.
			prodDetail.Premium = StaticFunctions.Round(((prodDetail.Rate * prodDetail.Units + policyFee) * modeFactor) + .0045, 2, BigDecimal.ROUND_HALF_UP);
			output.TotalPremium += prodDetail.Premium;
			
			// Same base without the fee, rounded on its own rather than taken from the premium
			// above.
			output.TotalPremiumWithoutPolicyFee += StaticFunctions.Round((prodDetail.Rate * prodDetail.Units * modeFactor) + .0045, 2, BigDecimal.ROUND_HALF_UP);
			
			
			double wpPremium = 0;
			
			
			int hasSpouseWaiver = 0;
			int hasPrimaryWaiver = 0;
			
			
			// The primary's own waiver is charged at WPRate. The spouse's waiver, when a spouse is
			// included, is charged at this product's AgeOtherPersonWPRate. Each part is rounded
			// separately before being added.
			if (input.PrimaryPersonalInfo.WaiverOfPremium == 1)
			{
				wpPremium = wpPremium + (StaticFunctions.Round((prodDetail.WPRate * prodDetail.Units * modeFactor) + .0045, 2));
				hasPrimaryWaiver = 1;
			}
			
			if (input.IncludeSpouse == 1 && input.SpousePersonalInfo.WaiverOfPremium == 1)
			{
				wpPremium = wpPremium + (StaticFunctions.Round((prodDetail.AgeOtherPersonWPRate * prodDetail.Units * modeFactor) + .0045, 2));
				hasSpouseWaiver = 1;
			}
	 				
			
			// Waiver premium goes into both totals, since no policy fee is part of it.
			prodDetail.WPPremium = wpPremium;
			output.TotalPremium += prodDetail.WPPremium;
			
			output.TotalPremiumWithoutPolicyFee += prodDetail.WPPremium;
			
			
			
			
			// The fourth argument of CalcCommissions is the insured's own waiver flag, charged at
			// WPRate. The fifth is the other person's flag, charged at AgeOtherPersonWPRate.
			if (calculateCommissions)
			{
				 
				
				CalcCommissions(prodDetail, 
								modeFactor, 
								policyFee, 
								hasPrimaryWaiver, 
								hasSpouseWaiver, 
								units50, 
								paymentsPerYear);
				
				
				
			}
			
			// Only the first primary product carries the policy fee; every later product is priced
			// with 0.
			policyFee = 0;
		}
		
	
		
		if (input.IncludeSpouse == 1)
		{
			// The spouse's count starts again at 0, so each insured can reach 500 units toward the
			// 75 commission.
			unitsSum  = 0;
			
			for(RateEngineOutputProductDetail prodDetail: output.SpouseProductDetail)
			{
				int units50 = 0;
				
				
				if (unitsSum + prodDetail.Units > 500)
				{
					output.IsJumbo = 1;
					
					units50 = 500 - unitsSum;
					
					unitsSum = 500;						
					
					
				}
				else
				{
					unitsSum += prodDetail.Units;
					units50 = prodDetail.Units;
				}
				
				
				
				
				// Spouse products carry no policy fee; the mode factor and rounding match the
				// primary's.
				prodDetail.Premium = StaticFunctions.Round(((prodDetail.Rate * prodDetail.Units) * modeFactor) + .0045, 2, BigDecimal.ROUND_HALF_UP);
				output.TotalPremium += prodDetail.Premium;
				
				output.TotalPremiumWithoutPolicyFee += StaticFunctions.Round(((prodDetail.Rate * prodDetail.Units) * modeFactor) + .0045, 2, BigDecimal.ROUND_HALF_UP);
			
				
				
				
				double wpPremium = 0;
	 						
			
				int hasSpouseWaiver = 0;
				int hasPrimaryWaiver = 0;
				
				// Roles swap relative to the primary loop: the primary's waiver is priced at
				// AgeOtherPersonWPRate and the spouse's own waiver at WPRate.
				if (input.PrimaryPersonalInfo.WaiverOfPremium == 1)
				{
					wpPremium = wpPremium + (StaticFunctions.Round(((prodDetail.AgeOtherPersonWPRate * prodDetail.Units * modeFactor) + .0045), 2));
					hasPrimaryWaiver = 1;
				}
				
				if (input.SpousePersonalInfo.WaiverOfPremium == 1)
				{
					wpPremium = wpPremium + (StaticFunctions.Round(((prodDetail.WPRate * prodDetail.Units * modeFactor) + .0045), 2));
					hasSpouseWaiver = 1;
				}
				
				
				
				prodDetail.WPPremium = wpPremium;
				output.TotalPremium += prodDetail.WPPremium;
		
				
				output.TotalPremiumWithoutPolicyFee += prodDetail.WPPremium;
				
				if (calculateCommissions)
				{
					
					
					// The flags are passed in swapped order so that the fourth argument still
					// means the insured's own waiver, charged at WPRate. A fee of 0 is passed.
					CalcCommissions(prodDetail, 
							modeFactor, 
							0, 
							hasSpouseWaiver, 
							hasPrimaryWaiver, 
							units50, 
							paymentsPerYear);
					
					
				}
			}
			
			// Leaves policyFee at 0 for the child rider's call too, as the primary loop already
			// does once it has run.
			policyFee = 0;
		}

		
		for(RateEngineOutputProductDetail prodDetail: output.ChildProductDetail)
		{
			// The child rider uses a fixed rate of 6.5 per unit. For example, 4 units monthly
			// gives 26 × .095 = 2.47.
			prodDetail.Units = input.ChildRiderUnits;
			prodDetail.Rate = 6.5;
			
			prodDetail.Premium = StaticFunctions.Round(((prodDetail.Rate * input.ChildRiderUnits) * modeFactor) + .0045, 2, BigDecimal.ROUND_HALF_UP);
			output.TotalPremium += prodDetail.Premium;
			
			output.TotalPremiumWithoutPolicyFee += StaticFunctions.Round(((prodDetail.Rate * input.ChildRiderUnits) * modeFactor) + .0045, 2, BigDecimal.ROUND_HALF_UP);
		
			
			
			double childRiderWPRate = 0;
			double primaryWPRate = 0;
			double spouseWPRate = 0;
			
 						
			
			
			int hasWaiverPremium = 0;
			
			
			// Each insured with a waiver adds .3 per unit to the child waiver rate, so both
			// together give .6. Example: 4 units monthly gives .6 × 4 × .095 = .228, which rounds
			// to .23.
			if (input.PrimaryPersonalInfo.WaiverOfPremium == 1)
			{				
				primaryWPRate = .3;
				hasWaiverPremium = 1;
			}
			
			if (input.IncludeSpouse == 1 && input.SpousePersonalInfo.WaiverOfPremium == 1)
			{
				spouseWPRate = .3;
				hasWaiverPremium = 1;
			}
			
			
			
			childRiderWPRate = primaryWPRate + spouseWPRate;
			
			
			
			prodDetail.WPRate = childRiderWPRate;
			
			
			// WPPremium is written only when some waiver applies; otherwise the detail keeps its
			// initial value.
			if(prodDetail.WPRate > 0)
			{
				prodDetail.WPPremium = StaticFunctions.Round((childRiderWPRate * input.ChildRiderUnits * modeFactor) + .0045, 2, BigDecimal.ROUND_HALF_UP);
				output.TotalPremium += prodDetail.WPPremium;
		
				
				output.TotalPremiumWithoutPolicyFee += prodDetail.WPPremium;
			}
			
			// The child commission lookup uses rate file E, a fixed age of 30 and the pooled
			// totalUnits.
			prodDetail.CommissionRateFile = "E";
			prodDetail.ProductDescription = "Child Rider";
			
			int units50 = 0;
			
			
			// units50 is 0 at this test, so the child units are compared with 500 on their own.
			// For example, 520 units marks the case jumbo and counts 500 toward the 75 figures.
			if (units50 + prodDetail.Units > 500)
			{
				output.IsJumbo = 1;
				
				units50 = 500;
				
				
			}
			else
			{
				units50 = prodDetail.Units;
			}
			
			
			
			
			
			dbHelper.SelectCommissionRateInfo(prodDetail.CommissionAmounts, prodDetail.CommissionRateFile, totalUnits, 30);
			
			// Only the fourth flag is set, so WPRate, which holds the combined .3 rates, carries
			// both insureds' waivers. No commission is computed when there are no child units.
			if (calculateCommissions && input.ChildRiderUnits > 0)
			{
				CalcCommissions(prodDetail, 
						modeFactor, 
						policyFee, 
						hasWaiverPremium, 
						0, 
						units50, 
						paymentsPerYear);							
				
			}
				
			
		}

		
		
		
		// Groups are summed in the order primary, child, spouse; with no spouse only the first two
		// are visited.
		int commissionCount = 2;
		
		
				
		if (calculateCommissions)
		{
			if (input.IncludeSpouse == 1)
			{
				commissionCount = 3;
			}
			
			
			List<RateEngineOutputProductDetail> activeProductDetail;
			
			for(int commissionLoop = 0; commissionLoop < commissionCount; commissionLoop++)
			{
				activeProductDetail = new ArrayList<RateEngineOutputProductDetail>();
				
				switch(commissionLoop)
				{
					case 0:
						activeProductDetail = output.PrimaryProductDetail;
						break;
					case 1:
						activeProductDetail = output.ChildProductDetail;
						break;
					case 2:
						activeProductDetail = output.SpouseProductDetail;
						break;
				}
				
				
				for(RateEngineOutputProductDetail outputProductDetail: activeProductDetail)
				{
					// Each running total is rounded to cents after every addition.
					output.TotalCommissions.RepCommission100 = StaticFunctions.Round(output.TotalCommissions.RepCommission100 + outputProductDetail.CommissionAmounts.RepCommission100, 2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.SrpCommission100 = StaticFunctions.Round(output.TotalCommissions.SrpCommission100 + outputProductDetail.CommissionAmounts.SrpCommission100, 2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DisCommission100 = StaticFunctions.Round(output.TotalCommissions.DisCommission100 + outputProductDetail.CommissionAmounts.DisCommission100, 2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DivCommission100 = StaticFunctions.Round(output.TotalCommissions.DivCommission100 + outputProductDetail.CommissionAmounts.DivCommission100, 2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RegCommission100 = StaticFunctions.Round(output.TotalCommissions.RegCommission100 + outputProductDetail.CommissionAmounts.RegCommission100, 2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RvpCommission100 = StaticFunctions.Round(output.TotalCommissions.RvpCommission100 + outputProductDetail.CommissionAmounts.RvpCommission100, 2,BigDecimal.ROUND_HALF_UP);
					
					output.TotalCommissions.RepCommission75 = StaticFunctions.Round(output.TotalCommissions.RepCommission75 + outputProductDetail.CommissionAmounts.RepCommission75, 2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.SrpCommission75 = StaticFunctions.Round(output.TotalCommissions.SrpCommission75 + outputProductDetail.CommissionAmounts.SrpCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DisCommission75 = StaticFunctions.Round(output.TotalCommissions.DisCommission75 + outputProductDetail.CommissionAmounts.DisCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DivCommission75 = StaticFunctions.Round(output.TotalCommissions.DivCommission75 + outputProductDetail.CommissionAmounts.DivCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RegCommission75 = StaticFunctions.Round(output.TotalCommissions.RegCommission75 + outputProductDetail.CommissionAmounts.RegCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RvpCommission75 = StaticFunctions.Round(output.TotalCommissions.RvpCommission75 + outputProductDetail.CommissionAmounts.RvpCommission75,2,BigDecimal.ROUND_HALF_UP);
					
					output.TotalCommissions.RepPersonalCommission100 = StaticFunctions.Round(output.TotalCommissions.RepPersonalCommission100 + outputProductDetail.CommissionAmounts.RepPersonalCommission100,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.SrpPersonalCommission100 = StaticFunctions.Round(output.TotalCommissions.SrpPersonalCommission100 + outputProductDetail.CommissionAmounts.SrpPersonalCommission100,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DisPersonalCommission100 = StaticFunctions.Round(output.TotalCommissions.DisPersonalCommission100 + outputProductDetail.CommissionAmounts.DisPersonalCommission100,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DivPersonalCommission100 = StaticFunctions.Round(output.TotalCommissions.DivPersonalCommission100 + outputProductDetail.CommissionAmounts.DivPersonalCommission100,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RegPersonalCommission100 = StaticFunctions.Round(output.TotalCommissions.RegPersonalCommission100 + outputProductDetail.CommissionAmounts.RegPersonalCommission100,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RvpPersonalCommission100 = StaticFunctions.Round(output.TotalCommissions.RvpPersonalCommission100 + outputProductDetail.CommissionAmounts.RvpPersonalCommission100,2,BigDecimal.ROUND_HALF_UP);
					
					output.TotalCommissions.RepPersonalCommission75 = StaticFunctions.Round(output.TotalCommissions.RepPersonalCommission75 + outputProductDetail.CommissionAmounts.RepPersonalCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.SrpPersonalCommission75 = StaticFunctions.Round(output.TotalCommissions.SrpPersonalCommission75 + outputProductDetail.CommissionAmounts.SrpPersonalCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DisPersonalCommission75 = StaticFunctions.Round(output.TotalCommissions.DisPersonalCommission75 + outputProductDetail.CommissionAmounts.DisPersonalCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.DivPersonalCommission75 = StaticFunctions.Round(output.TotalCommissions.DivPersonalCommission75 + outputProductDetail.CommissionAmounts.DivPersonalCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RegPersonalCommission75 = StaticFunctions.Round(output.TotalCommissions.RegPersonalCommission75 + outputProductDetail.CommissionAmounts.RegPersonalCommission75,2,BigDecimal.ROUND_HALF_UP);
					output.TotalCommissions.RvpPersonalCommission75 = StaticFunctions.Round(output.TotalCommissions.RvpPersonalCommission75 + outputProductDetail.CommissionAmounts.RvpPersonalCommission75,2,BigDecimal.ROUND_HALF_UP);
				}
				
				
			}
			
			// Personal 75 totals are capped at 750 for every level except Rvp.
			output.TotalCommissions.RepPersonalCommission75 = Math.min(750,output.TotalCommissions.RepPersonalCommission75);
			output.TotalCommissions.SrpPersonalCommission75 = Math.min(750,output.TotalCommissions.SrpPersonalCommission75);
			output.TotalCommissions.DivPersonalCommission75 = Math.min(750,output.TotalCommissions.DivPersonalCommission75);
			output.TotalCommissions.DisPersonalCommission75 = Math.min(750,output.TotalCommissions.DisPersonalCommission75);
			output.TotalCommissions.RegPersonalCommission75 = Math.min(750,output.TotalCommissions.RegPersonalCommission75);
			// The Rvp personal 75 cap is 1500 when the device clock is past the moment held in
			// cal, and 1000 otherwise.
			GregorianCalendar cal = new GregorianCalendar(2012,Calendar.AUGUST,2,0,0,1); 
			
			if (new Date().after(cal.getTime()))
				output.TotalCommissions.RvpPersonalCommission75 = Math.min(1500,output.TotalCommissions.RvpPersonalCommission75);
			else
				output.TotalCommissions.RvpPersonalCommission75 = Math.min(1000,output.TotalCommissions.RvpPersonalCommission75);
			
			
			
			
			
		}
		
		dbHelper.close();
		return output;
	}
	
	
	/**
	 * Writes 100 and 75 amounts for six levels, Rep through Rvp, into CommissionAmounts, then
	 * derives cumulative personal amounts and totals. Example: rate 2, 100 units, monthly, Rep 50
	 * and Srp 60 percent. Rep gets 2 × 100 × .50 × .095 × 12 = 114.00, Srp gets its 10 point
	 * difference, 22.80, and SrpPersonal becomes 136.80.
	 */
	private void CalcCommissions(RateEngineOutputProductDetail productDetail, double modeFactor, double policyFee, int hasPrimaryWaiver, int hasSpouseWaiver, int units50, int paymentsPerYear)
	{
		
		double commissionAmount100 = 0;
		double commissionAmount75 = 0;
		double commissionPercent = 0;
		double previousCommissionPercent = 0;
		
		// each level earns the difference between its percent and the level below it
		for(int commissionLoop = 0; commissionLoop < 6; commissionLoop++)
		{
			switch(commissionLoop)
			{
				case 0:
					commissionPercent = productDetail.CommissionAmounts.RepPercent;
					break;
				case 1:
					commissionPercent = productDetail.CommissionAmounts.SrpPercent;
					break;
				case 2:
					commissionPercent = productDetail.CommissionAmounts.DisPercent;
					break;
				case 3:
					commissionPercent = productDetail.CommissionAmounts.DivPercent;
					break;
				case 4:
					commissionPercent = productDetail.CommissionAmounts.RegPercent;
					break;
				case 5:
					commissionPercent = productDetail.CommissionAmounts.RvpPercent;
					break;
				
			}
			
			// Annualised amount for this level: rate × units × percent difference × modeFactor ×
			// paymentsPerYear. Each term, including each waiver term, adds its own .0045 before
			// the single rounding to cents.
			commissionAmount100 = (productDetail.Rate * productDetail.Units * ((commissionPercent - previousCommissionPercent) / 100) * modeFactor * paymentsPerYear) + .0045;
			
			 
			
			
			if (hasPrimaryWaiver > 0)
			{
				commissionAmount100 += (productDetail.WPRate * productDetail.Units * ((commissionPercent - previousCommissionPercent) / 100) * modeFactor * paymentsPerYear) + .0045;
			}
			
			if (hasSpouseWaiver > 0)
			{
				commissionAmount100 += (productDetail.AgeOtherPersonWPRate * productDetail.Units * ((commissionPercent - previousCommissionPercent) / 100) * modeFactor * paymentsPerYear) + .0045;
			}
			
			commissionAmount100 = StaticFunctions.Round(commissionAmount100, 2, BigDecimal.ROUND_HALF_UP);
			
			//commission 75
			if (units50 > 0)
			{
				// Same formula applied only to the units50 portion. When units50 is 0 the amount
				// stays 0 at every level, because it starts at 0 and is only ever multiplied by
				// .75.
				commissionAmount75 = (productDetail.Rate * units50 * ((commissionPercent - previousCommissionPercent) / 100) * modeFactor * paymentsPerYear) + .0045;
				
				if (hasPrimaryWaiver > 0)
				{
					commissionAmount75 += (productDetail.WPRate * units50 * ((commissionPercent - previousCommissionPercent) / 100) * modeFactor * paymentsPerYear) + .0045;
				}
				
				if (hasSpouseWaiver > 0)
				{
					commissionAmount75 += (productDetail.AgeOtherPersonWPRate * units50 * ((commissionPercent - previousCommissionPercent) / 100) * modeFactor * paymentsPerYear) + .0045;
				}
				
			
			}
			
			// The .75 is applied after the .0045 nudges. For example, 114.0045 × .75 = 85.5034,
			// which rounds to 85.50.
			commissionAmount75 = StaticFunctions.Round(commissionAmount75 * .75, 2, BigDecimal.ROUND_HALF_UP);
			
			
			
			
			switch(commissionLoop)
			{
				case 0:
					productDetail.CommissionAmounts.RepCommission100 = commissionAmount100;
					productDetail.CommissionAmounts.RepCommission75 = commissionAmount75;
					break;
				case 1:
					productDetail.CommissionAmounts.SrpCommission100 = commissionAmount100;
					productDetail.CommissionAmounts.SrpCommission75 = commissionAmount75;
					break;
				case 2:
					productDetail.CommissionAmounts.DisCommission100 = commissionAmount100;
					productDetail.CommissionAmounts.DisCommission75 = commissionAmount75;
					break;
				case 3:
					productDetail.CommissionAmounts.DivCommission100 = commissionAmount100;
					productDetail.CommissionAmounts.DivCommission75 = commissionAmount75;
					break;
				case 4:
					productDetail.CommissionAmounts.RegCommission100 = commissionAmount100;
					productDetail.CommissionAmounts.RegCommission75 = commissionAmount75;
					break;
				case 5:
					productDetail.CommissionAmounts.RvpCommission100 = commissionAmount100;
					productDetail.CommissionAmounts.RvpCommission75 = commissionAmount75;
					break;
			}
			// Carried forward so the next level earns only its percent above this one; a lower
			// percent than the level below gives a negative amount.
			previousCommissionPercent = commissionPercent;
		}
		
		// Personal amounts are running sums from Rep upward: each level's personal figure is its
		// own amount plus those of all lower levels.
		productDetail.CommissionAmounts.RepPersonalCommission100 = productDetail.CommissionAmounts.RepCommission100;
		productDetail.CommissionAmounts.RepPersonalCommission75 = productDetail.CommissionAmounts.RepCommission75;
		
		productDetail.CommissionAmounts.SrpPersonalCommission100 = productDetail.CommissionAmounts.RepCommission100 + productDetail.CommissionAmounts.SrpCommission100;
		productDetail.CommissionAmounts.SrpPersonalCommission75 = productDetail.CommissionAmounts.RepCommission75 + productDetail.CommissionAmounts.SrpCommission75;
		
		productDetail.CommissionAmounts.DisPersonalCommission100 = productDetail.CommissionAmounts.RepCommission100 + productDetail.CommissionAmounts.SrpCommission100 + productDetail.CommissionAmounts.DisCommission100;
		productDetail.CommissionAmounts.DisPersonalCommission75 = productDetail.CommissionAmounts.RepCommission75 + productDetail.CommissionAmounts.SrpCommission75 + productDetail.CommissionAmounts.DisCommission75;
		
		productDetail.CommissionAmounts.DivPersonalCommission100 = productDetail.CommissionAmounts.RepCommission100 + productDetail.CommissionAmounts.SrpCommission100 + productDetail.CommissionAmounts.DisCommission100 + productDetail.CommissionAmounts.DivCommission100;
		productDetail.CommissionAmounts.DivPersonalCommission75 = productDetail.CommissionAmounts.RepCommission75 + productDetail.CommissionAmounts.SrpCommission75 + productDetail.CommissionAmounts.DisCommission75 + productDetail.CommissionAmounts.DivCommission75;
		
		productDetail.CommissionAmounts.RegPersonalCommission100 = productDetail.CommissionAmounts.RepCommission100+ productDetail.CommissionAmounts.SrpCommission100+ productDetail.CommissionAmounts.DisCommission100+ productDetail.CommissionAmounts.DivCommission100+ productDetail.CommissionAmounts.RegCommission100;
		productDetail.CommissionAmounts.RegPersonalCommission75 = productDetail.CommissionAmounts.RepCommission75+ productDetail.CommissionAmounts.SrpCommission75+ productDetail.CommissionAmounts.DisCommission75+ productDetail.CommissionAmounts.DivCommission75+ productDetail.CommissionAmounts.RegCommission75;
		
		productDetail.CommissionAmounts.RvpPersonalCommission100 = productDetail.CommissionAmounts.RepCommission100+ productDetail.CommissionAmounts.SrpCommission100+ productDetail.CommissionAmounts.DisCommission100+ productDetail.CommissionAmounts.DivCommission100+ productDetail.CommissionAmounts.RegCommission100+ productDetail.CommissionAmounts.RvpCommission100;
		productDetail.CommissionAmounts.RvpPersonalCommission75 = productDetail.CommissionAmounts.RepCommission75+ productDetail.CommissionAmounts.SrpCommission75+ productDetail.CommissionAmounts.DisCommission75+ productDetail.CommissionAmounts.DivCommission75+ productDetail.CommissionAmounts.RegCommission75+ productDetail.CommissionAmounts.RvpCommission75;
		
		// The plain totals take the Rvp level's own difference amount, while the personal totals
		// take the full cumulative Rvp sum.
		productDetail.CommissionAmounts.TotalCommission100 = productDetail.CommissionAmounts.RvpCommission100;
		productDetail.CommissionAmounts.TotalCommission75 = productDetail.CommissionAmounts.RvpCommission75;
		
		productDetail.CommissionAmounts.TotalPersonalCommission100 = productDetail.CommissionAmounts.RvpPersonalCommission100;
		productDetail.CommissionAmounts.TotalPersonalCommission75 = productDetail.CommissionAmounts.RvpPersonalCommission75;
		

		
	}
	
}
