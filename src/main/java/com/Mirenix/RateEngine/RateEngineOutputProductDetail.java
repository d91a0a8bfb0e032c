/*
 * Describes one product's line in the result: ID, units, description, premium and rate with their
 * WP counterparts, a commission rate file name, and its own commission breakdown.
 */
package com.Mirenix.RateEngine;

public class RateEngineOutputProductDetail {
    public int    ProductID = 0;
    public int    Units = 0;
    public String ProductDescription = "";
    public double Premium = 0.00;
    public double WPPremium = 0.00;
    public double Rate = 0.00;
    public double WPRate = 0.00;
    public double AgeOtherPersonWPRate = 0.00;
    public String CommissionRateFile = "";
    /**
     * Each detail creates its own commission object, so filling one product's figures leaves the
     * others unchanged.
     */
    public  RateEngineOutputCommissionDetail CommissionAmounts = new RateEngineOutputCommissionDetail ();
}
