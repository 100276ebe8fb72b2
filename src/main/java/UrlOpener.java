import javax.microedition.io.ConnectionNotFoundException;

public final class UrlOpener
{
	public UrlOpener(String url)
	{
		// The request is made even when url is null or empty.
		try
		{
			MyMIDlet.instance.platformRequest(url);
		}
		catch (ConnectionNotFoundException ex)
		{
			ex.printStackTrace();
		}
		// Exit is requested even if platformRequest threw ConnectionNotFoundException.
		MyMIDlet.instance.game.stopped = true;
	}
}
