/*
 * Calls the game's rule code directly rather than through keys: TileMover movement against tiles
 * and unit boxes, a castle's choice of exit side, PagedText wrapping, the save-text segment
 * readers, and Camera's bounds. A running battle supplies the tile map and the live units. The
 * test that changes castles and units does so on the game thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on: movement, text pages, the save text, castle exits, the camera. */
public class RulesTest extends GameDriver {
	/** Whether a 16 px tank at x, y overlaps a tile that tanks can't cross (TileMover's tile set 0). */
	static boolean onSolidTile(int x, int y) {
		// Checks every 16 px tile that the box touches, from its top-left pixel to its
		// bottom-right pixel at +15.
		for (int row = y >> 4; row <= y + 15 >> 4; row++) {
			for (int col = x >> 4; col <= x + 15 >> 4; col++) {
				int id = game.tileMap.tileIds[row][col];
				if (id >= 18 && id <= 34 || id >= 38 && id <= 47 || id >= 52 && id <= 64 || id == -2) {
					return true;
				}
			}
		}
		return false;
	}

	static TileMover tank(int x, int y, int[] boxStates) {
		// A 16 px mover with no limits inside the map. moverStates gives, for each box passed to
		// move, the flag that decides whether that box blocks.
		TileMover mover = new TileMover(game, 2, 1, 1, 1, 1, 99, 0, 0, game.tileMap.pixelWidth, game.tileMap.pixelHeight);
		mover.posX = x;
		mover.posY = y;
		mover.width = 16;
		mover.height = 16;
		mover.moverStates = boxStates;
		return mover;
	}

	@Test
	public void aTankStopsAtSolidTilesAndGoesAroundThem() throws Exception {
		inBattle(0);
		// On the first map, column 4 is solid in rows 0 to 3 and open in row 4.
		int[][] boxes = new int[0][];
		TileMover mover = tank(80, 0, new int[0]);
		// The first move fails: x stays 80, and the mover starts detouring with direction 0 or 1.
		assertFalse(mover.move(boxes, 80, 0, 16, 16, 0, 0, 1, 1, 0));
		assertEquals(80, mover.posX);
		assertTrue(mover.detouring);
		assertTrue(mover.direction == 0 || mover.direction == 1);
		// The mover gets up to 200 steps to get left of x 80, and no step may end on a solid tile.
		for (int step = 0; step < 200 && mover.posX >= 80; step++) {
			mover.move(boxes, mover.posX, mover.posY, 16, 16, 0, 0, 1, 1, 0);
			assertFalse(onSolidTile(mover.posX, mover.posY));
		}
		assertTrue(mover.posX < 80);
		// It gets round by going down into row 4, where column 4 is open. To touch row 4, y must
		// be at least 64 - 15.
		assertTrue(mover.posY >= 64 - 15);
	}

	@Test
	public void anotherUnitBlocksOnlyWhileItsFlagIsClear() throws Exception {
		inBattle(0);
		int[][] boxes = {{40, 100, 16, 16}};
		TileMover blocked = tank(57, 100, new int[] {0});
		blocked.move(boxes, 57, 100, 16, 16, 0, 100, 1, 1, 0);
		// The box covers x 40 to 55. With flag 0, the mover stops at 56, right against the box,
		// and detours. With flag 1, it goes on to 55 without detouring.
		assertEquals(56, blocked.posX);
		assertTrue(blocked.detouring);
		TileMover passing = tank(57, 100, new int[] {1});
		passing.move(boxes, 57, 100, 16, 16, 0, 100, 1, 1, 0);
		assertEquals(55, passing.posX);
		assertFalse(passing.detouring);
	}

