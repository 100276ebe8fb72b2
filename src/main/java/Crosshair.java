/*
 * Drives the on-map cursor that commands the first side's units. In mode 1 it moves in 8-pixel
 * steps. In mode 3 a held fire grows a selection square, and releasing fire marks the overlapped
 * units as flashing. In mode 2, fire gives those flashing units an attack target, a base or a map
 * point. update() turns the key flags or a pointer trigger into one action per frame, runs the
 * logic for the current mode, then clears action. draw() renders the mode's cursor, plus a
 * 22-frame marker sprite while state is 2 or 3, and update switches modes only through setMode(),
 * which resets growth and input flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Crosshair {
   /**
    * 1 is the crosshair, 2 means units are selected, 3 is the growing selection square; it is
    * changed only through setMode.
    */
   private int mode;
   int x;
   int y;
   /**
    * Action for this frame: 1 to 4 move up, down, left and right, 5 fires and 6 returns to mode 1;
    * 0 means none, and update sets it back to 0 at the end.
    */
   int action;
   /**
    * Key flags are 1 while the key is held; reset clears all five.
    */
   int upPressed;
   int downPressed;
   int leftPressed;
   int rightPressed;
   int firePressed;
   /**
    * Half the side of the selection square; after n grows it equals n squared.
    */
   private int radius;
   boolean hasHit;
   private int growStep;
   /**
    * Used as the green and blue parts of the crosshair colour, so the crosshair fades between red
    * and white.
    */
   int pulse;
   private boolean pulseDown;
   /**
    * 1 is idle, 2 shows the move marker and 3 shows the target marker; timer counts the marker's
    * remaining frames.
    */
   private byte state;
   private int targetSide;
   private int targetIndex;
   private Sprite sprite;
   private Image image;
   private int timer;
   private GameCanvas game;
   /**
    * Pointer-style input: while it is set, update places the cursor at Camera scroll plus offsetX
    * and offsetY and fires; frames counts the updates since then, up to 2.
    */
   boolean triggered;
   boolean holding;
   byte frames;
   int offsetX;
   int offsetY;

   Crosshair(GameCanvas canvas, int startX, int startY) {
      this.game = canvas;
      this.x = startX;
      this.y = startY;
      this.sprite = new Sprite("/guangbiao.sprite", "/image_guangbiao.png");
      this.hasHit = false;
      this.image = Util.loadImage("image_me");
      this.state = 1;
      this.setMode(1);
   }

   /**
    * Each part sets its own clip before drawing, so only the marker and cursor bounds are touched.
    */
   final void draw(Graphics graphics) {
      switch(this.state) {
      case 2:
      case 3:
         graphics.setClip(this.sprite.getX(), this.sprite.getY(), this.sprite.getWidth(), this.sprite.getHeight());
         this.sprite.draw(graphics);
      }

      int left;
      int top;
      switch(this.mode) {
      case 1:
         // The 32-pixel lines are clipped to 16x16, so 8 pixels show on each side of the cursor.
         graphics.setClip(this.x - 8, this.y - 8, 16, 16);
         graphics.setColor(255, this.pulse, this.pulse);
         graphics.drawLine(this.x - 16, this.y, this.x + 16, this.y);
         graphics.drawLine(this.x, this.y - 16, this.x, this.y + 16);
         break;
      case 2:
         left = this.x - (this.image.getWidth() >> 1);
         top = this.y - (this.image.getHeight() >> 1);
         graphics.setClip(left, top, this.image.getWidth(), this.image.getHeight());
         graphics.drawImage(this.image, left, top, 0);
         break;
      case 3:
         graphics.setColor(16777215);
         left = this.x - this.radius;
         top = this.y - this.radius;
         graphics.setClip(left, top, Util.cursorWidth, Util.cursorHeight);
         // The clip uses the Util cursor sizes rather than the radius, so parts of a large square
         // can be clipped off.
         graphics.drawRect(left, top, this.radius << 1, this.radius << 1);
      }

   }

   final void update() {
      switch(this.state) {
      case 2:
         if (this.timer > 0) {
            --this.timer;
            this.sprite.update();
         } else {
            this.state = 1;
         }
         break;
      case 3:
         if (this.timer > 0) {
            --this.timer;
            this.sprite.update();
            // The marker is re-centred every frame because the target unit can move; the vertical
            // offset also uses the width.
            this.sprite.setPosition(this.game.sides[this.targetSide].units[this.targetIndex].posX + (this.game.sides[this.targetSide].units[this.targetIndex].getWidth() >> 1), this.game.sides[this.targetSide].units[this.targetIndex].posY + (this.game.sides[this.targetSide].units[this.targetIndex].getWidth() >> 1));
         } else {
            this.state = 1;
         }
      }

      // Pulses between 0 and 255 in steps of 44; each end is held one extra frame before the
      // direction flips.
      if (this.pulseDown) {
         if (this.pulse > 0) {
            this.pulse -= 44;
            if (this.pulse < 0) {
               this.pulse = 0;
            }
         } else {
            this.pulseDown = false;
         }
      } else if (this.pulse < 255) {
         this.pulse += 44;
         if (this.pulse > 255) {
            this.pulse = 255;
         }
      } else {
         this.pulseDown = true;
      }

      if (this.triggered) {
         boolean settled = false;
         // frames reaches 1 on the first triggered update and 2 on the second; settled holds only
         // from the third, once frames is already 2.
         if (this.frames < 2) {
            ++this.frames;
         } else {
            settled = true;
         }

         switch(this.mode) {
         case 1:
            if (this.frames == 1) {
               // On the first triggered frame the cursor jumps to the pointer's map position and
               // is snapped down to a multiple of 8, e.g. scroll 37 plus offset 20 gives 57, then
               // 56.
               this.x = Camera.scrollX + this.offsetX;
               this.y = Camera.scrollY + this.offsetY;
               this.x = this.x >> 3 << 3;
               this.y = this.y >> 3 << 3;
            }

            // Mode 1 fires only once settled, so the jump and the fire happen on different frames.
            if (settled) {
               this.firePressed = 1;
               this.action = 5;
            }
            break;
         case 2:
            // Mode 2 fires on every triggered update; the action is handled later in the same
            // update, after the cursor has moved.
            this.firePressed = 1;
            this.action = 5;
            if (this.frames == 1) {
               this.x = Camera.scrollX + this.offsetX;
               this.y = Camera.scrollY + this.offsetY;
               this.x = this.x >> 3 << 3;
               this.y = this.y >> 3 << 3;
            }
            break;
         case 3:
            if (this.holding) {
               this.firePressed = 1;
            } else {
               this.firePressed = 0;
            }
         }

         // A held trigger keeps triggered set so mode 3 sees firePressed 1 on every frame and
         // keeps growing.
         if (!this.holding) {
            this.triggered = false;
         }
      }

      // Keys map to one action in a fixed priority: up, down, left, right, then fire. An action
      // that is already set, such as 5 from the trigger, is kept.
      if (this.action == 0) {
         if (this.upPressed == 1) {
            this.action = 1;
         } else if (this.downPressed == 1) {
            this.action = 2;
         } else if (this.leftPressed == 1) {
            this.action = 3;
         } else if (this.rightPressed == 1) {
            this.action = 4;
         } else if (this.firePressed == 1) {
            this.action = 5;
         }
      }

      switch(this.mode) {
      case 1:
         switch(this.action) {
         case 1:
            this.moveUp();
            break;
         case 2:
            this.moveDown();
            break;
         case 3:
            this.moveLeft();
            break;
         case 4:
            this.moveRight();
            break;
         case 5:
            // grow runs before setMode(3), which only sets the mode, so the first step (radius 1)
            // is kept; switching to mode 1 or 2 would zero it.
            this.grow();
            this.setMode(3);
         }
         break;
      case 3:
         // The square keeps growing while fire is held and is applied on the first frame that
         // firePressed is 0.
         switch(this.firePressed) {
         case 0:
            // select the first side's units inside the selection square
            int diameter = this.radius << 1;

            // Any overlap counts, and each overlapped active unit is flagged flashing, which is
            // the selection that mode 2's orders act on.
            for(int index = 0; index < this.game.sides[0].units.length; ++index) {
               if (this.game.sides[0].units[index].isActive() && Util.intersects(this.game.sides[0].units[index].posX, this.game.sides[0].units[index].posY, this.game.sides[0].units[index].width, this.game.sides[0].units[index].height, this.x - this.radius, this.y - this.radius, diameter, diameter)) {
                  this.game.sides[0].units[index].flashing = true;
                  this.hasHit = true;
               }
            }

            if (this.hasHit) {
               this.setMode(2);
            } else {
               this.setMode(1);
            }
            break;
         case 1:
            this.grow();
         }
         break;
      case 2:
         switch(this.action) {
         case 1:
            this.moveUp();
            break;
         case 2:
            this.moveDown();
            break;
         case 3:
            this.moveLeft();
            break;
         case 4:
            this.moveRight();
            break;
         case 5:
            // pick the closest unit of another side under the cursor
            int bestSide = 0;
            int bestIndex = -1;
            // The hit test uses a 16x16 box centred on the cursor, the same area the crosshair is
            // clipped to.
            int left = this.x - 8;
            int top = this.y - 8;
            int bestDistance = 0;

            // Side starts at 1, so the side-0 check in the condition never holds here.
            for(int side = 1; side < this.game.sides.length; ++side) {
               for(int index = 0; index < this.game.sides[side].units.length; ++index) {
                  if ((side != 0 || index != 0) && this.game.sides[side].units[index].isActive() && this.game.sides[side].units[index].spotted && Util.intersects(this.game.sides[side].units[index].posX, this.game.sides[side].units[index].posY, this.game.sides[side].units[index].width, this.game.sides[side].units[index].height, left, top, 16, 16)) {
                     if (bestIndex == -1) {
                        bestSide = side;
                        bestIndex = index;
                        // Distance is Manhattan, from the unit's centre (width is used for both
                        // axes) to the cursor. Because the later test is a strict >, a tie keeps
                        // the unit found first: distances 6 then 6 keep the first.
                        bestDistance = Math.abs(this.game.sides[side].units[index].posX + (this.game.sides[side].units[index].width >> 1) - this.x) + Math.abs(this.game.sides[side].units[index].posY + (this.game.sides[side].units[index].width >> 1) - this.y);
                     } else {
                        int distance = Math.abs(this.game.sides[side].units[index].posX + (this.game.sides[side].units[index].width >> 1) - this.x) + Math.abs(this.game.sides[side].units[index].posY + (this.game.sides[side].units[index].width >> 1) - this.y);
                        if (bestDistance > distance) {
                           bestDistance = distance;
                           bestSide = side;
                           bestIndex = index;
                        }
                     }
                  }
               }
            }

            // On a hit, every active flashing unit of the first side gets the same target, and the
            // target marker plays for 22 frames.
            if (bestIndex != -1) {
               for(int index = 0; index < this.game.sides[0].units.length; ++index) {
                  if (this.game.sides[0].units[index].isActive() && this.game.sides[0].units[index].flashing) {
                     this.game.sides[0].units[index].assignTarget(bestSide, bestIndex);
                  }
               }

               this.targetSide = bestSide;
               this.targetIndex = bestIndex;
               this.timer = 22;
               this.sprite.setAnimation(1);
               this.sprite.setPosition(this.game.sides[this.targetSide].units[this.targetIndex].posX + (this.game.sides[this.targetSide].units[this.targetIndex].getWidth() >> 1), this.game.sides[this.targetSide].units[this.targetIndex].posY + (this.game.sides[this.targetSide].units[this.targetIndex].getWidth() >> 1));
               this.state = 3;
            } else {
               // no unit hit: send the selected units to a base or to the cursor position
               this.timer = 22;
               this.sprite.setAnimation(0);
               this.sprite.setPosition(this.x, this.y);
               this.state = 2;
               // The cursor point is checked against the first side's base before the second
               // side's.
               if (this.hitsBase(0, this.x, this.y)) {
                  for(int index = 0; index < this.game.sides[0].units.length; ++index) {
                     if (this.game.sides[0].units[index].isActive() && this.game.sides[0].units[index].flashing) {
                        Unit unit = this.game.sides[0].units[index];
                        // The target rectangle is the base grown by one pixel on each side.
                        unit.targetX = unit.canvas.sides[unit.side].getPosX() - 1;
                        unit.targetY = unit.canvas.sides[unit.side].getPosY() - 1;
                        unit.targetWidth = unit.canvas.sides[unit.side].getWidth() + 2;
                        unit.targetHeight = unit.canvas.sides[unit.side].getHeight() + 2;
                        unit.setCommand(3);
                     }
                  }
               } else if (this.hitsBase(1, this.x, this.y)) {
                  for(int index = 0; index < this.game.sides[0].units.length; ++index) {
                     if (this.game.sides[0].units[index].isActive() && this.game.sides[0].units[index].flashing) {
                        this.game.sides[0].units[index].setTargetBase(1);
                     }
                  }
               } else {
                  // Snapping and centring example: cursor 101,60 snaps to 96,56, so a unit of
                  // width 16 targets 88,48. The target is then clamped so the unit stays inside
                  // the map.
                  int snappedX = this.x >> 3 << 3;
                  int snappedY = this.y >> 3 << 3;

                  for(int index = 0; index < this.game.sides[0].units.length; ++index) {
                     if (this.game.sides[0].units[index].isActive() && this.game.sides[0].units[index].flashing) {
                        Unit unit = this.game.sides[0].units[index];
                        unit.targetX = snappedX - (unit.getWidth() >> 1);
                        unit.targetY = snappedY - (unit.getWidth() >> 1);
                        if (unit.targetX < 0) {
                           unit.targetX = 0;
                        }

                        if (unit.targetX > unit.canvas.tileMap.pixelWidth - unit.getWidth()) {
                           unit.targetX = unit.canvas.tileMap.pixelWidth - unit.getWidth();
                        }

                        if (unit.targetY < 0) {
                           unit.targetY = 0;
                        }

                        if (unit.targetY > unit.canvas.tileMap.pixelHeight - unit.getWidth()) {
                           unit.targetY = unit.canvas.tileMap.pixelHeight - unit.getWidth();
                        }

                        unit.targetWidth = 1;
                        unit.targetHeight = 1;
                        unit.setCommand(2);
                        unit.setState(3);
                     }
                  }
               }
            }

            // setMode(1) clears hasHit, the radius and all input flags, but not the units'
            // flashing flags.
            this.setMode(1);
            break;
         // Action 6 leaves mode 2 without giving any order.
         case 6:
            this.setMode(1);
         }
      }

      // Cleared so that the next frame starts again from the key flags.
      this.action = 0;
   }

   /**
    * radius grows by 1, 3, 5 and so on, so after n calls it is n squared: 1, 4, 9, 16. Growth
    * stops once radius reaches 9999.
    */
   private void grow() {
      if (this.radius < 9999) {
         this.radius += this.growStep;
         this.growStep += 2;
      }

   }

   /**
    * The cursor moves 8 pixels a step and is kept within 0 and the map's pixel size, both
    * inclusive; the other three moves work the same way.
    */
   private void moveUp() {
      this.y -= 8;
      if (this.y < 0) {
         this.y = 0;
      }

   }

   private void moveDown() {
      this.y += 8;
      if (this.y > this.game.tileMap.pixelHeight) {
         this.y = this.game.tileMap.pixelHeight;
      }

   }

   private void moveLeft() {
      this.x -= 8;
      if (this.x < 0) {
         this.x = 0;
      }

   }

   private void moveRight() {
      this.x += 8;
      if (this.x > this.game.tileMap.pixelWidth) {
         this.x = this.game.tileMap.pixelWidth;
      }

   }

   final void reset() {
      this.upPressed = 0;
      this.downPressed = 0;
      this.leftPressed = 0;
      this.rightPressed = 0;
      this.firePressed = 0;
      this.action = 0;
   }

   /**
    * Treats the point as a 1x1 rectangle and tests it against the side's base rectangle.
    */
   private boolean hitsBase(int side, int pointX, int pointY) {
      return Util.intersects(pointX, pointY, 1, 1, this.game.sides[side].getPosX(), this.game.sides[side].getPosY(), this.game.sides[side].getWidth(), this.game.sides[side].getHeight());
   }

   /**
    * Cases fall through: mode 1 clears hasHit and then also does mode 2's reset of growth, radius
    * and input flags. Mode 3 and any other value only set the mode, keeping the current radius.
    */
   final void setMode(int newMode) {
      switch(newMode) {
      case 1:
         this.hasHit = false;
      case 2:
         this.growStep = 1;
         this.radius = 0;
         this.reset();
      default:
         this.mode = newMode;
      }
   }
}
