/**
 * Moves a rectangle a few pixels per call toward a target rectangle across a 16-pixel tile map,
 * stopping against the area bounds, solid tiles and the boxes of other movers. move picks a
 * cardinal direction with chooseDirection, then one of the four slide methods shifts posX or posY,
 * clamps it to the area and snaps it back against whatever the swept path hits. When a slide is
 * blocked the mover starts a detour: it keeps the blocked direction in prevDirection, turns
 * sideways, and on later calls uses the one-pixel isBlocked probes to find where the blocked side
 * opens before turning back. checkX, checkY, the sweep size and the tile range are scratch state
 * shared by these helpers and rewritten on every call, and moverStates must be assigned before
 * move is used.
 */
public class TileMover {
	int index;
	/**
	 * Static, so every mover shares one value; each constructor call sets it to 2.
	 */
	private static int speed;
	protected int posX;
	protected int posY;
	protected int width;
	protected int height;
	protected int direction;
	/**
	 * Scratch corner used by the slides for the swept rectangle and by isBlocked for the probe
	 * position.
	 */
	private int checkX;
	private int checkY;
	/**
	 * Size of the swept rectangle from setSweep, covering both the start and current positions.
	 */
	private int sweepWidth;
	private int sweepHeight;
	/**
	 * minX, minY, areaWidth and areaHeight bound posX and posY; the slides clamp to them.
	 */
	private int minX;
	private int minY;
	private int areaWidth;
	private int areaHeight;
	/**
	 * The direction that was blocked when the current detour began; the detour ends when this side
	 * opens or the target lies the opposite way.
	 */
	private int prevDirection;
	boolean detouring;
	/**
	 * Parallel to boxes: only boxes whose entry is 0 block this mover and the box at index is
	 * skipped, so it must be at least as long as boxes.
	 */
	int[] moverStates;
	/**
	 * Inclusive tile bounds filled by setTileRange and read by the tile loops.
	 */
	private int minTileX;
	private int maxTileX;
	private int minTileY;
	private int maxTileY;
	/**
	 * While set, chooseDirection picks at random between the two useful directions of a diagonal
	 * instead of comparing gaps.
	 */
	private boolean randomize = true;
	private GameCanvas world;

	/**
	 * Position and size start as a 1 by 1 rectangle at (1,1); the world, index and area bounds are
	 * kept for the slides and tile lookups.
	 */
	TileMover(GameCanvas world, int startX, int startY, int startWidth, int startHeight, int kind, int index, int minX, int minY, int areaWidth, int areaHeight) {
		this.world = world;
		speed = 2;
		this.minX = minX;
		this.minY = minY;
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
		this.width = 1;
		this.height = 1;
		this.posX = 1;
		this.posY = 1;
		this.detouring = false;
		this.index = index;
	}

