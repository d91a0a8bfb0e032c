/*
 * Holds a person's gender string and birth date as a GregorianCalendar; the constructor leaves
 * neither null.
 */
package com.Mirenix.DatabaseUtilities;

import java.util.GregorianCalendar;

public class QQPersonalInfo
{
    public String gender;
    public GregorianCalendar dateOfBirth;

    public QQPersonalInfo()
    {
        gender = "";
        dateOfBirth = new GregorianCalendar(1, 0, 1);
    }
}
