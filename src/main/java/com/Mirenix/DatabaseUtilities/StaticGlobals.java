/*
 * Application subclass holding mutable process-wide state: contact screen flags, sync status and
 * timing, a security timeout, the expected database version, URL environment, device identifiers,
 * timers and contexts. None of these fields is read within this class. onCreate calls
 * Callback.onCreate with the application before the superclass onCreate.
 */
package com.Mirenix.DatabaseUtilities;

import android.app.Application;
import android.content.Context;

import com.dynatrace.android.callback.Callback;

import java.util.GregorianCalendar;
import java.util.Timer;

//Note: this must be an extension of the "Application" Class


public class StaticGlobals extends Application
{
	
	public boolean				showDebugMessages 					= false;	

	public boolean				closeContactActivitiesOnResume 	= false;

	public boolean				uncheckAllContactCheckboxes 		= false;	
	
	
	protected boolean			syncRunning 							= false;
	private int					syncRunningBypassedCount 			= 0;
	public boolean				syncCanNotRunNow 						= false;
	public boolean				syncInitialTimerStartQuickly 		= true;	
	private int					syncTimerDefalutInterval 			= 15;
	protected boolean			syncStarted 							= false;		
	private boolean			requestPropectKeysForDelete 			= false;
	public GregorianCalendar	powerOffGregorianCalendar			= new GregorianCalendar();
	/**
	 * 1000 * 60 * 60 = 3,600,000 milliseconds, one hour.
	 */
	private long                securityTimerInterval 				= 1000 * 60 * 60;
	public boolean 			securityFirstTime 					= true;
	public String				abc123										= "Not started";
	
	public boolean				debtStackingDebtsListScreenRebuild 	= false;

	public int					qqExpectedDatabaseVersionNumber 		= 6;
	
	public String				URLEnvironmentToUseString 			= "T";
	
	public String				urlRegisterString;
	public String				deviceAgentID;
	//**************************************************************//
	//timer and screen saver code	
	Timer 					securityTimer = new Timer();
	/**
	 * Left null here, unlike securityTimer, which is created with the instance.
	 */
	Timer 					pdfDeleteTimer;
	Timer 					myServiceTimer;
	public boolean			securityLimitExpired;
	
	public Context				context;
	public Context				currentActivityContext;
	//**************************************************************//
	
	
	GregorianCalendar lastActivity					= new GregorianCalendar(); 
	
	@Override
	public void onCreate()
	{
		Callback.onCreate(this);
		super.onCreate();
	}

}
