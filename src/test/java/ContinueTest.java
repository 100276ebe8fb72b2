import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A game saved on the way back to the main menu comes back with continue. */
public class ContinueTest extends GameDriver {
	/** For each unit of both sides: kind, position and state; then both sides' gold. */
	static int[] snapshot() {
		int[] values = new int[0];
		for (Base side : game.sides) {
			for (Unit unit : side.units) {
				values = Util.append(values, unit.kind);
				values = Util.append(values, unit.posX);
				values = Util.append(values, unit.posY);
				values = Util.append(values, unit.state);
			}
			values = Util.append(values, side.getGold());
		}
		return values;
	}

	@Test
	public void continueBringsBackLevelSideLossesGoldAndUnits() throws Exception {
		newBattle(1);
		// After 100 frames units have moved away from their starting places, so the snapshot tests
		// real positions.
		frames(100);
		onGameThread(() -> game.losses = 7);
		press(LEFT_SOFT);
		waitFor("the game menu", () -> menuState() == 4);
		int[] saved = snapshot();
		leaveBattle();

		// These values are overwritten so that only a restore by continue can bring them back.
		game.sideIndex = 0;
		game.losses = 0;
		chooseMenuItem(1);
		// The comparison is made at load phase 2, before battle frames move the units again.
		waitFor("the end of the build", () -> game.screenState == LOADING && (Byte) field(game, "loadPhase") == 2);
		assertEquals(1, game.sideIndex);
		assertEquals(7, game.losses);
		// Level one's opponent count.
		assertEquals(9, game.opponentUnitCount);
		assertArrayEquals(saved, snapshot());
		waitFor("the battle", () -> game.screenState == BATTLE);
	}
}
