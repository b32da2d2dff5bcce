/*
 * One enemy with per-type stats, animations and a small state machine that is driven once per game
 * tick. spawn fills in the stats for the type and picks the walk animation. When the tick value
 * changes, onTick counts down hurt, cooldown and pauseTimer and then runs update, which applies
 * the pending horizontal step and checks whether the player at GameState.scrollX is in range. It
 * then attacks, moves toward or away from the player, or waits. Outside code feeds hits in through
 * takeDamage, knockBack and pushBack; after the death animation, update respawns the monster at a
 * view edge or, once its attempts run out, hides it through stateFlags bit 64.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster implements Timings {
   public byte type;
   public int posX = 0;
   public int posY = 0;
   public int health;
   public int maxHealth;
   public int pauseTimer;
   /**
    * Last tick value seen by onTick; calling it again with the same value does nothing.
    */
   public byte lastTick;
   /**
    * Bit 64 hides the monster and stops its updates, and bit 32 is cleared when it is hidden;
    * spawn starts the flags at 33.
    */
   public int stateFlags;
   public int attackFrame;
   public int sightRange;
   public int attackRange;
   public Animation anim;
   public Animation effect;
   public boolean hurt;
   /**
    * Counts ticks while hurt is set; when it reaches 10, hurt is cleared.
    */
   public int hurtCounter;
   public int animOffset;
   /**
    * Index into LevelManager.heroSprites of the strike effect being shown, or -1 for none.
    */
   public int effectAnim;
   public int drawYOffset;
   public byte spriteOffsetX;
   public boolean playerNear;
   public byte firstColumn;
   public byte lastColumn;
   public int animIndex;
   /**
    * Moved in step with posX by applyMove, and reset to the current posX on respawn.
    */
   public int prevX;
   public boolean drawn;
   /**
    * Push-back ticks left; while nonzero, update steps the monster away from the player instead of
    * acting.
    */
   public int cooldown;
   public int turnDir;  /* 0 = facing left, 1 = facing right */
   /**
    * Horizontal pixels added on the next applyMove; a positive value moves right.
    */
   public int pendingMove;
   public int state;  /* 0 = normal, 1 = being hit, 2 = dying */
   /**
    * Number of respawns allowed, rolled in spawn; attempt counts deaths against it.
    */
   public int maxAttempts;
   public int attempt;
   public boolean hitFlash;

   public Monster() {
      this.firstColumn = this.lastColumn = -1;
      this.lastTick = 0;
      this.spriteOffsetX = 0;
      this.animIndex = -1;
      this.effectAnim = -1;
      this.hurt = false;
      this.turnDir = 0;
      this.state = 0;
   }

   private boolean rollHurt(int chance) {
      // Sets hurt when the roll is at least chance, the monster is not already hurt and its
      // current animation has finished. Once hurt, the method resets the walk animation and
      // returns true, so update skips the attack; hurt lasts until onTick has counted 10 new
      // ticks.
      if (LevelManager.randomRange(100) >= chance && !this.hurt && this.anim.looped) {
         this.hurt = true;
      }

      if (this.hurt) {
         this.setWalkAnim();
         return true;
      } else {
         return false;
      }
   }

   public final void render(Graphics g, int cameraX, int cameraY, byte visibility) {
      // A visibility of 127 makes both animations inactive; any other value activates them.
      boolean visible = visibility != 127;
      this.anim.active = visible;
      if (this.effect != null) {
         this.effect.active = visible;
      }

      // A hidden monster (bit 64) draws nothing.
      if ((this.stateFlags & 64) == 0) {
         int drawX = this.posX - cameraX + this.spriteOffsetX;
         int drawY = this.posY - cameraY;
         // The hit flash turned on by die is drawn under the body, except for type 11.
         if (this.hitFlash && LevelManager.effectSprites != null && this.type != 11) {
            LevelManager.effectSprites[0].paint(g, drawX, drawY);
         }

         this.anim.paint(g, drawX, drawY);
         if (this.effectAnim != -1) {
            // The strike effect is placed at the x that the range checks treat as the player,
            // lowered by drawYOffset from attackPlayer, and it is dropped once it has played
            // through.
            drawX = GameState.scrollX - cameraX + this.spriteOffsetX;
            drawY += this.drawYOffset;
            this.effect.paint(g, drawX, drawY);
            if (this.effect.looped) {
               this.effectAnim = -1;
            }
         }
      }
   }

   public final int getBodyWidth(boolean loaded) {
      if (loaded) {
         return this.anim.loadedWidth;
      } else {
         return this.anim.width;
      }
   }

   public final void onTick(byte tick) {
      // Guard: update runs at most once for each distinct tick value.
      if (this.lastTick != tick) {
         this.lastTick = tick;
         this.drawn = false;
         if (this.hurt) {
            ++this.hurtCounter;
            if (this.hurtCounter >= 10) {
               this.hurt = false;
               this.hurtCounter = 0;
            }
         }

         // Both timers count down once per tick and stop at zero; update attacks or moves only
         // when both are zero.
         --this.cooldown;
         if (this.cooldown <= 0) {
            this.cooldown = 0;
         }

         --this.pauseTimer;
         if (this.pauseTimer <= 0) {
            this.pauseTimer = 0;
         }

         this.update();
      }
   }

   public final boolean spawn(byte monsterType, short x, short y, int animationOffset) {
      this.posX = x;
      this.posY = y;
      this.type = monsterType;
      // Bits 1 and 32 are set and bit 64 is clear, so the monster is visible and updating.
      this.stateFlags = 33;
      this.animOffset = animationOffset;
      // type and animOffset must be set first, because setWalkAnim picks the animation from both.
      this.setWalkAnim();
      this.maxAttempts = LevelManager.randomRange(3);
      // Example: type 13 reacts to a player up to 55 px to its left while facing left, or up to 60
      // px to its right while facing right. Unlisted types keep whatever stats the object already
      // had.
      if (this.type == 1) {
         this.health = 50;
         this.maxHealth = 50;
         this.sightRange = 30;
         this.attackRange = 45;
         this.attackFrame = 5;
         return true;
      } else if (this.type == 7) {
         this.health = 70;
         this.maxHealth = 70;
         this.sightRange = 24;
         this.attackRange = 35;
         this.attackFrame = 4;
         return true;
      } else if (this.type == 9) {
         this.health = 70;
         this.maxHealth = 70;
         this.sightRange = 35;
         this.attackRange = 45;
         this.attackFrame = 7;
         return true;
      } else if (this.type == 12) {
         this.health = 90;
         this.maxHealth = 90;
         this.sightRange = 30;
         this.attackRange = 40;
         this.attackFrame = 8;
         return true;
      } else if (this.type == 13) {
         this.health = 100;
         this.maxHealth = 100;
         this.sightRange = 55;
         this.attackRange = 60;
         this.attackFrame = 6;
         return true;
      } else if (this.type == 8) {
         this.health = 70;
         this.maxHealth = 70;
         this.sightRange = 18;
         this.attackRange = 40;
         this.attackFrame = 4;
         return true;
      } else if (this.type == 10) {
         this.health = 120;
         this.maxHealth = 120;
         this.sightRange = 25;
         this.attackRange = 20;
         this.attackFrame = 3;
         return true;
      } else if (this.type == 11) {
         this.health = 80;
         this.maxHealth = 80;
         this.sightRange = 20;
         this.attackRange = 30;
         this.attackFrame = 5;
         return true;
      } else {
         return true;
      }
   }

   private int applyMove() {
      if (this.pendingMove > 0) {
      }

      // Consumes the step that a movement helper queued on the previous tick, so each step takes
      // effect one tick after it is chosen.
      this.prevX += this.pendingMove;
      this.posX += this.pendingMove;
      this.pendingMove = 0;
      return 0;
   }

   private void attackPlayer() {
      // Picks the attack animation by facing: 5 facing left (2 for type 10), 4 facing right (3 for
      // type 10). setAnim keeps the running animation when the index is unchanged, so its frames
      // advance across calls.
      if (this.turnDir == 0) {
         if (this.type == 1) {
            this.setAnim(5);
         } else if (this.type == 7) {
            this.setAnim(5);
         } else if (this.type == 9) {
            this.setAnim(5);
         } else if (this.type == 12) {
            this.setAnim(5);
         } else if (this.type == 13) {
            this.setAnim(5);
         } else if (this.type == 8) {
            this.setAnim(5);
         } else if (this.type == 10) {
            this.setAnim(2);
         } else if (this.type == 11) {
            this.setAnim(5);
         }
      } else if (this.type != 1 && this.type != 7 && this.type != 9 && this.type != 12 && this.type != 13 && this.type != 8) {
         if (this.type == 10) {
            this.setAnim(3);
         } else if (this.type == 11) {
            this.setAnim(4);
         }
      } else {
         this.setAnim(4);
      }

      // Player center minus monster center; a negative value means the player is to the left.
      int dx = GameState.getCenterX() - (this.posX + (this.getBodyWidth(true) >> 1));
      boolean hit = false;
      // Damage lands only while the animation is on the type's strike frame, for example frame 7
      // for type 9.
      if (this.anim.sequence == this.attackFrame) {
         this.drawYOffset = this.type == 10 ? this.anim.height / 3 : this.anim.minY;
         int damage;
         if (dx < 0) {
            // Player to the left: it is hit when the sprite's left edge is at or before
            // GameState.getTotalX().
            if (this.getSpriteX() <= GameState.getTotalX()) {
               hit = true;
               this.effectAnim = 39;
               this.effect = LevelManager.heroSprites[this.effectAnim].copy();
               // Damage by type: 1 deals 10, 7 and 9 deal 15, 12, 13, 8 and 11 deal 20, and 10
               // deals 70; other types set hit but deal nothing.
               if (this.type == 1) {
                  damage = 10;
                  GameState.damage(damage);
               } else if (this.type == 7) {
                  damage = 15;
                  GameState.damage(damage);
               } else if (this.type == 9) {
                  damage = 15;
                  GameState.damage(damage);
               } else if (this.type != 12 && this.type != 13 && this.type != 8) {
                  if (this.type == 10) {
                     damage = 70;
                     GameState.damage(damage);
                  } else if (this.type == 11) {
                     damage = 20;
                     GameState.damage(damage);
                  }
               } else {
                  damage = 20;
                  GameState.damage(damage);
               }
            }
         } else if (this.posX + this.attackRange >= GameState.scrollX) {
            hit = true;
            this.effectAnim = 38;
            this.effect = LevelManager.heroSprites[this.effectAnim].copy();
            if (this.type == 1) {
               damage = 10;
               GameState.damage(damage);
            } else if (this.type == 7) {
               damage = 15;
               GameState.damage(damage);
            } else if (this.type == 9) {
               damage = 15;
               GameState.damage(damage);
            } else if (this.type != 12 && this.type != 13 && this.type != 8) {
               if (this.type == 10) {
                  damage = 70;
                  GameState.damage(damage);
               } else if (this.type == 11) {
                  damage = 20;
                  GameState.damage(damage);
               }
            } else {
               damage = 20;
               GameState.damage(damage);
            }
         }
      }

      // Sound 9 plays for types 1, 12 and 11, sound 10 for 7, 10 and 8, sound 11 for type 9 and
      // sound 12 for type 13; no sound plays once the player is dead.
      if (hit && !GameState.dead) {
         if (this.type != 1 && this.type != 12 && this.type != 11) {
            if (this.type != 7 && this.type != 10 && this.type != 8) {
               if (this.type == 9) {
                  GameCanvas2.playSoundOnce(11);
               } else if (this.type == 13) {
                  GameCanvas2.playSoundOnce(12);
               }
            } else {
               GameCanvas2.playSoundOnce(10);
            }
         } else {
            GameCanvas2.playSoundOnce(9);
         }
      }

   }

   private void die(int direction) {
      // State 2 makes update skip movement and actions until the death animation loops.
      this.state = 2;
      // A positive direction restarts shared effect sprite 0 and turns on the flash that render
      // draws under the body.
      if (direction > 0 && LevelManager.effectSprites != null) {
         LevelManager.effectSprites[0].sequence = 0;
         this.hitFlash = true;
      }

      // The death animation depends on facing and on whether direction is negative. Most types use
      // 12 or 8 facing right and 13 or 9 facing left; type 9 swaps 8 and 9, type 10 uses 10/6 and
      // 11/7, and type 11 uses 8 or 9 by facing alone.
      if (this.type == 1) {
         if (this.turnDir == 1) {
            if (direction >= 0) {
               this.setAnim(12);
            } else {
               this.setAnim(8);
            }
         } else if (direction >= 0) {
            this.setAnim(13);
         } else {
            this.setAnim(9);
         }
      } else if (this.type == 7) {
         if (this.turnDir == 1) {
            if (direction >= 0) {
               this.setAnim(12);
            } else {
               this.setAnim(8);
            }
         } else if (direction >= 0) {
            this.setAnim(13);
         } else {
            this.setAnim(9);
         }
      } else if (this.type == 9) {
         if (this.turnDir == 1) {
            if (direction >= 0) {
               this.setAnim(12);
            } else {
               this.setAnim(9);
            }
         } else if (direction >= 0) {
            this.setAnim(13);
         } else {
            this.setAnim(8);
         }
      } else if (this.type == 12) {
         if (this.turnDir == 1) {
            if (direction >= 0) {
               this.setAnim(12);
            } else {
               this.setAnim(8);
            }
         } else if (direction >= 0) {
            this.setAnim(13);
         } else {
            this.setAnim(9);
         }
      } else if (this.type == 13) {
         if (this.turnDir == 1) {
            if (direction >= 0) {
               this.setAnim(12);
            } else {
               this.setAnim(8);
            }
         } else if (direction >= 0) {
            this.setAnim(13);
         } else {
            this.setAnim(9);
         }
      } else if (this.type == 8) {
         if (this.turnDir == 1) {
            if (direction >= 0) {
               this.setAnim(12);
            } else {
               this.setAnim(8);
            }
         } else if (direction >= 0) {
            this.setAnim(13);
         } else {
            this.setAnim(9);
         }
      } else if (this.type == 10) {
         if (this.turnDir == 1) {
            if (direction >= 0) {
               this.setAnim(10);
            } else {
               this.setAnim(6);
            }
         } else if (direction >= 0) {
            this.setAnim(11);
         } else {
            this.setAnim(7);
         }
      } else {
         // Types with no death animation keep their current one but still get the same
         // end-of-death handling.
         if (this.type != 11) {
            this.anim.looped = false;
            this.playerNear = false;
            GameState.addGauge(this.maxHealth * 50 / 100);
            return;
         }

         if (this.turnDir == 1) {
            this.setAnim(8);
         } else {
            this.setAnim(9);
         }
      }

      // Clearing looped makes update wait for the new animation to finish before respawning or
      // hiding. The gauge gains half of maxHealth, for example 35 for a monster with 70 health.
      this.anim.looped = false;
      this.playerNear = false;
      GameState.addGauge(this.maxHealth * 50 / 100);
   }

   private void setWalkAnim() {
      // Type 14 always uses animation 0. Other types change only outside the hit state 1: facing
      // left gives 1 and facing right gives 0, type 10 is reversed and type 11 uses 3 and 2.
      // playerNear is cleared, so the range must be found again.
      if (this.type == 14) {
         this.setAnim(0);
      } else {
         if (this.state != 1) {
            this.playerNear = false;
            if (this.type == 1) {
               if (this.turnDir == 0) {
                  this.setAnim(1);
               } else {
                  this.setAnim(0);
               }
            } else if (this.type == 7) {
               if (this.turnDir == 0) {
                  this.setAnim(1);
               } else {
                  this.setAnim(0);
               }
            } else if (this.type == 9) {
               if (this.turnDir == 0) {
                  this.setAnim(1);
               } else {
                  this.setAnim(0);
               }
            } else if (this.type == 12) {
               if (this.turnDir == 0) {
                  this.setAnim(1);
               } else {
                  this.setAnim(0);
               }
            } else if (this.type == 13) {
               if (this.turnDir == 0) {
                  this.setAnim(1);
               } else {
                  this.setAnim(0);
               }
            } else if (this.type == 8) {
               if (this.turnDir == 0) {
                  this.setAnim(1);
               } else {
                  this.setAnim(0);
               }
            } else if (this.type == 10) {
               if (this.turnDir == 0) {
                  this.setAnim(0);
               } else {
                  this.setAnim(1);
               }
            } else if (this.type == 11) {
               if (this.turnDir == 0) {
                  this.setAnim(3);
               } else {
                  this.setAnim(2);
               }
            }
         }

      }
   }

   private void setIdleAnim() {
      // Used when the player is at or left of the monster: animation 3 (0 for type 10) and a
      // leftward step of 1 to 3 px depending on type, applied on the next applyMove. Types 10 and
      // 11 do not move.
      if (this.type == 1) {
         this.setAnim(3);
         this.pendingMove = -2;
      } else if (this.type == 7) {
         this.setAnim(3);
         this.pendingMove = -1;
      } else if (this.type == 9) {
         this.setAnim(3);
         this.pendingMove = -2;
      } else if (this.type == 12) {
         this.setAnim(3);
         this.pendingMove = -2;
      } else if (this.type == 13) {
         this.setAnim(3);
         this.pendingMove = -3;
      } else if (this.type == 8) {
         this.setAnim(3);
         this.pendingMove = -1;
      } else if (this.type == 10) {
         this.setAnim(0);
      } else if (this.type == 11) {
         this.setAnim(3);
      }

   }

   private void setRunAnim() {
      // Used when the player is to the right: animation 2 (1 for type 10) and a rightward step of
      // 1 to 3 px depending on type. Types 10 and 11 stay put.
      if (this.type == 1) {
         this.setAnim(2);
         this.pendingMove = 2;
      } else if (this.type == 7) {
         this.setAnim(2);
         this.pendingMove = 1;
      } else if (this.type == 9) {
         this.setAnim(2);
         this.pendingMove = 2;
      } else if (this.type == 12) {
         this.setAnim(2);
         this.pendingMove = 2;
      } else if (this.type == 13) {
         this.setAnim(2);
         this.pendingMove = 3;
      } else if (this.type == 8) {
         this.setAnim(2);
         this.pendingMove = 1;
      } else if (this.type == 10) {
         this.setAnim(1);
      } else if (this.type == 11) {
         this.setAnim(2);
      }

   }

   public final void pushBack(int ticks) {
      // Types 10 and 11 ignore push-back. Example: ticks 3 gives cooldown 6; onTick decrements
      // before update, so updateFacing queues a step on five ticks and the monster moves 20 px
      // away if nothing else intervenes.
      if (this.type != 10 && this.type != 11) {
         this.cooldown = ticks << 1;
      }

   }

   private void updateFacing() {
      // Queues a 4 px step away from the player: rightward when the player is to the left,
      // leftward otherwise.
      if (GameState.scrollX - this.posX < 0) {
         this.pendingMove = 4;
      } else {
         this.pendingMove = -4;
      }

   }

   private void respawn() {
      this.hurt = false;
      this.hurtCounter = 0;
      this.state = 0;
      // prevX keeps the position at death before posX is moved.
      this.prevX = this.posX;
      this.hitFlash = false;
      // Type 11 reappears at the player's x; other types are placed just outside the camera view.
      if (this.type == 11) {
         this.posX = GameState.scrollX;
      } else {
         int offset;
         // Player at or left of the monster's center: the monster goes half a view width left of
         // the camera (cameraX 300 and viewWidth 128 give 236) and faces right. If that is within
         // one body width of the map start, it goes to the view's right edge instead.
         if ((offset = GameState.getCenterX() - this.getCenterX()) <= 0) {
            this.posX = (short)(LevelManager.cameraX - (LevelManager.viewWidth >> 1));
            if (this.posX <= this.getBodyWidth(true)) {
               this.posX = (short)(LevelManager.cameraX + LevelManager.viewWidth);
            }

            this.turnDir = 1;
         } else {
            // Otherwise it enters at the view's right edge, clamped to the map width, facing left.
            this.posX = (short)(LevelManager.cameraX + LevelManager.viewWidth);
            if (this.posX >= LevelManager.mapWidthPixels) {
               this.posX = (short)LevelManager.mapWidthPixels;
            }

            this.turnDir = 0;
         }
      }

      this.health = this.maxHealth;
      this.playerNear = false;
      // State is already 0 here, so setWalkAnim does switch the animation.
      this.setWalkAnim();
   }

   public final void knockBack(int ticks) {
      // Ignored while dying. pauseTimer becomes four times ticks (2 gives 8), which blocks
      // attacking and chasing in update until it counts down; type 11 plays the animation without
      // the pause.
      if (this.state == 2) {
         return;
      }

      this.pauseTimer = ticks << 2;
      if (this.type == 1) {
         if (this.turnDir == 0) {
            this.setAnim(11);
         } else {
            this.setAnim(10);
         }
      } else if (this.type == 7) {
         if (this.turnDir == 0) {
            this.setAnim(11);
         } else {
            this.setAnim(10);
         }
      } else if (this.type == 9) {
         if (this.turnDir == 0) {
            this.setAnim(11);
         } else {
            this.setAnim(10);
         }
      } else if (this.type == 12) {
         if (this.turnDir == 0) {
            this.setAnim(11);
         } else {
            this.setAnim(10);
         }
      } else if (this.type == 13) {
         if (this.turnDir == 0) {
            this.setAnim(11);
         } else {
            this.setAnim(10);
         }
      } else if (this.type == 8) {
         if (this.turnDir == 0) {
            this.setAnim(11);
         } else {
            this.setAnim(10);
         }
      } else if (this.type == 10) {
         if (this.turnDir == 0) {
            this.setAnim(9);
         } else {
            this.setAnim(8);
         }
      } else if (this.type == 11) {
         this.pauseTimer = 0;
         if (this.turnDir == 0) {
            this.setAnim(7);
         } else {
            this.setAnim(6);
         }
      }
   }

   public final void takeDamage(int amount, int direction) {
      // Ignored while dying. State 1 blocks range detection and chasing until the current
      // animation loops.
      if (this.state != 2) {
         this.state = 1;
         // The hit animation is chosen only outside push-back and knock-back, so those animations
         // are not interrupted, but the damage below still applies.
         if (this.cooldown == 0 && this.pauseTimer == 0) {
            if (this.type == 1) {
               if (this.turnDir == 0) {
                  this.setAnim(7);
               } else {
                  this.setAnim(6);
               }
            } else if (this.type == 7) {
               if (this.turnDir == 0) {
                  this.setAnim(7);
               } else {
                  this.setAnim(6);
               }
            } else if (this.type == 9) {
               if (this.turnDir == 0) {
                  this.setAnim(7);
               } else {
                  this.setAnim(6);
               }
            } else if (this.type == 12) {
               if (this.turnDir == 0) {
                  this.setAnim(7);
               } else {
                  this.setAnim(6);
               }
            } else if (this.type == 13) {
               if (this.turnDir == 0) {
                  this.setAnim(7);
               } else {
                  this.setAnim(6);
               }
            } else if (this.type == 8) {
               if (this.turnDir == 0) {
                  this.setAnim(7);
               } else {
                  this.setAnim(6);
               }
            } else if (this.type == 10) {
               if (this.turnDir == 0) {
                  this.setAnim(5);
               } else {
                  this.setAnim(4);
               }
            } else if (this.type == 11) {
               if (this.turnDir == 0) {
                  this.setAnim(7);
               } else {
                  this.setAnim(6);
               }
            }
         }

         // Clearing looped restarts the wait for the hit animation to finish. Health at or below
         // zero starts the death sequence, for example 50 health taking 60 damage.
         this.anim.looped = false;
         this.health -= amount;
         if (this.health <= 0) {
            this.die(direction);
         }

      }
   }

   private void chaseOrWander() {
      // Same center difference as in attackPlayer; a positive value means the player is to the
      // right.
      int dx = GameState.getCenterX() - (this.posX + (this.getBodyWidth(true) >> 1));
      if (this.state == 1) {
         return;
      }

      // Turns toward the player and queues a step toward them through setRunAnim or setIdleAnim.
      if (dx > 0) {
         this.turnDir = 1;
         this.setRunAnim();
      } else {
         this.turnDir = 0;
         this.setIdleAnim();
      }
   }

   private int update() {
      // A finished death animation, or none at all, leads to a respawn or, once attempt exceeds
      // maxAttempts, to hiding. With maxAttempts 2, the first two deaths respawn and the third
      // hides.
      if ((this.anim == null || this.anim.looped) && this.state == 2) {
         this.state = 0;
         this.effectAnim = -1;
         if (++this.attempt <= this.maxAttempts) {
            this.respawn();
         } else {
            // out of respawns: hide the monster
            this.cooldown = 0;
            this.pauseTimer = 0;
            this.pendingMove = 0;
            this.stateFlags |= 64;
            this.stateFlags &= ~32;
         }
      }

      // playerNear lasts only until the current animation finishes and must then be found again
      // below.
      if (this.anim.looped) {
         this.playerNear = false;
      }

      if ((this.stateFlags & 64) == 0 && this.state != 2) {
         // A finished hit animation returns the monster to state 0.
         if ((this.anim == null || this.anim.looped) && this.state == 1) {
            this.state = 0;
         }

         this.applyMove();
         // A player to the left counts as near within sightRange only when the monster faces left;
         // a player to the right or level counts within attackRange only when it faces right.
         if (this.state != 1 && (GameState.scrollX - this.posX < 0
               ? Math.abs(GameState.scrollX - this.posX) <= this.sightRange && this.turnDir == 0
               : Math.abs(GameState.scrollX - this.posX) <= this.attackRange && this.turnDir == 1)) {
            this.playerNear = true;
         }

         // Push-back comes first, then any knock-back pause blocks action; the monster attacks or
         // moves only when both are zero.
         if (this.cooldown != 0) {
            this.updateFacing();
         } else if (this.pauseTimer == 0) {
            if (this.playerNear) {
               // The hurt roll, a dead player or GameState.mode 3 skips the attack for this tick.
               if (this.rollHurt(50) || GameState.dead || GameState.mode == 3) {
                  return 0;
               }

               this.attackPlayer();
            } else {
               this.chaseOrWander();
            }
         }
      }

      return 0;
   }

   private int getCenterX() {
      return this.posX + (this.getBodyWidth(true) >> 1);
   }

   public final int getSpriteX() {
      // Left edge of the drawn frame: posX shifted by the animation's minX.
      return this.posX + this.anim.minX;
   }

   public final int getRightEdge() {
      return this.posX + this.getBodyWidth(true) + this.anim.minX;
   }

   private void setAnim(int index) {
      // A fresh copy from LevelManager.objectAnimations is taken only when the index changes, so
      // repeated requests keep the frame progress; animOffset selects this monster's block of
      // animations.
      if (this.animIndex != index) {
         this.anim = LevelManager.objectAnimations[this.animOffset + index].copy();
      }

      this.animIndex = index;
   }
}
