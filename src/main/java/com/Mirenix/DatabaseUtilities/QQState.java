/*
 * Holds one QQ_State row; Revision defaults to -1 until filled from the database.
 */
package com.Mirenix.DatabaseUtilities;

public class QQState
{
    public String State;
    public int Revision;
    public int AllowSameSex;
    public int CountryCode;

    public QQState()
    {
        State = "";
        Revision = -1;
        AllowSameSex = 0;
        CountryCode = 0;
    }
}
