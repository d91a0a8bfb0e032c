/*
 * Holds one rate request: where the sale happens, premium mode, child rider units, a spouse flag,
 * and, for both the primary insured and the spouse, personal details plus a list of products with
 * units. Every field starts as zero, an empty string or a fresh empty object or list, so a new
 * instance has no nulls until a setter is passed one. Fields are public and also have getters and
 * setters, so callers can use either and see the same values.
 */
package com.Mirenix.RateEngine;

import java.util.ArrayList;
import java.util.List;

public class RateEngineInput {

    public String  StateOfSale            = "";
    public int     CountryCode            = 0;
    public int     PremiumMode            = 0;
    public int     ChildRiderUnits        = 0;
    /**
     * Stored as an int, not a boolean; nothing here limits it to 0 or 1.
     */
    public int     IncludeSpouse          = 0;
    public RateEnginePersonalInfo PrimaryPersonalInfo = new RateEnginePersonalInfo ();
    public RateEnginePersonalInfo SpousePersonalInfo  = new RateEnginePersonalInfo ();
    /**
     * Both lists start empty, not null, so callers can add to them right away.
     */
    public List<RateEngineProductInfo> PrimaryProductInfo = new ArrayList<RateEngineProductInfo> ();
    public List<RateEngineProductInfo> SpouseProductInfo = new ArrayList<RateEngineProductInfo> ();

    /**
     * Sets nothing itself; all defaults come from the field initializers above.
     */
    public RateEngineInput () {

    }

    public String getStateOfSale () {
        return StateOfSale;
    }

    public void setStateOfSale (String StateOfSale) {
        this.StateOfSale = StateOfSale;
    }

    public int getCountryCode () {
        return CountryCode;
    }

    public void setCountryCode (int CountryCode) {
        this.CountryCode = CountryCode;
    }

    public int getPremiumMode () {
        return PremiumMode;
    }

    public void setPremiumMode (int PremiumMode) {
        this.PremiumMode = PremiumMode;
    }

    public int getChildRiderUnits () {
        return ChildRiderUnits;
    }

    public void setChildRiderUnits (int ChildRiderUnits) {
        this.ChildRiderUnits = ChildRiderUnits;
    }

    public int getIncludeSpouse () {
        return IncludeSpouse;
    }

    public void setIncludeSpouse (int IncludeSpouse) {
        this.IncludeSpouse = IncludeSpouse;
    }

    public RateEnginePersonalInfo getPrimaryPersonalInfo () {
        return PrimaryPersonalInfo;
    }

    public void setPrimaryPersonalInfo (RateEnginePersonalInfo PrimaryPersonalInfo) {
        this.PrimaryPersonalInfo = PrimaryPersonalInfo;
    }

    public RateEnginePersonalInfo getSpousePersonalInfo () {
        return SpousePersonalInfo;
    }

    public void setSpousePersonalInfo (RateEnginePersonalInfo SpousePersonalInfo) {
        this.SpousePersonalInfo = SpousePersonalInfo;
    }

    public List<RateEngineProductInfo> getPrimaryProductInfo () {
        // Returns the live list, so adding to the result changes this input directly.
        return PrimaryProductInfo;
    }

    public void setPrimaryProductInfo (List<RateEngineProductInfo> PrimaryProductInfo) {
        // Swaps the reference without copying, so later changes to the caller's list show up here;
        // null is accepted as given.
        this.PrimaryProductInfo = PrimaryProductInfo;
    }

    public List<RateEngineProductInfo> getSpouseProductInfo () {
        return SpouseProductInfo;
    }

    public void setSpouseProductInfo (List<RateEngineProductInfo> SpouseProductInfo) {
        this.SpouseProductInfo = SpouseProductInfo;
    }
    
}
