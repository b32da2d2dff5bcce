/*
 * Runs the game thread and a state machine held in the static gameState, which tick, advanceState
 * and paintScreen all read. Run loads resources, then loops at roughly one tick per 60 ms until
 * gameThread is replaced or gameState becomes 99, then tears down and destroys the MIDlet. Tick
 * reads the key bitmasks pressedKeys and heldFlags, acts for the current state and, on a
 * transition, calls reset or resetState, sets the new code, then calls advanceState to enter it.
 * State 4 drives gameplay through GameState and LevelManager, and the other states hand keys to
 * MenuScreen. Most fields are static and shared with MenuScreen, LevelManager and GameState.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends GameView implements Runnable 
{
  /* Frame Counters */
  private static byte animFrame;
  /**
   * Incremented on every tick and passed to tick; as a byte it wraps from 127 to -128.
   */
  public static byte frame;
  
  public static boolean godMode = false;
  public static int providerColor;
  
  public Hashtable properties;
  
  /* Thread */
  public volatile Thread gameThread;
  /**
   * -1 paints the splash image and 99 ends run's loop.
   */
  public static byte gameState = -1;
  
  private final Main app;
  
  public static boolean allowInput = true;
  /**
   * Counts ticks since the last flush; flushFrame runs every flags + 1 ticks, so with flags 2
   * every third tick flushes.
   */
  public static int frameTicks = 0;
  
  /* Sounds */
  public static MusicPlayer sounds;
  
  public static Image splashImage;
  public static boolean firstEntry = true;
  
  /* Timing */
  private static long stateStartTime;
  /**
   * Set at the start of each tick, and again when play starts or resumes.
   */
  private static long lastFrameTime;
  
  public static boolean paused = false;
  
  /* Texts */
  public static String aboutText;
  public static String backText;
  public static String continueText;
  public static String exitText;
  public static String helpText;
  public static String noText;
  public static String optionsText;
  public static String pkeyText;
  public static String soffText;
  public static String sonText;
  public static String soundPriority;
  public static String startText;
  public static String version;
  public static String wapMenu;
  public static String wapOpen;
  public static String yesText;
  public static String wapUrl;
  
  /* Creation */
  public GameCanvas2(Main app) 
  {
    super();
    this.app = app;
    MenuScreen.screenId = 100;
  }
  
  /* Reset State */
  private static void resetState(boolean immediate) 
  {
    pressedKeys = 0;
    keyIdle = false;
    
    if (gameState == 9 || gameState == 8 || gameState == 10) 
    {
      LevelManager.reset(immediate); 
      MenuScreen.releaseResources(); 
      MenuScreen.screenId = 100; 
    } 
    else if (gameState == 4) 
    {
      LevelManager.reset(immediate);
    } 
    else 
    {
      MenuScreen.releaseResources();
      MenuScreen.screenId = 100;
    }
	
    System.gc();
  }
  
  /* Reset */
  private void reset() { resetState(true); }
  
  /* Handle input */
  private static void handleInput() 
  {
    // Checked in priority order (bits 8, 32, 16, 2, then 65536 or 128), and the first match
    // returns. Bits 16 and 2 also act while held through heldFlags, but only while allowInput is
    // true.
    if ((pressedKeys & 8) != 0) 
    {
      GameState.beginRetreat();
      return;
    }
    
    if ((pressedKeys & 32) != 0) 
    {
      GameState.beginAdvance();
      return;
    }
    
    if ((pressedKeys & 16) != 0 || ((heldFlags & 16) != 0 && allowInput)) 
    {
      // A fresh press while keyIdle is set turns off held-key repeats.
      if (pressedKeys != 0 && keyIdle) 
          allowInput = false;
      GameState.chargeStrike();
      return;
    }
    
    if ((pressedKeys & 2) != 0 || ((heldFlags & 2) != 0 && allowInput)) 
    {
      if (pressedKeys != 0 && keyIdle) 
          allowInput = false;
      GameState.chargeHardStrike();
      return;
    }
    
    if ((pressedKeys & 65536) != 0 || (pressedKeys & 128) != 0) 
    {
      // Both bits are cleared so one press switches once rather than on every tick.
      pressedKeys &= ~65536;
      pressedKeys &= ~128;
      GameState.nextWeapon();
      return;
    }
    
    // This bit works only with godMode. It does not return, so control falls through to the idle
    // check.
    if ((pressedKeys & 4096) != 0 && godMode) 
    {
      pressedKeys &= ~4096;
      GameState.advanceStage((byte) -1);
    }
    
    if (pressedKeys == 0) 
    {
      GameState.resetTransient();
    }
  }
  
  /** Enter The Current State **/
  public final void advanceState() 
  {
    System.gc();
    switch (GameCanvas2.gameState) 
    {
      case 0:
        MenuScreen.enterScreen(this, 0);
        MenuScreen.needsRedraw = true;
        flushFrame();
        // Tick's case 0 leaves for the menu once 2500 ms have passed since this moment.
        stateStartTime = System.currentTimeMillis();
        break;
        
      case 1:
      case 5:
      case 7:
      case 8:
      case 9:
        MenuScreen.enterScreen(this, GameCanvas2.gameState);
        if (gameState == 9) 
        {
          sounds.preload(new int[] { 0 });
          gameState = 10;
          MenuScreen.screenId = 10;
          firstEntry = true;
        }
        
        if (gameState == 1) 
        {
          sounds.preload(new int[] { 0 });
          firstEntry = true;
        }
        break;
        
      case 6:
        if (MenuScreen.backgroundImage == null) 
        {
          MenuScreen.backgroundImage = loadImage("/back");
        }
        startLevel(true);
        break;
        
      case 2:
        GameState.resetState();
        GameState.forwardFlag = 1;
        GameState.setActorState(true);
        startLevel(true);
        
        return;
        
      case 3:
        startLevel(false);
        break;

      default: break;
    }
  }
  
  /* Start Level */
  private void startLevel(boolean isNewGame) 
  {
    stopSound();
    preloadGameSounds();
    System.gc();
    MenuScreen.enterScreen(this, 2);
    flushFrame();
    LevelManager.textScreenShown = false;
    
    if (isNewGame) 
    {
      GameState.resultCode = 0;
      // A new game writes its progress at once, so a later continue loads this stage.
      GameState.saveProgress();
    } 
    else 
    {
      GameState.loadSave();
    }
    
    System.gc();
    MenuScreen.addProgress(5);
    MenuScreen.releaseResources();
    
    LevelManager.loadLevel((byte)0, GameState.stageIndex);
    LevelManager.setViewSize((short)screenWidth, (short)screenHeight);
    LevelManager.updateCamera();
    
    MenuScreen.addProgress(5);
    
    pressedKeys = 0;
    keyIdle = false;
    MenuScreen.needsRedraw = true;
    lastFrameTime = System.currentTimeMillis();
    MenuScreen.screenId = 11;
    gameState = 11;
    flushFrame();
  }
  
  /* Paint */
  public static void paintScreen(Graphics g) 
  {
    // Static, and chooses what to paint from gameState. In state 10 the level is repainted only
    // when needsRedraw is set, with a black line on every second row drawn over it. The menu layer
    // is drawn in every state except 9 and the splash and play states, which return early.
    if (gameState == -1) 
    {
      if (splashImage != null) 
      {
        g.setColor(providerColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
      return;
    }

    if (gameState == 4) 
    {
      // The mask keeps the value from 0 to 63 (63 + 1 gives 0), so it never reaches 127.
      LevelManager.render(g, (byte)(++animFrame & 0x3F));
      return;
    }
    
    if (gameState == 10 && MenuScreen.needsRedraw) 
    {
      // 127 makes every Actor repaint regardless of its last frame.
      LevelManager.render(g, (byte)127);
      g.setColor(0);
      g.setClip(0, 0, screenWidth, screenHeight);
      for (int y = 0; y < screenHeight; y += 2) 
      {
        g.drawLine(0, y, screenWidth, y);
      }
    }
    
    if (gameState != 9) 
    {
      MenuScreen.paint(g);
    }
  }
  
  /* Get Int */
  private int getIntProperty(String key, int defaultValue) 
  {
    // A missing or non-numeric value yields defaultValue.
    if (properties.get(key) == null) return defaultValue;
    
    int value;
    try 
    {
      value = Integer.parseInt((String)properties.get(key));
    } catch (Exception ex) 
    {
      value = defaultValue;
    }
    return value;
  }
  
  /* Get String */
  private String getStringProperty(String key) 
  {
    if (properties.get(key) == null) 
    {
      // A missing key returns the key itself, so the screen shows the key name.
      return key;
    }
    return (String)properties.get(key);
  }
  
  /* Hide Notify */
  public final void hideNotify() 
  {
    paused = true;
    MenuScreen.needsRedraw = true;
    pauseGame();
  }
  
  /* Load Resources */
  private void loadResources() 
  {
    flushFrame();
    
    /* Wait for Graphics */
    while (graphics == null) 
    {
      try { Thread.sleep(10L);
      } catch (Exception ex) 
      {
        
      }
    }
    
    /* Set The Initial BackColor */
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 500, 500);
    flushFrame();
    
    /* Set The Screen Size (Screen Resolution) */
    screenWidth = instance.getWidth();
    screenHeight = instance.getHeight();
    
    
    // Properties load before the splashes because the first splash's background comes from
    // ProvColor.
    loadProperties("/res");
    showSplash("/prov", providerColor, 1000);
    showSplash("/cinema", 0, 2500);
    showSplash("/mind", 16777215, 2500);
    showSplash("/logo4", 0, 2000);
    
    // The first screen opens before the font and sounds load; playSound and stopSound do nothing
    // while sounds is null.
    gameState = 0;
    advanceState();
    BitmapFont.load(app, "/");
    
    String[] mediaPaths = {
      "/menu",
      "/level_complete",
      "/level_lose",
      "/game_over",
      "/machete",
      "/palash",
      "/topor",
      "/hit_pila",
      "/pila_pilit",
      "/monster_leg",
      "/monster_punch",
      "/cep",
      "/sobaka"
    };
    
    // Array order defines the sound indices used elsewhere; for example, index 0 is "/menu",
    // looped on the main menu.
    sounds = new MusicPlayer(mediaPaths);
  }
  
  /* Preload Game Sounds */
  private static void preloadGameSounds() 
  {
    sounds.preload(new int[] { 2, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
  }
  
  /**
   * Reads UTF records until the end-of-stream exception stops the loop. Each record splits at its
   * first colon, and the value starts two characters later, so "YES: Ok" maps YES to "Ok". Records
   * without a colon are skipped. The texts are then copied into static fields and the table is
   * dropped.
   */
  private void loadProperties(String path) 
  {
    try 
    {
      properties = new Hashtable();
      InputStream is = LevelManager.resourceClass.getResourceAsStream(path + ".dat");
      DataInputStream dis = new DataInputStream(is);
      String s = null;
      try 
      {
        while ((s = dis.readUTF()) != null) 
        {
          int index = -1;
          if ((index = s.indexOf(':')) > -1) 
          {
            String key = s.substring(0, index);
            String value = s.substring(index + 2, s.length());
            properties.put(key, value);
          }
        }
      } catch (Exception e) 
      {

      }
      dis.close();
      System.gc();
    } catch (Exception e) { }
    sonText = getStringProperty("SON");
    soffText = getStringProperty("SOFF");
    continueText = getStringProperty("CONT");
    startText = getStringProperty("STRT");
    optionsText = getStringProperty("OPTN");
    helpText = getStringProperty("HLP");
    exitText = getStringProperty("EXT");
    aboutText = getStringProperty("ABT");
    // Taken from the MIDlet-Version attribute, falling back to "1.0".
    version = Main.instance.getAppProperty("MIDlet-Version");
    if (version == null) version = "1.0";
    backText = getStringProperty("BCK");
    yesText = getStringProperty("YES");
    noText = getStringProperty("NO");
    pkeyText = getStringProperty("PKEY");
    providerColor = getIntProperty("ProvColor", 16777215);
    // Current soft key codes serve as the defaults.
    softKeyLeft = getIntProperty("LSK1", softKeyLeft);
    softKeyLeftAlt = getIntProperty("LSK2", softKeyLeftAlt);
    softKeyRight = getIntProperty("RSK1", softKeyRight);
    softKeyRightAlt = getIntProperty("RSK2", softKeyRightAlt);
    soundPriority = getStringProperty("SOUND_PRIORITY");
    if (getStringProperty("SPRESENT").equals("FALSE")) {
      MenuScreen.continueEnabled = false;
    }
    // MAXRDR sets the flush interval used by run.
    flags = getIntProperty("MAXRDR", 0);
    wapMenu = getStringProperty("WAP_MENU");
    wapUrl = getStringProperty("WAP_URL");
    getStringProperty("WAP_IMAGE");
    wapOpen = getStringProperty("WAP_OPEN");
    LevelManager.textFileName = getStringProperty("FINALTXT");
    
    // The property getters must only be called before this line.
    properties = null;
    System.gc();
  }
  
  /**
   * Tries .png and then .jpg, and returns null if neither loads.
   */
  public static final Image loadImage(String path) 
  {
    Image image = null;
    try 
    {
      image = Image.createImage(path + ".png");
    } 
    catch (Exception ex) 
    {
      try 
      {
        image = Image.createImage(path + ".jpg");
      } 
      catch (Exception exc) { }
    }
    return image;
  }
  
  /* Pause Game */
  private static void pauseGame() 
  {
    MenuScreen.needsRedraw = true;
    stopSound();
    if (gameState == 4 || gameState == 11) 
    {
      pressedKeys = 32768;
      keyCode = 32768;
    }
  }
  
  /* Play Sound */
  public static void playSound(int index, int loopCount) 
  {
    if (sounds != null) 
    {
      sounds.play(index, loopCount);
    }
  }
  
  public static void playSoundOnce(int index) 
  {
    playSound(index, 1);
  }
  
  /* Implementation Of `Runnable` */
  public final void run() 
  {
    Thread current = Thread.currentThread();
    loadResources();
    
    try 
    {
      /* Ticking / Rendering */
      while (current == gameThread && GameCanvas2.gameState != 99) 
      {
        // While paused, the loop only yields and runs no ticks.
        if (paused) Thread.yield(); 
        else 
        {
          lastFrameTime = System.currentTimeMillis();
          tick(frame++);

          if (++frameTicks > flags) 
          {
            flushFrame();
            frameTicks = 0;
          }
          
          // While keyIdle is set, this tick's keys become heldFlags and pressedKeys is cleared, so
          // handleInput sees them as held.
          if (keyIdle && !paused) 
          {
            heldFlags = pressedKeys;
            pressedKeys = 0;
          }
          
          // lastFrameTime was set just before tick, so this catches a single tick that took over
          // three seconds.
          if (System.currentTimeMillis() - lastFrameTime > 3000L) 
          {
            pauseGame();
          }
          
          // Pads each pass to at least 60 ms, so a 25 ms tick sleeps 35 ms.
          long elapsed = System.currentTimeMillis() - lastFrameTime;
          if (elapsed < 60L) 
            Thread.sleep(60L - elapsed);
          else
            Thread.yield();
        }
      }
    } catch (Exception e) 
    {
      
    }
    
    // Reached when gameState is 99, when gameThread is replaced, or after an exception in the
    // loop.
    try 
    {
      reset();
      stopSound();
      gameThread = null;
      System.gc();
      app.destroyApp(true);
      app.notifyDestroyed();
    } catch (Exception ex) 
    {
      
    }
  }
  
  /* Show Splash Screen */
  private void showSplash(String imagePath, int backgroundColor, int duration) 
  {
    providerColor = backgroundColor;
    splashImage = loadImage(imagePath);
    if (splashImage == null) return;
    
    gameState = -1;
    flushFrame();
    
    try 
    {
      Thread.sleep(duration);
    } 
    catch (InterruptedException ex) { }
    splashImage = null;
    System.gc();
  }
  
  /* Show Notify */
  public final void showNotify() 
  {
    paused = false;
    MenuScreen.needsRedraw = true;
    if (gameState == 1) 
    {
      playSound(0, -1);
    }
  }
  
  /* Show Canvas */
  public final void showCanvas() 
  {
    if (app != null && Display.getDisplay(app).getCurrent() != this) 
    {
      Display.getDisplay(app).setCurrent(this);
    }
    showNotify();
  }
  

  public static void stopSound() 
  {
    if (sounds != null) 
    {
      sounds.stopCurrent();
    }
  }
  
  /* Tick */
  private void tick(byte tick) 
  {
    ++keyRepeatCount;

    if (LevelManager.showingFinalText) 
    {
      MenuScreen.handleKey(pressedKeys);
      return;
    } 
  switch (gameState) 
    {
    	case 11:
      // State 11 starts play on any key.
      if (pressedKeys != 0) 
      {
        reset();
        gameState = 4;
      } //pressedKeys != 0
      break;
	
	case 0:
      if (System.currentTimeMillis() - stateStartTime > 2500L) 
      {
        reset();
        gameState = 1;
        advanceState();
      } 
      break;
      
    case 1:
      if (firstEntry) 
      {
        playSound(0, -1);
        firstEntry = false;
      }

      // Results 1 and 2 only consume the keys, 3 starts a new game, 4 continues a saved one, and 5
      // ends the loop.
      switch(MenuScreen.handleKey(pressedKeys)) 
        {
          case 1:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 2:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 3:
            reset();
            gameState = 2;
            advanceState();
            break;
          case 4:
            reset();
            gameState = 3;
            advanceState();
            break;
          case 5:
            gameState = 99;
            break; 
        }//MenuScreen.handleKey(pressedKeys);
        break; 
      
    case 4:
      handleInput();
      // GameState.updateTick runs before LevelManager.update. Its result 2 leads to state 6 with a
      // non-immediate reset, 3 to state 7 and 4 to state 8.
      int result = GameState.updateTick();
      LevelManager.update(tick);
      switch(result) 
      {
        case 2:
          resetState(false);
          gameState = 6;
          advanceState();
          break;
        case 3:
          reset();
          gameState = 7;
          advanceState();
          break;
        case 4:
          reset();
          gameState = 8;
          advanceState();
          break;
      }
      // Bit 512 ends the loop and exits.
      if ((pressedKeys & 512) != 0) 
          gameState = 99;
      // Bit 32768, also injected by pauseGame, or bit 16384 opens state 9, which advanceState
      // turns into 10.
      if ((pressedKeys & 32768) != 0 || (pressedKeys & 16384) != 0) 
      {
        pressedKeys = 0;
        keyIdle = false;
        gameState = 9;
        advanceState();
      } 
      break; 
      
    case 5:
      switch(MenuScreen.handleKey(pressedKeys)) 
        {
          case 1:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 2:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 6:
            reset();
            gameState = 3;
            advanceState();
            break;
          case 7:
            reset();
            gameState = 1;
            advanceState();
            break;
        }
        break;
      
    case 6:
    case 7:
      switch(MenuScreen.handleKey(pressedKeys)) 
        {
          case 1:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 2:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 6:
            // States 6 and 7 save before leaving, so continuing reloads the saved stage.
            GameState.saveProgress();
            reset();
            gameState = 3;
            advanceState();
            break;
          case 7:
            GameState.saveProgress();
            reset();
            gameState = 1;
            advanceState();
            break;
        }
        break;
      
    case 8:
      switch(MenuScreen.handleKey(pressedKeys)) 
        {
          case 1:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 2:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 6:
            // Game state is cleared before saving, so a later continue starts from a fresh save.
            GameState.resetState();
            GameState.saveProgress();
            reset();
            gameState = 1;
            advanceState();
            break;
        }
        break;
      
    case 10:
      int menuResult = MenuScreen.handleKey(pressedKeys);
      if (firstEntry) 
      {
        playSound(0, -1);
        firstEntry = false;
      }

      switch(menuResult) 
        {
          case 1:
            pressedKeys = 0;
            keyIdle = false;
          break;
          case 2:
            pressedKeys = 0;
            keyIdle = false;
          break;
          // Resumes play without reloading: only menu resources are freed, and lastFrameTime is
          // renewed.
          case 4:
            stopSound();
            preloadGameSounds();
            MenuScreen.releaseResources();
            MenuScreen.screenId = 100;
            gameState = 4;
            pressedKeys = 0;
            keyIdle = false;
            lastFrameTime = System.currentTimeMillis();
            break;
          case 5:
            reset();
            gameState = 1;
            advanceState();
            break; 
        }
        break;
      
    default:
      break;
    }
  }
}
