/*
 * Keeps a private copy of a level animation at world coordinates and paints it relative to a
 * camera offset, once per distinct frame value. Draw may randomly set a mirrored state that
 * deactivates the sprite, and setFrame clears it again.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{  
  public short posX;
  public short posY;
  public Animation sprite;
  public boolean mirrored;
  public int flipCounter;
  
  private byte frameIndex = 0;
  
  public final void draw(Graphics g, int offsetX, int offsetY, byte frame)  
  {
    // Frame 127 always repaints, whatever frame was drawn last.
    if (frameIndex != frame || frame == 127) 
    {
      if (LevelManager.randomRange(100) >= 50 && !mirrored && sprite.looped) 
           mirrored = true;
      
      sprite.active = !mirrored;
      frameIndex = frame;
      int x = posX - offsetX;
      int y = posY - offsetY;
      
      sprite.paint(g, x, y);
    }
  }
  
  public final int getSpriteWidth() { return sprite.loadedWidth; }
  
  public final void setSprite(byte i) { sprite = LevelManager.levelAnimations[i].copy(); }
  
  public final void setFrame(byte frame) 
  {
    if (frame == frameIndex) return;
    
    frameIndex = frame;
    if (mirrored) 
    {
      flipCounter++;
      
      // Mirroring lasts ten distinct frame changes; repeated frame values return early and are not
      // counted.
      if (flipCounter >= 10) 
      {
        mirrored = false;
        flipCounter = 0;
      }
    }
  }
}
