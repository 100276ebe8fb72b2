import javax.microedition.io.ConnectionNotFoundException;

public final class UrlOpener
{
	public UrlOpener(String s)
	{
		// This check has no effect, and the request is made even when s is null or empty.
		if (s != null && s.equals(""))
		{}
		try
		{
			MyMIDlet.instance.platformRequest(s);
		}
		catch (ConnectionNotFoundException ex)
		{
			ex.printStackTrace();
		}
		// Exit is requested even if platformRequest threw ConnectionNotFoundException.
		MyMIDlet.instance.game.stopped = true;
	}
}
