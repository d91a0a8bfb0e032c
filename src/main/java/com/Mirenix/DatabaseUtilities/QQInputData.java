/*
 * Collects the inputs for a primary person and an optional spouse (includeSpouse as an int flag):
 * agent and prospect ids, state of sale, personal info and product selections. Defaults are id -1,
 * premium mode 12, empty strings, and selections tagged "P" and "S".
 */
package com.Mirenix.DatabaseUtilities;

public class QQInputData
{
    public long id;
    public String AgentID;
    public long ProspectID;
    public String StateOfSale;
    public QQPersonalInfo primaryPersonalInfo;
    public int includeSpouse;
    public QQPersonalInfo spousePersonalInfo;
    public int premiumMode;
    public int childRiderUnits;
    public QQSelectedProduct primaryQQSelectedProduct;
    public QQSelectedProduct spouseQQSelectedProduct;

    public QQInputData()
    {
        id = -1;
        AgentID = "";
        ProspectID = 0;
        StateOfSale = "";
        primaryPersonalInfo = new QQPersonalInfo();
        includeSpouse = 0;
        spousePersonalInfo = new QQPersonalInfo();
        premiumMode = 12;
        childRiderUnits = 0;
        primaryQQSelectedProduct = new QQSelectedProduct("P");
        spouseQQSelectedProduct = new QQSelectedProduct("S");
    }
}