	/**
	 * Direction codes are 0 up (y decreases), 1 down, 2 left and 3 right. If the two given
	 * rectangles already overlap, nothing moves, detouring is cleared and true is returned.
	 * Otherwise the overlap test is run again on the same arguments after this call's movement.
	 */
	final boolean move(int[][] boxes, int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight, int kind) {
		// Captured before any movement so each slide can sweep from here to the new position and
		// catch obstacles passed over in one step.
		int startX = this.posX;
		int startY = this.posY;
		if(!Util.intersects(fromX, fromY, fromWidth, fromHeight, toX, toY, toWidth, toHeight)) {
			if(!this.detouring) {
				this.direction = this.chooseDirection(fromX, fromY, fromWidth, fromHeight, toX, toY, toWidth, toHeight);
				int step = speed;
				// the step is shortened so the rectangle does not overshoot the target
				switch(this.direction) {
				case 0:
					// Example with speed 2: fromY 51 and toY 50 give 49 < 50, so step becomes 1.
					if(fromY - speed < toY) {
						step = fromY - toY;
					}

					// A blocked slide has already moved as far as it could; the detour begins on
					// the next lines.
					if(this.slideUp(step, boxes, startX, startY, kind)) {
						this.detouring = true;
					}
					break;
				case 1:
					if(fromY > toY - speed) {
						step = toY - fromY;
					}

					if(this.slideDown(step, boxes, startX, startY, kind)) {
						this.detouring = true;
					}
					break;
				case 2:
					if(fromX - speed < toX) {
						step = fromX - toX;
					}

					if(this.slideLeft(step, boxes, startX, startY, kind)) {
						this.detouring = true;
					}
					break;
				case 3:
					// Example with speed 2: fromX 9 and toX 10 give 8 < 9, so step becomes 1.
					if(toX - speed < fromX) {
						step = toX - fromX;
					}

					if(this.slideRight(step, boxes, startX, startY, kind)) {
						this.detouring = true;
					}
				}

				// blocked: remember the blocked direction and try to go around it sideways
				if(this.detouring) {
					this.prevDirection = this.direction;
					// A horizontal block (2 or 3) turns the detour up or down at random; a
					// vertical block (0 or 1) turns it right or left at random.
					if(this.prevDirection != 0 && this.prevDirection != 1) {
						if(this.prevDirection == 2 || this.prevDirection == 3) {
							switch(Util.randomBit()) {
							case 0:
								this.direction = 0;
								break;
							case 1:
								this.direction = 1;
							}
						}
					} else {
						switch(Util.randomBit()) {
						case 0:
							this.direction = 3;
							break;
						case 1:
							this.direction = 2;
						}
					}
				}
			} else if(this.detouring) {
				// The detour ends at once if the direction toward the target is exactly opposite
				// the blocked one; the chosen direction is only compared, not stored.
				switch(this.chooseDirection(fromX, fromY, fromWidth, fromHeight, toX, toY, toWidth, toHeight)) {
				case 0:
					if(this.prevDirection == 1) {
						this.detouring = false;
					}
					break;
				case 1:
					if(this.prevDirection == 0) {
						this.detouring = false;
					}
					break;
				case 2:
					if(this.prevDirection == 3) {
						this.detouring = false;
					}
					break;
				case 3:
					if(this.prevDirection == 2) {
						this.detouring = false;
					}
				}

				if(this.detouring) {
					// isBlockedUp and its siblings return true when the rectangle shifted one pixel
					// that way is occupied. This walks along the detour, at most speed + 1 pixels,
					// while the blocked side stays occupied. If it opens, detouring is cleared and
					// steps holds the distance to the gap.
					int steps = 0;
					switch(this.prevDirection) {
					case 0:
						for(steps = 0; steps <= speed; ++steps) {
							if(!this.isBlockedUp(boxes, kind)) {
								this.detouring = false;
								break;
							}

							switch(this.direction) {
							case 0:
								--this.posY;
								break;
							case 1:
								++this.posY;
								break;
							case 2:
								--this.posX;
								break;
							case 3:
								++this.posX;
							}
						}
						break;
					case 1:
						for(steps = 0; steps <= speed; ++steps) {
							if(!this.isBlockedDown(boxes, kind)) {
								this.detouring = false;
								break;
							}

							switch(this.direction) {
							case 0:
								--this.posY;
								break;
							case 1:
								++this.posY;
								break;
							case 2:
								--this.posX;
								break;
							case 3:
								++this.posX;
							}
						}
						break;
					case 2:
						for(steps = 0; steps <= speed; ++steps) {
							if(!this.isBlockedLeft(boxes, kind)) {
								this.detouring = false;
								break;
							}

							switch(this.direction) {
							case 0:
								--this.posY;
								break;
							case 1:
								++this.posY;
								break;
							case 2:
								--this.posX;
								break;
							case 3:
								++this.posX;
							}
						}
						break;
					case 3:
						for(steps = 0; steps <= speed; ++steps) {
							if(!this.isBlockedRight(boxes, kind)) {
								this.detouring = false;
								break;
							}

							switch(this.direction) {
							case 0:
								--this.posY;
								break;
							case 1:
								++this.posY;
								break;
							case 2:
								--this.posX;
								break;
							case 3:
								++this.posX;
							}
						}
					}

					// The walk only probed, so this moves posX or posY back by steps; the real
					// move below then starts from the pre-walk position and goes through a slide
					// with its collision checks. Example: direction 1 after three walked pixels
					// adds 3 then subtracts 3.
					switch(this.direction) {
					case 0:
						this.posY = this.posY + steps;
						break;
					case 1:
						this.posY = this.posY - steps;
						break;
					case 2:
						this.posX = this.posX + steps;
						break;
					case 3:
						this.posX -= steps;
						break;
					default:
					}

					// No gap within reach: slide a full speed step along the detour, and if that
					// is blocked flip the detour to the opposite side.
					if(this.detouring) {
						switch(this.direction) {
						case 0:
							if(this.slideUp(speed, boxes, startX, startY, kind)) {
								this.direction = 1;
							}
							break;
						case 1:
							if(this.slideDown(speed, boxes, startX, startY, kind)) {
								this.direction = 0;
							}
							break;
						case 2:
							if(this.slideLeft(speed, boxes, startX, startY, kind)) {
								this.direction = 3;
							}
							break;
						case 3:
							if(this.slideRight(speed, boxes, startX, startY, kind)) {
								this.direction = 2;
							}
						}

						// After the slide, if the originally blocked side has opened, the detour
						// ends and the mover resumes its blocked direction.
						switch(this.prevDirection) {
						case 0:
							if(!this.isBlockedUp(boxes, kind)) {
								this.detouring = false;
								this.direction = this.prevDirection;
							}
							break;
						case 1:
							if(!this.isBlockedDown(boxes, kind)) {
								this.detouring = false;
								this.direction = this.prevDirection;
							}
							break;
						case 2:
							if(!this.isBlockedLeft(boxes, kind)) {
								this.detouring = false;
								this.direction = this.prevDirection;
							}
							break;
						case 3:
							if(!this.isBlockedRight(boxes, kind)) {
								this.detouring = false;
								this.direction = this.prevDirection;
							}
						}
					} else if(!this.detouring) {
						// A gap lies steps pixels away: slide exactly that far. If the slide is
						// blocked the detour resumes the opposite way; otherwise direction returns
						// to prevDirection so the next call heads through the gap.
						switch(this.direction) {
						case 0:
							if(this.slideUp(steps, boxes, startX, startY, kind)) {
								this.direction = 1;
								this.detouring = true;
							}
							break;
						case 1:
							if(this.slideDown(steps, boxes, startX, startY, kind)) {
								this.direction = 0;
								this.detouring = true;
							}
							break;
						case 2:
							if(this.slideLeft(steps, boxes, startX, startY, kind)) {
								this.direction = 3;
								this.detouring = true;
							}
							break;
						case 3:
							if(this.slideRight(steps, boxes, startX, startY, kind)) {
								this.direction = 2;
								this.detouring = true;
							}
						}

						if(!this.detouring) {
							this.direction = this.prevDirection;
						}
					}
				}
			}

			return Util.intersects(fromX, fromY, fromWidth, fromHeight, toX, toY, toWidth, toHeight);
		} else {
			// Already overlapping: any detour is abandoned and nothing moves.
			this.detouring = false;
			return true;
		}
	}

