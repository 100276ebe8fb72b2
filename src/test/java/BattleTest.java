/*
 * Drives a battle through the player's inputs: a new game from the main menu, cursor keys,
 * touches, and the pause when the game is hidden. The setup reuses a running battle or starts one
 * on side 1, then sets the cursor mode to 1 on the game thread. Orders are given in a fixed
 * sequence. findOwnUnit picks an active own unit and makes it hard to kill. selectOwnUnit holds
 * fire on that unit until the selection square's radius passes 40. order then fires at the target
 * point and waits for the unit's command. fireAt moves the cursor and presses fire in one
 * game-thread call, so no frame sees a half-set cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A new game, the orders given with the cursor and by touch, and the pause. */
public class BattleTest extends GameDriver {
	/**
	 * The unit last found by findOwnUnit. The order helpers and the tests read it, so it is
	 * static.
	 */
	static Unit own;

	@Before
	public void battle() throws Exception {
		inBattle(1);
		onGameThread(() -> game.cursor.setMode(1));
	}

	@Test
	public void newGameTakesTheChosenSideIntoABattleWithBothCastles() throws Exception {
		// The setup left a battle running, so starting a new game from item 0 asks the restart
		// question (menu state 12) before the side choice (state 7).
		leaveBattle();
		chooseMenuItem(0);
		waitFor("the restart question", () -> menuState() == 12);
		press(LEFT_SOFT);
		waitFor("the side choice", () -> menuState() == 7);
		press(RIGHT);
		assertEquals(1, game.sideIndex);
		press(LEFT);
		assertEquals(0, game.sideIndex);
		press(FIRE);
		waitFor("the loading bar", () -> game.screenState == LOADING);
		waitFor("the battle", () -> game.screenState == BATTLE);
		assertTrue(game.sides[0].isActive());
		assertTrue(game.sides[1].isActive());
		// kind >> 2 equals the side's index. So side 0's first unit has a kind from 0 to 3, and
		// side 1's first unit a kind from 4 to 7.
		assertEquals(0, game.sides[0].units[0].kind >> 2);
		assertEquals(1, game.sides[1].units[0].kind >> 2);
		assertTrue(game.sides[0].units[0].isVisible());
	}

	interface Point {
		int[] at();
	}

	/**
	 * Moves the cursor to a map point and presses fire there, all between two frames; no enemy
	 * unit but the target, if any, counts as seen in that frame.
	 */
	static void fireAt(final Point point, final Unit target) throws Exception {
		onGameThread(() -> {
			int[] p = point.at();
			game.cursor.x = p[0];
			game.cursor.y = p[1];
			for (Unit enemy : game.sides[1].units) {
				// Every enemy except the target stops counting as seen before fire is pressed.
				// With a null target, all of them stop.
				enemy.spotted &= enemy == target;
			}
			game.keyPressed(FIRE);
		});
	}

	/** An own unit in the field, given hit points enough to outlive the test. */
	static void findOwnUnit() throws Exception {
		waitFor("an own unit in the field", () -> {
			for (Unit unit : game.sides[0].units) {
				if (unit.isActive()) {
					own = unit;
					return true;
				}
			}
			return false;
		});
		// A million hit points keep the unit alive through all the waits that follow.
		onGameThread(() -> own.hitPoints = 1000000);
	}

	static void selectOwnUnit() throws Exception {
		findOwnUnit();
		// Aims 4 px inside the unit's top-left corner, so the press falls on the unit itself, with
		// no enemy seen.
		fireAt(() -> new int[] {own.posX + 4, own.posY + 4}, null);
		waitFor("the selection square to grow", () -> (Integer) field(game.cursor, "radius") > 40);
		// Fire is released only after the square has grown. The selection then shows as the unit
		// flashing and hasHit set.
		game.keyReleased(FIRE);
		waitFor("the selection", () -> own.flashing && game.cursor.hasHit);
	}

	static void order(Point point, Unit target, Check done) throws Exception {
		selectOwnUnit();
		fireAt(point, target);
		waitFor("the order", done);
		game.keyReleased(FIRE);
		// Two frames pass after the release, so the next selectOwnUnit starts with fire up.
		frames(2);
	}

