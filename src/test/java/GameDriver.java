import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once a JVM in MicroEmulator's windowless mode and drives it as a player
 * does: keys in, then polling of the game's state.
 */
public abstract class GameDriver {
	/**
	 * These key codes and screen numbers must match the values the game itself uses.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int TITLE = 1, INTRO = 2, MENU = 3, LOADING = 5, BATTLE = 8, GAME_OVER = 9, PAUSE = 12;
	static GameCanvas game;
	/** The screens seen while the MIDlet started, in order. */
	static String startScreens = "";

	interface Check {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Every test class in the JVM shares one running MIDlet; it is started only once.
		if (game != null) {
			return;
		}
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				// 240 by 320 matches the full-screen clip that Util sets for the cursor.
				Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "MyMIDlet"});
			}
		});
		// A daemon thread, so the JVM can exit while the emulator is still running.
		emulator.setDaemon(true);
		emulator.start();
		waitFor("the MIDlet", new Check() {
			public boolean holds() {
				return MyMIDlet.instance != null && MyMIDlet.instance.game != null;
			}
		});
		game = MyMIDlet.instance.game;
		// The short delay speeds up every wait; the 4000 ms intro becomes 400 frames.
		Util.frameDelay = 10;
		int last = 0;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (game.screenState != last) {
				last = game.screenState;
				// States are appended as digits, giving "123" for title, intro and menu.
				startScreens += last;
			} else if (menuState() == 1) {
				break;
			}
			Thread.sleep(1);
		}
		// Deleting the stores makes every run start without a save; a store that does not exist
		// throws, and that is ignored.
		for (String store : new String[] {"save", "jl", "jl_", "dir_man", "jl_date"}) {
			try {
				RecordStore.deleteRecordStore(store);
			} catch (Exception e) {
			}
		}
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " on screen " + game.screenState + ", menu " + menuState());
			}
			Thread.sleep(2);
		}
	}

	static void frames(int count) throws InterruptedException {
		// Adds 5 ms of slack: two frames wait 25 ms.
		Thread.sleep(count * Util.frameDelay + 5);
	}

	/** Presses and releases a key once the frame has taken it. */
	static void press(int key) throws Exception {
		game.keyPressed(key);
		// The game sets pressedKey to -111 once a frame has read the key; releasing earlier could
		// lose the press.
		waitFor("the key to be taken", () -> (Integer) field(game, "pressedKey") == -111);
		game.keyReleased(key);
		frames(1);
	}

	/** The menu screen's state, or -1 when the menu is not shown. */
	static int menuState() {
		MenuScreen menu = game.menu;
		return game.screenState == MENU && menu != null ? menu.state : -1;
	}

	/**
	 * Runs the action between two frames, on the thread that runs the game; what it throws is
	 * thrown here.
	 */
	static void onGameThread(final Runnable action) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] thrown = new Throwable[1];
		// callSerially runs the action on the event thread, between frames.
		Display.getDisplay(MyMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Throwable t) {
					thrown[0] = t;
				}
				done.countDown();
			}
		});
		if (!done.await(60, TimeUnit.SECONDS)) {
			fail("the game thread did not run the action");
		}
		// Errors, such as failed assertions, are rethrown unchanged.
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		} else if (thrown[0] != null) {
			throw (Exception) thrown[0];
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void chooseMenuItem(final int item) throws Exception {
		waitFor("the main menu", () -> menuState() == 1);
		// Steps down until the item is selected; an item that cannot be reached waits forever.
		while (game.menu.selectedItem != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the main menu, a new game on the given side, up to its first battle frame. */
	static void newBattle(final int side) throws Exception {
		chooseMenuItem(0);
		// The restart question appears only when a game already exists.
		waitFor("the side choice", () -> menuState() == 7 || menuState() == 12);
		if (menuState() == 12) {
			press(LEFT_SOFT);
			waitFor("the side choice", () -> menuState() == 7);
		}
		press(side == 0 ? LEFT : RIGHT);
		press(FIRE);
		waitFor("the battle", () -> game.screenState == BATTLE);
	}

	/** A new battle on the given side, from wherever the game is. */
	static void freshBattle(int side) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Fire is pressed until the main menu shows, for at most 60 s.
		while (menuState() != 1 && System.currentTimeMillis() < end) {
			if (game.screenState == BATTLE) {
				leaveBattle();
			} else {
				press(FIRE);
			}
		}
		newBattle(side);
	}

	static void inBattle(int side) throws Exception {
		if (game.screenState != BATTLE) {
			newBattle(side);
		}
	}

	/** From the battle or its menu, through the menu's confirmation, back to the main menu. */
	static void leaveBattle() throws Exception {
		if (game.screenState == BATTLE) {
			press(LEFT_SOFT);
		}
		waitFor("the game menu", () -> menuState() == 4);
		// Option 2 of the game menu leaves the battle.
		while (game.menu.optionIndex != 2) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the confirmation", () -> menuState() == 11);
		press(LEFT_SOFT);
		waitFor("the main menu", () -> menuState() == 1);
	}
}
