/*
 * Checks the outcomes of combat in fresh battles by watching or setting unit states, hit points
 * and castle health on the game thread. The first test only watches an ordinary fight. The others
 * first set units up directly and then either call the damage methods themselves or let the game
 * run until a watched field changes. To bring a unit into play, each setup calls setState(2) and
 * then setState(1) after it changes the unit's kind or position.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Units of both sides fight, losers explode or die and are removed, shots wear a castle down, and
 * a unit sent at the castle shoots an enemy ahead of it first.
 */
public class CombatTest extends GameDriver {
	@Test
	public void bothSidesLoseUnitsInTheFightAndADestroyedTankExplodesBeforeItIsRemoved() throws Exception {
		freshBattle(0);
		// The state last polled for each unit of each side, so that only changes are examined.
		final int[][] last = new int[2][];
		final boolean[] lost = new boolean[2];
		final boolean[][] exploded = new boolean[2][];
		final boolean[] removedAfterExplosion = new boolean[1];
		for (int side = 0; side < 2; side++) {
			last[side] = new int[game.sides[side].units.length];
			exploded[side] = new boolean[last[side].length];
		}
		waitFor("losses on both sides and a tank's explosion and removal", () -> {
			for (int side = 0; side < 2; side++) {
				for (int i = 0; i < last[side].length; i++) {
					int state = game.sides[side].units[i].state;
					if (state != last[side][i]) {
						// State 4 follows a tank's kill and state 5 a soldier's kill, as the next
						// test shows. A change from 4 to 5 marks an explosion, and a later state 6
						// on that same unit marks its removal.
						lost[side] |= state == 4 || state == 5;
						if (last[side][i] == 4 && state == 5) {
							exploded[side][i] = true;
						} else if (state == 6 && exploded[side][i]) {
							removedAfterExplosion[0] = true;
						}
						last[side][i] = state;
					}
				}
			}
			return lost[0] && lost[1] && removedAfterExplosion[0];
		});
	}

	@Test
	public void aKillExplodesATankKillsASoldierAtOnceAndCountsOnlyOwnLosses() throws Exception {
		freshBattle(0);
		final int losses = game.losses;
		final Unit tank = game.sides[0].units[0];
		final Unit soldier = game.sides[0].units[1];
		final Unit enemy = game.sides[1].units[0];
		onGameThread(() -> {
			tank.kind = 0;
			tank.setState(2);
			tank.setState(1);
			soldier.kind = 3;
			soldier.setState(2);
			soldier.setState(1);
			enemy.kind = 4;
			enemy.setState(2);
			enemy.setState(1);
			// Each unit takes the damage of one attacker kind against its own team, 4 or 12 times
			// over. This leaves 200 hit points on the tank and the enemy and 40 on the soldier.
			Unit.takeDamageOf(tank, Unit.getDamage(4, tank.team) * 4);
			Unit.takeDamageOf(soldier, Unit.getDamage(7, soldier.team) * 12);
			Unit.takeDamageOf(enemy, Unit.getDamage(0, enemy.team) * 4);
			assertEquals(200, enemy.hitPoints);
			assertEquals(200, tank.hitPoints);
			assertEquals(40, soldier.hitPoints);
			// One more hit kills each: the tank goes to state 4, while the soldier goes straight
			// to 5.
			Unit.takeDamageOf(tank, Unit.getDamage(4, tank.team));
			Unit.takeDamageOf(soldier, Unit.getDamage(7, soldier.team));
			assertEquals(4, tank.state);
			assertEquals(5, soldier.state);
		});
		// Only the two own kills add to losses. The damaged enemy is still alive.
		assertEquals(losses + 2, game.losses);
	}

	@Test
	public void aSoldiersShotsWearTheEnemyCastleDown() throws Exception {
		freshBattle(0);
		final Base castle = game.sides[1];
		final Unit soldier = game.sides[0].units[0];
		onGameThread(() -> {
			// Every unit of both sides is put in state 6 and side 0 has no gold, so only the
			// soldier is put back in play.
			for (Unit unit : game.sides[0].units) {
				unit.setState(6);
			}
			for (Unit unit : game.sides[1].units) {
				unit.setState(6);
			}
			game.sides[0].setGold(0);
			soldier.kind = 3;
			soldier.setState(2);
			// The soldier stands 12 px left of the castle and 4 px below its top.
			soldier.posX = castle.getPosX() - 12;
			soldier.posY = castle.getPosY() + 4;
			soldier.setState(1);
			soldier.setTargetBase(1);
		});
		waitFor("a hit on the castle", () -> (Integer) field(castle, "health") < 5000);
		// The first hit takes exactly getDamage(3, 3) from the castle's 5000.
		assertEquals(5000 - Unit.getDamage(3, 3), field(castle, "health"));
		waitFor("more hits", () -> (Integer) field(castle, "health") <= 5000 - 3 * Unit.getDamage(3, 3));
	}

	@Test
	public void aTankSentAtTheCastleShootsTheUnitAheadOfItAndNotTheCastleBehind() throws Exception {
		freshBattle(0);
		final Base castle = game.sides[1];
		final Unit tank = game.sides[0].units[0];
		final Unit enemy = game.sides[1].units[0];
		onGameThread(() -> {
			for (Base side : game.sides) {
				for (Unit unit : side.units) {
					unit.setState(6);
				}
				side.setGold(0);
			}
			// The first map's enemy castle stands at the bottom: the tank faces down at it.
			tank.kind = 0;
			tank.setState(2);
			tank.posX = castle.getPosX();
			// The tank faces down (direction 1) from 80 px above the castle. The enemy stands 48
			// px above the castle, 4 px to the right, between the tank and the castle.
			tank.posY = castle.getPosY() - 80;
			tank.direction = 1;
			tank.setState(1);
			tank.reset();
			tank.hitPoints = 1000000;
			tank.setTargetBase(1);
			enemy.kind = 7;
			enemy.setState(2);
			enemy.posX = castle.getPosX() + 4;
			enemy.posY = castle.getPosY() - 48;
			enemy.setState(1);
			enemy.hitPoints = 1000000;
		});
		// Three hits land on the enemy while the castle stays at its full 5000 health.
		waitFor("three shots at the unit ahead", () -> enemy.hitPoints <= 1000000 - 3 * Unit.getDamage(0, enemy.team));
		assertEquals(5000, field(castle, "health"));
	}
}
