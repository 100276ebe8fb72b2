/*
 * Models one side's base. The constructor finds the base tile on the map, creates the side's
 * units, lists the free neighbouring spawn cells and sets a 144-pixel sight box around the base.
 * Each update tick in states 1 and 4 works out whether the enemy base and enemy units are seen,
 * rebuilds activeUnits from the seen enemy units, and deploys units one at a time through queue,
 * delay and pending. State 1 also earns gold, and state 3, entered when health reaches zero, plays
 * the overlay and then moves to state 2, where only the units are updated. paint draws the base
 * tile, a health bar for side 0 or for an engaged enemy base, and the overlay.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Base
{
	/**
	 * True only for side 0, whose base paint always draws with its real frame and health bar.
	 */
	private boolean ally;
	private int kind;
	private int state;
	private int gold;
	/**
	 * viewX and viewY are the top-left corner of the 144x144 sight box that update tests enemies
	 * against.
	 */
	int viewX;
	int viewY;
	private int posX;
	private int posY;
	private int width;
	private int height;
	private int centerX;
	private int centerY;
	int opponent;
	private int health;
	private int barWidth;
	/**
	 * Set by the other side's update while this base lies inside that side's sight.
	 */
	private boolean engaged;
	/**
	 * Set by lock. Within this class only unlock clears it.
	 */
	private boolean locked;
	/**
	 * Five unit kinds, with -1 marking an empty slot. Slot 0 holds the kind being deployed.
	 */
	int[] queue;
	int[] buildTypes;
	private int[][] spawnCells;
	/**
	 * delay counts ticks down while pending is true. When it reaches zero, units[selected] is
	 * deployed.
	 */
	int delay;
	boolean pending;
	/**
	 * Ticks left before the next gold increment. It starts at 0, so the first tick in state 1
	 * pays.
	 */
	private byte waitTimer;
	private int selected;
	private int frame;
	private SpriteEffect overlay;
	Unit[] units;
	private GameCanvas game;
	Vector activeUnits;

	Base(final GameCanvas game, final int kind, final int side, final byte[][] tileData)
	{
		this.game = game;
		this.kind = kind;
		gold = 0;
		width = 16;
		height = 16;
		pending = false;
		if (activeUnits == null)
		{
			activeUnits = new Vector();
		}
		// Side 0 owns playerUnitCount units and the other side owns opponentUnitCount units.
		// opponent is the index of the other side in sides.
		if (side == 0)
		{
			this.units = new Unit[game.playerUnitCount];
			ally = true;
			this.opponent = 1;
		}
		else
		{
			this.units = new Unit[game.opponentUnitCount];
			ally = false;
			this.opponent = 0;
		}
		// Side 0 units get ids 0 to playerUnitCount-1. The other side's ids follow those, so with
		// 10 player units its first unit gets id 10. The last argument is always the local index.
		for (int i = 0; i < this.units.length; ++i)
		{
			if (side == 0)
			{
				this.units[i] = new Unit(game, side, i, i);
			}
			else
			{
				this.units[i] = new Unit(game, side, game.playerUnitCount + i, i);
			}
		}
		// Locate the base tile on the map (47 for kind 0, 48 for kind 1)
		boolean found = false;
	scan:
		for (int row = 0; row < tileData.length; ++row)
		{
			for (int col = 0; col < tileData[row].length; ++col)
			{
				switch (this.kind)
				{
				case 0:
					if (tileData[row][col] == 47)
					{
						// Shifting by 4 turns a tile index into a pixel position, so column 3
						// becomes x 48.
						this.posX = col << 4;
						this.posY = row << 4;
						found = true;
					}
					break;
				case 1:
					if (tileData[row][col] == 48)
					{
						this.posX = col << 4;
						this.posY = row << 4;
						found = true;
					}
					break;
				}
				// The labelled break stops both loops at the first match in row-major order. With
				// no match, posX and posY stay 0.
				if (found)
				{
					break scan;
				}
			}
			if (found)
			{
				break;
			}
		}
		this.buildTypes = new int[0];
		switch (this.kind)
		{
		case 0:
			this.buildTypes = Util.append(this.buildTypes, 0);
			this.buildTypes = Util.append(this.buildTypes, 1);
			this.buildTypes = Util.append(this.buildTypes, 2);
			this.buildTypes = Util.append(this.buildTypes, 3);
			break;
		case 1:
			this.buildTypes = Util.append(this.buildTypes, 4);
			this.buildTypes = Util.append(this.buildTypes, 5);
			this.buildTypes = Util.append(this.buildTypes, 6);
			this.buildTypes = Util.append(this.buildTypes, 7);
			break;
		}
		this.clearQueue();
		// Collect the free neighbouring tiles (left, up, right, down) as spawn cells
		int[] spawnXs = new int[0];
		int[] spawnYs = new int[0];
		// Tile codes below 19 count as free. Cells are added in the order left, up, right, down,
		// and findDirection relies on that order. At posX 0, (0-16)/16 is -1, so the col >= 0 test
		// drops the left cell.
		int col = (this.posX - 16) / 16;
		final int leftRow = this.posY / 16;
		if (col >= 0 && col < tileData[0].length && leftRow >= 0 && leftRow < tileData.length && tileData[leftRow][col] < 19)
		{
			spawnXs = Util.append(spawnXs, col << 4);
			spawnYs = Util.append(spawnYs, leftRow << 4);
		}
		col = this.posX / 16;
		final int upRow = (this.posY - 16) / 16;
		if (col >= 0 && col < tileData[0].length && upRow >= 0 && upRow < tileData.length && tileData[upRow][col] < 19)
		{
			spawnXs = Util.append(spawnXs, col << 4);
			spawnYs = Util.append(spawnYs, upRow << 4);
		}
		col = (this.posX + 16) / 16;
		final int rightRow = this.posY / 16;
		if (col >= 0 && col < tileData[0].length && rightRow >= 0 && rightRow < tileData.length && tileData[rightRow][col] < 19)
		{
			spawnXs = Util.append(spawnXs, col << 4);
			spawnYs = Util.append(spawnYs, rightRow << 4);
		}
		col = this.posX / 16;
		final int downRow = (this.posY + 16) / 16;
		if (col >= 0 && col < tileData[0].length && downRow >= 0 && downRow < tileData.length && tileData[downRow][col] < 19)
		{
			spawnXs = Util.append(spawnXs, col << 4);
			spawnYs = Util.append(spawnYs, downRow << 4);
		}
		// With no free neighbour, spawnCells stays null and findDirection would throw.
		if (spawnXs.length > 0)
		{
			this.spawnCells = new int[spawnXs.length][2];
			for (int i = 0; i < spawnYs.length; ++i)
			{
				this.spawnCells[i][0] = spawnXs[i];
				this.spawnCells[i][1] = spawnYs[i];
			}
		}
		// Subtraction binds before the shift, so this is (144-16)>>1 = 64. The box then runs from
		// posX-64 to posX+80, which centres the 16-pixel base. viewY uses width as well, which is
		// the same value because height is also 16.
		this.viewX = this.posX - (144 - this.width >> 1);
		this.viewY = this.posY - (144 - this.width >> 1);
		this.overlay = new SpriteEffect();
		// centerX is the horizontal middle of the tile and centerY its bottom edge. The
		// destruction overlay is drawn at that point.
		this.centerX = this.posX + (this.width >> 1);
		this.centerY = this.posY + this.height;
		// Full health gives a 16-pixel bar and frame 55 or 60.
		this.setHealth(5000);
		this.setState(1);
	}

	final void clearQueue()
	{
		this.queue = null;
		this.queue = new int[5];
		for (int i = 0; i < this.queue.length; ++i)
		{
			this.queue[i] = -1;
		}
	}

	final void paint(final Graphics graphics)
	{
		// The tile and bar are skipped when the 16x16 tile lies outside the camera view. The
		// overlay below is drawn anyway.
		if (Util.intersects(this.posX, this.posY, this.width, this.height, Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight))
		{
			if (this.engaged || this.ally)
			{
				graphics.setClip(this.posX, this.posY, this.width, this.height);
				graphics.drawImage(this.game.tileMap.leftImages[this.frame], this.posX, this.posY, 0);
				// The clip is widened again because the bar spans x-1 to x+17, which is outside
				// the tile clip set above. The bar is a black 18x3 frame, a red 16-pixel track on
				// row 14 and a yellow fill barWidth wide.
				graphics.setClip(this.posX - 1, this.posY + 14 - 1, 18, 3);
				graphics.setColor(0);
				graphics.fillRect(this.posX - 1, this.posY + 14 - 1, 18, 3);
				graphics.setColor(16711680);
				graphics.fillRect(this.posX, this.posY + 14, 16, 1);
				graphics.setColor(16776960);
				graphics.fillRect(this.posX, this.posY + 14, this.barWidth, 1);
			}
			else if (this.game.tileMap.rightImages != null)
			{
				graphics.setClip(this.posX, this.posY, this.width, this.height);
				graphics.drawImage(this.game.tileMap.rightImages[this.frame], this.posX, this.posY, 0);
			}
		}
		if (this.state == 3)
		{
			this.overlay.render(graphics, this.game.binSprite, this.centerX, this.centerY);
		}
	}

	final void update()
	{
		switch (this.state)
		{
		case 2:
			for (int i = 0; i < this.units.length; ++i)
			{
				this.units[i].update();
			}
			break;
		case 3:
			// The shared binSprite advances through the overlay. When it has no frames remaining,
			// the base moves to state 2.
			this.overlay.advance(this.game.binSprite);
			if (this.game.binSprite.getRemaining() == 0)
			{
				this.setState(2);
			}
			break;
		case 1:
		case 4:
			// States 1 and 4 share the sight and deployment logic, but only state 1 earns gold.
			if (this.state != 4)
			{
				if (this.waitTimer > 0)
				{
					--this.waitTimer;
				}
				else
				{
					this.addGold(1);
					// Side 0 gets 1 gold every 23 ticks (22 waiting ticks plus the paying tick),
					// and the other side gets 1 every 3 ticks. units[0] must exist, because its
					// side is what picks the rate.
					if (this.units[0].side == 0)
					{
						this.waitTimer = 22;
					}
					else
					{
						this.waitTimer = 2;
					}
				}
			}
			// Recomputed each tick. The enemy base counts as engaged if it overlaps this base's
			// sight box or any active unit's sight square.
			this.game.sides[this.opponent].engaged = false;
			// An inactive enemy base, in state 2 or 3, is never marked engaged by the sight box.
			if (this.game.sides[this.opponent].isActive() && Util.intersects(this.game.sides[this.opponent].posX, this.game.sides[this.opponent].posY, this.game.sides[this.opponent].width, this.game.sides[this.opponent].height, this.viewX, this.viewY, 144, 144))
			{
				this.game.sides[this.opponent].engaged = true;
				this.game.sides[this.opponent].lock();
			}
			if (!this.game.sides[this.opponent].engaged)
			{
				for (int k = 0; k < this.units.length; ++k)
				{
					if (this.units[k].isActive())
					{
						if (Util.intersects(this.game.sides[this.opponent].posX, this.game.sides[this.opponent].posY, this.game.sides[this.opponent].width, this.game.sides[this.opponent].height, this.units[k].getLeft(), this.units[k].getTop(), Unit.getSightSize(this.units[k].kind), Unit.getSightSize(this.units[k].kind)))
						{
							this.game.sides[this.opponent].engaged = true;
							this.game.sides[this.opponent].lock();
							break;
						}
					}
				}
			}
			for (int l = 0; l < this.game.sides[this.opponent].units.length; ++l)
			{
				// An enemy unit stays marked spotted only if it is inside the sight box or inside
				// some active unit's sight square, and only while it is exposed or visible.
				this.game.sides[this.opponent].units[l].spotted = false;
				if (this.game.sides[this.opponent].units[l].isExposed() || this.game.sides[this.opponent].units[l].isVisible())
				{
					// A unit's box is tested as a square of getWidth on both axes.
					if (!Util.intersects(this.viewX, this.viewY, 144, 144, this.game.sides[this.opponent].units[l].getX(), this.game.sides[this.opponent].units[l].getY(), this.game.sides[this.opponent].units[l].getWidth(), this.game.sides[this.opponent].units[l].getWidth()))
					{
						for (int n = 0; n < this.units.length; ++n)
						{
							if (this.units[n].isActive())
							{
								if (Util.intersects(this.game.sides[this.opponent].units[l].getX(), this.game.sides[this.opponent].units[l].getY(), this.game.sides[this.opponent].units[l].getWidth(), this.game.sides[this.opponent].units[l].getWidth(), this.units[n].getLeft(), this.units[n].getTop(), Unit.getSightSize(this.units[n].kind), Unit.getSightSize(this.units[n].kind)))
								{
									this.game.sides[this.opponent].units[l].spotted = true;
									break;
								}
							}
						}
					}
					else
					{
						this.game.sides[this.opponent].units[l].spotted = true;
					}
				}
			}
			// The list is rebuilt after the spotted flags are set, so it reflects only this tick.
			this.activeUnits.removeAllElements();
			for (int n2 = 0; n2 < this.game.sides[this.opponent].units.length; ++n2)
			{
				if (this.game.sides[this.opponent].units[n2].spotted && this.game.sides[this.opponent].units[n2].isActive())
				{
					this.activeUnits.addElement(this.game.sides[this.opponent].units[n2]);
				}
			}
			if (!this.locked && this.game.sides[this.opponent].engaged)
			{
				this.lock();
			}
			// This local flag is true only on the tick when the pending field is set and delay is
			// already 0. A delay of 2 therefore counts down over two ticks and deploys on the
			// third.
			boolean pending = false;
			if (this.pending)
			{
				if (this.delay > 0)
				{
					--this.delay;
				}
				else
				{
					pending = true;
				}
			}
			if (pending)
			{
				// Units of the non-zero side keep their current kind. Side 0 units take the kind
				// queued in slot 0.
				if (this.units[0].side != 0)
				{
					this.units[this.selected].setState(2);
				}
				else
				{
					this.units[this.selected].kind = this.queue[0];
					this.units[this.selected].setState(2);
				}
				this.queue[0] = -1;
				// The head is removed and later entries move forward, so [3,1,2,-1,-1] becomes
				// [1,2,-1,-1,-1]. Copying stops after the first -1, and the last slot is cleared
				// because nothing moves into it.
				if (this.queue[1] != -1)
				{
					// Shift the remaining queued entries forward
					for (int n3 = 0; n3 < this.queue.length - 1; ++n3)
					{
						this.queue[n3] = this.queue[n3 + 1];
						if (this.queue[n3] == -1)
						{
							break;
						}
					}
					this.queue[this.queue.length - 1] = -1;
				}
				this.pending = false;
			}
			for (int n4 = 0; n4 < this.units.length; ++n4)
			{
				this.units[n4].update();
				// The pending field is set by startDeploy, so at most one unit starts deploying at
				// a time. With an empty queue, the unit redeploys its own kind if gold covers the
				// cost. Otherwise the queued kind is used, and no gold is deducted here.
				if (!this.pending && this.units[n4].state == 6 && this.isActive())
				{
					if (this.queue[0] == -1)
					{
						if (this.gold >= Unit.getCost(this.units[n4].kind))
						{
							this.gold -= Unit.getCost(this.units[n4].kind);
							this.selected = n4;
							this.startDeploy(this.units[n4].kind, n4);
						}
					}
					else
					{
						this.startDeploy(this.queue[0], n4);
					}
				}
			}
			break;
		}
	}

	private void startDeploy(final int kind, final int unitIndex)
	{
		this.selected = unitIndex;
		// This overwrites slot 0, so on the empty-queue path the unit's own kind becomes the head
		// entry.
		this.queue[0] = kind;
		this.delay = Unit.getWaitTime(this.queue[0]);
		this.pending = true;
	}

	/**
	 * Returns 2, 0, 3 or 1 for a free spawn cell to the left, above, to the right or otherwise.
	 * If every cell is blocked, it falls back to the first cell.
	 */
	final int findDirection()
	{
		// A cell is free when no visible unit of this side overlaps its 16x16 square. Enemy units
		// are not checked. Cells are tried in stored order, so the first free one wins.
		int direction = -1;
		for (int i = 0; i < this.spawnCells.length; ++i)
		{
			int free = 1;
			for (int j = 0; j < this.units.length; ++j)
			{
				if (this.units[j].isVisible() && Util.intersects(this.spawnCells[i][0], this.spawnCells[i][1], 16, 16, this.units[j].getX(), this.units[j].getY(), this.units[j].getWidth(), this.units[j].getWidth()))
				{
					free = 0;
					break;
				}
			}
			if (free != 0)
			{
				if (this.spawnCells[i][0] < this.posX)
				{
					direction = 2;
					break;
				}
				if (this.spawnCells[i][1] < this.posY)
				{
					direction = 0;
					break;
				}
				if (this.spawnCells[i][0] > this.posX)
				{
					direction = 3;
					break;
				}
				direction = 1;
				break;
			}
		}
		// Reached when every spawn cell is blocked. spawnCells must hold at least one cell here.
		if (direction == -1)
		{
			if (this.spawnCells[0][0] < this.posX)
			{
				direction = 2;
			}
			else if (this.spawnCells[0][1] < this.posY)
			{
				direction = 0;
			}
			else if (this.spawnCells[0][0] > this.posX)
			{
				direction = 3;
			}
			else
			{
				direction = 1;
			}
		}
		return direction;
	}

	/**
	 * Clamps to 0..5000 and chooses the frame by quarter. Between 3750 and 4999 the frame is left
	 * unchanged. Bar width is health*16/5000, so 2500 gives 8 pixels.
	 */
	private void setHealth(final int value)
	{
		this.health = value;
		if (this.health <= 0)
		{
			this.health = 0;
		}
		else if (this.health >= 5000)
		{
			this.health = 5000;
		}
		// Kind 1 frames are always the kind 0 frame plus 5, from 55 at full health to 59 at zero.
		if (this.health == 0)
		{
			switch (this.kind)
			{
			case 0:
				this.frame = 59;
				break;
			case 1:
				this.frame = 64;
				break;
			}
		}
		else if (this.health < 1250)
		{
			switch (this.kind)
			{
			case 0:
				this.frame = 58;
				break;
			case 1:
				this.frame = 63;
				break;
			}
		}
		else if (this.health < 2500)
		{
			switch (this.kind)
			{
			case 0:
				this.frame = 57;
				break;
			case 1:
				this.frame = 62;
				break;
			}
		}
		else if (this.health < 3750)
		{
			switch (this.kind)
			{
			case 0:
				this.frame = 56;
				break;
			case 1:
				this.frame = 61;
				break;
			}
		}
		else if (this.health == 5000)
		{
			switch (this.kind)
			{
			case 0:
				this.frame = 55;
				break;
			case 1:
				this.frame = 60;
				break;
			}
		}
		// For example, 5000 gives 80000/5000 = 16 pixels, and 1249 gives 19984/5000 = 3.
		this.barWidth = (this.health << 4) / 5000;
	}

	final void addGold(final int n)
	{
		this.gold += n;
		// Gold is capped at 99999, which is five digits. There is no lower bound, so a negative n
		// can make it negative.
		if (this.gold > 99999)
		{
			this.gold = 99999;
		}
		// Only side 0 refreshes the gold display.
		if (this.units[0].side == 0)
		{
			this.game.updateGoldDisplay();
		}
	}

	final void setGold(final int gold)
	{
		this.gold = gold;
		if (this.gold > 99999)
		{
			this.gold = 99999;
		}
		if (this.units[0].side == 0)
		{
			this.game.updateGoldDisplay();
		}
	}

	final void takeDamage(final int delta)
	{
		this.health -= delta;
		this.setHealth(this.health);
		// setHealth has already clamped health, so any damage reaching or passing zero starts the
		// destruction state.
		if (this.health == 0)
		{
			this.setState(3);
		}
	}

	final int getGold()
	{
		return this.gold;
	}

	final int getPosX()
	{
		return this.posX;
	}

	final int getPosY()
	{
		return this.posY;
	}

	final int getWidth()
	{
		return this.width;
	}

	final int getHeight()
	{
		return this.height;
	}

	final void unlock()
	{
		this.locked = false;
	}

	private void lock()
	{
		this.locked = true;
	}

	final boolean isActive()
	{
		// False in state 3, entered when health reaches zero, and in state 2, which follows the
		// overlay.
		return this.state != 2 && this.state != 3;
	}

	final void setState(final int newState)
	{
		switch (newState)
		{
		case 3:
			// Restarts the overlay at 0, so that update and paint play it from the beginning.
			this.overlay.begin(0);
			break;
		}
		this.state = newState;
	}
}
