package com.Mirenix.DatabaseUtilities;

import android.app.AlertDialog;
import android.content.Context;

public class ValidationAlert 
{

	/**
	 * The alert has one button that only dismisses it. If showing fails, nothing appears and the
	 * caller is not told.
	 */
	public void ShowAlert(Context p1_Context, String p2_Tittle, String p3_Message)
	{
		//Alert MUST use try catch.  this will crash without it
		// this is because it looks for a Activity context - but it can not refer to the application context
		try	
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(p1_Context);
			builder.setTitle(p2_Tittle).setCancelable(false).setMessage(p3_Message).setNeutralButton("Ok", null);
			builder.show();
		}
		catch(Exception exception)
		{            
			return;
		}
		
	}

}