	/**
	 * Returns a cardinal direction toward the target. When the target is separated on both axes,
	 * the current direction is kept if it already closes one of the two gaps; otherwise one is
	 * picked at random or, with randomize off, by the larger gap, with ties random. When it is
	 * separated on one axis only, that axis's direction wins, and with no separation the current
	 * direction is kept.
	 */
	private int chooseDirection(int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight) {
		int result = this.direction;
		// Up-left case: the target's right edge is at or left of from's left edge and its bottom
		// at or above from's top.
		if(toX <= fromX - toWidth && toY <= fromY - toHeight) {
			if(this.direction != 0 && this.direction != 2) {
				if(this.randomize) {
					if(Util.randomBit() == 0) {
						result = 0;
					} else {
						result = 2;
					}
				} else if(fromX - toWidth - toX == fromY - toHeight - toY) {
					if(Util.randomBit() == 0) {
						result = 0;
					} else {
						result = 2;
					}
				} else if(fromX - toWidth - toX > fromY - toHeight - toY) {
					result = 2;
				} else {
					result = 0;
				}
			}
		} else if(fromX <= toX - fromWidth && toY <= fromY - toHeight) {
			if(this.direction != 0 && this.direction != 3) {
				if(this.randomize) {
					if(Util.randomBit() == 0) {
						result = 0;
					} else {
						result = 3;
					}
				} else if(toX - fromWidth - fromX == fromY - toHeight - toY) {
					if(Util.randomBit() == 0) {
						result = 0;
					} else {
						result = 3;
					}
				} else if(toX - fromWidth - fromX > fromY - toHeight - toY) {
					result = 3;
				} else {
					result = 0;
				}
			}
		} else if(toX <= fromX - toWidth && fromY <= toY - fromHeight) {
			if(this.direction != 1 && this.direction != 2) {
				if(this.randomize) {
					if(Util.randomBit() == 0) {
						result = 1;
					} else {
						result = 2;
					}
				} else if(fromX - toWidth - toX == toY - fromHeight - fromY) {
					if(Util.randomBit() == 0) {
						result = 1;
					} else {
						result = 2;
					}
				} else if(fromX - toWidth - toX > toY - fromHeight - fromY) {
					result = 2;
				} else {
					result = 1;
				}
			}
		} else if(fromX <= toX - fromWidth && fromY <= toY - fromHeight) {
			if(this.direction != 1 && this.direction != 3) {
				if(this.randomize) {
					if(Util.randomBit() == 0) {
						result = 1;
					} else {
						result = 3;
					}
				} else if(toX - fromWidth - fromX == toY - fromHeight - fromY) {
					if(Util.randomBit() == 0) {
						result = 1;
					} else {
						result = 3;
					}
				} else if(toX - fromWidth - fromX > toY - fromHeight - fromY) {
					result = 3;
				} else {
					result = 1;
				}
			}
		} else if(fromX <= toX - fromWidth) {
			result = 3;
		} else if(toX <= fromX - toWidth) {
			result = 2;
		} else if(fromY <= toY - fromHeight) {
			result = 1;
		} else if(toY <= fromY - toHeight) {
			result = 0;
		}

		return result;
	}

