import javax.microedition.lcdui.Graphics;

final class UnitController{

	private int state;
	private int frame;
	private int direction;
	private int offsetX;
	private int offsetY;
	private int stepDirection;
	private boolean turnForward;
	private int targetDirection;
	private int timer;
	private int targetIndex;
	private Unit parent;
	private Unit commander;
	
	/**
	 * The facing codes 0..3 map onto the directions 0, 4, 6 and 2, the same mapping alignToEdge
	 * uses; any other facing leaves direction at 0.
	 */
	UnitController(Unit parent, Unit commander, int facing){
		
		this.parent = parent;
		
		this.commander = commander;
		
		switch(facing){
			
			case 0:
				
				direction = 0;
				break;
			
			case 1:
				
				direction = 4;
				break;
			
			case 2:
				
				direction = 6;
				break;
			
			case 3:
				
				direction = 2;
				break;
			
			default:
				break;
			
		}
		
		// The constructor starts in state 1, so timer is set to 22 and the first decisions wait 22
		// updates.
		setState(1);
		
	}
	
	
	final void draw(Graphics graphics){
		
		// Nothing is drawn in state 4.
		if(state == 4){
	
			return;
			
		}
		
		parent.canvas.numberedSprites[parent.spriteIndex].setAnimation(computeFrame(parent.kind, state, direction));
		
		parent.canvas.numberedSprites[parent.spriteIndex].setFrame(frame);
		
		parent.canvas.numberedSprites[parent.spriteIndex].setPosition(offsetX, offsetY);
		
		// The sprite's position and frame are updated even when it is off screen; only the drawing
		// is skipped.
		if(!(Util.intersects(parent.canvas.numberedSprites[parent.spriteIndex].getX(), parent.canvas.numberedSprites[parent.spriteIndex].getY(), parent.canvas.numberedSprites[parent.spriteIndex].getWidth(), parent.canvas.numberedSprites[parent.spriteIndex].getHeight(), Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight))){
			
			return;
			
		}
		
		graphics.setClip(Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight);
		
		parent.canvas.numberedSprites[parent.spriteIndex].draw(graphics);
		
	}
	
	
	final void update(){
		
		// timer is shared by the idle wait, the turn delay and the edge alignment, and it counts
		// down once per update whatever the command is.
		if(timer > 0){
			
			timer--;
			
		}
		
		// The branch is chosen by the commander's command, not the unit's own, so every unit that
		// shares a commander follows the same orders.
		switch(commander.command){
			
			case 1:
				
				switch(state){
					
					case 1:
						
						// The order is fixed: a target straight ahead first, then turning toward
						// an enemy beside, then the enemy side's area, and the commander's
						// direction only when none of these applies.
						if(Unit.cooldownOf(commander) == 0){
							
							if(findNearestTarget()){
								
								fireAtUnit(Unit.enemySideOf(parent), targetIndex);
								return;
								
							}
							
							targetDirection = chooseDirection();
							
							if(targetDirection != -1){
								
								startTurn(targetDirection);
								return;
								
							}
							
							// look for the enemy side's area in each direction
							int edge = -1;
							
							if(overlaps(0, parent.canvas.sides[Unit.enemySideOf(commander)].getPosX(), parent.canvas.sides[Unit.enemySideOf(commander)].getPosY(), parent.canvas.sides[Unit.enemySideOf(commander)].getWidth(), parent.canvas.sides[Unit.enemySideOf(commander)].getHeight())){
								
								edge = 0;
								
							}else if(overlaps(4, parent.canvas.sides[Unit.enemySideOf(commander)].getPosX(), parent.canvas.sides[Unit.enemySideOf(commander)].getPosY(), parent.canvas.sides[Unit.enemySideOf(commander)].getWidth(), parent.canvas.sides[Unit.enemySideOf(commander)].getHeight())){
								
								edge = 4;
								
							}else if(overlaps(6, parent.canvas.sides[Unit.enemySideOf(commander)].getPosX(), parent.canvas.sides[Unit.enemySideOf(commander)].getPosY(), parent.canvas.sides[Unit.enemySideOf(commander)].getWidth(), parent.canvas.sides[Unit.enemySideOf(commander)].getHeight())){
								
								edge = 6;
								
							}else if(overlaps(2, parent.canvas.sides[Unit.enemySideOf(commander)].getPosX(), parent.canvas.sides[Unit.enemySideOf(commander)].getPosY(), parent.canvas.sides[Unit.enemySideOf(commander)].getWidth(), parent.canvas.sides[Unit.enemySideOf(commander)].getHeight())){
								
								edge = 2;
								
							}
							
							if(edge != -1){
								
								if(edge == direction){
									
									fireAtRect(parent.canvas.sides[Unit.enemySideOf(commander)].getPosX(), parent.canvas.sides[Unit.enemySideOf(commander)].getPosY(), parent.canvas.sides[Unit.enemySideOf(commander)].getWidth(), parent.canvas.sides[Unit.enemySideOf(commander)].getHeight());
									return;
									
								}
								
								startTurn(edge);
								return;
								
							}
							
							if(timer == 0){
								
								// map the facing onto the commander's four-way direction
								switch(direction){
								
									case 0:
										
										Unit.setDirectionOf(commander, 0);
										return;
									
									case 2:
										
										// Unlike its neighbours this case breaks instead of
										// returning, but the return after the switch ends the
										// method in the same way.
										Unit.setDirectionOf(commander, 3);
										break;
									
									case 4:
										
										Unit.setDirectionOf(commander, 1);
										return;
									
									case 6:
										
										Unit.setDirectionOf(commander, 2);
										return;
									
									default:
										break;
									
								}
								
								return;
								
							}
							
						}
						
						break;
					
					case 2:
						
						turn();
						return;
					
					case 3:
						
						animate();
						return;
					
					default:
						return;
					
				}
				
				break;
			
			case 2:
			case 3:
				
				updateHunting();
				return;
			
			case 5:
				
				updateSeeking();
				return;
			
			case 6:
				
				switch(state){
					
					case 1:
						
						// In this branch the cooldown is read from the unit itself, while command
						// 1 and updateHunting read it from the commander.
						if(Unit.cooldownOf(parent) == 0){
							
							if(findNearestTarget()){
								
								fireAtUnit(Unit.enemySideOf(parent), targetIndex);
								return;
								
							}else{
								
								targetDirection = chooseDirection();
								
								if(targetDirection != -1){
									
									startTurn(targetDirection);
									return;
									
								}else{
									
									alignToEdge();
									
								}
								
							}
							
							// A shot at a unit ahead or a turn toward one beside ends the update
							// above; only the edge alignment may still be replaced by this check.
							int edge = -1;
							
							if(parent.controller.overlaps(0, parent.targetX, parent.targetY, parent.targetWidth, parent.targetHeight)){
								
								edge = 0;
								
							}else if(parent.controller.overlaps(4, parent.targetX, parent.targetY, parent.targetWidth, parent.targetHeight)){
								
								edge = 4;
								
							}else if(parent.controller.overlaps(6, parent.targetX, parent.targetY, parent.targetWidth, parent.targetHeight)){
								
								edge = 6;
								
							}else if(parent.controller.overlaps(2, parent.targetX, parent.targetY, parent.targetWidth, parent.targetHeight)){
								
								edge = 2;
								
							}
							
							if(edge == -1){
								
								updateHunting();
								setCommanderState(3);
								return;
								
							}
							
							if(edge == parent.controller.direction){
								
								fireAtRect(parent.targetX, parent.targetY, parent.targetWidth, parent.targetHeight);
								setCommanderState(1);
								return;
								
							}
							
							startTurn(edge);
							setCommanderState(1);
							return;
							
						}
						
						break;
					
					case 2:
						
						turn();
						return;
					
					case 3:
						
						animate();
						break;
					
					default:
						break;
					
				}
				
				return;
			
			case 7:
				
				switch(state){
					
					case 1:
						
						int target;
						
						if((target = Unit.findTargetIndexOf(commander)) != -1){
							
							Unit.setTargetSideOf(commander, Unit.enemySideOf(commander));
							
							Unit.setTargetIndexOf(commander, target);
							
							updateSeeking();
							return;
							
						}
						
						Unit.setTargetSideOf(commander, Unit.enemySideOf(commander));
						
						int edge = -1;
						
						// aim at the centre of the enemy side's area
						commander.targetX = parent.canvas.sides[Unit.enemySideOf(commander)].getPosX() + (parent.canvas.sides[Unit.enemySideOf(commander)].getWidth() >> 1) - 1;
						
						commander.targetY = parent.canvas.sides[Unit.enemySideOf(commander)].getPosY() + (parent.canvas.sides[Unit.enemySideOf(commander)].getHeight() >> 1) - 1;
						
						commander.targetWidth = 2;
						
						commander.targetHeight = 2;
						
						if(parent.controller.overlaps(0, commander.targetX, commander.targetY, commander.targetWidth, commander.targetHeight)){
							
							edge = 0;
							
						}else if(parent.controller.overlaps(4, commander.targetX, commander.targetY, commander.targetWidth, commander.targetHeight)){
							
							edge = 4;
							
						}else if(parent.controller.overlaps(6, commander.targetX, commander.targetY, commander.targetWidth, commander.targetHeight)){
							
							edge = 6;
							
						}else if(parent.controller.overlaps(2, commander.targetX, commander.targetY, commander.targetWidth, commander.targetHeight)){
							
							edge = 2;
							
						}
						
						if(edge == -1){
							
							if(timer == 0){
								
								alignToEdge();
								
							}
							
							setCommanderState(3);
							return;
							
						}
						
						if(edge == parent.controller.direction){
							
							// Facing the area is not enough to fire; the commander's cooldown must
							// also be zero, yet the commander state is set to 1 either way.
							if(Unit.cooldownOf(commander) == 0){
								
								fireAtRect(commander.targetX, commander.targetY, commander.targetWidth, commander.targetHeight);
								
							}
							
							setCommanderState(1);
							return;
							
						}
						
						startTurn(edge);
						setCommanderState(1);
						return;
					
					case 2:
						
						turn();
						return;
					
					case 3:
						
						animate();
						break;
					
					default:
						break;
					
				}
				
				return;
			
			case 8:
				
				switch(state){
					
					case 1:
						
						int target;
						
						if((target = Unit.findFacingTargetIndex(commander)) != -1){
							
							Unit.setTargetSideOf(commander, Unit.enemySideOf(commander));
							
							Unit.setTargetIndexOf(commander, target);
							
							updateSeeking();
							break;
							
						}
						
						updateHunting();
						break;
					
					case 2:
						
						turn();
						break;
					
					case 3:
						
						animate();
						break;
					
					default:
						break;
					
				}
				
				return;
			
			case 9:
				
				updateHunting();
				return;
			
			case 10:
				
				switch(state){
					
					case 2:
						
						turn();
						return;
					
					case 3:
						
						animate();
						break;
					
					default:
						break;
					
				}
				
				break;
			
			default:
				break;
			
		}
		
	}
	
	
	/**
	 * Calls commander.setState only on a real change, so its own reset logic does not rerun every
	 * update.
	 */
	private void setCommanderState(int state){
		
		if(commander.state != state){
			
			commander.setState(state);
			
		}
		
	}
	
	
	private void updateHunting(){
		
		switch(state){
		
			case 1:
				
				if(Unit.cooldownOf(commander) == 0){
					
					if(findNearestTarget()){
						
						fireAtUnit(Unit.enemySideOf(parent), targetIndex);
						return;
						
					}
					
					targetDirection = chooseDirection();
					
					if(targetDirection != -1){
						
						startTurn(targetDirection);
						return;
						
					}
					
					alignToEdge();
					return;
					
				}
				
				break;
			
			case 2:
				
				turn();
				return;
			
			case 3:
				
				animate();
				break;
			
			default:
				break;
			
		}
		
	}
	
	
	private void updateSeeking(){
		
		switch(state){
		
			case 1:
				
				// reachesUnit reads the unit by side and index without checking spotted or active,
				// so the stored target must still be a valid index.
				if(Unit.cooldownOf(parent) == 0){
					
					int b = -1;
					
					if(reachesUnit(0, Unit.targetSideOf(parent), Unit.targetIndexOf(parent))){
						
						b = 0;
						
					}else if(reachesUnit(4, Unit.targetSideOf(parent), Unit.targetIndexOf(parent))){
						
						b = 4;
						
					}else if(reachesUnit(6, Unit.targetSideOf(parent), Unit.targetIndexOf(parent))){
						
						b = 6;
						
					}else if(reachesUnit(2, Unit.targetSideOf(parent), Unit.targetIndexOf(parent))){
						
						b = 2;
						
					}
					
					if(b == -1){
						
						alignToEdge();
						
						setCommanderState(3);
						return;
						
					}
					
					if(b == parent.controller.direction){
						
						// The direction test uses the unit's target side and index, but the move
						// uses the commander's; the two pairs must agree for the shot to aim where
						// the test looked.
						fireAtUnit(Unit.targetSideOf(commander), Unit.targetIndexOf(commander));
						
						setCommanderState(1);
						return;
						
					}
					
					startTurn(b);
					
					setCommanderState(1);
					return;
					
				}
				
				break;
			
			case 2:
				
				turn();
				return;
			
			case 3:
				
				animate();
				break;
			
			default:
				break;
			
		}
		
	}
	
	
	// rotates one step toward targetDirection once the turn timer has run out
	private void turn(){
		
		if(timer == 0){
			
			stepDirection = direction;
			
			// depending on the turn direction
			if(turnForward){
				
				if(stepDirection < 7){
					
					stepDirection++;
					
				}else{
					
					stepDirection = 0;
					
				}
				
			}else if(stepDirection > 0){
				
				stepDirection--;
				
			}else{
				
				stepDirection = 7;
				
			}
			
			direction = stepDirection;
			
			updateSprite(2);
			
			// The turn ends on the exact step that reaches targetDirection; setState(1) then
			// reloads the idle timer to 22 instead of the turn delay.
			if(direction == targetDirection){
				
				setState(1);
				return;
				
			}
			
			timer = Unit.getTurnDelay(parent.kind);
			
		}
		
	}
	
	
	private void animate(){
		
		parent.canvas.numberedSprites[parent.spriteIndex].setAnimation(computeFrame(parent.kind, state, direction));
		
		// load the current frame
		parent.canvas.numberedSprites[parent.spriteIndex].setFrame(frame);
		
		// advance the sprite animation
		parent.canvas.numberedSprites[parent.spriteIndex].update();
		
		// get the unit's current sprite frame
		frame = parent.canvas.numberedSprites[parent.spriteIndex].getFrame();
		
		// if the frame has run out
		if(!(frame > 0)){
			
			setState(1);
			
		}
		
	}
	
	
	/**
	 * The aim is the unit's centre plus a random offset of plus or minus the spread on each axis,
	 * clamped to 0..pixelWidth and 0..pixelHeight. The height is also taken from getWidth, so
	 * units are treated as square.
	 */
	private void fireAtUnit(int side, int index){
		
		// aim at the centre of the target unit
		Unit.setImpactXOf(parent, parent.canvas.sides[side].units[index].posX + (parent.canvas.sides[side].units[index].getWidth() >> 1));
		
		Unit.setImpactYOf(parent, parent.canvas.sides[side].units[index].posY + (parent.canvas.sides[side].units[index].getWidth() >> 1));
		
		if(Util.randomBit() == 0){
			
			Unit.setImpactXOf(parent, Unit.impactXOf(parent) + Unit.getImpactOffset(commander.state, commander.group));
			
		}else{
			
			Unit.setImpactXOf(parent, Unit.impactXOf(parent) - Unit.getImpactOffset(commander.state, commander.group));
			
		}
		
		if(Unit.impactXOf(parent) < 0){
			
			Unit.setImpactXOf(parent, 0);
			
		}
		
		if(Unit.impactXOf(parent) > parent.canvas.tileMap.pixelWidth){
			
			Unit.setImpactXOf(parent, parent.canvas.tileMap.pixelWidth);
			
		}
		
		if(Util.randomBit() == 0){
			
			Unit.setImpactYOf(parent, Unit.impactYOf(parent) + Unit.getImpactOffset(commander.state, commander.group));
			
		}else{
			
			Unit.setImpactYOf(parent, Unit.impactYOf(parent) - Unit.getImpactOffset(commander.state, commander.group));
			
		}
		
		if(Unit.impactYOf(parent) < 0){
			
			Unit.setImpactYOf(parent, 0);
			
		}
		
		if(Unit.impactYOf(parent) > parent.canvas.tileMap.pixelHeight){
			
			Unit.setImpactYOf(parent, parent.canvas.tileMap.pixelHeight);
			
		}
		
		applyHit(Unit.impactXOf(parent), Unit.impactYOf(parent));
		
		// Entering state 3 starts the cooldown and the attack animation, which animate() then runs
		// until its frame reaches 0.
		setState(3);
		
	}
	
	
	/**
	 * Works like fireAtUnit but aims at the centre of a plain rectangle. Example: x 40, w 9
	 * gives an impact x of 44 before the spread is added.
	 */
	private void fireAtRect(int x, int y, int w, int h){
		
		// aim at the centre of the rectangle
		Unit.setImpactXOf(parent, x + (w >> 1));
		
		Unit.setImpactYOf(parent, y + (h >> 1));
		
		if(Util.randomBit() == 0){
			
			Unit.setImpactXOf(parent, Unit.impactXOf(parent) + Unit.getImpactOffset(commander.state, commander.group));
			
		}else{
			
			Unit.setImpactXOf(parent, Unit.impactXOf(parent) - Unit.getImpactOffset(commander.state, commander.group));
			
		}
		
		if(Unit.impactXOf(parent) < 0){
			
			Unit.setImpactXOf(parent, 0);
			
		}
		
		if(Unit.impactXOf(parent) > parent.canvas.tileMap.pixelWidth){
			
			Unit.setImpactXOf(parent, parent.canvas.tileMap.pixelWidth);
			
		}
		
		if(Util.randomBit() == 0){
			
			Unit.setImpactYOf(parent, Unit.impactYOf(parent) + Unit.getImpactOffset(commander.state, commander.group));
			
		}else{
			
			Unit.setImpactYOf(parent, Unit.impactYOf(parent) - Unit.getImpactOffset(commander.state, commander.group));
			
		}
		
		if(Unit.impactYOf(parent) < 0){
			
			Unit.setImpactYOf(parent, 0);
			
		}
		
		if(Unit.impactYOf(parent) > parent.canvas.tileMap.pixelHeight){
			
			Unit.setImpactYOf(parent, parent.canvas.tileMap.pixelHeight);
			
		}
		
		applyHit(Unit.impactXOf(parent), Unit.impactYOf(parent));
		
		setState(3);
		
	}
	
	
	/**
	 * The box checked for each direction comes from pivotX, pivotY, sizeX and sizeY; only active
	 * and spotted units on the enemy side count. Every branch runs the same test.
	 */
	private boolean hasCollisionInDirection(int dir) {
		
		if (dir == 0){
			for (int g = 0; g < parent.canvas.sides[Unit.enemySideOf(parent)].units.length; g++)
				if (parent.canvas.sides[Unit.enemySideOf(parent)].units[g].isActive()
						&& parent.canvas.sides[Unit.enemySideOf(parent)].units[g].spotted
						&& Util.intersects(pivotX(dir), pivotY(dir), sizeX(dir), sizeY(dir), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getX(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getY(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth()))
					return true;
			return false;
		} else
			if (dir == 4){
				for (int g = 0; g < parent.canvas.sides[Unit.enemySideOf(parent)].units.length; g++)
					if (parent.canvas.sides[Unit.enemySideOf(parent)].units[g].isActive() && parent.canvas.sides[Unit.enemySideOf(parent)].units[g].spotted && Util.intersects(pivotX(dir), pivotY(dir), sizeX(dir), sizeY(dir), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getX(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getY(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth()))
						return true;
				return false;
			} else
				if (dir == 6){
					for (int g = 0; g < parent.canvas.sides[Unit.enemySideOf(parent)].units.length; g++)
						if (parent.canvas.sides[Unit.enemySideOf(parent)].units[g].isActive() && parent.canvas.sides[Unit.enemySideOf(parent)].units[g].spotted && Util.intersects(pivotX(dir), pivotY(dir), sizeX(dir), sizeY(dir), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getX(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getY(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth()))
							return true;
					return false;
				} else{
					for (int g = 0; g < parent.canvas.sides[Unit.enemySideOf(parent)].units.length; g++)
						if (parent.canvas.sides[Unit.enemySideOf(parent)].units[g].isActive() && parent.canvas.sides[Unit.enemySideOf(parent)].units[g].spotted && Util.intersects(pivotX(dir), pivotY(dir), sizeX(dir), sizeY(dir), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getX(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getY(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth())){
							return true;
						}
				}
		return false;
	}
	
	// picks a side direction toward an enemy in range, -1 if none is in range
	private int chooseDirection() {
		
		boolean found = false;
		
		for (int g = 0; g < parent.canvas.sides[Unit.enemySideOf(parent)].units.length; g++)
			if (parent.canvas.sides[Unit.enemySideOf(parent)].units[g].isActive() && parent.canvas.sides[Unit.enemySideOf(parent)].units[g].spotted){
				found = Util.intersects(parent.getLeftBound(), parent.getTopBound(), parent.getFullWidth(), parent.getFullWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getX(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getY(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth());
				if (found){
					break;
				}
			}
		if (!found){
			return -1;
		}
		found = false;
		int edge = -1;
		
		// The two sides at right angles are tried in random order, one of them chosen by a coin
		// flip, and the opposite direction is tried if that one finds nothing. The other
		// perpendicular side is never tried.
		switch(direction){
			case 0:	
				if (Util.randomBit() == 0){
					found = hasCollisionInDirection(6);
					if (found){
						edge = 6;
					}
				}else{
					found = hasCollisionInDirection(2);
					if (found){
						edge = 2;
					}
				}
				if (!found){
					found = hasCollisionInDirection(4);
					if (found){
						edge = 4;
					}
				}
				break;
			case 2:	
				if (Util.randomBit() == 0){
					found = hasCollisionInDirection(0);
					if (found){
						edge = 0;
					}
				}else{
					found = hasCollisionInDirection(4);
					if (found){
						edge = 4;
					}
				}
				if (!found){
					found = hasCollisionInDirection(6);
					if (found){
						edge = 6;
					}
				}
				break;
			
			
			case 4:	
				if (Util.randomBit() == 0){
					found = hasCollisionInDirection(6);
					if (found){
						edge = 6;
					}
				}else{
					found = hasCollisionInDirection(2);
					if (found){
						edge = 2;
					}
				}
				if (!found){
					found = hasCollisionInDirection(0);
					if (found){
						edge = 0;
					}
				}
				break;
			case 6:	
				if (Util.randomBit() == 0){
					found = hasCollisionInDirection(0);
					if (found){
						edge = 0;
					}
				}else{
					found = hasCollisionInDirection(4);
					if (found){
						edge = 4;
					}
				}
				if (!found){
					found = hasCollisionInDirection(2);
					if (found){
						edge = 2;
					}
				}
				break;
			default:
				break;
		}
		return edge;
	}
	
	// applies a shot landing at (x, y) to the tiles, sides and units around it
	private boolean applyHit(int x, int y) {
		
		boolean hit = false;
		int left = x - Unit.getHitRadius(parent.kind);
		int top = y - Unit.getHitRadius(parent.kind);
		int size = Unit.getHitRadius(parent.kind) << 1;
		
		TileMap map = parent.canvas.tileMap;
		// Tiles are 16 pixels, so >> 4 turns pixels into tile indices. Example: x 33 covers pixels
		// 32..34, which are both in tile 2.
		int endX = (x - 1 + 2) >> 4;
		int endY = (y - 1 + 2) >> 4;
		int startX = (x - 1) >> 4;
		int startY = (y - 1) >> 4;
		
		// The start is clamped only from below and the end only from above, matching the dirty
		// array's size; this relies on tileIds having the same size as dirty.
		if(startX<0)startX=0;
		if(startY<0)startY=0;
		if(endX>map.dirty[0].length-1)endX=map.dirty[0].length-1;
		if(endY>map.dirty.length-1)endY=map.dirty.length-1;
		
		for(int h = startY;h<=endY;h++){
			for(int g = startX;g<=endX;g++){
			
			switch(map.tileIds[h][g]){
				
				case 30:
					map.tileIds[h][g] = 54;
					break;
				case 35:
					map.tileIds[h][g] = 49;
					break;
				case 36:
					map.tileIds[h][g] = 50;
					break;
				case 37:
					map.tileIds[h][g] = 51;
					break;
				default:
					break;
					}
				}
			}
			
			
			boolean hitOne = false;
			
			for(int g = 0;g<parent.canvas.sides.length;g++){
				if(parent.canvas.sides[g].isActive() && Util.intersects(x-1, y-1, 2, 2, parent.canvas.sides[g].getPosX(), parent.canvas.sides[g].getPosY(), parent.canvas.sides[g].getWidth(), parent.canvas.sides[g].getHeight())){
					
					parent.canvas.sides[g].takeDamage(Unit.getDamage(parent.kind, 3));
					
					hitOne = true;
					break;
					
				}
				
			} for (int g = 0; g < parent.canvas.sides[Unit.enemySideOf(parent)].units.length; g++)
					if (parent.canvas.sides[Unit.enemySideOf(parent)].units[g].isActive()){
						boolean flag;
						
						// these unit ids take area damage
						switch(parent.canvas.sides[Unit.enemySideOf(parent)].units[g].kind){
							case 2:
							case 3:
							case 6:
							case 7:
								flag = true;
								break;
							default:
								flag = false;
								break;
						}
						
						if (flag){
							if (Util.intersects(left, top, size, size, parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getX(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getY(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth())){
								Unit.takeDamageOf(parent.canvas.sides[Unit.enemySideOf(parent)].units[g], Unit.getDamage(parent.kind, parent.canvas.sides[Unit.enemySideOf(parent)].units[g].team));
								hit = true;
							}
						}else if (!hitOne && Util.intersects(x-1, y-1, 2, 2, parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getX(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getY(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth(), parent.canvas.sides[Unit.enemySideOf(parent)].units[g].getWidth())){
							Unit.takeDamageOf(parent.canvas.sides[Unit.enemySideOf(parent)].units[g], Unit.getDamage(parent.kind, parent.canvas.sides[Unit.enemySideOf(parent)].units[g].team));
							hit = true;
							hitOne = true;
						}
					}
				return hit;
				}
	
	// stores the index of the closest target ahead in targetIndex
	private boolean findNearestTarget(){
		
		boolean found = false;
		int nearest = -1;
		targetIndex = -1;
		// Candidates come from the commander's own side's activeUnits, and targetIndex is used
		// later with the enemy side's units array, so Unit.unitIndexOf must match that array.
		int size = parent.canvas.sides[commander.side].activeUnits.size();
		
		for(int g = 0; g < size; g++){
			
			Unit unit = (Unit) parent.canvas.sides[commander.side].activeUnits.elementAt(g);
			
			if(unit.spotted && unit.isActive() && Util.intersects(pivotX(direction), pivotY(direction), sizeX(direction), sizeY(direction), unit.getX(), unit.getY(), unit.getWidth(), unit.getWidth())){
				
				int distance;
				
				switch(direction){
				
					case 0:
						
						distance = parent.getY() - unit.getWidth() - unit.getY();
						if(nearest == -1 || nearest > distance){
							nearest = distance;
							targetIndex = Unit.unitIndexOf(unit);
						}
						break;
					
					case 2:
						
						distance = unit.getX() - parent.getWidth() - parent.getX();
						if(nearest == -1 || nearest > distance){
							nearest = distance;
							targetIndex = Unit.unitIndexOf(unit);
						}
						break;
					
					case 4:
						
						distance = unit.getY() - parent.getWidth() - parent.getY();
						if(nearest == -1 || nearest > distance){
							nearest = distance;
							targetIndex = Unit.unitIndexOf(unit);
						}
						break;
					
					case 6:
						
						distance = parent.getX() - unit.getWidth() - unit.getX();
						if(nearest == -1 || nearest > distance){
							nearest = distance;
							targetIndex = Unit.unitIndexOf(unit);
						}
						break;
					
					default:
						break;
					
				}
				
				found = true;
				
			}
			
		}
		
		return found;
		
	}
				
	/**
	 * Only ids 0, 1, 4 and 5 have frames; any other id and state 4 give frame 0. States 1 and 2
	 * use frames 4..11 for directions 0..7, and state 3 uses 12..15 for the four main directions.
	 */
	private static int computeFrame(int kind, int state, int direction){
		
		int frame = 0;
		
		switch(kind){
		
		case 0:
		case 1:
		case 4:
		case 5:
			
			switch(state){
			
			case 1:
			case 2:
				
				switch(direction){
				
				case 0:
					
					frame = 4;
					break;
				
				
				case 2:
					
					frame = 6;
					break;
				
				
				case 4:
					
					frame = 8;
					break;
				
				
				case 6:
					
					
					frame = 10;
					break;
				
				
				case 1:
					
					frame = 5;
					break;
				
				
				case 3:
					
					frame = 7;
					break;
				
				
				case 5:
					
					frame = 9;
					break;
				
				
				case 7:
					
					frame = 11;
					break;
				
				
				default:
					break;
					
				}
					
			
			break;
			
			case 3:
				
				switch(direction){
				
				case 0:
					
					frame = 12;
					break;
				
				
				case 2:
					
					frame = 13;
					break;
				
				
				case 4:
					
					frame = 14;
					break;
				
				
				case 6:
					
					frame = 15;
					break;
				
				
				default:
					break;
					
				}
					break;
				
			default:
				break;
				
			}
			
			break;
		
		default:
			break;
		
	}
	
	return frame;
	
}
		
	/**
	 * Returns -111 for an unknown direction, and sizeX and sizeY return 0, so such a box has no
	 * size.
	 */
	private int pivotX(int index){
		
		int v = -111;
		
		switch(index){
		
		case 0:
		case 4:
			
			v = parent.getX();
			
			break;
		
		
		case 2:
			
			v = parent.getX() + parent.getWidth();
			
			
		break;
		
		
		case 6:
			
			v = parent.getLeftBound();
			break;
			
		default:
			break;
		
		}
		
		return v;
		
		
	}
	
	private int pivotY(int index){
		
		int v = -111;
		
		switch(index){
		
		case 0:
			
			v = parent.getTopBound();
			
			break;
		
		
		case 2:
		case 6:
			
			v = parent.getY();
			
		break;
		
		
		case 4:
			
			v = parent.getY() + parent.getWidth();
			break;
			
		default:
			break;
		
		}
		
		return v;
		
		
	}
	
	/**
	 * For directions 0 and 4 the box is the unit's width across and the reach long; for 2
	 * and 6 it is the other way round.
	 */
	private int sizeX(int index){
		
		int v = 0;
		
		switch(index){
		
		case 0:
		case 4:
			
			v = parent.getWidth();
			
			break;
		
		
		case 2:
		case 6:
			
			v = Unit.getReach(parent.kind);
			
			
		break;
		
		default:
			break;
		
		}
		
		return v;
		
		
	}
	
	private int sizeY(int index){
		
		int v = 0;
		
		switch(index){
		
		case 0:
		case 4:
			
			v = Unit.getReach(parent.kind);
			
			
			break;
		
		
		case 2:
		case 6:
			
			v = parent.getWidth();
			break;
			
		default:
			break;
		
		}
		
		return v;
		
		
	}
	
	private boolean reachesUnit(int direction, int side, int unitIndex) {
		
		boolean a = false;
		if(direction==0){
			if(Util.intersects(pivotX(direction), pivotY(direction), sizeX(direction), sizeY(direction), parent.canvas.sides[side].units[unitIndex].getX(), parent.canvas.sides[side].units[unitIndex].getY(), parent.canvas.sides[side].units[unitIndex].getWidth(), parent.canvas.sides[side].units[unitIndex].getWidth())){
				a = true;
			}
		}else if(direction==4){
			if(Util.intersects(pivotX(direction), pivotY(direction), sizeX(direction), sizeY(direction), parent.canvas.sides[side].units[unitIndex].getX(), parent.canvas.sides[side].units[unitIndex].getY(), parent.canvas.sides[side].units[unitIndex].getWidth(), parent.canvas.sides[side].units[unitIndex].getWidth())){
				a = true;
			}
		}else if(direction==6){
			if(Util.intersects(pivotX(direction), pivotY(direction), sizeX(direction), sizeY(direction), parent.canvas.sides[side].units[unitIndex].getX(), parent.canvas.sides[side].units[unitIndex].getY(), parent.canvas.sides[side].units[unitIndex].getWidth(), parent.canvas.sides[side].units[unitIndex].getWidth())){
				a = true;
			}
		}else{
				if(Util.intersects(pivotX(direction), pivotY(direction), sizeX(direction), sizeY(direction), parent.canvas.sides[side].units[unitIndex].getX(), parent.canvas.sides[side].units[unitIndex].getY(), parent.canvas.sides[side].units[unitIndex].getWidth(), parent.canvas.sides[side].units[unitIndex].getWidth())){
				a = true;
			}
		}
		return a;
	}
	private boolean overlaps(int side, int x, int y, int w, int h) {
		
		boolean a = false;
		if(Util.intersects(pivotX(side), pivotY(side), sizeX(side), sizeY(side), x, y, w, h)){
			a = true;
		}
		return a;
	}
	
	
	/**
	 * Turns toward the direction given by the unit's side facing, through the same map as the
	 * constructor, only while timer is 0 and the unit is not already facing that way.
	 */
	private void alignToEdge(){
		
		// if the timer is 0 and the unit does not already face its side's edge
		if(timer == 0 && !(direction == 0 && parent.direction == 0) && !(direction == 4 && parent.direction == 1) && !(direction == 6 && parent.direction == 2) && !(direction == 2 && parent.direction == 3)){
			
			switch(parent.direction){
			
			
			case 0:
				
				targetDirection = 0;
				break;
			
			
			case 1:
				
				
				targetDirection = 4;
				break;
			
			
			case 2:
				
				
				targetDirection = 6;
				break;
			
			
			case 3:
				
				
				targetDirection = 2;
				break;
				
			default:
				break;
			
			}
			
			setState(2);
			
			
		}
		
	}
	
	
	/**
	 * Resets frame to 0 only for ids that have frames, so animate starts from the beginning;
	 * other ids keep their frame.
	 */
	private void updateSprite(int newState){
			
		switch(parent.kind){
		
		case 0:
		case 1:
		case 4:
		case 5:
			
			
			parent.canvas.numberedSprites[parent.spriteIndex].setAnimation(computeFrame(parent.kind, newState, direction));
			
			frame = 0;
			
			
			break;
		
		default:
			break;
			
		}
		
		
	}
	
	
	/**
	 * Asking for the current direction does nothing, so the state stays as it was.
	 */
	private void startTurn(int edge){
		
		// if the direction is not already the target
		if(direction != edge){
			
			targetDirection = edge;
			setState(2);
			
		}
		
	}
	
	
	/**
	 * Every state change goes through here so the timer, sprite frame and cooldown are reset
	 * together; the field is written last, so the cases see the old state in this.state.
	 */
	private void setState(int state){
		
		switch(state){
		
		case 1:
			
			// reset the timer
			timer = 22;
			
			updateSprite(state);
			
			break;
			
			
		case 2:
			
			// reset the timer
			timer = Unit.getTurnDelay(parent.kind);
			
			// if the direction is not the target direction
			if(direction != targetDirection){
				
				// Both counts are at least 1 and add up to 8, since the eight directions form a
				// ring; this case is only entered when direction differs from targetDirection.
				int backward = 0;
				int forward = 0;
				
				// count the steps needed turning each way
				stepDirection = direction;
				do{
					
					if(stepDirection > 0){
						
						stepDirection--;
						
					}else{
						
						stepDirection = 7;
						
					}
					
					backward++;
					
				}while(stepDirection != targetDirection);
				
				// The forward count restarts from the current direction; without this reset it
				// would start from targetDirection and the loop would stop after one step. Example:
				// direction 1, targetDirection 6 gives backward 3 (0,7,6) and forward 5 (2..6), so
				// the turn goes backward.
				stepDirection = direction;
				do{
					
					if(stepDirection < 7){
						
						stepDirection++;
						
					}else{
						
						stepDirection = 0;
						
					}
					
					forward++;
					
				}while(stepDirection != targetDirection);
				
				// take the shorter way around, pick randomly on a tie
				if(backward > forward){
					
					turnForward = true;
					
				}else if(backward == forward && Util.randomBit() == 0){
					
					turnForward = true;
					
				}else{
					
					turnForward = false;
					
				}
				
			}
			
			break;
			
			
		case 3:
			
			Unit.setCooldownOf(parent, Unit.getCooldown(parent.kind));
			
			updateSprite(state);
			
			// The ground hit animation is created on first use, then restarted on every attack.
			if(Unit.groundHitOf(commander) == null){
				
				Unit.setGroundHitOf(commander, new SpriteEffect());
				
			}
			
			Unit.groundHitOf(commander).begin(0);
			
			break;
			
		default:
			break;
			
		}
		
		// update the controller's state
		this.state = state;
		
	}
	
		
	static int getDirection(UnitController c){
		return c.direction;
	}
	
	static void setOffsetX(UnitController c,int v){
		c.offsetX = v;
	}
	
	static void setOffsetY(UnitController c,int v){
		c.offsetY = v;
	}
			
	static int getState(UnitController c){
		return c.state;
	}
	
	
}