	@Test
	public void aCastleSendsUnitsOutOnTheFirstFreeSideElseTheFirstSide() throws Exception {
		inBattle(0);
		// The first map's castle of kind 0 stands at 112, 0: free to the left, right and below.
		onGameThread(() -> {
			Base castle = game.sides[0];
			for (Unit unit : castle.units) {
				unit.setState(6);
			}
			// With every unit gone, the answer is 2. The blockers stay in place as the loop adds
			// them: left blocked gives 3, left and right blocked give 1, and all three blocked
			// fall back to 2. So the sides are tried as left (2), right (3), below (1).
			assertEquals(2, castle.findDirection());
			int[][] blockers = {{96, 0}, {128, 0}, {112, 16}};
			int[] expected = {3, 1, 2};
			for (int i = 0; i < blockers.length; i++) {
				Unit unit = castle.units[i];
				unit.state = 1;
				unit.posX = blockers[i][0];
				unit.posY = blockers[i][1];
				unit.width = 16;
				assertEquals(expected[i], castle.findDirection());
			}
		});
	}

	@Test
	public void pagedTextWrapsAtTheWidthBreaksAtBarsAndCountsPages() throws Exception {
		// The width fits exactly four m's, and the height fits three lines of font height + 1.
		int width = Util.font.stringWidth("mmmm");
		int rows = 3;
		PagedText text = new PagedText("mmmmmmmmmm|a||b|", 1, 0, 2, width, rows * (Util.getFontHeight() + 1), 0, Util.font);
		// Ten m's wrap into 4, 4 and 2. Each bar ends a line, so two bars in a row give an empty
		// line and the trailing bar adds none. Six lines at three per page make two pages.
		assertArrayEquals(new String[] {"mmmm", "mmmm", "mm", "a", "", "b"}, text.lines);
		assertEquals(2, text.pageCount);
		assertArrayEquals(new String[] {"mmmm", "mmmm", "mm"}, text.pageLines);
		PagedText oneMore = new PagedText("a|b|c|d", 1, 0, 2, width, rows * (Util.getFontHeight() + 1), 0, Util.font);
		// Four short lines still need a second page.
		assertEquals(2, oneMore.pageCount);
	}

	static String segment(String reader, String line, int index) throws Exception {
		// The readers are private static methods of GameCanvas that take a line and an index, so
		// they are reached by reflection.
		Method method = GameCanvas.class.getDeclaredMethod(reader, String.class, int.class);
		method.setAccessible(true);
		return (String) method.invoke(null, line, index);
	}

	@Test
	public void theSaveTextReadersFindSidesFieldsAndValues() throws Exception {
		String save = "b|_4_5|_0_1b|_6_7|_2_3";
		// Index i gives the text after the (i + 1)th b, up to the next b or the end of the line.
		// An index with no such b gives back the whole line.
		assertEquals("|_6_7|_2_3", segment("segmentB", save, 1));
		assertEquals("|_4_5|_0_1", segment("segmentB", save, 0));
		assertEquals(save, segment("segmentB", save, 2));
		// The same rule holds for bars, and below for underscores, down to single values.
		assertEquals("_2_3", segment("segmentPipe", "|_6_7|_2_3", 1));
		assertEquals("|_6_7|_2_3", segment("segmentPipe", "|_6_7|_2_3", 2));
		assertEquals("3", segment("segmentUnderscore", "_2_3", 1));
		assertEquals("2", segment("segmentUnderscore", "_2_3", 0));
	}

	@Test
	public void theCameraCentresOnItsTargetButNeverLeavesTheMap() {
		Camera camera = new Camera(240, 280);
		// The view is 240 by 280 over a 480 by 480 map. Centring on 240, 240 gives offsets of half
		// the view, less one, minus the point: 119 - 240 and 139 - 240.
		camera.centerOn(240, 240, 1, 1, 480, 480);
		assertEquals(119 - 240, camera.offsetX);
		assertEquals(139 - 240, camera.offsetY);
		camera.centerOn(50, 50, 1, 1, 480, 480);
		// Near the top-left corner, the offset is held at 0, so the view does not pass the map's
		// edge.
		assertEquals(0, camera.offsetX);
		assertEquals(0, camera.offsetY);
		camera.centerOn(470, 470, 1, 1, 480, 480);
		assertEquals(-240, camera.offsetX);
		// Near the far corner, the offset is held at view minus map: 240 - 480 and 280 - 480. The
		// static scrollX ends up as the negated x offset, 240.
		assertEquals(-200, camera.offsetY);
		assertEquals(240, Camera.scrollX);
	}
}
