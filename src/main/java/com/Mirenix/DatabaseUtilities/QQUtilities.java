/*
 * Offers two checks on already loaded data: the revision listed for a state, and a test of a unit
 * count against minimum and maximum rules keyed by revision, product group, rate class, age and
 * country code. The test returns the first broken rule's message, so callers look for an empty
 * string.
 */
package com.Mirenix.DatabaseUtilities;

import java.util.List;

public class QQUtilities
{
     /**
      * Returns the Revision of the first entry whose State equals state exactly, case included, or
      * 0 when none matches or the list is empty; 0 differs from the -1 a fresh QQState holds.
      */
     public int GetRevisionForState(String state, List<QQState> qqState)
     {
         for (QQState s : qqState)
         {
             if (s.State.equals(state))
                 return s.Revision;
         }

         return 0;
     }
    /**
     * Returns the message for the first rule broken, or an empty string when every check passes.
     * Only product groups 1 and 2 are checked, so any other group passes. The minimum messages treat 150
     * units as $150,000, that is, one unit per $1,000.
     */
    public String CheckMinAndMax(int productGroup, int age, int units, String insuredPerson, int countryCode, int rateClass, int revision)
    {
        // Revision 5 differs from the other branch only by the Select minimum for product group 2:
        // rate class 5 below 150 units fails before any other test. The product group 1 rules are
        // the same in both.
        if (revision == 5)
        {
            if (productGroup == 2)
            {
                // rate class 5 is Select
                if (rateClass == 5 && units < 150)
                    return "Select requires a minimum of $150,000 for the " + insuredPerson + ".";

                // The 15-unit minimum is tested before the age caps, so 10 units returns this
                // message at any age.
                if (units < 15)
                    return insuredPerson + " must have at least 15 Units.";

                // Branch order matters here. The country 2 limit applies only at age 40 or
                // under. Example: age 38 in country 1 falls through to the age-45 branch.
                if (age <= 40 && countryCode == 2)
                {
                    if (units > 300)
                        return "Total number of units for the " + insuredPerson + " can not exceed 300 Units.";
                }
                else if (age <= 45)
                {
                    if (units > 250)
                        return "Total number of units for the " + insuredPerson + " can not exceed 250 Units.";
                }
                else if (age <= 50)
                {
                    // Example: age 48 in country 2 misses the first branch because 48 is over 40
                    // and lands here, so 220 units fails while 200 passes.
                    if (units > 200)
                        return "Total number of units for the " + insuredPerson + " can not exceed 200 Units.";
                }
                else if (units > 100)
                    return "Total number of units for the " + insuredPerson + " can not exceed 100 Units.";
            }
            // Groups 1 and 2 are separate blocks, but productGroup holds one value, so at most one
            // block runs. Group 1 has only minimums, no unit caps.
            if (productGroup == 1)
            {
                // rate classes 1 and 4 are Preferred and Preferred Plus
                if (rateClass == 1 || rateClass == 4)
                {
                    if (units < 150)
                        return "Preferred and Preferred Plus requires a minimum of $150,000 for the " + insuredPerson + ".";
                }
                else
                {
                    // Other rate classes have a minimum that falls with age: 150 up to 45, 100 up
                    // to 50, 50 above. Example: age 52 with 60 units passes, 40 fails.
                    if (age <= 45)
                    {
                        if (units < 150)
                            return "Total number of units for the " + insuredPerson + " must be at least 150 Units.";
                    }
                    else if (age <= 50)
                    {
                        if (units < 100)
                            return "Total number of units for the " + insuredPerson + " must be at least 100 Units.";
                    }
                    else
                    {
                        if (units < 50)
                            return "Total number of units for the " + insuredPerson + " must be at least 50 Units.";
                    }
                }
            }
        }
        else
        {
            // Same rules as revision 5 without the Select minimum: a rate class 5 request of 20
            // units passes here but fails there.
            if (productGroup == 2)
            {
                if (units < 15)
                    return insuredPerson + " must have at least 15 Units.";

                // Maximum units step down with age: 300 for country 2 at age 40 or under,
                // otherwise 250 up to 45, 200 up to 50, and 100 above that.
                if (age <= 40 && countryCode == 2)
                {
                    if (units > 300)
                        return "Total number of units for the " + insuredPerson + " can not exceed 300 Units.";
                }
                else if (age <= 45)
                {
                    if (units > 250)
                        return "Total number of units for the " + insuredPerson + " can not exceed 250 Units.";
                }
                else if (age <= 50)
                {
                    if (units > 200)
                        return "Total number of units for the " + insuredPerson + " can not exceed 200 Units.";
                }
                else if (units > 100)
                    return "Total number of units for the " + insuredPerson + " can not exceed 100 Units.";
            }

            // The group 1 rules repeat the revision 5 block word for word.
            if (productGroup == 1)
            {
                // rate classes 1 and 4 are Preferred and Preferred Plus
                if (rateClass == 1 || rateClass == 4)
                {
                    if (units < 150)
                        return "Preferred and Preferred Plus requires a minimum of $150,000 for the " + insuredPerson + ".";
                }
                else
                {
                    if (age <= 45)
                    {
                        if (units < 150)
                            return "Total number of units for the " + insuredPerson + " must be at least 150 Units.";
                    }
                    else if (age <= 50)
                    {
                        if (units < 100)
                            return "Total number of units for the " + insuredPerson + " must be at least 100 Units.";
                    }
                    else
                    {
                        if (units < 50)
                            return "Total number of units for the " + insuredPerson + " must be at least 50 Units.";
                    }
                }
            }
        }
        // Reached only when no rule was broken; the empty string is the success signal.
        return "";
    }
}
