/*
 * Works the production screen (game menu item 0, state 8) by keys and checks side 0's five-slot
 * queue and its gold. Each test clears the queue on the game thread before pressing anything. UP
 * switches between the build types and the queue slots. FIRE on a type buys it when the gold
 * covers the cost, and FIRE on a slot sells it back for the full cost. Each test ends back in the
 * battle, except the gold cap test, which never leaves it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The production queue of the game menu: buying, selling, and the queue's shifts. */
public class ProductionTest extends GameDriver {
	static int[] queue() {
		// A copy, so the game thread can't change the array after it is read.
		return game.sides[0].queue.clone();
	}

	static int gold() {
		return game.sides[0].getGold();
	}

	static void openProduction() throws Exception {
		inBattle(0);
		press(LEFT_SOFT);
		waitFor("the game menu", () -> menuState() == 4);
		press(FIRE);
		waitFor("the production", () -> menuState() == 8);
	}

	@Test
	public void buyingSellingAndShortGoldChangeQueueAndGoldByTheCost() throws Exception {
		openProduction();
		onGameThread(() -> game.sides[0].clearQueue());
		int kind = game.sides[0].buildTypes[0];
		int before = gold();
		press(FIRE);
		assertArrayEquals(new int[] {kind, -1, -1, -1, -1}, queue());
		assertEquals(before - Unit.getCost(kind), gold());

		// UP switches to the queue slots, where FIRE on the filled slot sells it and returns the
		// full cost.
		press(UP);
		press(FIRE);
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, queue());
		assertEquals(before, gold());

		press(UP);
		// One gold short of the cost: FIRE buys nothing and takes nothing.
		onGameThread(() -> game.sides[0].setGold(Unit.getCost(kind) - 1));
		press(FIRE);
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, queue());
		assertEquals(Unit.getCost(kind) - 1, gold());
		backToBattle();
	}

	static void backToBattle() throws Exception {
		press(RIGHT_SOFT);
		waitFor("the game menu", () -> menuState() == 4);
		press(RIGHT_SOFT);
		waitFor("the battle", () -> game.screenState == BATTLE);
	}

	@Test
	public void aSaleAndADeployShiftTheQueueForward() throws Exception {
		openProduction();
		onGameThread(() -> {
			game.sides[0].clearQueue();
			game.sides[0].setGold(5000);
		});
		int[] kinds = game.sides[0].buildTypes;
		press(FIRE);
		// RIGHT steps to the next build type, so four buys fill slots 0 to 3 with types 0 to 3 in
		// order.
		press(RIGHT);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertArrayEquals(new int[] {kinds[0], kinds[1], kinds[2], kinds[3], -1}, queue());
		press(UP);
		press(LEFT);
		press(LEFT);
		// After UP and two LEFT presses, the cursor is on queue slot 1. Selling that slot moves
		// the later units forward, and only kinds[1]'s cost comes back.
		assertEquals(1, game.menu.slotIndex);
		press(FIRE);
		assertArrayEquals(new int[] {kinds[0], kinds[2], kinds[3], -1, -1}, queue());
		assertEquals(5000 - Unit.getCost(kinds[0]) - Unit.getCost(kinds[2]) - Unit.getCost(kinds[3]), gold());

		backToBattle();
		// Back in the battle, the head of the queue is deployed and the rest shift forward one
		// slot.
		waitFor("a deploy", () -> game.sides[0].queue[0] != kinds[0]);
		assertArrayEquals(new int[] {kinds[2], kinds[3], -1, -1, -1}, queue());
	}

	@Test
	public void sellingTheUnitBehindTheHeadKeepsTheHeadsBuildTime() throws Exception {
		openProduction();
		onGameThread(() -> {
			game.sides[0].clearQueue();
			game.sides[0].setGold(5000);
		});
		press(FIRE);
		// delay is set after the first buy. Selling the unit in slot 1 must leave the head's delay
		// at 3.
		onGameThread(() -> game.sides[0].delay = 3);
		press(FIRE);
		press(UP);
		press(RIGHT);
		press(FIRE);
		assertEquals(-1, game.sides[0].queue[1]);
		assertEquals(3, game.sides[0].delay);
		backToBattle();
	}

	@Test
	public void goldStopsAt99999() throws Exception {
		inBattle(0);
		onGameThread(() -> {
			game.sides[0].setGold(99990);
			// Both addGold and setGold stop gold at 99999.
			game.sides[0].addGold(50);
		});
		assertEquals(99999, gold());
		onGameThread(() -> game.sides[0].setGold(150000));
		assertEquals(99999, gold());
	}
}
