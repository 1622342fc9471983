/*
 * Polls a health stream on a background thread, draws one of four images for its current status
 * and, for statuses 2 and 3, may send a notification through NWMailStream once a configured number
 * of minutes has passed since the status change. init reads the applet parameters, builds the
 * stream and page URLs and loads the image set; start and stop create and drop the polling thread.
 * run calls GetData, resets the per-status delays when the status changes and repaints; paint then
 * draws and calls CheckMailNotification. Clicking opens the configured health page.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.Date;

public class NWSHealth extends Applet implements Runnable 
{
	/**
	 * streamURL is what healthStream reads from; healthURL is the page opened when the applet is
	 * clicked.
	 */
	URL streamURL;
	URL healthURL;

	Cursor handCursor;
	Thread updateThread;

	String paramString;
	String healthString;
	String mailURLString;
 	String serverNameString;

	NWHealthStream	healthStream;
	
	Image greenLantern;
	Image yellowLantern;
	Image badLantern;
	Image redLantern;
	
	boolean 	finalExitFlag = false; 
	/**
	 * Selects the image set in init; set 1 is also the only one for which CheckMailNotification
	 * sends anything.
	 */
	int			GIFsType=0;	
	/**
	 * Seconds between polls in run.
	 */
	int 		refreshRate=4;

	/**
	 * For each colour the flag enables notices, FirstTime and OtherTime are minutes, and ThisTime
	 * holds whichever delay is currently in force.
	 */
	boolean	 	notifyYellowFlag = false;
	int			notifyYellowFirstTime;
	int			notifyYellowOtherTime;
	int			notifyYellowThisTime;
	
	boolean	 	notifyRedFlag = false;
	int			notifyRedFirstTime;
	int			notifyRedOtherTime;
	int			notifyRedThisTime;


	String 		HealthHTML_TARGET;
  
	Color		backgroundColor;

	// -1 is the protocol's default port, for Host given without Port.
	int  port=-1;

	String 	host;

	public void init()
	{
	String protocol = "http";

		handCursor = new Cursor(Cursor.HAND_CURSOR);

  		// Code Base
	  	host = getParameter("Host");

		paramString = getParameter("Port");
  		if(paramString != null) 
			port  = Integer.parseInt(paramString);

  		// GIFS Type
		paramString = getParameter("GIFsType");
		if(paramString != null) 
			GIFsType = Integer.parseInt(paramString); 

		// Read after GIFsType, so the mere presence of SmallGIFs forces set 1 whatever GIFsType
		// said.
		paramString = getParameter("SmallGIFs"); 
		if(paramString != null)
			GIFsType = 1;
 
		paramString = getParameter("Delay");
		if(paramString != null) 
			refreshRate = Integer.parseInt(paramString); 

		paramString  = getParameter("HealthURL");
		if(paramString != null)
		{
			try 
			{
				// With Host, the stream URL is plain http on that host and port; without it, the
				// path is resolved against the document base.
				if(host != null)
					streamURL = new URL(protocol, host, port, paramString);
				else
					streamURL = new URL(getDocumentBase(), paramString);
			}   
			catch(java.net.MalformedURLException e)
			{
				System.out.println("Bad URL:" + getDocumentBase().toString() + paramString);
			}

			// Create a class to read the health stream
			healthStream = new NWHealthStream(streamURL);

		}
		
		// HTML URL that users should see location
		healthString = getParameter("HealthHTML");
		try 
		{ 
			// The default "/" has length 1, which makes mouseDown and mouseEnter do nothing.
			if (healthString == null) healthString ="/";
			// Without Host the page URL takes the document's protocol, host and port, and since
			// these overwrite the fields, NWMailStream later gets the same host and port.
			if(host == null) 
			{	protocol = getDocumentBase().getProtocol();
				host = getDocumentBase().getHost();
				port = getDocumentBase().getPort();
			}
			healthURL = new URL(protocol, host, port, healthString);	
  		} 
		catch(java.net.MalformedURLException e) 
		{
			System.out.println("Bad URL:" + getCodeBase().toString() + healthString);
		} 
  
		//Internal Target
		HealthHTML_TARGET = getParameter("HealthHTML_TARGET");

		// Yellow   		
		paramString = getParameter("NotifyYellow");
		// Only the presence of NotifyYellow matters, not its value.
		if(paramString != null) notifyYellowFlag = true;
		paramString = getParameter("NotifyYellowFirstTime"); 
		if(paramString != null)
		{
			notifyYellowFirstTime = Integer.parseInt(paramString);
			// The first notice after a status change waits FirstTime; run restores this value
			// whenever the status changes.
			notifyYellowThisTime = notifyYellowFirstTime;
		}

		paramString = getParameter("NotifyYellowOtherTime"); 
		if(paramString != null) notifyYellowOtherTime = Integer.parseInt(paramString);
		
		// Red   		
		paramString = getParameter("NotifyRed");
		if(paramString != null) notifyRedFlag = true;
		paramString = getParameter("NotifyRedFirstTime"); 
		if(paramString != null)
		{
			notifyRedFirstTime = Integer.parseInt(paramString);
			notifyRedThisTime = notifyRedFirstTime;
		}
			
		paramString = getParameter("NotifyRedOtherTime"); 
		if(paramString != null) notifyRedOtherTime = Integer.parseInt(paramString);

		
		serverNameString = getParameter("ServerName"); 

		mailURLString = getParameter("MailURL");

		if(GIFsType == 1)
		{
			greenLantern = this.getImage(this.getCodeBase(), "1GRN.GIF");
			yellowLantern = this.getImage(this.getCodeBase(), "1YEL.GIF");
			redLantern = this.getImage(this.getCodeBase(), "1RED.GIF");
			badLantern = this.getImage(this.getCodeBase(), "1BLK.GIF");
	
			backgroundColor = Color.black;
		}
		else if(GIFsType == 2)
		{
			greenLantern = this.getImage(this.getCodeBase(), "GREENLITE.GIF");
			yellowLantern = this.getImage(this.getCodeBase(), "YELLOWLITE.GIF");
			redLantern = this.getImage(this.getCodeBase(), "REDLITE.GIF");
			badLantern = this.getImage(this.getCodeBase(), "NOLITE.GIF");
	 
			backgroundColor = new Color(142,158,166);
		}
 		else if(GIFsType == 3)
		{
			greenLantern = this.getImage(this.getCodeBase(), "G3.GIF");
			yellowLantern = this.getImage(this.getCodeBase(), "Y3.GIF");
			redLantern = this.getImage(this.getCodeBase(), "R3.GIF");
			badLantern = this.getImage(this.getCodeBase(), "N3.GIF");
	 
			backgroundColor = new Color(142,158,166);
		}
		else if(GIFsType == 4)
		{
			greenLantern = this.getImage(this.getCodeBase(), "3GRN.GIF");
			yellowLantern = this.getImage(this.getCodeBase(), "3YEL.GIF");
			redLantern = this.getImage(this.getCodeBase(), "3RED.GIF");
			badLantern = this.getImage(this.getCodeBase(), "3BLK.GIF");
	 
			backgroundColor = new Color(142,158,166);
		}
        else
		{
			greenLantern = this.getImage(this.getCodeBase(), "GREENLIGHT.JPG");
			yellowLantern = this.getImage(this.getCodeBase(), "YELLOWLIGHT.JPG");
			redLantern = this.getImage(this.getCodeBase(), "REDLIGHT.JPG");
			badLantern = this.getImage(this.getCodeBase(), "NOLIGHT.JPG");
	 
			backgroundColor = new Color(142,158,166);
		}
	}
  
	public void start() 
	{
		// Only one polling thread is created however often start is called.
		if(updateThread == null) 
		{
			updateThread = new Thread(this);
			updateThread.start();
		}
	}

	public void stop() 
	{
		if(updateThread != null) 
		{
			updateThread.stop();
			// Clearing the field lets a later start create a fresh thread.
			updateThread = null;
		}
	}

    public void run() 
	{
    Thread thread = Thread.currentThread();
 
		// The loop runs only while this thread is still the one stored in updateThread, so
		// replacing or clearing the field ends it.
		while(updateThread == thread) 
		{ 
			// Captured before GetData so a change made by this poll can be detected.
			int lastStatus = healthStream.status;
			healthStream.GetData();      
			// A new status starts over: its first notice waits FirstTime again, not OtherTime.
			if(healthStream.status != lastStatus)
			{
				notifyYellowThisTime = notifyYellowFirstTime;
				notifyRedThisTime = notifyRedFirstTime;
			}
			// After repainting the thread sleeps refreshRate seconds, e.g. the default 4 gives
			// 4000 ms.
			repaint();

			// rate in SECONDS
			try { Thread.sleep(1000 * refreshRate); } 
			catch (InterruptedException e) { }  
		}
    }

	public void CheckMailNotification()
	{

		/*
		A green flag should never be notified.
		*/

		// Notification is only done for GIFs type 1
		if(GIFsType != 1) return;

		// Stays 0 for any status other than 2 or 3, though only those statuses reach the sending
		// code.
		long notifyThisTime=0;

		// Yellow flag check
		
		if(healthStream.status == 2)
		{
			
			// Minutes to milliseconds, computed in int before widening, e.g. 5 minutes gives
			// 300000.
			notifyThisTime = (notifyYellowThisTime * 60 * 1000);
		}

		// Red flag check 
		
		if(healthStream.status == 3)
		{
			notifyThisTime = (notifyRedThisTime * 60 * 1000);
		}


		// Time Check
			// notify times are given in minutes and converted to milliseconds

		Date nowDateObj = new Date();
		// The notice is due at the status change time plus the current delay.
		Date notifyDateObj = new Date(healthStream.statusChangeTime.getTime() + notifyThisTime);

		// Yellow flag check
		if(notifyYellowFlag == true &&
		   healthStream.mailNotificationDone == false &&
		   healthStream.status == 2)
		{ 
			if(notifyYellowFlag == true &&
			   nowDateObj.getTime() >= notifyDateObj.getTime())   
			{

				// Sending for any state 
				new NWMailStream(host, port, mailURLString + "?" + healthStream.status);

				// Don't set the following flag when Yellow status and more change times are set
				if(notifyYellowOtherTime == 0)
					healthStream.mailNotificationDone=true;
				else
				{
					// Reset them
					notifyYellowThisTime = notifyYellowOtherTime;
					// Moving the change time to now restarts the countdown, so with OtherTime 10
					// the next notice follows 10 minutes after this one and repeats while the
					// status stays yellow.
					healthStream.statusChangeTime.setTime(nowDateObj.getTime());
				}
			}
		}

		// Red Flag check 
		if(notifyRedFlag == true &&
		   healthStream.mailNotificationDone == false &&
		   healthStream.status == 3)
		{ 
			// Same rule as for yellow, using the red delays; a status change in run restores
			// FirstTime.
			if(nowDateObj.getTime() >= notifyDateObj.getTime())
			{
				
				// Sending for any state 
				new NWMailStream(host, port, mailURLString + "?" + healthStream.status);

				// Don't set the following flag when Red status and more change times are set
				if(notifyRedOtherTime == 0)
					healthStream.mailNotificationDone=true;
				else
				{
					// Reset them
					notifyRedThisTime = notifyRedOtherTime;
					healthStream.statusChangeTime.setTime(nowDateObj.getTime());
				}
			}
		}
	}

	/**
	 * Overridden to call paint directly, skipping the default clear of the background before each
	 * repaint.
	 */
	public void update(Graphics g) 
	{ 
		paint(g);
	}

	public void paint(Graphics g) 
	{
		setBackground(backgroundColor);
		
		// Images for statuses 2 and 3 are followed by a notification check, so the delay is
		// re-tested on every repaint, once per poll.
		switch(healthStream.status)
		{ 
			case 1: 
				 g.drawImage(greenLantern, 0,0, this); 
				 break;

			case 2: 
				 g.drawImage(yellowLantern, 0,0, this);
				 CheckMailNotification();
				 break;

			case 3: 
				 g.drawImage(redLantern, 0,0, this);
				 CheckMailNotification();
				 break;

			default: 
					g.drawImage(badLantern, 0,0,this);
 		}
        return;		
	}

	public boolean mouseDown(Event evt, int x, int y)
	{
		// A HealthHTML of one character counts as no page; otherwise the page opens in
		// HealthHTML_TARGET when given, and returning true marks the event handled.
		if(healthString.length() > 1)
		{
			if (HealthHTML_TARGET == null)
				getAppletContext().showDocument(healthURL);
			else
				getAppletContext().showDocument(healthURL,HealthHTML_TARGET);
	
			finalExitFlag = true;
			return(true);
		}
		return(false);
	}
	
	public boolean mouseEnter(Event evt, int x, int y)   
	{ 
		// The hand cursor and status text appear only when a page would open on click.
		if(healthString.length() > 1)
		{
			setCursor(handCursor);
			getAppletContext().showStatus("View the NetWare Server Health Information"); 
			return(true);
		}
		return(false);
	}
	
	public boolean mouseExit(Event evt, int x, int y)
	{ 
		// Returns false, so the exit event is not marked handled.
		return(false);
	}
}
