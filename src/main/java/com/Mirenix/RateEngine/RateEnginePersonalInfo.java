/*
 * Describes one insured person by age, insurance class, waiver-of-premium value and product group.
 * All four are plain ints with no range checks. RateEngineInput keeps one instance for the primary
 * insured and one for the spouse. The no-argument constructor sets every field to zero, the same
 * values the initializers already give.
 */
package com.Mirenix.RateEngine;

public class RateEnginePersonalInfo {
    public int Age = 0;
    public int InsuranceClass = 0;
    public int WaiverOfPremium = 0;
    public int ProductGroup = 0;
    
    public RateEnginePersonalInfo () {
        this.Age             = 0;
        this.InsuranceClass  = 0;
        this.WaiverOfPremium = 0;
        this.ProductGroup    = 0;
    }

    /**
     * Takes its arguments in the order age, class, waiver, group; since all are ints, swapped
     * arguments still compile.
     */
    public RateEnginePersonalInfo (int Age, int InsuranceClass, int WaiverOfPremium, int ProductGroup) {
        this.Age             = Age;
        this.InsuranceClass  = InsuranceClass;
        this.WaiverOfPremium = WaiverOfPremium;
        this.ProductGroup    = ProductGroup;
    }

    public int getAge () {
        return Age;
    }

    public void setAge (int Age) {
        this.Age = Age;
    }

    public int getInsuranceClass () {
        return InsuranceClass;
    }

    public void setInsuranceClass (int InsuranceClass) {
        this.InsuranceClass = InsuranceClass;
    }

    public int getWaiverOfPremium () {
        return WaiverOfPremium;
    }

    public void setWaiverOfPremium (int WaiverOfPremium) {
        this.WaiverOfPremium = WaiverOfPremium;
    }

    public int getProductGroup () {
        return ProductGroup;
    }

    public void setProductGroup (int ProductGroup) {
        this.ProductGroup = ProductGroup;
    }
}
