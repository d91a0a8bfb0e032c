/*
 * One row of QQ_Products as read by QQDataBaseHelper, with fields in the same order as the select
 * list; CommissionRate is text, and the constructor sets zeros and empty strings.
 */
package com.Mirenix.DatabaseUtilities;

public class QQProduct
{
    //               ProductID, Description, MinAge, MaxAge, RateID, ProductTerm, ProductGroup, Revision, CommissionRate

    public int ProductID;
    public String Description;
    public int MinAge;
    public int MaxAge;
    public int RateID;
    public int ProductTerm;
    public int ProductGroup;
    public int Revision;
    public String CommissionRate;

    public QQProduct()
    {
        ProductID = 0;
        Description = "";
        MinAge = 0;
        MaxAge = 0;
        RateID = 0;
        ProductTerm = 0;
        ProductGroup = 0;
        Revision = 0;
        CommissionRate = "";
    }
}