	// rectangle covering both the start position and the current position
	private void setSweep(int startX, int startY) {
		if(this.posX <= startX) {
			this.checkX = this.posX;
		} else {
			this.checkX = startX;
		}

		if(this.posY <= startY) {
			this.checkY = this.posY;
		} else {
			this.checkY = startY;
		}

		// Example: startY 20, posY 14 and height 16 give checkY 14 and sweepHeight 6 + 16 = 22,
		// covering both positions.
		this.sweepWidth = Math.abs(this.posX - startX) + this.width;
		this.sweepHeight = Math.abs(this.posY - startY) + this.height;
	}

	// tiles are 16 pixels; range is clamped to the map
	private void setTileRange(int x, int y, int rangeWidth, int rangeHeight) {
		this.minTileX = x >> 4;
		// Example: x 20 and rangeWidth 16 give columns 20 >> 4 = 1 to 36 >> 4 = 2.
		this.maxTileX = x + rangeWidth >> 4;
		this.minTileY = y >> 4;
		this.maxTileY = y + rangeHeight >> 4;
		if(this.minTileX < 0) {
			this.minTileX = 0;
		}

		// tileIds is indexed [row][col], so a row's length is the column count and the outer
		// length the row count.
		if(this.maxTileX > this.world.tileMap.tileIds[0].length - 1) {
			this.maxTileX = this.world.tileMap.tileIds[0].length - 1;
		}

		if(this.minTileY < 0) {
			this.minTileY = 0;
		}

		if(this.maxTileY > this.world.tileMap.tileIds.length - 1) {
			this.maxTileY = this.world.tileMap.tileIds.length - 1;
		}

	}

