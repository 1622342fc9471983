import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Reads the server's health status from the health URL: 1 green, 2 yellow, 3 red, and 0 when the
 * server can't be reached or its reply is no number.
 */
public class NWHealthStream
{
	URL		healthURL;

	int		status = 0;
	Date	statusChangeTime = new Date();
	boolean	mailNotificationDone = false;

	public NWHealthStream(URL url)
	{
		healthURL = url;
	}

	/**
	 * Requests the health URL once; a new status restarts the change time and arms the mail
	 * notice again.
	 */
	public void GetData()
	{
	// This stays 0 when the request fails, the reply is empty or the first line is no number, so
	// every failure reads as status 0.
	int newStatus = 0;

		try
		{
			URLConnection connection = healthURL.openConnection();
			// Caches are off so that each poll asks the server again instead of reusing an earlier
			// reply.
			connection.setUseCaches(false);
			String line;
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream())))
			{
				line = reader.readLine();
			}
			if(line != null)
				newStatus = Integer.parseInt(line.trim());
		}
		catch(IOException e)
		{
			System.out.println("Error reading health stream." + healthURL.toString());
		}
		catch(NumberFormatException e)
		{
			System.out.println("Bad health status:" + e.getMessage());
		}

		// Only a change restarts the change time and the notice flag. The same status on a later
		// poll keeps both, so notice times count from the first poll that saw it.
		if(newStatus != status)
		{
			status = newStatus;
			statusChangeTime = new Date();
			mailNotificationDone = false;
		}
	}
}
