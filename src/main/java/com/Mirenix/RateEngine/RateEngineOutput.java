/*
 * Carries the result of a rate calculation: both ages, the premium mode, per-product detail lists
 * for the primary, spouse and children, the policy fee, totals with and without that fee, and
 * summed commissions. It has no logic, so nothing here keeps the totals in step with the detail
 * lists.
 */
package com.Mirenix.RateEngine;

import java.util.ArrayList;
import java.util.List;

public class RateEngineOutput {
    public int PrimaryAge = 0;
    public int SpouseAge = 0;
    public int PremiumMode = 0;
    public List<RateEngineOutputProductDetail> PrimaryProductDetail = new ArrayList<RateEngineOutputProductDetail> ();  
    public List<RateEngineOutputProductDetail> SpouseProductDetail = new ArrayList<RateEngineOutputProductDetail> ();  
    public double PolicyFee = 0.00;
    public int TotalUnits = 0;
    public double TotalPremium = 0.00;
    public double TotalPremiumWithoutPolicyFee = 0.00;
    public List<RateEngineOutputProductDetail> ChildProductDetail = new ArrayList<RateEngineOutputProductDetail> ();
    public RateEngineOutputCommissionDetail TotalCommissions = new RateEngineOutputCommissionDetail ();
    /**
     * The only field without an initializer, so it takes Java's default of 0.
     */
    public int IsJumbo;
    
}
