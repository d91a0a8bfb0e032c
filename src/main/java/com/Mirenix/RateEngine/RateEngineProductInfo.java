/*
 * Pairs a product ID with a unit count; RateEngineInput keeps a list of these for the primary
 * insured and another for the spouse.
 */
package com.Mirenix.RateEngine;

public class RateEngineProductInfo {
    public int ProductID = 0;
    public int Units     = 0;
    
    public RateEngineProductInfo () {
        this.ProductID = 0;
        this.Units     = 0;
    }

    /**
     * Takes the ID first and the units second; both are ints, so a swapped call compiles, and zero
     * or negative units are accepted.
     */
    public RateEngineProductInfo (int ProductID, int Units) {
        this.ProductID = ProductID;
        this.Units     = Units;
    }

    public int getProductID () {
        return ProductID;
    }

    public void setProductID (int ProductID) {
        this.ProductID = ProductID;
    }

    public int getUnits () {
        return Units;
    }

    public void setUnits (int Units) {
        this.Units = Units;
    }
}
