/*
 * Groups one QQInputData with lists of QQState entries, state strings and QQProduct entries for a
 * primary and a spouse side, all created empty so callers can add to them at once.
 */
package com.Mirenix.DatabaseUtilities;

import java.util.ArrayList;
import java.util.List;

public class QQData
{
    public QQInputData qqInputData;
    public List<QQState> qqState;
    public List<String> agentsLicensedState;
    public List<QQProduct> primaryQQProducts;
    public List<QQProduct> spouseQQProducts;

    public QQData()
    {
        qqInputData = new QQInputData();
        qqState = new ArrayList<QQState>();
        agentsLicensedState = new ArrayList<String>();
        primaryQQProducts = new ArrayList<QQProduct>();
        spouseQQProducts = new ArrayList<QQProduct>();
    }
}
