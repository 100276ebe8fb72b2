/*
 * Wraps one MIDP media Player that plays a MIDI resource in an endless loop. load closes any
 * current player before building a new one, then realizes and prefetches it so a later start is
 * quick. restart stops and starts it again, stop halts it only while it is playing, and close
 * releases it. getState maps the player's state constants to codes 1 to 5, with -1 for anything
 * else.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
	private Player player;

	public final void load(String resourcePath) {
		try {
			InputStream stream = this.getClass().getResourceAsStream(resourcePath);
			if(this.player == null) {
				this.player = Manager.createPlayer(stream, "audio/midi");
			} else {
				// The old player is stopped and closed before the new one is created, so only one
				// player is held at a time.
				this.player.stop();
				this.player.close();
				this.player = null;
				this.player = Manager.createPlayer(stream, "audio/midi");
			}

			if(this.player != null) {
				this.player.addPlayerListener(this);
				this.player.realize();
				this.player.prefetch();
				// A loop count of -1 makes playback repeat until stopped.
				this.player.setLoopCount(-1);
			}

			this.player.getControl("VolumeControl");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void close() {
		if(this.player != null) {
			this.player.close();
			this.player = null;
		}

	}

	public final void restart(int times) {
		if(this.player != null) {
			try {
				this.player.stop();
				this.player.setLoopCount(-1);
				this.player.start();
			} catch (MediaException e) {
				;
			}

		}
	}

	/**
	 * Reads the player directly, so it must only be called after load has created one.
	 */
	public final int getState() {
		switch(this.player.getState()) {
		case Player.CLOSED:
			return 5;
		case Player.UNREALIZED:
			return 1;
		case Player.REALIZED:
			return 2;
		case Player.PREFETCHED:
			return 3;
		case Player.STARTED:
			return 4;
		default:
			return -1;
		}
	}

	/**
	 * Returns true only when the player was in the STARTED state, even if the stop call then
	 * throws.
	 */
	public final boolean stop() {
		if(this.player != null && this.player.getState() == Player.STARTED) {
			try {
				this.player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}

			return true;
		} else {
			return false;
		}
	}

	public final void playerUpdate(Player source, String event, Object eventData) {
	}
}
