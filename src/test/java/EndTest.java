/*
 * Ends battles by giving a castle 5000 damage, then follows what comes next: the win or loss
 * animation, the key prompt, and then the next level, the rank or the main menu. castleFalls
 * presses fire only after the timer reaches 0.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Win and loss, the next level, and the rank after the tenth level. */
public class EndTest extends GameDriver {
	static void castleFalls(final int side, int animation) throws Exception {
		onGameThread(() -> game.sides[side].takeDamage(5000));
		waitFor("the end of the battle", () -> game.screenState == GAME_OVER);
		assertEquals(animation, field(field(game, "winLoseSprite"), "animation"));
		waitFor("the key prompt", () -> (Integer) field(game, "timer") == 0);
		press(FIRE);
	}

	@Test
	public void aWinLoadsTheNextLevelSavedAndTheTenthWinShowsTheRank() throws Exception {
		freshBattle(0);
		castleFalls(1, 0);
		waitFor("the next level", () -> game.screenState == BATTLE);
		// The first win brings 9 + 1 opponent units and saves "1" under jl.
		assertEquals(9 + 1, game.opponentUnitCount);
		assertEquals("1", SaveData.loadString("jl"));

		Field level = GameCanvas.class.getDeclaredField("level");
		level.setAccessible(true);
		// With level set to 8, the next win saves "9" and brings 9 + 9 opponent units.
		level.set(game, 8);
		castleFalls(1, 0);
		waitFor("the tenth level", () -> game.screenState == BATTLE);
		assertEquals(9 + 9, game.opponentUnitCount);
		assertEquals("9", SaveData.loadString("jl"));
		onGameThread(() -> game.losses = 300);
		castleFalls(1, 0);
		waitFor("the rank", () -> menuState() == 9);
		// A win on the tenth level shows the rank: 11 minus losses >> 7. With 300 losses this is
		// 11 - 2 = 9.
		assertEquals(11 - (300 >> 7), game.rank);
		press(LEFT_SOFT);
		waitFor("the main menu", () -> menuState() == 1);
	}

	@Test
	public void aLossShowsTheLossAndAKeyReturnsToTheMainMenu() throws Exception {
		freshBattle(1);
		// Side 0's castle falls, animation 1 shows the loss, and fire returns to the main menu.
		castleFalls(0, 1);
		waitFor("the main menu", () -> menuState() == 1);
	}
}
