/*
 * Records one person's product choices: up to six product id and unit pairs, plus product group,
 * insurance class, waiver and backdate values. Fields are package-private, so only code in this
 * package reads them; Person holds the indicator passed in, "P" or "S" from QQInputData.
 */
package com.Mirenix.DatabaseUtilities;

public class QQSelectedProduct
{
    long id;
    String AgentID;
    long ProspectID;
    String Person;
    int ProductID1;
    int Units1;
    int ProductID2;
    int Units2;
    int ProductID3;
    int Units3;
    int ProductID4;
    int Units4;
    int ProductID5;
    int Units5;
    int ProductID6;
    int Units6;
    int ProductGroup;
    int InsuranceClass;
    int WaiverOfPremium;
    int BackdateToSaveAge;

    public QQSelectedProduct(String personIndicator)
    {
        id = -1;
        AgentID = "";
        ProspectID = 0;
        Person = personIndicator;
        ProductID1 = 0;
        Units1 = 0;
        ProductID2 = 0;
        Units2 = 0;
        ProductID3 = 0;
        Units3 = 0;
        ProductID4 = 0;
        Units4 = 0;
        ProductID5 = 0;
        Units5 = 0;
        ProductID6 = 0;
        Units6 = 0;
        ProductGroup = 2;
        InsuranceClass = 2;
        WaiverOfPremium = 0;
        BackdateToSaveAge = 0;
    }
}
