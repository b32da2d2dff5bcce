import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. It publishes instance and sets the resource class before creating the
 * canvas.
 */
public class Main extends MIDlet 
{
  /* Game, Canvas ... */
  public GameCanvas2 canvas;
  public static Main instance;
  
  /* Creation */
  public Main()
  {
    /* Link The Game To MIDlet Class */
    instance = this;
    
    /* Set The Resource Class */
    LevelManager.resourceClass = getClass();
    
    /* Create the Game Canvas */
    canvas = new GameCanvas2(this);
  }
  
  /* Destroy Apps */
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
  
  /* Pause Apps */   
  public void pauseApp()
  {
    // Set before hideNotify so the game loop starts yielding at once.
    GameCanvas2.paused = true;
    if (canvas != null)
    {
	    canvas.hideNotify();
    }
  }
  
  /* Start Apps */
  public void startApp()
  {
    GameCanvas2.paused = false;
    if (canvas != null)
    {
    	// Only one game thread is ever started; resuming after a pause reuses it.
    	if (canvas.gameThread == null)
    	{
	     	canvas.gameThread = new Thread(canvas);
	     	canvas.gameThread.start();
      }
      canvas.showCanvas();
    }
  }
  
}
