/*
 * Runs one battle unit as a state machine that is advanced once per game update. update moves the
 * sprite animation forward, then switches on state (walking out of the own castle, exploding,
 * dying, the attack animation) and on command, which picks targets through directional reach boxes
 * and then either steps toward them with the tile mover or calls attack. attack damages enemy
 * units or the enemy castle through takeDamage and enters state 9, which leads into the cooldown
 * state 10. Static per-kind tables give size, hit points, reach, damage and pacing; setState(2)
 * and reset copy them into fields, so kind must be set first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An in-game unit.
 *
 */
public final class Unit extends TileMover {
    
    
    /** The parent canvas. */
    GameCanvas canvas;
    
    /** The side this unit belongs to. */
    int side;
    
    
    /** The enemy side relative to this unit's side. */
    private int enemySide;
    
    
    /** The kind identifier. */
    int kind;
    
    /** The state identifier. */
    int state;
    
    
    /** The index of this unit in its side's unit array. */
    private final int unitIndex;
    
    
    /** The behaviour group of the kind (1 or 2). */
    int group;
    
    
    /** The team of the kind (1 or 2), used for damage and targeting. */
    int team;
    
    
    /** The command identifier. */
    int command;
    
    
    /** The hit points left. */
    int hitPoints;
    
    /** The maximum hit points. */
    private int maxHitPoints;
    
    
    /** The wait counter. */
    private int waitCounter;
    
    
    /** The number of updates to wait between steps. */
    private int waitTime;
    
    
    /** The countdown before a dying unit is removed. */
    private int delay;
    
    
    /** The sprite index. */
    int spriteIndex;
    
    
    /** The sequence frame. */
    private int frame;
    
    
    /** The target X coordinate. */
    int targetX;
    
    /** The target Y coordinate. */
    int targetY;
    
    /** The target width. */
    int targetWidth;
    
    /** The target height. */
    int targetHeight;
    
    
    /** The side of the target. */
    private int targetSide;
    
    /** The index of the target unit. */
    private int targetIndex;
    
    
    /** The attack impact X coordinate. */
    private int impactX;
    
    /** The attack impact Y coordinate. */
    private int impactY;
    
    
    /** The countdown after an attack before acting again. */
    private int cooldown;
    
    
    /** The health bar width in pixels. */
    private int barWidth;
    
    /** Whether the health bar may be drawn. */
    private boolean barVisible;
    
    /** The controller of movable units. */
    UnitController controller;
    
    /** The explosion animation shown when the unit is destroyed. */
    private SpriteEffect explosion;

    /** The hit animation of kinds 0, 1, 3, 4, 5 and 7. */
    private SpriteEffect groundHit;
    
    /** The hit animation of kinds 2 and 6. */
    private SpriteEffect airHit;
    
    /** Whether the unit outline flashes. */
    boolean flashing;
    
    /** Whether the other side sees the unit, which makes it a target. */
    boolean spotted;
    
    
    /**
     * Creates a new unit.
     */
    Unit(GameCanvas canvas, int unitSide, int unitSlot, int unitIndex) {
        // The last two arguments are the map's pixel width and height from canvas.tileMap, and
        // unitSlot is passed on to the mover as well.
        super(canvas, 2, 1, 1, 1, 1, unitSlot, 0, 0, canvas.tileMap.pixelWidth, canvas.tileMap.pixelHeight);
        
        this.canvas = canvas;
        // moverStates gets one flag per row of canvas.unitBoxes. updateBlocks fills slots 0 to
        // playerUnitCount + opponentUnitCount - 1 before each move, so unitBoxes needs at least
        // that many rows.
        moverStates = new int[canvas.unitBoxes.length];
        
        this.side = unitSide;
        this.unitIndex = unitIndex;
        
        // enemySide is fixed here as the other of the two sides. Attacks, reach tests and target
        // searches all index canvas.sides with it, and any side value other than 0 gets enemy side
        // 0.
        if (side == 0) {
            enemySide = 1;
        } else {
            enemySide = 0;
        }
        
        // index must hold the slot before setState(6), because that state writes
        // canvas.unitBoxes[index]. A new unit therefore starts removed, with isVisible false,
        // until setState(2) spawns it.
        index = unitSlot;
        setState(6);
    }
    
    
    /**
     * Draws the unit.
     */
    final void draw(Graphics g) {
        // Drawing needs three tests in a row: the unit is not removed, it is on side 0 or can be
        // seen, and it overlaps the camera rectangle. Failing any of them falls through and clears
        // barVisible, so drawOverlay skips the health bar of a unit that was not drawn this frame.
        if (isVisible()) {
            // Units of side 1 are drawn only when spotted, attacking or exploding, or when their
            // controller shows them.
            if (side == 0 || spotted || isExposed()) {
                // The culling box uses width for both dimensions, because getSize gives every kind
                // the same width and height.
                if (Util.intersects(posX, posY, width, width, Camera.scrollX, Camera.scrollY, Camera.screenWidth,
                        Camera.screenHeight)) {
                    // spriteIndex is looked up by kind, so every unit of one kind shares one
                    // numbered sprite. updateSprite must load this unit's sequence, frame and
                    // centre into it right before it is drawn.
                    updateSprite();
                    g.setClip(Camera.scrollX, Camera.scrollY, Camera.screenWidth, Camera.screenHeight);
                    canvas.numberedSprites[spriteIndex].draw(g);
                    // Returning here keeps barVisible as update left it, so the bar can follow in
                    // drawOverlay.
                    return;
                }
            }
        }
        barVisible = false;
    }
    
    
    /**
     * Draws the controller and a health bar over the unit sprite.
     */
    final void drawOverlay(Graphics g) {
        // The controller is drawn only for kinds that have one, and with the same side, spotted or
        // exposed rule that draw uses for the sprite.
        if (controller != null) {
            if (hasController(kind)) {
                if (side == 0 || spotted || isExposed()) {
                    controller.draw(g);
                }
            }
        }
        
        // The bar needs an update since the last failed draw. Unlike the sprite, a side 1 unit
        // needs spotted here: being exposed is not enough.
        if (barVisible) {
            if (isVisible()) {
                if (side == 0 || spotted) {
                    // The bar is a black 18 by 3 frame from (posX - 1, posY - 5), a red 16 by 1
                    // track at (posX, posY - 4) and a yellow fill barWidth pixels long. For
                    // example, 250 of 1000 hit points gives barWidth 250 * 16 / 1000 = 4.
                    g.setClip(posX - 1, posY - 4 - 1, 16 + 1 + 1, 1 + 1 + 1);
                    g.setColor(0x000000);
                    g.fillRect(posX - 1, posY - 4 - 1, 16 + 1 + 1, 1 + 1 + 1);
                    g.setColor(0xff0000);
                    g.fillRect(posX, posY - 4, 16, 1);
                    g.setColor(0xffff00);
                    g.fillRect(posX, posY - 4, barWidth, 1);
                    // flashing is cleared as soon as cursor.hasHit is false, but the outline is
                    // still drawn in this same call, so it lasts one more frame. The colour keeps
                    // full red and takes green and blue from the cursor pulse.
                    if (flashing) {
                        if (!canvas.cursor.hasHit) {
                            flashing = false;
                        }
                        g.setColor(0xff, canvas.cursor.pulse, canvas.cursor.pulse);
                        // In MIDP drawRect covers width + 1 pixels, so a rectangle of width + 3
                        // starting two pixels outside the unit spans width + 4 pixels, exactly the
                        // clip set here.
                        g.setClip(posX - 2, posY - 2, width + 4, width + 4);
                        g.drawRect(posX - 2, posY - 2, width + 3, width + 3);
                    }
                }
            }
        }
    }
    
    
    /**
     * Draws the hit and explosion animations around the unit sprite.
     */
    final void drawEffects(Graphics g) {
        // Kinds 2 and 6 draw their hit effect with attackIconSprite and the other listed kinds
        // with attackSprite. Each effect is drawn only while its state is 2, and update sets it to
        // 1 once its animation ends.
        switch (kind) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
                if (groundHit != null) {
                    if (groundHit.state == 2) {
                        groundHit.render(g, canvas.attackSprite, impactX, impactY);
                    }
                }
                
                break;
                
            case 2:
            case 6:
                if (airHit != null) {
                    if (airHit.state == 2) {
                        airHit.render(g, canvas.attackIconSprite, impactX, impactY);
                    }
                }
                
                break;
        }
        