	@Test
	public void cursorMovesAndSelectedUnitsTakeOrders() throws Exception {
		final int x = game.cursor.x;
		final int y = game.cursor.y;
		onGameThread(() -> {
			game.keyPressed(LEFT);
			game.keyReleased(LEFT);
		});
		// A press and a release in one game-thread call move the cursor exactly one 8 px step.
		waitFor("a step left", () -> game.cursor.x == x - 8);
		game.keyPressed(UP);
		// Holding UP repeats the step: the test waits for at least two steps (16 px). The earlier
		// left step is not repeated, so x stays at x - 8.
		waitFor("steps up while the key is held", () -> game.cursor.y <= y - 16);
		game.keyReleased(UP);
		assertEquals(x - 8, game.cursor.x);

		final Base home = game.sides[0];
		// Fire on the own castle gives command 3. The target box is one pixel wider than the
		// castle on each side: x is the castle's x - 1 and the width is the castle's width + 2.
		order(() -> new int[] {home.getPosX() + 8, home.getPosY() + 8}, null, () -> own.command == 3);
		assertEquals(home.getPosX() - 1, own.targetX);
		assertEquals(home.getWidth() + 2, own.targetWidth);

		final Base enemyCastle = game.sides[1];
		order(() -> new int[] {enemyCastle.getPosX() + 8, enemyCastle.getPosY() + 8}, null, () -> own.command == 6);
		assertEquals(1, Unit.targetSideOf(own));

		final int groundX = game.tileMap.pixelWidth / 2 + 3;
		final int groundY = game.tileMap.pixelHeight / 2 + 5;
		order(() -> new int[] {groundX, groundY}, null, () -> own.command == 2);
		// Fire on open ground gives command 2 with a target width of 1. The point is snapped down
		// to the 8 px grid, then half the unit's width is taken off. For example, with a 480 px
		// map, 243 snaps to 240, and a 16 px unit gets 232.
		assertEquals((groundX >> 3 << 3) - (own.width >> 1), own.targetX);
		assertEquals(1, own.targetWidth);

		waitFor("a seen enemy unit", () -> {
			for (Unit enemy : game.sides[1].units) {
				if (enemy.isActive() && enemy.spotted) {
					return true;
				}
			}
			return false;
		});
		// Only the first active enemy that is seen gets the order. The resulting command 5 stores
		// side 1 and that enemy's index in the side's unit array.
		for (int i = 0; i < game.sides[1].units.length; i++) {
			final Unit enemy = game.sides[1].units[i];
			if (enemy.isActive() && enemy.spotted) {
				order(() -> new int[] {enemy.posX + (enemy.width >> 1), enemy.posY + (enemy.width >> 1)}, enemy, () -> own.command == 5);
				assertEquals(1, Unit.targetSideOf(own));
				assertEquals(i, Unit.targetIndexOf(own));
				break;
			}
		}
	}

	@Test
	public void aTouchMovesTheCursorAndAHeldTouchSelects() throws Exception {
		final int scrollX = Camera.scrollX;
		final int scrollY = Camera.scrollY;
		onGameThread(() -> {
			// A tap at screen point 101, 51 puts the cursor on that map point: the scroll is
			// added, then the result is snapped down to the 8 px grid. With no scroll this gives
			// 96, 48.
			game.pointerPressed(101, 51);
			game.pointerReleased(101, 51);
		});
		waitFor("the cursor at the touch", () -> game.cursor.x == (scrollX + 101 >> 3 << 3) && game.cursor.y == (scrollY + 51 >> 3 << 3));
		frames(3);
		// A short tap does not start the selection square: three frames later its radius is still
		// 0.
		assertEquals(0, field(game.cursor, "radius"));

		findOwnUnit();
		onGameThread(() -> {
			game.cursor.x = own.posX;
			game.cursor.y = own.posY;
		});
		frames(2);
		// Pointer coordinates are screen coordinates, so the scroll is taken off the map point 4
		// px inside the unit.
		onGameThread(() -> game.pointerPressed(own.posX + 4 - Camera.scrollX, own.posY + 4 - Camera.scrollY));
		waitFor("the selection square to grow", () -> (Integer) field(game.cursor, "radius") > 40);
		onGameThread(() -> game.pointerReleased(0, 0));
		waitFor("the selection", () -> own.flashing && game.cursor.hasHit);
	}

	@Test
	public void hidingTheGameShowsThePauseAndTheLeftSoftKeyResumesEvenAfterASecondHide() throws Exception {
		// hideNotify switches straight to the pause screen, and one press of the left soft key
		// resumes the battle.
		game.hideNotify();
		assertEquals(PAUSE, game.screenState);
		press(LEFT_SOFT);
		assertEquals(BATTLE, game.screenState);

		// A second hide, two frames after the first and while the pause is already shown, still
		// needs only one left soft key press to resume.
		game.hideNotify();
		frames(2);
		game.hideNotify();
		press(LEFT_SOFT);
		assertEquals(BATTLE, game.screenState);
	}
}
