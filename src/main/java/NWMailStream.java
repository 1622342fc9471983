import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks the server to mail its notice: requesting the mail URL on host and port is what sends it,
 * and the reply is not read.
 */
public class NWMailStream
{
	URL mailURL;

	public NWMailStream(String host, int port, String file)
	{
		try
		{
			mailURL = new URL("http", host, port, file);
			// Opening the stream is what sends the request. The stream is closed without being
			// read.
			InputStream mailStream = mailURL.openStream();
			mailStream.close();
		}
		catch(MalformedURLException e)
		{
			System.out.println("Bad URL:" + host + ":" + port + file);
		}
		catch(IOException e)
		{
			// mailURL is already set here, since only openStream can throw IOException.
			System.out.println("Error opening mail stream." + mailURL.toString());
		}
	}
}