        // The explosion is placed at the sprite's pixel position 0 after updateSprite has moved
        // the sprite to the unit centre. setState(4) creates the explosion object, which is why it
        // can be rendered here.
        if (state == 4) {
            updateSprite();
            explosion.render(g, canvas.tankExplosionSprite, canvas.numberedSprites[spriteIndex].getPixelX(0),
                    canvas.numberedSprites[spriteIndex].getPixelY(0));
        }
    }
    
    
    /**
     * Updates the unit frame, state and command.
     */
    final void update() {
        
        // Update the cooldown.
        if (cooldown > 0) {
            // The cooldown counts down on every update, whatever the state. The commands act in
            // state 10 only once it has reached 0.
            cooldown--;
        }
        
        // Advances the animation of the current sequence.
        canvas.numberedSprites[spriteIndex].setAnimation(getFrameIndex(kind, state, direction));
        // The stored frame is pushed back into the sprite before it advances, because the sprite
        // is shared by every unit of the kind. Reading the frame back afterwards keeps this unit's
        // own place in the animation.
        canvas.numberedSprites[spriteIndex].setFrame(frame);
        canvas.numberedSprites[spriteIndex].update();
        frame = canvas.numberedSprites[spriteIndex].getFrame();
        
        /** Updates the current state. */
        switch (state) {
            
            /**
             * Walks out of the own castle; once outside, heads for the enemy castle.
             */
            case 2:
                // State 2 moves one pixel per update in the spawn direction: 0 up, 1 down, 2 left,
                // 3 right. These are the same direction numbers the reach boxes use.
                switch (direction) {
                    case 0:
                        posY--;
                        break;
                    case 1:
                        posY++;
                        break;
                    case 2:
                        posX--;
                        break;
                    case 3:
                        posX++;
                        break;
                }
                
                // Once the unit's box no longer overlaps its own castle, the unit aims at a 2 by 2
                // area at the enemy castle's centre and takes command 7. Example: a castle at
                // (100, 40) sized 32 by 32 gives the target (115, 55), covering pixels 115 to 116
                // and 55 to 56.
                if (!Util.intersects(posX, posY, width, height, canvas.sides[side].getPosX(), canvas.sides[side].getPosY(),
                        canvas.sides[side].getWidth(), canvas.sides[side].getHeight())) {
                    targetSide = enemySide;
                    targetX = canvas.sides[targetSide].getPosX() + (canvas.sides[targetSide].getWidth() >> 1) - 1;
                    targetY = canvas.sides[targetSide].getPosY() + (canvas.sides[targetSide].getHeight() >> 1) - 1;
                    targetWidth = 2;
                    targetHeight = 2;
                    setCommand(7);
                    setState(1);
                }
                
                break;
                
            /**
             * The explosion state ends when the explosion animation ends.
             */
            case 4:
                boolean done = false;
                // Only group 1 has an explosion step. advance returns true when the explosion
                // animation has finished, and only then does the unit move on to dying.
                switch (group) {
                    case 1:
                        done = explosion.advance(canvas.tankExplosionSprite);
                        if (done) {
                            setState(5);
                        }
                        
                        break;
                }
                
                break;
                
            /**
             * The dying state waits for its delay before the unit is removed.
             */
            case 5:
                // Example: setState(5) sets delay to 33, so 33 updates count it down to 0 and the
                // 34th update removes the unit with setState(6).
                if (delay > 0) {
                    delay--;
                    break;
                }
                
                setState(6);
                break;
                
            /**
             * The attack animation state ends when the animation wraps around.
             */
            case 9:
                // attack calls setState(9) from the command switch, after this check, so the first
                // test comes only after the sprite has advanced. Reading frame 0 again is taken as
                // the attack sequence having wrapped, and the unit then enters the cooldown state.
                if (frame == 0) {
                    setState(10);
                }
                
                break;
        }
        
        /** Updates the current command. */
        switch (command) {
            
            // Commands 1 and 9 both leave the unit to decide for itself through selectAction.
            case 1:
                selectAction();
                break;
                
            /**
             * Moves the unit toward the target area.
             */
            case 2:
                // Command 2 moves the unit toward the area given by targetX, targetY, targetWidth
                // and targetHeight. For kinds 0, 1, 4 and 5, state 1 only checks for arrival, with
                // a 1 by 1 point at posX, posY, and state 3 takes paced steps.
                switch (kind) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        switch (state) {
                            case 1:
                                if (!Util.intersects(posX, posY, 1, 1, targetX, targetY, targetWidth, targetHeight)) {
                                    setState(3);
                                }
                                
                                break;
                            case 3:
                                // The && order matters: moveStep runs only on updates when
                                // tickWait lets the unit step, so the wait counter also paces
                                // arrival. When moveStep reports the goal reached, the unit goes
                                // back to command 1.
                                if (tickWait() && moveStep(posX, posY, 1, 1, targetX, targetY, targetWidth, targetHeight)) {
                                    setCommand(1);
                                }
                                
                                break;
                        }
                        
                        break;
                        
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        switch (state) {
                            case 1: {
                                int hitDirection = -1;
                                // Directions are tried in the order 0, 1, 2, 3, and the first
                                // reach box holding a spotted, active enemy wins. Example: a unit
                                // facing 3 with enemies in both the 0 and the 3 boxes gets
                                // hitDirection 0, so it turns up instead of firing.
                                if (collidesWithTarget(0)) {
                                    hitDirection = 0;
                                } else if (collidesWithTarget(1)) {
                                    hitDirection = 1;
                                } else if (collidesWithTarget(2)) {
                                    hitDirection = 2;
                                } else if (collidesWithTarget(3)) {
                                    hitDirection = 3;
                                }
                                
                                // Attacks an enemy in front, or turns toward one beside.
                                if (hitDirection == direction) {
                                    attackInDirection(direction);
                                    break;
                                }
                                
                                if (hitDirection != -1) {
                                    setDirection(hitDirection);
                                    break;
                                }
                                
                                // With no enemy in reach, the unit starts moving unless its corner
                                // point already lies in the target area.
                                if (!Util.intersects(posX, posY, 1, 1, targetX, targetY, targetWidth, targetHeight)) {
                                    setState(3);
                                }
                                
                                break;
                            }
                                
                            case 3:
                                if (-1 == direction) {
                                    attackInDirection(direction);
                                    break;
                                }
                                
                                // Group 2 units in state 3 step toward the area at the tickWait
                                // pace and return to command 1 on arrival. They do not scan for
                                // enemies between steps.
                                if (tickWait() && moveStep(posX, posY, 1, 1, targetX, targetY, targetWidth, targetHeight)) {
                                    setCommand(1);
                                }
                                
                                break;
                                
                            case 10:
                                // In state 10 nothing happens until the cooldown reaches 0. Then
                                // an enemy straight ahead is attacked again, an enemy beside makes
                                // the unit turn, and with no enemy the unit stands in state 1,
                                // where the next update resumes the move.
                                if (cooldown == 0) {
                                    int hitDirection = -1;
                                    if (collidesWithTarget(0)) {
                                        hitDirection = 0;
                                    } else if (collidesWithTarget(1)) {
                                        hitDirection = 1;
                                    } else if (collidesWithTarget(2)) {
                                        hitDirection = 2;
                                    } else if (collidesWithTarget(3)) {
                                        hitDirection = 3;
                                    }
                                    
                                    if (hitDirection == direction) {
                                        attackInDirection(direction);
                                    } else if (hitDirection != -1) {
                                        setDirection(hitDirection);
                                    } else {
                                        setState(1);
                                    }
                                }
                                
                                break;
                        }
                        break;
                }
                
                break;
                
            /**
             * Attacks the selected unit.
             */
            case 5:
                // Command 5 stays active while tryAttack returns false. Once the target is no
                // longer spotted or no longer active, the unit returns to command 1.
                if (tryAttack()) {
                    setCommand(1);
                }
                
                break;
                
            /**
             * Approaches and attacks the selected castle.
             */
            case 6:
                // Command 6 ends only when the castle of targetSide is no longer active.
                if (tryApproachBase()) {
                    setCommand(1);
                }
                
                break;
                
            /**
             * Heads for the target castle, attacking enemy units on the way.
             */
            case 7: {
                boolean finished;
                // Command 7 ends only when the castle of targetSide stops being active. The
                // results of tryAttack and tryApproachBase are ignored here, so after a target
                // dies the next update simply searches again.
                if (!canvas.sides[targetSide].isActive()) {
                    finished = true;
                } else {
                    switch (kind) {
                        case 0:
                        case 1:
                        case 4:
                        case 5: {
                            int foundIndex;
                            // Kinds 0, 1, 4 and 5 pick a target again on every update. A found
                            // unit replaces targetIndex before tryAttack runs; otherwise the unit
                            // walks on toward the castle area set when the command began.
                            if ((foundIndex = findTargetIndex()) != -1) {
                                targetSide = enemySide;
                                targetIndex = foundIndex;
                                tryAttack();
                                break;
                            }
                            
                            tryApproachBase();
                            break;
                        }
                            
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            switch (state) {
                                case 1:
                                case 3: {
                                    int foundIndex;
                                    // Kinds 3 and 7 accept any enemy. Kinds 2 and 6 run the search
                                    // below instead, which follows the same steps but also
                                    // requires team 2.
                                    if (kind != 2 && kind != 6) {
                                        foundIndex = findTargetIndex();
                                    } else {
                                        
                                        // Like findTargetIndex, but only units of team 2 are considered.
                                        int sideHit = -1;
                                        boolean facing = false;
                                        int nearest = -1;
                                        int best = 0;
                                        int count;
                                        // The candidates come from this unit's own side
                                        // activeUnits list, while collisions are tested against
                                        // the enemy side through unitIndex.
                                        if ((count = canvas.sides[side].activeUnits.size()) != 0) {
                                            for (int n = 0; n < count; n++) {
                                                Unit unit = (Unit) canvas.sides[side].activeUnits.elementAt(n);
                                                if (unit.spotted && unit.isActive() && unit.team == 2) {
                                                    int hitDirection = -1;
                                                    if (collidesWith(0, enemySide, unit.unitIndex)) {
                                                        hitDirection = 0;
                                                    } else if (collidesWith(1, enemySide, unit.unitIndex)) {
                                                        hitDirection = 1;
                                                    } else if (collidesWith(2, enemySide, unit.unitIndex)) {
                                                        hitDirection = 2;
                                                    } else if (collidesWith(3, enemySide, unit.unitIndex)) {
                                                        hitDirection = 3;
                                                    }
                                                    
                                                    if (hitDirection == direction) {
                                                        facing = true;
                                                        nearest = unit.unitIndex;
                                                        break;
                                                    }
                                                    
                                                    if (hitDirection != -1) {
                                                        sideHit = unit.unitIndex;
                                                    }
                                                    
                                                    if (nearest == -1) {
                                                        nearest = unit.unitIndex;
                                                        best = Math.abs(unit.posX - posX) + Math.abs(unit.posY - posY);
                                                    } else {
                                                        int distance;
                                                        if ((distance = Math.abs(unit.posX - posX) + Math.abs(unit.posY - posY)) < best) {
                                                            best = distance;
                                                            nearest = unit.unitIndex;
                                                        }
                                                    }
                                                }
                                            }
                                            
                                            // As in findTargetIndex, a unit beside wins over one
                                            // that is merely nearer, unless some unit lies
                                            // straight ahead.
                                            if (!facing && nearest != -1 && sideHit != -1) {
                                                nearest = sideHit;
                                            }
                                        }
                                        foundIndex = nearest;
                                    }
                                    
                                    // A found target sends the unit at it through tryAttack; with
                                    // none found, it keeps heading for the castle area.
                                    if (foundIndex != -1) {
                                        targetSide = enemySide;
                                        targetIndex = foundIndex;
                                        tryAttack();
                                        break;
                                    }
                                    
                                    tryApproachBase();
                                    break;
                                }
                                    
                                case 10:
                                    // After the cooldown, the reach box in the current direction
                                    // is scanned over the enemy units array, not over activeUnits.
                                    // The first spotted, active unit in array order is taken, not
                                    // the nearest one, and kinds 2 and 6 again accept only team 2.
                                    if (cooldown == 0) {
                                        int hitIndex = -1;
                                        int boxX = getLeftEdge(direction);
                                        int boxY = getTopEdge(direction);
                                        int boxWidth = getWidthOf(direction);
                                        int boxHeight = getHeightOf(direction);
                                        if (kind != 2 && kind != 6) {
                                            for (int n = 0; n < canvas.sides[enemySide].units.length; n++) {
                                                Unit unit = canvas.sides[enemySide].units[n];
                                                if (unit.spotted && unit.isActive()
                                                        && Util.intersects(boxX, boxY, boxWidth, boxHeight, unit.posX, unit.posY, unit.width, unit.width)) {
                                                    hitIndex = n;
                                                    break;
                                                }
                                            }
                                        } else {
                                            for (int n = 0; n < canvas.sides[enemySide].units.length; n++) {
                                                Unit unit = canvas.sides[enemySide].units[n];
                                                if (unit.team == 2 && unit.spotted && unit.isActive()
                                                        && Util.intersects(boxX, boxY, boxWidth, boxHeight, unit.posX, unit.posY, unit.width, unit.width)) {
                                                    hitIndex = n;
                                                    break;
                                                }
                                            }
                                        }
                                        
                                        /**
                                         * Attacks the unit in front, else the castle in front, else moves on.
                                         */
                                        if (hitIndex != -1) {
                                            attack(canvas.sides[enemySide].units[hitIndex].posX, canvas.sides[enemySide].units[hitIndex].posY,
                                                    canvas.sides[enemySide].units[hitIndex].width,
                                                    canvas.sides[enemySide].units[hitIndex].width);
                                        } else if (canReachBase(direction)) {
                                            attack(canvas.sides[enemySide].getPosX(), canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(),
                                                    canvas.sides[enemySide].getHeight());
                                        } else {
                                            // With nothing in front, the unit goes back to state
                                            // 1, so the next update searches again and moves on.
                                            setState(1);
                                        }
                                    }
                                    
                                    break;
                            }
                            
                            break;
                    }
                    
                    finished = false;
                }
                
                if (finished) {
                    setCommand(1);
                }
                
                break;
            }
                
            /**
             * Attacks the closest enemy unit, if any.
             */
            case 8:
                // Command 8 never ends by itself. Each update runs findTargetIndex again and, if a
                // unit is found, points targetSide and targetIndex at it and calls tryAttack; with
                // nobody found the unit does nothing.
                switch (kind) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 7: {
                        int foundIndex;
                        if ((foundIndex = findTargetIndex()) != -1) {
                            targetSide = enemySide;
                            targetIndex = foundIndex;
                            tryAttack();
                        }
                        
                        break;
                    }
                        
                    case 2:
                    case 6: {
                        int foundIndex;
                        if ((foundIndex = findTargetIndex()) != -1) {
                            targetSide = enemySide;
                            targetIndex = foundIndex;
                            tryAttack();
                        }
                        
                        break;
                    }
                }
                
                break;
                
            case 9:
                selectAction();
                break;
                
            // Command 10 stops a moving unit by dropping it to state 1. Other states carry on, so
            // an attack animation still runs on into its cooldown.
            case 10:
                switch (state) {
                    case 3:
                        setState(1);
                        break;
                }
                
                break;
        }
        
        // The controller is moved onto the sprite before its own update runs.
        updateController();
        
        if (controller != null) {
            controller.update();
        }
        
        /**
         * Advances the hit animation.
         */
        switch (kind) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
                if (groundHit != null) {
                    // When the hit animation ends, its state is set to 1, which stops drawEffects
                    // from rendering it until setState(9) starts it again.
                    if (groundHit.advance(canvas.attackSprite)) {
                        groundHit.state = 1;
                    }
                }
                
                break;
            case 2:
            case 6:
                if (airHit != null) {
                    if (airHit.advance(canvas.attackIconSprite)) {
                        airHit.state = 1;
                    }
                }
                
                break;
        }
        
        
        // A visible unit writes its box into this slot's row of the shared canvas.unitBoxes table,
        // which moveStep and tryAttack pass to move. A removed unit leaves the coordinates that
        // setState(6) wrote.
        if (isVisible()) {
            canvas.unitBoxes[index][0] = posX;
            canvas.unitBoxes[index][1] = posY;
            canvas.unitBoxes[index][2] = width;
            canvas.unitBoxes[index][3] = height;
        }
        
        // barVisible is set on every update and cleared again by draw when the unit is not shown.
        barVisible = true;
    }
    
    
    /**
     * Assigns a unit target.
     */
    final void assignTarget(int newTargetSide, int newTargetIndex) {
        // The target point is the centre of the chosen unit, read from the side given by
        // canvas.sides[side].opponent at newTargetIndex, as a 1 by 1 area. Example: a 16-pixel
        // unit at (40, 60) gives the target (48, 68).
        targetSide = newTargetSide;
        targetIndex = newTargetIndex;
        targetX = canvas.sides[canvas.sides[side].opponent].units[newTargetIndex].posX + (canvas.sides[canvas.sides[side].opponent].units[newTargetIndex].width >> 1);
        targetY = canvas.sides[canvas.sides[side].opponent].units[newTargetIndex].posY + (canvas.sides[canvas.sides[side].opponent].units[newTargetIndex].width >> 1);
        targetWidth = 1;
        targetHeight = 1;
        
        // Command 5 then runs tryAttack on targetSide and targetIndex each update until that unit
        // is no longer spotted or no longer active.
        setCommand(5);
    }
    
    
    /**
     * Assigns a base target.
     */
    final void setTargetBase(int newTargetSide) {
        targetSide = newTargetSide;
        // The castle target is a 2 by 2 area whose corner sits one pixel left of and above the
        // castle centre. Command 6 then approaches it through tryApproachBase.
        targetX = canvas.sides[newTargetSide].getPosX() + (canvas.sides[newTargetSide].getWidth() >> 1) - 1;
        targetY = canvas.sides[newTargetSide].getPosY() + (canvas.sides[newTargetSide].getHeight() >> 1) - 1;
        targetWidth = 2;
        targetHeight = 2;
        
        setCommand(6);
    }
    
    
    /**
     * Lets the unit decide what to do on its own.
     */
    private void selectAction() {
        // Group 1 units only settle here: a moving unit stops in state 1, and nothing else is
        // started.
        switch (group) {
            
            case 1:
                switch (state) {
                    case 1:
                        return;
                    case 3:
                        setState(1);
                        break;
                }
                
                return;
                
            case 2:
                switch (state) {
                    case 1: {
                        int hitDirection = -1;
                        if (collidesWithTarget(0)) {
                            hitDirection = 0;
                        } else if (collidesWithTarget(1)) {
                            hitDirection = 1;
                        } else if (collidesWithTarget(2)) {
                            hitDirection = 2;
                        } else if (collidesWithTarget(3)) {
                            hitDirection = 3;
                        }
                        
                        if (hitDirection == direction) {
                            attackInDirection(direction);
                            return;
                        }
                        
                        if (hitDirection != -1) {
                            setDirection(hitDirection);
                            return;
                        }
                        
                        // No enemy unit is in reach; checks the target area instead.
                        int reachDirection = -1;
                        // isReachable tests each direction's reach box against the target area,
                        // and the unit fires along the first direction that reaches it or turns
                        // toward it. attackInDirection then hits whatever enemy unit or castle
                        // lies in that box, not the area itself.
                        if (isReachable(0, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 0;
                        } else if (isReachable(1, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 1;
                        } else if (isReachable(2, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 2;
                        } else if (isReachable(3, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 3;
                        }
                        
                        if (reachDirection == direction) {
                            attackInDirection(direction);
                            return;
                        }
                        
                        if (reachDirection != -1) {
                            setDirection(reachDirection);
                            return;
                        }
                        
                        // With neither an enemy nor the target area in reach, the unit stays where
                        // it is.
                        return;
                    }
                        
                    // A group 2 unit that was moving stops, because command 1 does not move it any
                    // further.
                    case 3:
                        setState(1);
                        return;
                        
                    case 10:
                        // Once the cooldown is over, the unit fires again at an enemy ahead or
                        // turns toward one beside; with none left it stands in state 1.
                        if (cooldown == 0) {
                            int hitDirection = -1;
                            if (collidesWithTarget(0)) {
                                hitDirection = 0;
                            } else if (collidesWithTarget(1)) {
                                hitDirection = 1;
                            } else if (collidesWithTarget(2)) {
                                hitDirection = 2;
                            } else if (collidesWithTarget(3)) {
                                hitDirection = 3;
                            }
                            
                            if (hitDirection == direction) {
                                attackInDirection(direction);
                                return;
                            }
                            
                            if (hitDirection != -1) {
                                setDirection(hitDirection);
                                return;
                            }
                            
                            setState(1);
                        }
                        
                        return;
                        
                    // States 2, 4, 5, 6 and 9 wait for the state switch in update to move them on.
                    default:
                        return;
                }
        }
    }
    
    
    /**
     * Moves toward and attacks the target unit.
     * @return true when the target unit can no longer be attacked.
     */
    private boolean tryAttack() {
        // The target is looked up from targetSide and targetIndex on every call, so both must be
        // set before command 5, 7 or 8 runs this. The result is true only when the target is not
        // spotted or not active, and false whatever the unit did.
        Unit target = canvas.sides[targetSide].units[targetIndex];
        if (target.spotted && target.isActive()) {
            switch (kind) {
                
                case 0:
                case 1:
                case 4:
                case 5:
                    // Kinds 0, 1, 4 and 5 only walk toward the target's square while in state 3;
                    // this method never makes them fire.
                    switch (state) {
                        case 3:
                            if (tickWait()) {
                                moveStep(posX, posY, width, height, target.posX, target.posY, target.width, target.width);
                            }
                            
                            break;
                    }
                    
                    break;
                    
                case 2:
                case 3:
                case 6:
                case 7:
                    switch (state) {
                        // In state 1, a group 2 unit looks for the reach box holding the target.
                        // If none holds it, the unit starts moving; if the box is beside, it
                        // turns; if it is ahead, it attacks the target's square.
                        case 1: {
                            int hitDirection = -1;
                            if (collidesWith(0, targetSide, targetIndex)) {
                                hitDirection = 0;
                            } else if (collidesWith(1, targetSide, targetIndex)) {
                                hitDirection = 1;
                            } else if (collidesWith(2, targetSide, targetIndex)) {
                                hitDirection = 2;
                            } else if (collidesWith(3, targetSide, targetIndex)) {
                                hitDirection = 3;
                            }
                            
                            if (hitDirection == -1) {
                                setState(3);
                                break;
                            }
                            
                            if (hitDirection != direction) {
                                setDirection(hitDirection);
                                break;
                            }
                            
                            attack(target.posX, target.posY, target.width, target.width);
                            break;
                        }
                            
                        case 3: {
                            int hitDirection = -1;
                            if (collidesWith(0, targetSide, targetIndex)) {
                                hitDirection = 0;
                            } else if (collidesWith(1, targetSide, targetIndex)) {
                                hitDirection = 1;
                            } else if (collidesWith(2, targetSide, targetIndex)) {
                                hitDirection = 2;
                            } else if (collidesWith(3, targetSide, targetIndex)) {
                                hitDirection = 3;
                            }
                            
                            if (hitDirection == -1) {
                                // Moving toward a unit target calls move directly, aiming at a 2
                                // by 2 area at the target's centre rather than its whole square.
                                // Example: an 8-pixel target at (40, 60) gives the area from (43,
                                // 63) to (44, 64).
                                if (tickWait()) {
                                    
                                    // Steps toward the centre of the target unit.
                                    updateBlocks();
                                    int oldDirection = direction;
                                    move(canvas.unitBoxes, posX, posY, width, width,
                                            target.posX + (target.width >> 1) - 1,
                                            target.posY + (target.width >> 1) - 1, 2, 2, kind);
                                    // A turn made by move restarts the walking sequence for the
                                    // new direction.
                                    if (oldDirection != direction) {
                                        setAnimation(state);
                                    }
                                }
                                
                                break;
                            }
                            
                            // Once the target is in any reach box, the unit stops, and the state 1
                            // branch on the next update turns and fires.
                            setState(1);
                            break;
                        }
                            
                        case 10:
                            // After the cooldown, the unit fires again only if the target still
                            // sits straight ahead; otherwise it returns to state 1 to aim again or
                            // give chase.
                            if (cooldown == 0) {
                                int hitDirection = -1;
                                if (collidesWith(0, targetSide, targetIndex)) {
                                    hitDirection = 0;
                                } else if (collidesWith(1, targetSide, targetIndex)) {
                                    hitDirection = 1;
                                } else if (collidesWith(2, targetSide, targetIndex)) {
                                    hitDirection = 2;
                                } else if (collidesWith(3, targetSide, targetIndex)) {
                                    hitDirection = 3;
                                }
                                
                                if (hitDirection == direction) {
                                    attack(target.posX, target.posY, target.width, target.width);
                                } else {
                                    setState(1);
                                }
                            }
                            
                            break;
                    }
                    
                    break;
            }
            
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Moves toward and attacks the target castle.
     * @return true when the target castle is no longer active.
     */
    private boolean tryApproachBase() {
        // This returns true only once the castle of targetSide is no longer active; every other
        // path returns false after at most one action.
        if (!canvas.sides[targetSide].isActive()) {
            return true;
        }
        
        switch (kind) {
            
            case 0:
            case 1:
            case 4:
            case 5:
                // Kinds 0, 1, 4 and 5 only step toward the castle area, and only while in state 3.
                switch (state) {
                    case 3:
                        if (tickWait()) {
                            moveStep(posX, posY, width, height, targetX, targetY, targetWidth, targetHeight);
                        }
                        
                        break;
                }
                
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                switch (state) {
                    // In state 1, if no reach box touches the area the unit starts moving; if one
                    // beside does, it turns; if the one ahead does, it attacks the enemySide
                    // castle's rectangle.
                    case 1: {
                        int reachDirection = -1;
                        if (isReachable(0, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 0;
                        } else if (isReachable(1, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 1;
                        } else if (isReachable(2, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 2;
                        } else if (isReachable(3, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 3;
                        }
                        
                        if (reachDirection == -1) {
                            setState(3);
                            break;
                        }
                        
                        if (reachDirection != direction) {
                            setDirection(reachDirection);
                            break;
                        }
                        
                        attack(canvas.sides[enemySide].getPosX(), canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(),
                                canvas.sides[enemySide].getHeight());
                        break;
                    }
                        
                    // While moving, the unit takes a paced step only as long as no reach box
                    // touches the area. As soon as one does, it stops so that state 1 can aim.
                    case 3: {
                        int reachDirection = -1;
                        if (isReachable(0, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 0;
                        } else if (isReachable(1, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 1;
                        } else if (isReachable(2, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 2;
                        } else if (isReachable(3, targetX, targetY, targetWidth, targetHeight)) {
                            reachDirection = 3;
                        }
                        
                        if (reachDirection == -1) {
                            if (tickWait()) {
                                moveStep(posX, posY, width, height, targetX, targetY, targetWidth, targetHeight);
                            }
                            
                            break;
                        }
                        
                        setState(1);
                        break;
                    }
                        
                    case 10:
                        // canReachBase tests the enemySide castle in the current direction, not
                        // the target area.
                        if (cooldown == 0) {
                            if (canReachBase(direction)) {
                                attack(canvas.sides[enemySide].getPosX(), canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(),
                                        canvas.sides[enemySide].getHeight());
                            } else {
                                setState(1);
                            }
                        }
                        
                        break;
                }
                
                break;
        }
        
        return false;
    }
    
    
    /**
     * Finds a target: the unit in front if there is one, else a unit beside,
     * else the closest unit.
     * @return -1 if no target is found.
     */
    private int findTargetIndex() {
        // One pass makes three picks. A spotted, active candidate in the reach box ahead ends the
        // loop at once. The last candidate found in a side box is kept in sideHit. The candidate
        // nearest by Manhattan distance is kept in nearest, with earlier ones winning ties.
        int sideHit = -1;
        boolean facing = false;
        int nearest = -1;
        int best = 0;
        int count;
        // An empty activeUnits list returns -1 straight away, and so does a list in which no
        // candidate is both spotted and active.
        if ((count = canvas.sides[side].activeUnits.size()) != 0) {
            for (int n = 0; n < count; n++) {
                Unit unit = (Unit) canvas.sides[side].activeUnits.elementAt(n);
                if (unit.spotted && unit.isActive()) {
                    int hitDirection = -1;
                    if (collidesWith(0, enemySide, unit.unitIndex)) {
                        hitDirection = 0;
                    } else if (collidesWith(1, enemySide, unit.unitIndex)) {
                        hitDirection = 1;
                    } else if (collidesWith(2, enemySide, unit.unitIndex)) {
                        hitDirection = 2;
                    } else if (collidesWith(3, enemySide, unit.unitIndex)) {
                        hitDirection = 3;
                    }
                    
                    if (hitDirection == direction) {
                        facing = true;
                        nearest = unit.unitIndex;
                        break;
                    }
                    
                    if (hitDirection != -1) {
                        sideHit = unit.unitIndex;
                    }
                    
                    if (nearest == -1) {
                        nearest = unit.unitIndex;
                        best = Math.abs(unit.posX - posX) + Math.abs(unit.posY - posY);
                    } else {
                        int distance;
                        if ((distance = Math.abs(unit.posX - posX) + Math.abs(unit.posY - posY)) < best) {
                            best = distance;
                            nearest = unit.unitIndex;
                        }
                    }
                }
            }
            
            // Priority is ahead, then beside, then nearest. Example: candidate A at distance 40 in
            // a side box and candidate B at distance 25 out of reach give nearest B and sideHit A,
            // so A is returned.
            if (!facing && nearest != -1 && sideHit != -1) {
                nearest = sideHit;
            }
            return nearest;
        }
        
        return nearest;
    }
    
    
    /**
     * Updates the wait counter that paces the unit steps.
     * @return true when the unit may step.
     */
    private boolean tickWait() {
        // Example: with waitTime 2 the first call returns true, the next two return false, and the
        // fourth returns true again, so the unit steps once every three calls. With waitTime 0 it
        // steps on every call.
        if (waitCounter > 0) {
            waitCounter--;
            return false;
        }
        
        waitCounter = waitTime;
        return true;
    }
    
    
    /**
     * Updates the sprite with the current kind, state, direction and position.
     */
    private void updateSprite() {
        // The sprite is centred on the unit square at posX + width / 2 and posY + width / 2, using
        // width for both axes.
        canvas.numberedSprites[spriteIndex].setAnimation(getFrameIndex(kind, state, direction));
        
        // Keep the current frame in the sequence.
        canvas.numberedSprites[spriteIndex].setFrame(frame);
        canvas.numberedSprites[spriteIndex].setPosition(posX + (width >> 1), posY + (width >> 1));
    }
    
    
    /**
     * Restarts the sprite animation for the given state.
     */
    private void setAnimation(int animationState) {
        // Setting frame to 0 matters because update pushes the stored frame back into the sprite,
        // and without it the new sequence would start at the old frame number. A kind outside 0 to
        // 7 keeps its frame field, but the sprite is still set to frame 0.
        switch (kind) {
            case 0:
            case 1:
            case 4:
            case 5:
                canvas.numberedSprites[spriteIndex].setAnimation(getFrameIndex(kind, animationState, direction));
                frame = 0;
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                canvas.numberedSprites[spriteIndex].setAnimation(getFrameIndex(kind, animationState, direction));
                frame = 0;
                break;
        }
        
        canvas.numberedSprites[spriteIndex].setFrame(0);
    }
    
    
    /**
     * Returns the sequence index based on kind, state, and direction.
     */
    private static int getFrameIndex(int unitKind, int unitState, int unitDirection) {
        // Kinds 0, 1, 4 and 5 use sequences 0 to 3 for states 2, 3 and 9, and 16 to 19 for states
        // 1, 4 and 5, one per direction. Kinds 2, 3, 6 and 7 use 3 times the direction plus 0 for
        // standing, 1 for walking or spawning and 2 for attacking, 12 for dying and 13 to 16 for
        // the cooldown. Example: kind 3, state 9, direction 2 gives 8. Any unlisted case, such as
        // state 10 for kind 0, gives 0.
        int sequence = 0;
        switch (unitKind) {
            
            case 0:
            case 1:
            case 4:
            case 5:
                switch (unitState) {
                    case 1:
                    case 4:
                    case 5:
                        switch (unitDirection) {
                            case 0:
                                sequence = 16;
                                break;
                            case 1:
                                sequence = 17;
                                break;
                            case 2:
                                sequence = 18;
                                break;
                            case 3:
                                sequence = 19;
                                break;
                        }
                        
                        break;
                        
                    case 2:
                    case 3:
                    case 9:
                        switch (unitDirection) {
                            case 0:
                                sequence = 0;
                                break;
                            case 1:
                                sequence = 1;
                                break;
                            case 2:
                                sequence = 2;
                                break;
                            case 3:
                                sequence = 3;
                                break;
                        }
                        
                        break;
                }
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                switch (unitState) {
                    case 1:
                        switch (unitDirection) {
                            case 0:
                                sequence = 0;
                                break;
                            case 1:
                                sequence = 3;
                                break;
                            case 2:
                                sequence = 6;
                                break;
                            case 3:
                                sequence = 9;
                                break;
                        }
                        
                        break;
                        
                    case 2:
                    case 3:
                        switch (unitDirection) {
                            case 0:
                                sequence = 1;
                                break;
                            case 1:
                                sequence = 4;
                                break;
                            case 2:
                                sequence = 7;
                                break;
                            case 3:
                                sequence = 10;
                                break;
                        }
                        
                        break;
                        
                    case 5:
                        sequence = 12;
                        break;
                        
                    case 9:
                        switch (unitDirection) {
                            case 0:
                                sequence = 2;
                                break;
                            case 1:
                                sequence = 5;
                                break;
                            case 2:
                                sequence = 8;
                                break;
                            case 3:
                                sequence = 11;
                                break;
                        }
                        
                        break;
                        
                    case 10:
                        switch (unitDirection) {
                            case 0:
                                sequence = 13;
                                break;
                            case 1:
                                sequence = 14;
                                break;
                            case 2:
                                sequence = 15;
                                break;
                            case 3:
                                sequence = 16;
                                break;
                        }
                        
                        break;
                }
                break;
        }
        
        return sequence;
    }
    
    
    /**
     * Moves the controller of a movable unit to the sprite position.
     */
    private void updateController() {
        // This runs only for kinds with a controller. The sprite is moved to the unit centre
        // first, so getPixelX(0) and getPixelY(0) read the current position.
        if (controller != null && hasController(kind)) {
            updateSprite();
            UnitController.setOffsetX(controller, canvas.numberedSprites[spriteIndex].getPixelX(0));
            UnitController.setOffsetY(controller, canvas.numberedSprites[spriteIndex].getPixelY(0));
        }
    }
    
    
    /**
     * Returns a per-kind table value (55, 33, 22 or 11).
     */
    static int getWaitTime(int unitKind) {
        // Each table below reuses its parameter as the result, so a kind it does not list comes
        // back as its own number. Here the pairs 0/4, 1/5, 2/3 and 6/7 get 55, 33, 22 and 11.
        switch (unitKind) {
            
            case 0:
            case 4:
                unitKind = 55;
                break;
                
            case 1:
            case 5:
                unitKind = 33;
                break;
                
            case 2:
            case 3:
                unitKind = 22;
                break;
                
            case 6:
            case 7:
                unitKind = 11;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the cost of a kind.
     */
    static int getCost(int unitKind) {
        // Kinds 0 and 4 cost 1000 and kinds 1 and 5 cost 500. The four 8-pixel kinds cost between
        // 25 (kind 2) and 15 (kind 7).
        switch (unitKind) {
            
            case 0:
                unitKind = 1000;
                break;
                
            case 1:
                unitKind = 500;
                break;
                
            case 2:
                unitKind = 25;
                break;
                
            case 3:
                unitKind = 20;
                break;
                
            case 4:
                unitKind = 1000;
                break;
                
            case 5:
                unitKind = 500;
                break;
                
            case 6:
                unitKind = 20;
                break;
                
            case 7:
                unitKind = 15;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the number of updates a kind waits between steps.
     */
    private static int getStepWait(int unitKind) {
        // The value becomes waitTime for tickWait: 2 makes kinds 0 and 4 step on every third call,
        // 0 lets kinds 1 and 5 step on every call, and 1 makes the rest step on every second call.
        switch (unitKind) {
            
            case 0:
            case 4:
                unitKind = 2;
                break;
                
            case 1:
            case 5:
                unitKind = 0;
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                unitKind = 1;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the maximum hit points of a kind.
     */
    private static int getMaxHitPoints(int unitKind) {
        // Every kind starts with 1000 hit points except kind 1 with 500 and kind 5 with 400. The
        // value must not be 0, because barWidth divides by it.
        switch (unitKind) {
            
            case 0:
            case 4:
                unitKind = 1000;
                break;
                
            case 1:
                unitKind = 500;
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                unitKind = 1000;
                break;
                
            case 5:
                unitKind = 400;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the pixel size of a kind.
     */
    private static int getSize(int unitKind) {
        // Kinds 0, 1, 4 and 5 are 16 pixels square and the rest are 8. reset and setState(2) copy
        // the value into both width and height.
        switch (unitKind) {
            
            case 0:
            case 1:
                unitKind = 16;
                break;
                
            case 2:
            case 3:
                unitKind = 8;
                break;
                
            case 4:
            case 5:
                unitKind = 16;
                break;
                
            case 6:
            case 7:
                unitKind = 8;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the side of the square, centred on a unit of the given kind, that the unit sees.
     */
    static int getSightSize(int unitKind) {
        // Kinds 1 and 5 see a 200-pixel square and every other listed kind a 50-pixel one; getLeft
        // and getTop centre that square on the unit.
        switch (unitKind) {
            
            case 0:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                unitKind = 50;
                break;
                
            case 1:
            case 5:
                unitKind = 200;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns how far a unit of the given kind reaches.
     */
    static int getReach(int unitKind) {
        // The reach is how far a directional reach box extends past the unit's edge, as used by
        // the getLeftEdge, getTopEdge, getWidthOf and getHeightOf functions and by the bound
        // functions. Example: kind 6 reaches 35 pixels and kind 0 reaches 150.
        switch (unitKind) {
            
            case 0:
            case 4:
                unitKind = 150;
                break;
                
            case 1:
                unitKind = 70;
                break;
                
            case 2:
                unitKind = 30;
                break;
                
            case 3:
            case 7:
                unitKind = 30;
                break;
                
            case 5:
                unitKind = 60;
                break;
                
            case 6:
                unitKind = 35;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the cooldown a unit of the given kind gets after an attack.
     */
    static int getCooldown(int unitKind) {
        // This is how many updates a unit spends in state 10 before it may act again: 1 for kinds
        // 2 and 5, and up to 30 for kinds 3 and 7.
        switch (unitKind) {
            
            case 0:
            case 4:
                unitKind = 25;
                break;
                
            case 1:
                unitKind = 20;
                break;
                
            case 2:
                unitKind = 1;
                break;
                
            case 3:
            case 7:
                unitKind = 30;
                break;
                
            case 5:
                unitKind = 1;
                break;
                
            case 6:
                unitKind = 3;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the updates a turret waits between two turn steps (6 or 3).
     */
    static int getTurnDelay(int unitKind) {
        // Only kinds 0 and 4 (6 updates) and kinds 1 and 5 (3 updates) are listed; any other kind
        // comes back as its own number.
        switch (unitKind) {
            
            case 0:
            case 4:
                unitKind = 6;
                break;
                
            case 1:
            case 5:
                unitKind = 3;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the damage a kind deals to a unit of the given team, or to a castle when the team is 3.
     */
    static int getDamage(int unitKind, int targetTeam) {
        // The target team picks the column: 1 and 2 are unit teams from getTeam, and attack passes
        // 3 for a castle. Example: kind 3 deals 180 to a team 1 unit, so a 1000-point unit is
        // destroyed by the sixth hit, since five hits leave 100. A team outside 1 to 3 leaves the
        // kind number as the result.
        switch (unitKind) {
            
            case 0:
            case 4:
                if (targetTeam == 1) {
                    unitKind = 200;
                } else if (targetTeam == 2) {
                    unitKind = 200;
                } else if (targetTeam == 3) {
                    unitKind = 50;
                }
                
                break;
                
            case 1:
                if (targetTeam == 1) {
                    unitKind = 100;
                } else if (targetTeam == 2) {
                    unitKind = 100;
                } else if (targetTeam == 3) {
                    unitKind = 20;
                }
                
                break;
                
            case 2:
                if (targetTeam == 1) {
                    unitKind = 1;
                } else if (targetTeam == 2) {
                    unitKind = 60;
                } else if (targetTeam == 3) {
                    unitKind = 30;
                }
                
                break;
                
            case 3:
                if (targetTeam == 1) {
                    unitKind = 180;
                } else if (targetTeam == 2) {
                    unitKind = 100;
                } else if (targetTeam == 3) {
                    unitKind = 40;
                }
                
                break;
                
            case 5:
                if (targetTeam == 1) {
                    unitKind = 30;
                } else if (targetTeam == 2) {
                    unitKind = 60;
                } else if (targetTeam == 3) {
                    unitKind = 20;
                }
                
                break;
                
            case 6:
                if (targetTeam == 1) {
                    unitKind = 1;
                } else if (targetTeam == 2) {
                    unitKind = 60;
                } else if (targetTeam == 3) {
                    unitKind = 20;
                }
                
                break;
                
            case 7:
                if (targetTeam == 1) {
                    unitKind = 200;
                } else if (targetTeam == 2) {
                    unitKind = 80;
                } else if (targetTeam == 3) {
                    unitKind = 40;
                }
                
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the hit radius of a kind; 1 means a single point is hit.
     */
    static int getHitRadius(int unitKind) {
        // attack treats 1 as a single impact pixel. A larger value makes a square with sides of 2
        // times the radius around the impact; for example, kind 0 gets a 20 by 20 box starting 10
        // pixels up and to the left of the impact.
        switch (unitKind) {
            
            case 0:
            case 4:
                unitKind = 10;
                break;
                
            case 1:
                unitKind = 6;
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                unitKind = 1;
                break;
                
            case 5:
                unitKind = 4;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the behaviour group of a kind.
     */
    private static int getGroup(int unitKind) {
        // The group decides behaviour. A group 1 unit explodes when destroyed, and selectAction
        // only stops it; a group 2 unit aims and fires through the reach boxes.
        switch (unitKind) {
            
            case 0:
            case 1:
            case 4:
            case 5:
                unitKind = 1;
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                unitKind = 2;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the team of a kind.
     */
    private static int getTeam(int unitKind) {
        // The team decides which damage column a unit takes in getDamage, and which units kinds 2
        // and 6 may pick under command 7. It maps the kinds exactly as getGroup does.
        switch (unitKind) {
            
            case 0:
            case 1:
            case 4:
            case 5:
                unitKind = 1;
                break;
                
            case 2:
            case 3:
            case 6:
            case 7:
                unitKind = 2;
                break;
                
        }
        return unitKind;
    }
    
    
    /**
     * Returns the left position of the area centred on the unit.
     */
    final int getLeft() {
        // The shift binds more loosely than the minus, so this is posX minus (sight - width) / 2.
        // Example: kind 1 with width 16 and sight 200 gives posX - 92.
        return posX - (getSightSize(kind) - width >> 1);
    }
    
    
    /**
     * Returns the top position of the area centred on the unit.
     */
    final int getTop() {
        // This is the same centring as getLeft, applied on the vertical axis.
        return posY - (getSightSize(kind) - width >> 1);
    }
    
    
    /**
     * Returns the left position of the reach.
     */
    final int getLeftBound() {
        // The reach extends reach pixels to the left of posX; getLeftEdge uses this for direction
        // 2.
        return posX - getReach(kind);
    }
    
    
    /**
     * Returns the top position of the reach.
     */
    final int getTopBound() {
        // getTopEdge uses this for direction 0, the box above the unit.
        return posY - getReach(kind);
    }
    
    
    /**
     * Returns the full width of the reach.
     */
    final int getFullWidth() {
        // The reach spans both sides plus the unit itself. Example: kind 0 reaches 150 and has
        // width 16, so the full width is 316.
        return (getReach(kind) << 1) + width;
    }
    
    
    /**
     * Returns the x-position of the unit.
     */
    final int getX() {
        return posX;
    }
    
    
    /**
     * Returns the y-position of the unit.
     */
    final int getY() {
        return posY;
    }
    
    
    /**
     * Returns pixel width of the unit.
     */
    final int getWidth() {
        return width;
    }
    
    
    /**
     * Returns the random offset of an attack impact.
     */
    static int getImpactOffset(int unitState, int group) {
        // Group 2 units always use the long spread, and group 1 units use it only when attacking
        // from state 1; otherwise the short spread applies. attack calls this before setState(9),
        // so the state is the one the unit attacked from.
        int offset;
        if (group == 2) {
            offset = Util.getLongSpread();
        } else if (unitState == 1) {
            offset = Util.getLongSpread();
        } else {
            offset = Util.getShortSpread();
        }
        return offset;
    }
    
    /**
     * Marks with 0 the slots of visible units that do not overlap this unit, all others with 1.
     */
    private void updateBlocks() {
        // The flag slots list side 0's playerUnitCount units first, then side 1's units. The own
        // slot and overlapping units stay blocked (1), so the mover cannot path through itself or
        // through units it already touches.
        int total = canvas.playerUnitCount + canvas.opponentUnitCount;
        // secondIndex walks side 1's units array in step with the slots from playerUnitCount
        // upward, so side 1 needs at least opponentUnitCount units.
        int secondIndex = 0;
        for (int slot = 0; slot < canvas.playerUnitCount; slot++) {
            // slot != index compares the combined slot number with this unit's own slot number.
            if (slot != index && canvas.sides[0].units[slot].isVisible()
                    && !Util.intersects(posX, posY, width, height, canvas.sides[0].units[slot].posX, canvas.sides[0].units[slot].posY,
                            canvas.sides[0].units[slot].width, canvas.sides[0].units[slot].height)) {
                moverStates[slot] = 0;
            } else {
                moverStates[slot] = 1;
            }
        }
        
        for (int slot = canvas.playerUnitCount; slot < total; slot++) {
            if (slot != index && canvas.sides[1].units[secondIndex].isVisible()
                    && !Util.intersects(posX, posY, width, height, canvas.sides[1].units[secondIndex].posX, canvas.sides[1].units[secondIndex].posY,
                            canvas.sides[1].units[secondIndex].width, canvas.sides[1].units[secondIndex].height)) {
                moverStates[slot] = 0;
            } else {
                moverStates[slot] = 1;
            }
            secondIndex++;
        }
    }
    
    
    /**
     * Advances the tile movement and turns the tiles 35, 36 and 37 under the unit into 49, 50 and 51.
     * @return whether the mover reached its goal.
     */
    private boolean moveStep(int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight) {
        // The blocking flags are refreshed from the current positions right before move, and the
        // old direction is saved so a turn can be detected.
        updateBlocks();
        int oldDirection = direction;
        boolean moved = move(canvas.unitBoxes, fromX, fromY, fromWidth, fromHeight, toX, toY, toWidth, toHeight, kind);
        TileMap mapData = canvas.tileMap;
        
        // The plus binds more tightly than the shift, so right is (posX + width) / 16, with tiles
        // 16 pixels wide. Example: posX 30 and width 8 give columns 1 to 2.
        int right = posX + width >> 4;
        int bottom = posY + width >> 4;
        int left = posX >> 4;
        int top = posY >> 4;
        // The indices are clamped to the size of the dirty grid before tileIds is indexed, so a
        // unit at the map's edge stays within the array.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > mapData.dirty[0].length - 1) {
            right = mapData.dirty[0].length - 1;
        }
        if (bottom > mapData.dirty.length - 1) {
            bottom = mapData.dirty.length - 1;
        }
        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                // Each tile with id 35, 36 or 37 under the unit is rewritten to 49, 50 or 51.
                // Other ids are left alone, so a later pass over the same tiles changes nothing.
                switch (mapData.tileIds[row][column]) {
                    case 35:
                        mapData.tileIds[row][column] = 49;
                        break;
                    case 36:
                        mapData.tileIds[row][column] = 50;
                        break;
                    case 37:
                        mapData.tileIds[row][column] = 51;
                        break;
                }
            }
            
        }
        
        // A turn made by move restarts the current state's sequence for the new direction.
        if (oldDirection != direction) {
            setAnimation(state);
        }
        return moved;
    }
    
    
    /**
     * Takes damage. A destroyed unit explodes or starts dying.
     */
    private void takeDamage(int amount) {
        // hitPoints may go below zero here; the death branch relies on setState(5) to set it back
        // to 0.
        hitPoints -= amount;
        
        if (hitPoints <= 0) {
            // This first setState(5) runs for every destroyed unit and resets delay, bar and
            // controller. Units of group 1 are then moved on to the explosion state 4; the rest set
            // state 5 a second time.
            setState(5);
            
            switch (group) {
                case 1:
                    setState(4);
                    break;
                    
                default:
                    setState(5);
                    break;
            }
            
            // Counts the units side 0 loses, the losses that the rank screen shows.
            if (side == 0 && canvas.losses < 999999999) {
                // The losses counter stops growing at 999999999.
                canvas.losses++;
                return;
            }
        } else {
            // Example: a kind 5 unit with 400 hit points that is left with 150 gets barWidth 150 *
            // 16 / 400 = 6.
            barWidth = hitPoints * 16 / maxHitPoints;
        }
    }
    
    
    /**
     * Sets the hit points, clamped to the maximum.
     */
    private void setHitPoints(int value) {
        // Clamps into 0..maxHitPoints; maxHitPoints must be set before this call, and must be
        // non-zero, for the bar division.
        hitPoints = value;
        if (hitPoints > maxHitPoints) {
            hitPoints = maxHitPoints;
        } else if (hitPoints < 0) {
            hitPoints = 0;
        }
        
        barWidth = hitPoints * 16 / maxHitPoints;
    }
    
    
    /**
     * Attacks the closest enemy unit or the enemy castle in reach in the given direction.
     */
    private void attackInDirection(int attackDirection) {
        // The box is the reach box for attackDirection. Unlike collidesWithTarget, any active
        // enemy unit in it counts, whether or not it is spotted.
        int boxX = getLeftEdge(attackDirection);
        int boxY = getTopEdge(attackDirection);
        int boxWidth = getWidthOf(attackDirection);
        int boxHeight = getHeightOf(attackDirection);
        
        int nearest = -1;
        int best = 0;
        int distance = 0;
        
        for (int n = 0; n < canvas.sides[enemySide].units.length; n++) {
            Unit unit = canvas.sides[enemySide].units[n];
            if (unit.isActive() && Util.intersects(boxX, boxY, boxWidth, boxHeight, unit.posX, unit.posY, unit.width, unit.width)) {
                if (nearest == -1) {
                    nearest = n;
                    // The distance is signed so that a smaller value means nearer the attacker.
                    // Example facing up with reach 30 from posY 100: boxY is 70; an 8-pixel unit
                    // at posY 90 scores 70 - 8 - 90 = -28 and one at posY 75 scores -13, so the
                    // unit at 90, which is nearer, wins.
                    switch (attackDirection) {
                        case 0:
                            best = boxY - unit.width - unit.posY;
                            break;
                        case 1:
                            best = unit.posY - boxY;
                            break;
                        case 2:
                            best = boxX - unit.width - unit.posX;
                            break;
                        case 3:
                            best = unit.posX - boxX;
                            break;
                    }
                } else {
                    switch (attackDirection) {
                        case 0:
                            distance = boxY - unit.width - unit.posY;
                            break;
                        case 1:
                            distance = unit.posY - boxY;
                            break;
                        case 2:
                            distance = boxX - unit.width - unit.posX;
                            break;
                        case 3:
                            distance = unit.posX - boxX;
                            break;
                    }
                    
                    // Ties keep the unit that comes earlier in array order.
                    if (distance < best) {
                        best = distance;
                        nearest = n;
                    }
                }
            }
        }
        
        // The castle counts only while it is active and overlaps the box. If no unit is in the
        // box, it is attacked at once.
        if (canvas.sides[enemySide].isActive() && Util.intersects(boxX, boxY, boxWidth, boxHeight, canvas.sides[enemySide].getPosX(),
                canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(), canvas.sides[enemySide].getHeight())) {
            if (nearest == -1) {
                attack(canvas.sides[enemySide].getPosX(), canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(),
                        canvas.sides[enemySide].getHeight());
                return;
            }
            
            switch (attackDirection) {
                case 0:
                    distance = boxY - canvas.sides[enemySide].getWidth() - canvas.sides[enemySide].getPosY();
                    break;
                case 1:
                    distance = canvas.sides[enemySide].getPosY() - boxY;
                    break;
                case 2:
                    distance = boxX - canvas.sides[enemySide].getWidth() - canvas.sides[enemySide].getPosX();
                    break;
                case 3:
                    distance = canvas.sides[enemySide].getPosX() - boxX;
                    break;
            }
            
            // Attacks the castle when it is closer than the closest unit.
            if (distance < best) {
                attack(canvas.sides[enemySide].getPosX(), canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(),
                        canvas.sides[enemySide].getHeight());
                return;
            }
            
            // When the castle and the nearest unit are equally close, the unit is the one
            // attacked.
            attack(canvas.sides[enemySide].units[nearest].posX, canvas.sides[enemySide].units[nearest].posY, canvas.sides[enemySide].units[nearest].width,
                    canvas.sides[enemySide].units[nearest].width);
            return;
        }
        
        // If nothing is in the box, there is no attack and no change of state.
        if (nearest != -1) {
            attack(canvas.sides[enemySide].units[nearest].posX, canvas.sides[enemySide].units[nearest].posY, canvas.sides[enemySide].units[nearest].width,
                    canvas.sides[enemySide].units[nearest].width);
        }
    }
    
    
    /**
     * Hits the given area with a randomly offset impact, damaging enemy units or the enemy castle.
     */
    private void attack(int areaX, int areaY, int areaWidth, int areaHeight) {
        // The impact starts at the area's centre and is pushed on each axis by getImpactOffset,
        // with the sign chosen by a random bit. It is then clamped to 0 to pixelWidth and 0 to
        // pixelHeight of the map.
        impactX = areaX + (areaWidth >> 1);
        impactY = areaY + (areaHeight >> 1);
        if (Util.randomBit() == 0) {
            impactX += getImpactOffset(state, group);
        } else {
            impactX -= getImpactOffset(state, group);
        }
        
        if (impactX < 0) {
            impactX = 0;
        }
        if (impactX > canvas.tileMap.pixelWidth) {
            impactX = canvas.tileMap.pixelWidth;
        }
        
        if (Util.randomBit() == 0) {
            impactY += getImpactOffset(state, group);
        } else {
            impactY -= getImpactOffset(state, group);
        }
        
        if (impactY < 0) {
            impactY = 0;
        }
        if (impactY > canvas.tileMap.pixelHeight) {
            impactY = canvas.tileMap.pixelHeight;
        }
        
        boolean hit = false;
        
        // A radius of 1 means point damage: only the first active enemy unit in array order whose
        // square contains the impact pixel is hurt, with the damage for its team.
        if (getHitRadius(kind) == 1) {
            
            // Hits the first unit under the impact point.
            int pointX = impactX;
            int pointY = impactY;
            for (int n = 0; n < canvas.sides[enemySide].units.length; n++) {
                if (canvas.sides[enemySide].units[n].isActive() && Util.intersects(pointX, pointY, 1, 1, canvas.sides[enemySide].units[n].posX,
                        canvas.sides[enemySide].units[n].posY, canvas.sides[enemySide].units[n].width, canvas.sides[enemySide].units[n].width)) {
                    canvas.sides[enemySide].units[n].takeDamage(getDamage(kind, canvas.sides[enemySide].units[n].team));
                    hit = true;
                    break;
                }
            }
            
            /**
             * Only hits the castle if no unit was hit.
             */
            if (!hit && canvas.sides[enemySide].isActive() && Util.intersects(pointX - 1, pointY - 1, 2, 2, canvas.sides[enemySide].getPosX(),
                    canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(), canvas.sides[enemySide].getHeight())) {
                // The castle takes this kind's team 3 damage, and its hit test is a 2 by 2 box
                // around the impact.
                canvas.sides[enemySide].takeDamage(getDamage(kind, 3));
            }
        } else {
            
            // Hits every team 2 unit in the area, but at most one other unit.
            int boxX = impactX - getHitRadius(kind);
            int boxY = impactY - getHitRadius(kind);
            int boxSize = getHitRadius(kind) << 1;
            // hit is set only by a unit outside team 2. Team 2 units inside the box therefore
            // never keep the castle from being checked, and only the first other unit in array
            // order is damaged.
            for (int n = 0; n < canvas.sides[enemySide].units.length; n++) {
                if (canvas.sides[enemySide].units[n].team != 2) {
                    if (!hit && canvas.sides[enemySide].units[n].isActive() && Util.intersects(boxX, boxY, boxSize, boxSize,
                            canvas.sides[enemySide].units[n].posX, canvas.sides[enemySide].units[n].posY, canvas.sides[enemySide].units[n].width,
                            canvas.sides[enemySide].units[n].width)) {
                        canvas.sides[enemySide].units[n].takeDamage(getDamage(kind, canvas.sides[enemySide].units[n].team));
                        hit = true;
                    }
                } else {
                    if (canvas.sides[enemySide].units[n].isActive() && Util.intersects(boxX, boxY, boxSize, boxSize,
                            canvas.sides[enemySide].units[n].posX, canvas.sides[enemySide].units[n].posY, canvas.sides[enemySide].units[n].width,
                            canvas.sides[enemySide].units[n].width)) {
                        canvas.sides[enemySide].units[n].takeDamage(getDamage(kind, canvas.sides[enemySide].units[n].team));
                    }
                }
            }
            
            /**
             * Only hits the castle if no unit was hit.
             */
            if (!hit && canvas.sides[enemySide].isActive() && Util.intersects(impactX - 1, impactY - 1, 2, 2, canvas.sides[enemySide].getPosX(),
                    canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(), canvas.sides[enemySide].getHeight())) {
                canvas.sides[enemySide].takeDamage(getDamage(kind, 3));
            }
        }
        
        // Every call ends in state 9, hit or miss, which starts the attack animation and the hit
        // effect at impactX and impactY. The state switch in update then moves the unit on to the
        // cooldown.
        setState(9);
    }
    
    
    /**
     * Returns true if the unit is in a state in which it takes part in the battle.
     */
    final boolean isActive() {
        // Only states 1, 3, 9 and 10 count. Spawning, exploding, dying and removed units are
        // skipped by the target searches and by the damage loops in attack.
        if ((state != 1) && (state != 3) && (state != 9) && (state != 10)) {
            return false;
        }
        return true;
    }
    
    
    /** Returns true unless the unit is removed. */
    final boolean isVisible() {
        if (state == 6) {
            return false;
        }
        return true;
    }
    
    
    /** Returns whether the unit gives itself away, so it is drawn even on the other side. */
    final boolean isExposed() {
        // Without a controller, a unit gives itself away while attacking, cooling down or
        // exploding. With a controller, only the controller's state 3 exposes it.
        if (controller == null) {
            if ((state != 9) && (state != 10) && (state != 4)) {
                return false;
            }
            return true;
        }
        
        if (UnitController.getState(controller) == 3) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Returns if the reach in the given direction overlaps the given unit.
     */
    private boolean collidesWith(int reachDirection, int unitSide, int unitIndex) {
        // The other unit's width is used for both sides of its box.
        return Util.intersects(getLeftEdge(reachDirection), getTopEdge(reachDirection), getWidthOf(reachDirection), getHeightOf(reachDirection),
                canvas.sides[unitSide].units[unitIndex].posX, canvas.sides[unitSide].units[unitIndex].posY,
                canvas.sides[unitSide].units[unitIndex].width,
                canvas.sides[unitSide].units[unitIndex].width);
    }
    
    
    /**
     * Returns if the reach in the given direction overlaps any available enemy unit.
     */
    private boolean collidesWithTarget(int reachDirection) {
        // The loop stops at the first spotted, active enemy unit in the box; it does not report
        // which unit matched or how many did.
        boolean found = false;
        int boxX = getLeftEdge(reachDirection);
        int boxY = getTopEdge(reachDirection);
        int boxWidth = getWidthOf(reachDirection);
        int boxHeight = getHeightOf(reachDirection);
        for (int n = 0; n < canvas.sides[enemySide].units.length; n++) {
            Unit unit = canvas.sides[enemySide].units[n];
            if (unit.spotted && unit.isActive()
                    && Util.intersects(boxX, boxY, boxWidth, boxHeight, unit.posX, unit.posY, unit.width, unit.width)) {
                found = true;
                break;
            }
        }
        
        return found;
    }
    
    
    /**
     * Returns if the reach in the given direction overlaps the active enemy castle.
     */
    private boolean canReachBase(int reachDirection) {
        // The && stops early, so an inactive castle is never tested for overlap.
        return canvas.sides[enemySide].isActive()
                && Util.intersects(getLeftEdge(reachDirection), getTopEdge(reachDirection), getWidthOf(reachDirection), getHeightOf(reachDirection),
                canvas.sides[enemySide].getPosX(), canvas.sides[enemySide].getPosY(), canvas.sides[enemySide].getWidth(), canvas.sides[enemySide].getHeight());
    }
    
    
    /**
     * Returns if the reach in the given direction overlaps the given area.
     */
    private boolean isReachable(int reachDirection, int areaX, int areaY, int areaWidth, int areaHeight) {
        boolean found = false;
        if (Util.intersects(getLeftEdge(reachDirection), getTopEdge(reachDirection), getWidthOf(reachDirection), getHeightOf(reachDirection),
                areaX, areaY, areaWidth, areaHeight)) {
            found = true;
        }
        return found;
    }
    
    
    /**
     * Returns the left edge of the reach in the given direction.
     */
    private int getLeftEdge(int reachDirection) {
        // The reach box for each direction, as x, y, width, height: 0 is (posX, posY - reach,
        // width, reach), 1 is (posX, posY + width, width, reach), 2 is (posX - reach, posY, reach,
        // width) and 3 is (posX + width, posY, reach, width). Example: kind 3 (reach 30, width 8)
        // at (100, 100) facing 3 gives (108, 100, 30, 8). A direction outside 0 to 3 gives an edge
        // of -111.
        int edge = -111;
        switch (reachDirection) {
            
            case 0:
            case 1:
                edge = posX;
                break;
                
            case 2:
                // Direction 2 reaches left: the box runs from posX - reach up to the unit's left
                // edge.
                edge = getLeftBound();
                break;
                
            case 3:
                edge = posX + width;
                break;
                
        }
        return edge;
    }
    
    
    /**
     * Returns the top edge of the reach in the given direction.
     */
    private int getTopEdge(int reachDirection) {
        // Direction 1 starts just below the unit at posY + width, with width used as the unit's
        // height.
        int edge = -111;
        switch (reachDirection) {
            
            case 0:
                edge = getTopBound();
                break;
                
            case 1:
                edge = posY + width;
                break;
                
            case 2:
            case 3:
                edge = posY;
                break;
                
        }
        return edge;
    }
    
    
    /**
     * Returns the width of the reach in the given direction.
     */
    private int getWidthOf(int reachDirection) {
        // Vertical boxes are as wide as the unit and horizontal ones as wide as the reach; a
        // direction outside 0 to 3 gives size 0.
        int size = 0;
        switch (reachDirection) {
            
            case 0:
            case 1:
                size = width;
                break;
                
            case 2:
            case 3:
                size = getReach(kind);
                break;
                
        }
        return size;
    }
    
    
    /**
     * Returns the height of the reach in the given direction.
     */
    private int getHeightOf(int reachDirection) {
        // This mirrors getWidthOf: vertical boxes are reach pixels tall and horizontal ones are as
        // tall as the unit.
        int size = 0;
        switch (reachDirection) {
            
            case 0:
            case 1:
                size = getReach(kind);
                break;
                
            case 2:
            case 3:
                size = width;
                break;
                
        }
        return size;
    }
    
    
    /**
     * Returns if units of the given kind have a controller.
     */
    private static boolean hasController(int unitKind) {
        // The group 1 kinds 0, 1, 4 and 5 are the ones that get a UnitController; drawOverlay,
        // updateController, reset and setState rely on this test.
        boolean movable = false;
        switch (unitKind) {
            
            case 0:
            case 1:
            case 4:
            case 5:
                movable = true;
                break;
                
        }
        return movable;
    }
    
    /**
     * Sets the unit command.
     */
    final void setCommand(int newCommand) {
        // Any new command clears the mover's detour flag so that pathing toward the old goal is
        // not carried over.
        detouring = false;
        command = newCommand;
    }
    
    
    /**
     * Reapplies the settings of the current kind.
     */
    final void reset() {
        // A unit in play gets every kind-based field worked out again from its current kind,
        // keeping its position, direction and current hit points, so a changed kind takes effect
        // without a respawn.
        if (state != 6) {
            
            flashing = false;
            group = getGroup(kind);
            waitTime = getStepWait(kind);
            team = getTeam(kind);
            width = getSize(kind);
            height = getSize(kind);
            
            // maxHitPoints is set before setHitPoints, which clamps the current hit points to the
            // new maximum; for example, 1000 points become 500 when the kind is now 1.
            maxHitPoints = getMaxHitPoints(kind);
            setHitPoints(hitPoints);
            
            // If the kind has no entry in spriteIds, spriteIndex keeps its previous value.
            for (int n = 0; n < canvas.spriteIds.length; n++) {
                if (kind == canvas.spriteIds[n]) {
                    spriteIndex = n;
                    break;
                }
            }
            
            // Any old controller is dropped, and kinds that have one get a new controller built
            // for the current direction.
            controller = null;
            
            if (hasController(kind)) {
                controller = new UnitController(this, this, direction);
                updateController();
            }
            
            // Entering the current state again reruns its entry step: state 5 restarts the
            // 33-update delay, state 10 the cooldown, and state 4 the explosion. State 2 is
            // skipped, because entering it again would put the unit back at its castle with full
            // hit points.
            if (state != 2) {
                setState(state);
            }
            
            setAnimation(state);
            return;
        }
        
        // A removed unit only has its unitBoxes row marked again.
        setState(6);
    }
    
    
    /**
     * Sets the unit state.
     */
    final void setState(int newState) {
        switch (newState) {
            
            case 1:
                setAnimation(newState);
                break;
                
            /**
             * Spawns the unit at its own castle.
             */
            case 2:
                // On spawn, the kind-based values are copied in, hit points are filled to the
                // maximum, and the unit is placed at its castle's top-left corner, facing the
                // direction the castle picks. maxHitPoints must be set before setHitPoints, for
                // both the clamp and the bar division.
                flashing = false;
                group = getGroup(kind);
                waitTime = getStepWait(kind);
                team = getTeam(kind);
                width = getSize(kind);
                height = getSize(kind);
                maxHitPoints = getMaxHitPoints(kind);
                setHitPoints(maxHitPoints);
                setDirection(canvas.sides[side].findDirection());
                posX = canvas.sides[side].getPosX();
                posY = canvas.sides[side].getPosY();
                width = getSize(kind);
                height = getSize(kind);
                
                for (int n = 0; n < canvas.spriteIds.length; n++) {
                    if (kind == canvas.spriteIds[n]) {
                        spriteIndex = n;
                        break;
                    }
                }
                
                // setDirection above ran setAnimation with the old state; this call restarts the
                // sequence for state 2.
                setAnimation(newState);
                
                controller = null;
                
                if (hasController(kind)) {
                    controller = new UnitController(this, this, direction);
                    updateController();
                }
                
                // The unit takes command 1 here; the state 2 branch in update switches it to
                // command 7 once it is clear of its castle.
                setCommand(1);
                break;
                
            case 3:
                setAnimation(newState);
                break;
                
            /**
             * Starts the explosion animation.
             */
            case 4:
                // A new SpriteEffect replaces any old explosion and begins at 0. The controller is
                // dropped, so drawOverlay stops drawing it and isExposed goes back to testing the
                // state.
                flashing = false;
                explosion = null;
                
                explosion = new SpriteEffect();
                explosion.begin(0);
                
                if (hasController(kind)) {
                    controller = null;
                }
                break;
                
            /**
             * Starts dying.
             */
            case 5:
                // hitPoints and barWidth drop to 0, and the 33-update delay counted down in
                // update's state 5 branch starts. The division needs maxHitPoints to be non-zero.
                flashing = false;
                explosion = null;
                controller = null;
                
                delay = 33;
                hitPoints = 0;
                barWidth = hitPoints * 16 / maxHitPoints;
                setAnimation(newState);
                break;
                
            /**
             * Removes the unit.
             */
            case 6:
                // The slot's box gets -1111 for x and y, while width and height keep their old
                // values; update stops writing this row while the state is 6.
                canvas.unitBoxes[index][0] = -1111;
                canvas.unitBoxes[index][1] = -1111;
                controller = null;
                break;
                
            /**
             * Starts the attack animation and the hit animation.
             */
            case 9:
                // Each hit effect object is created once per unit and restarted on every attack.
                // These branches set state themselves and return, skipping the shared assignment
                // at the end.
                setAnimation(newState);
                switch (kind) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        if (groundHit == null) {
                            groundHit = new SpriteEffect();
                        }
                        groundHit.begin(0);
                        state = newState;
                        return;
                        
                    case 2:
                    case 6:
                        if (airHit == null) {
                            airHit = new SpriteEffect();
                        }
                        airHit.begin(0);
                        state = newState;
                        return;
                        
                    default:
                        state = newState;
                        return;
                }
                
            /**
             * Waits for the cooldown after an attack.
             */
            case 10:
                // The cooldown comes from getCooldown and is counted down once per update.
                // Example: kind 3 waits 30 updates before acting again.
                cooldown = getCooldown(kind);
                setAnimation(newState);
                break;
        }
        
        // States that have no branch, such as 7 or 8, are stored without any entry step.
        state = newState;
    }
    
    
    /**
     * Turns the unit to the given direction.
     */
    private void setDirection(int newDirection) {
        // Sequences differ by direction, so changing the direction restarts the current state's
        // sequence at frame 0.
        direction = newDirection;
        setAnimation(state);
    }
    
    
    /**
     * This reads the private cooldown for code outside this class; the static helpers that follow
     * likewise expose private fields and methods.
     */
    static int cooldownOf(Unit unit) {
        return unit.cooldown;
    }
    
    static int enemySideOf(Unit unit) {
        return unit.enemySide;
    }
    
    /**
     * This goes through setDirection, so the animation restarts as well.
     */
    static void setDirectionOf(Unit unit, int newDirection) {
        unit.setDirection(newDirection);
    }
    
    static int targetSideOf(Unit unit) {
        return unit.targetSide;
    }
    
    static int targetIndexOf(Unit unit) {
        return unit.targetIndex;
    }
    
    
    /**
     * Like findTargetIndex, but "in front" follows the heading of the unit controller.
     * @return -1 if no target is found.
     */
    static int findFacingTargetIndex(Unit unit) {
        // This makes the same three-way pick as findTargetIndex, for the given unit, except that
        // ahead means the reach box that matches the controller's heading.
        int sideHit = -1;
        boolean facing = false;
        int nearest = -1;
        int best = 0;
        int count;
        if ((count = unit.canvas.sides[unit.side].activeUnits.size()) != 0) {
            for (int n = 0; n < count; n++) {
                Unit other = (Unit) unit.canvas.sides[unit.side].activeUnits.elementAt(n);
                if (other.spotted && other.isActive()) {
                    int hitDirection = -1;
                    if (unit.collidesWith(0, unit.enemySide, other.unitIndex)) {
                        hitDirection = 0;
                    } else if (unit.collidesWith(1, unit.enemySide, other.unitIndex)) {
                        hitDirection = 1;
                    } else if (unit.collidesWith(2, unit.enemySide, other.unitIndex)) {
                        hitDirection = 2;
                    } else if (unit.collidesWith(3, unit.enemySide, other.unitIndex)) {
                        hitDirection = 3;
                    }
                    
                    // Maps the controller heading to a direction.
                    int heading = -2;
                    // Controller headings 0, 2, 4 and 6 map to directions 0, 3, 1 and 2; for
                    // example, heading 2 checks the box to the right. Any other value leaves -2,
                    // which matches no hit direction, so no candidate then counts as ahead.
                    switch (UnitController.getDirection(unit.controller)) {
                        case 0:
                            heading = 0;
                            break;
                        case 2:
                            heading = 3;
                            break;
                        case 4:
                            heading = 1;
                            break;
                        case 6:
                            heading = 2;
                            break;
                    }
                    
                    if (hitDirection == heading) {
                        facing = true;
                        nearest = other.unitIndex;
                        break;
                    }
                    
                    if (hitDirection != -1) {
                        sideHit = other.unitIndex;
                    }
                    
                    if (nearest == -1) {
                        nearest = other.unitIndex;
                        best = Math.abs(other.posX - unit.posX) + Math.abs(other.posY - unit.posY);
                    } else {
                        int distance;
                        if ((distance = Math.abs(other.posX - unit.posX) + Math.abs(other.posY - unit.posY)) < best) {
                            best = distance;
                            nearest = other.unitIndex;
                        }
                    }
                }
            }
            
            // The fallback order is the same as in findTargetIndex: a unit beside wins over the
            // nearest one.
            if (!facing && nearest != -1 && sideHit != -1) {
                nearest = sideHit;
            }
            return nearest;
        }
        
        return nearest;
    }
    
    static void setTargetSideOf(Unit unit, int newTargetSide) {
        unit.targetSide = newTargetSide;
    }
    
    static void setTargetIndexOf(Unit unit, int newTargetIndex) {
        unit.targetIndex = newTargetIndex;
    }
    
    /**
     * This runs the same search that the unit's own commands use, relative to its current
     * direction.
     */
    static int findTargetIndexOf(Unit unit) {
        return unit.findTargetIndex();
    }
    
    static void setImpactXOf(Unit unit, int value) {
        unit.impactX = value;
    }
    
    static void setImpactYOf(Unit unit, int value) {
        unit.impactY = value;
    }
    
    static int impactXOf(Unit unit) {
        return unit.impactX;
    }
    
    static int impactYOf(Unit unit) {
        return unit.impactY;
    }
    
    /**
     * This runs the full takeDamage path, so it can destroy the unit, change its state and add to
     * the loss count.
     */
    static void takeDamageOf(Unit unit, int amount) {
        unit.takeDamage(amount);
    }
    
    static int unitIndexOf(Unit unit) {
        return unit.unitIndex;
    }
    
    /**
     * A value above 0 keeps a unit in state 10 from acting until update has counted it down.
     */
    static void setCooldownOf(Unit unit, int value) {
        unit.cooldown = value;
    }
    
    static SpriteEffect groundHitOf(Unit unit) {
        return unit.groundHit;
    }
    
    /**
     * Replacing the effect changes what drawEffects renders and what update advances for the kinds
     * that use groundHit.
     */
    static void setGroundHitOf(Unit unit, SpriteEffect hit) {
        unit.groundHit = hit;
    }
}