	/**
	 * Moves up by distance, then snaps back against each obstacle the swept path crosses: the
	 * area's top, the bottom of another active box, or the bottom of a solid tile. Each snap
	 * shortens the sweep, so later tests only see the remaining path. Returns true if anything
	 * stopped it.
	 */
	private boolean slideUp(int distance, int[][] boxes, int startX, int startY, int kind) {
		boolean blocked = false;
		this.posY -= distance;
		if(this.posY < this.minY) {
			this.posY = this.minY;
			blocked = true;
		}

		this.setSweep(startX, startY);

		for(int i = 0; i < boxes.length; ++i) {
			// Each boxes entry holds x, y, width and height in that order.
			if(i != this.index && this.moverStates[i] == 0 && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3])) {
				this.posY = boxes[i][1] + boxes[i][3];
				this.setSweep(startX, startY);
				blocked = true;
			}
		}

		this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);

		for(int row = this.minTileY; row <= this.maxTileY; ++row) {
			for(int col = this.minTileX; col <= this.maxTileX; ++col) {
				if(isSolidTile(kind, this.world.tileMap.tileIds[row][col]) && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, this.world.tileMap.columnX[col], this.world.tileMap.rowY[row], 16, 16)) {
					this.posY = this.world.tileMap.rowY[row] + 16;
					this.setSweep(startX, startY);
					// Recomputed because the snap shrank the sweep; the loop bounds read the new
					// range on their next test.
					this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);
					blocked = true;
				}
			}
		}

		return blocked;
	}

	/**
	 * Mirror of slideUp for downward motion, clamped to the bottom of the area and snapped back
	 * against blocking boxes and tiles.
	 */
	private boolean slideDown(int distance, int[][] boxes, int startX, int startY, int kind) {
		boolean blocked = false;
		this.posY += distance;
		// Example: minY 0, areaHeight 160 and height 16 give limit 144, the lowest top edge that
		// keeps the rectangle inside.
		int limit = this.minY + this.areaHeight - this.height;
		if(this.posY > limit) {
			this.posY = limit;
			blocked = true;
		}

		this.setSweep(startX, startY);

		for(int i = 0; i < boxes.length; ++i) {
			if(i != this.index && this.moverStates[i] == 0 && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3])) {
				this.posY = boxes[i][1] - this.height;
				this.setSweep(startX, startY);
				blocked = true;
			}
		}

		this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);

		for(int row = this.minTileY; row <= this.maxTileY; ++row) {
			for(int col = this.minTileX; col <= this.maxTileX; ++col) {
				if(isSolidTile(kind, this.world.tileMap.tileIds[row][col]) && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, this.world.tileMap.columnX[col], this.world.tileMap.rowY[row], 16, 16)) {
					this.posY = this.world.tileMap.rowY[row] - this.width;
					this.setSweep(startX, startY);
					this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);
					blocked = true;
				}
			}
		}

		return blocked;
	}

	/**
	 * Mirror of slideUp along x: clamps to minX and snaps the left edge to the right side of a
	 * blocking box or tile.
	 */
	private boolean slideLeft(int distance, int[][] boxes, int startX, int startY, int kind) {
		boolean blocked = false;
		this.posX -= distance;
		if(this.posX < this.minX) {
			this.posX = this.minX;
			blocked = true;
		}

		this.setSweep(startX, startY);

		for(int i = 0; i < boxes.length; ++i) {
			if(i != this.index && this.moverStates[i] == 0 && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3])) {
				this.posX = boxes[i][0] + boxes[i][2];
				this.setSweep(startX, startY);
				blocked = true;
			}
		}

		this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);

		for(int row = this.minTileY; row <= this.maxTileY; ++row) {
			for(int col = this.minTileX; col <= this.maxTileX; ++col) {
				if(isSolidTile(kind, this.world.tileMap.tileIds[row][col]) && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, this.world.tileMap.columnX[col], this.world.tileMap.rowY[row], 16, 16)) {
					this.posX = this.world.tileMap.columnX[col] + 16;
					this.setSweep(startX, startY);
					this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);
					blocked = true;
				}
			}
		}

		return blocked;
	}

	/**
	 * Mirror of slideLeft toward the right; minX + areaWidth - width keeps the right edge inside
	 * the area.
	 */
	private boolean slideRight(int distance, int[][] boxes, int startX, int startY, int kind) {
		boolean blocked = false;
		this.posX += distance;
		int limit = this.minX + this.areaWidth - this.width;
		if(this.posX > limit) {
			this.posX = limit;
			blocked = true;
		}

		this.setSweep(startX, startY);

		for(int i = 0; i < boxes.length; ++i) {
			if(i != this.index && this.moverStates[i] == 0 && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3])) {
				this.posX = boxes[i][0] - this.width;
				this.setSweep(startX, startY);
				blocked = true;
			}
		}

		this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);

		for(int row = this.minTileY; row <= this.maxTileY; ++row) {
			for(int col = this.minTileX; col <= this.maxTileX; ++col) {
				if(isSolidTile(kind, this.world.tileMap.tileIds[row][col]) && Util.intersects(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight, this.world.tileMap.columnX[col], this.world.tileMap.rowY[row], 16, 16)) {
					this.posX = this.world.tileMap.columnX[col] - this.width;
					this.setSweep(startX, startY);
					this.setTileRange(this.checkX, this.checkY, this.sweepWidth, this.sweepHeight);
					blocked = true;
				}
			}
		}

		return blocked;
	}

	/**
	 * Each probe tests the rectangle shifted one pixel in a direction without moving it,
	 * overwriting checkX and checkY.
	 */
	private boolean isBlockedUp(int[][] boxes, int kind) {
		this.checkX = this.posX;
		this.checkY = this.posY - 1;
		return this.isBlocked(boxes, kind);
	}

	private boolean isBlockedDown(int[][] boxes, int kind) {
		this.checkX = this.posX;
		this.checkY = this.posY + 1;
		return this.isBlocked(boxes, kind);
	}

	private boolean isBlockedLeft(int[][] boxes, int kind) {
		this.checkX = this.posX - 1;
		this.checkY = this.posY;
		return this.isBlocked(boxes, kind);
	}

	private boolean isBlockedRight(int[][] boxes, int kind) {
		this.checkX = this.posX + 1;
		this.checkY = this.posY;
		return this.isBlocked(boxes, kind);
	}

	// true if the probe rectangle overlaps another box or a solid tile
	private boolean isBlocked(int[][] boxes, int kind) {
		// Returns on the first hit, checking boxes before tiles; it uses the mover's own size
		// rather than a sweep, so only the probe position is tested.
		for(int i = 0; i < boxes.length; ++i) {
			if(i != this.index && this.moverStates[i] == 0 && Util.intersects(this.checkX, this.checkY, this.width, this.height, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3])) {
				return true;
			}
		}

		this.setTileRange(this.checkX, this.checkY, this.width, this.height);

		for(int row = this.minTileY; row <= this.maxTileY; ++row) {
			for(int col = this.minTileX; col <= this.maxTileX; ++col) {
				if(isSolidTile(kind, this.world.tileMap.tileIds[row][col]) && Util.intersects(this.checkX, this.checkY, this.width, this.height, this.world.tileMap.columnX[col], this.world.tileMap.rowY[row], 16, 16)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Unit kinds fall into two families with different solid id ranges: 0, 1, 4 and 5, and 2, 3,
	 * 6 and 7. -2 is solid for both. Any other kind finds no tile solid.
	 */
	private static boolean isSolidTile(int kind, int tileId) {
		// Example: tile 33 is solid for kind 0, inside 18 to 34, but not for kind 2, whose ranges
		// skip 33 and 34.
		boolean solid = false;
		switch(kind) {
		case 0:
		case 1:
		case 4:
		case 5:
			if(tileId >= 18 && tileId <= 34) {
				solid = true;
			} else if(tileId >= 38 && tileId <= 47) {
				solid = true;
			} else if(tileId >= 52 && tileId <= 64) {
				solid = true;
			} else if(tileId == -2) {
				solid = true;
			}
			break;
		case 2:
		case 3:
		case 6:
		case 7:
			if(tileId >= 30 && tileId <= 32) {
				solid = true;
			} else if(tileId >= 35 && tileId <= 47) {
				solid = true;
			} else if(tileId >= 49 && tileId <= 64) {
				solid = true;
			} else if(tileId == -2) {
				solid = true;
			}
		}

		return solid;
	}

	int getX() {
		return this.posX;
	}

	int getY() {
		return this.posY;
	}
}
