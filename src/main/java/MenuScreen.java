/*
 * Runs the game's menu screens through shared static state. enterScreen resets the selection for a
 * given screenId, loads the images and builds menuItems for that screen, and on screens 1 and 9
 * reads the sound flag from the "mnu" record store. releaseResources writes that flag back and
 * drops the loaded images and text. handleKey turns key bitmasks into selection moves, page
 * switches and cheat-code matching, and returns a code that the caller acts on. paint draws only
 * when needsRedraw is set: it calls layoutMenu, then draws the background, logos, scroll arrows,
 * message or text page, and finally the item list or a progress bar. loadTextFile and wrapText
 * fill textLines for the scrollable help and about pages, which drawTextPage renders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * Класс меню игры. инициализирует содержимое всех пунктов меню, выполняет функции скроллера и обработки нажатий
 */

public final class MenuScreen implements Timings{
    /**
     * paint returns at once while this is false and clears it on entry. Key handling, addProgress
     * and arrow or blink drawing set it again to request another frame.
     */
    public static boolean needsRedraw;

    /**
     * Drawn behind the selected item and behind the back button of a text page. enterScreen loads
     * it on screens 1 and 9, and it must be loaded before paint draws a selected item.
     */
    public static Image highlightImage;
    /**
     * When present, paint fills the screen with a flat colour and draws this image on top. The
     * menu then starts a quarter of the image's height down the screen. paint drops it on screens
     * 2 and 11.
     */
    public static Image backgroundImage;
    public static Image logo3Image;
    public static Image logo5Image;
    public static Image logo2Image;
    public static Image backImage;
    public static Image arrowImage;

    /**
     * Chooses the branches taken by enterScreen, paint, layoutMenu and handleKey. Values 1, 5, 6,
     * 7, 8 and 10 draw an item list, 2 and 11 draw the progress bar, and 100 draws nothing.
     */
    public static int screenId;
    /**
     * Set by enterScreen and used to load images, stop sound, advance the game state and flush
     * frames.
     */
    public static GameCanvas2 canvas;

    // текущая страница меню: 0 - главная, 1 - настройки, 2 - помощь, 3 - переход на WAP, 4 - о программе, 5 - сообщение чит-кода
    public static int menuIndex;
    /**
     * Index into menuItems[menuIndex]. handleKey keeps it between 0 and length-1.
     */
    public static int selectedIndex;
    /**
     * First item drawn. paint moves it so that selectedIndex stays inside the visible window.
     */
    public static int scrollOffset;

    /**
     * One String array per menuIndex page. enterScreen fills most pages, and handleKey creates
     * page 3 when it is needed.
     */
    public static String[][] menuItems;

    /**
     * Extra pixels between menu rows. It is 2 normally and 4 while the yes/no page 3 is shown.
     */
    public static int itemPadding;
    public static int menuWidth;
    /**
     * Set by layoutMenu to rows times (font height plus padding) plus 4. paint compares it with
     * the free height to decide whether the list must scroll.
     */
    public static int menuHeight;
    /**
     * Set on every page change so that layoutMenu measures the new items again.
     */
    public static boolean needsLayout;

    
    // служебные величины скроллера и прогресс бара...
    
    public static int progress;
    /**
     * Counts the items drawn in paint's last item loop.
     */
    public static int visibleCount;

    /**
     * Text drawn above the items on screen 5 and on page 3.
     */
    public static String message;
    /**
     * Wrapped lines of the current help or about text, filled by loadTextFile.
     */
    public static Vector textLines;

    /**
     * Number of text lines that fit on the page. textScrollOffset is the first line shown.
     */
    public static int visibleLines;
    public static int textScrollOffset;
    
    /**
     * Pixel top of the scroll thumb drawn at the right edge of a text page.
     */
    public static int scrollThumbY;
    /**
     * Starts at 12; loadTextFile recalculates it from the share of lines that are visible.
     */
    public static int scrollThumbHeight;
    /**
     * handleKey returns 0 for any key less than 50 ms after this time. Only accepted moves and
     * selections update it.
     */
    public static long lastInputTime;
    /**
     * Pixel shift applied to the up arrow. handleKey sets it to 3, and paint draws the arrow once
     * with the shift and then resets it to 0, so the arrow jumps once per key press.
     */
    public static int upAnimFrames;
    /**
     * Same as upAnimFrames, for the down arrow.
     */
    public static int downAnimFrames;
    /**
     * Lines drawn from the top of screen 5 when menuIndex is 6 or 7.
     */
    public static Vector helpItems;
    /**
     * When false, one main-menu entry is left out, and handleKey adds 1 to selectedIndex so that
     * the later entries keep their numbering.
     */
    public static boolean continueEnabled;
    
    // чит-код, набираемый в главном меню
    public static int[] cheatCode = new int[]{'8','6','6','7','4','3','3','9'};
    /**
     * Number of cheatCode entries matched so far.
     */
    public static int cheatIndex;
    /**
     * Start of the current 500 ms blink cycle on screen 11.
     */
    public static long blinkTime;

    
    
    /**
     * Sets the defaults. scrollThumbHeight stays 12 until loadTextFile sets it.
     */
    static
    {
        canvas = null;
        backgroundImage = null;
        logo2Image = null;
        logo3Image = null;
        logo5Image = null;
        arrowImage = null;
        backImage = null;

        highlightImage = null;

        screenId = 0;
        menuIndex = 0;
        selectedIndex = 0;
        scrollOffset = 0;
        menuItems = null;
        needsLayout = true;

        menuWidth = 0;
        menuHeight = 0;
        
        itemPadding = 0;

        message = null;
        textLines = null;
        visibleLines = 0;
        textScrollOffset = 0;

        scrollThumbY = 0;
        scrollThumbHeight = 12;

        continueEnabled = true;

        needsRedraw = true;
    }

    
    
    /**
     * Saves the sound flag on screens 1, 9 and 10, then drops the menu images and text so they can
     * be collected. backgroundImage and arrowImage are kept.
     */
    public static void releaseResources() {

        if(screenId==1||screenId==9||screenId==10){
            RecordStore file = null;
            try {
                
              // Opens the store, creating it if it does not exist. Any failure is ignored, and the
              // finally block closes the store if it was opened.
              file = RecordStore.openRecordStore("mnu", true);


              ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(bytes);
              dos.writeBoolean(MusicPlayer.soundEnabled);
              // DataOutputStream writes straight into the byte array stream, so the single boolean
              // byte is already present before close.
              byte[] data = bytes.toByteArray();
              dos.close();

              // In a new record store the first record added gets id 1, which is the id that
              // setRecord here and getRecord in enterScreen both use.
              if (file.getNumRecords() == 0) file.addRecord(data, 0, data.length);
              else file.setRecord(1, data, 0, data.length);

           } catch (Exception ex) {

           } finally {
              try {
                 if (file != null) file.closeRecordStore();
              } catch (Exception ex) {
              }
           }
        }

        
        
        menuItems = null;
        logo2Image = null;
        logo3Image = null;
        logo5Image = null;
        backImage = null;

        highlightImage = null;
        
        message = null;
        textLines = null;
        helpItems = null;

 
        // Asks for a collection once the references above are cleared.
        System.gc();
    }




    /**
     * Each stage adjusts menuY (top of the item area) and sw (height available to the items). The
     * last block uses both to place and clip the item list.
     */
    public static void paint(Graphics g) {
        if (!needsRedraw) return;
        needsRedraw = false;

        // Screen 100 still clears needsRedraw but draws nothing.
        if(screenId==100)return;

        int tmp = 0;

        // Must run first, because the fit test below needs menuHeight for the current page.
        layoutMenu();

        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);


        int centerX = GameView.screenWidth >> 1;

        int menuY = 0;
        
        boolean fits = true;

        // Free vertical space for the menu. It starts at the full screen height and shrinks as
        // areas are reserved.
        int sw = GameView.screenHeight;


        int arrowY = 0;

        // Half the arrow height, used both as the clip height and as the space left for each
        // arrow.
        if (arrowImage != null) arrowY = arrowImage.getHeight() >> 1;

        if (backgroundImage != null) {
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

            g.setColor(0x2fa8e6);
            // Example: a 160 px image gives menuY 40 and leaves sw = screenHeight - 40.
            menuY = backgroundImage.getHeight() >> 2;
            sw -= menuY;
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            // Shift binds more loosely than minus, so x is (screenWidth - imageWidth) >> 1, which
            // centres the image.
            g.drawImage(backgroundImage, GameView.screenWidth - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);		
        }

        if (logo3Image != null) g.drawImage(logo3Image, GameView.screenWidth - logo3Image.getWidth(), GameView.screenHeight - logo3Image.getHeight(), Graphics.TOP | Graphics.LEFT);		
        if (logo5Image != null) g.drawImage(logo5Image, 1, GameView.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);		
        if (logo2Image != null)
        {
            // logo2 sits directly above logo5, or above logo3 when logo5 is missing. Example:
            // height 208, logo2 30 px tall, logo5 20 px tall gives y = 158.
            tmp = GameView.screenHeight - logo2Image.getHeight();

            if (logo5Image != null) tmp -= logo5Image.getHeight();
            else if (logo3Image != null) tmp -= logo3Image.getHeight();

            g.drawImage(logo2Image, (GameView.screenWidth >> 1), tmp, Graphics.TOP | Graphics.HCENTER);		
        }

        // The list does not fit. Room for two arrows plus 4 px is taken off, and a scroll window
        // is worked out from the row step.
        if (sw < menuHeight)
        {
            fits = false;
            sw -= arrowY + arrowY + 4;

            int fontHeight = BitmapFont.getFontHeight();
            // Row step. A negative font height counts as 0.
            int rs = itemPadding + (fontHeight < 0 ? 0 : fontHeight);

            // Selection above the window: the window starts at the selection.
            if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;

            // Example: sw 100 and rs 14 give 7 rows. With scrollOffset 0 and selectedIndex 8,
            // bottomIndex is 7, so scrollOffset becomes 8 - 7 + 1 = 2 and bottomIndex becomes 9.
            int visibleRows = sw / rs;
            int bottomIndex = scrollOffset + visibleRows;

            if (selectedIndex >= bottomIndex)
            {
                scrollOffset = selectedIndex - visibleRows + 1;
                if (scrollOffset< 0) scrollOffset = 0;
                bottomIndex = scrollOffset + visibleRows;
            }

            // Page 5 shows only the cheat message, so no arrows are drawn.
            if(menuIndex!=5){
                if (scrollOffset > 0)
                {
                    // Up arrow appears when items are hidden above. After drawing it with the
                    // shift, paint resets the shift and asks for another frame, so the next frame
                    // draws it back in place.
                    g.setClip(0, menuY - upAnimFrames, GameView.screenWidth, arrowY);
                    g.drawImage(arrowImage, GameView.screenWidth - arrowImage.getWidth() >> 1, menuY - upAnimFrames, Graphics.TOP | Graphics.LEFT);	
                    upAnimFrames = 0;
                    needsRedraw = true;
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                }

                if (bottomIndex < menuItems[menuIndex].length)
                {
                    // sw is rounded down to whole rows so the down arrow sits just under the last
                    // row. Example: 100 / 14 * 14 = 98.
                    sw = (sw / rs) * rs;
                    tmp = menuY + sw + downAnimFrames + 2;
                    g.setClip(0, (tmp + arrowY) + downAnimFrames, GameView.screenWidth, arrowY);
                    g.drawImage(arrowImage, GameView.screenWidth - arrowImage.getWidth() >> 1, tmp + downAnimFrames, Graphics.TOP | Graphics.LEFT);	
                    downAnimFrames = 0;
                    needsRedraw = true;
                    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                }
            }

            // Items start below the space reserved for the up arrow.
            menuY += arrowY;
        }


        
        // Screen 5 draws a message, or on pages 6 and 7 the help lines, and then moves the items
        // to the bottom of the screen.
        if (screenId == 5)
        {
            menuY += BitmapFont.getFontHeight();

            if(menuIndex==6||menuIndex==7){
                if(helpItems!=null){
                    tmp=4;
                    for(int i=0;i<helpItems.size();i++){
                        BitmapFont.drawString(g, (String)helpItems.elementAt(i), 4, tmp, 0);
                        tmp +=BitmapFont.getFontHeight();
                    }
                }
            }else{
                String s2 = message;

                // A message wider than the screen is split at its first space. The first part is
                // drawn one font height above the second.
                if (BitmapFont.stringWidth(message) > GameView.screenWidth)
                {
                    int whitespaceIndex = message.indexOf(' ');
                    String[] tmpLines = new String[] { message.substring(0, whitespaceIndex), message.substring(whitespaceIndex + 1) };
                    tmp = menuY - BitmapFont.getFontHeight();
                    BitmapFont.drawString(g, tmpLines[0], centerX, tmp, Graphics.HCENTER);
                    s2 = tmpLines[1];
                }
                tmp = menuY;
                BitmapFont.drawString(g, s2, centerX, tmp, Graphics.HCENTER);
            }


            // Anchors the items to the bottom. With sw = menuHeight + 1, the centring offset (sw -
            // menuHeight) >> 1 below is 0.
            sw = menuHeight + 1;
            menuY = GameView.screenHeight - sw;
        }
        else if (screenId == 1 && menuIndex == 5)
        {
            // Page 5 shows only a text chosen by godMode and returns without drawing any items.
            String text = "HUMAN AGAIN";
            if (GameCanvas2.godMode) text = "VOORHEEZ";
            BitmapFont.drawString(g, text,(GameView.screenWidth >> 1), GameView.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);	
            return;
        }
        else if ((screenId == 1||screenId==10) && (menuIndex == 2||menuIndex == 4))
        {
            // Help and about pages draw the scrolled text over their own background, then the back
            // item at the bottom.
            drawTextPage(g, true);
            sw = menuHeight + 1;
            menuY = GameView.screenHeight - sw;
        }



        // если это меню по умолчанию - нарисовали логотипы, ничего больше делать не надо.
        if (screenId == 1||screenId==10||screenId==5||
                screenId==6||screenId==7||screenId==8) {
            // Page 3 shows message under the top edge and the yes/no items at the bottom.
            if(menuIndex==3&&message!=null){
                BitmapFont.drawString(g, message, GameView.screenWidth>>1, menuY+BitmapFont.getFontHeight(), Graphics.TOP | Graphics.HCENTER);
                sw = menuHeight + 1;
                menuY = GameView.screenHeight - sw;
            }
            int centerX2 = GameView.screenWidth >> 1;


            int fontHeight2 = BitmapFont.getFontHeight();
            /** Размер шаг между пунктами на меню */
            int rs2 = fontHeight2 + itemPadding;
            
            // Shift binds more loosely than minus, so a list that fits is centred by (sw -
            // menuHeight) >> 1. Example: sw 150 and menuHeight 60 give an offset of 45.
            int maxY = menuY + (fits ? sw - menuHeight >> 1 : 0);

            int y = maxY + itemPadding;

            String[] items = menuItems[menuIndex];
            int n = items.length;

            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            visibleCount = 0;
            int h = rs2;
            // h counts the height used, starting at one row, and the loop stops once it passes sw.
            for (int i = scrollOffset; i < n; ++i)
            {
                if (h > sw) break;
                if (i == selectedIndex)
                {
                    // The selected item gets the highlight image, and its text is drawn at y-1,
                    // y+1 and y, which thickens it.
                    g.setClip(0, y, centerX2+highlightImage.getWidth(), 
                            highlightImage.getHeight());
                    g.drawImage(highlightImage, centerX2, y, Graphics.HCENTER | Graphics.TOP);	
                    BitmapFont.drawString(g, items[i], centerX2, y-1, Graphics.HCENTER | Graphics.TOP);
                    BitmapFont.drawString(g, items[i], centerX2, y+1, Graphics.HCENTER | Graphics.TOP);			
                }

                BitmapFont.drawString(g, items[i], centerX2, y, Graphics.HCENTER | Graphics.TOP);
                visibleCount++;
                y += rs2;
                h += rs2;
            }
        }else if(screenId == 2||screenId == 11){
            if(backgroundImage!=null){
                backgroundImage=null;
            }
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

            int th = BitmapFont.getFontHeight();
            // Screen 11 always shows a full bar.
            if(screenId==11) progress=100;

            int smallScreenFix=0;

            // On a 101x80 screen the frame and fill are drawn one pixel smaller.
            if(GameView.screenWidth==101&&GameView.screenHeight==80) smallScreenFix=-1;


            // Bar width is the screen width minus 26, widened to the width of pkeyText plus 4 if
            // that text is wider.
            int w = GameView.screenWidth - 26;
            if(w< BitmapFont.stringWidth(GameCanvas2.pkeyText)){
                w=BitmapFont.stringWidth(GameCanvas2.pkeyText)+4;
            }
            int y1 = GameView.screenHeight - th - 12;
            g.setColor(0x660000);
            g.drawRect((GameView.screenWidth - w) >> 1, y1, w+smallScreenFix, th + 5+smallScreenFix);
            // Fill width is proportional to progress. Example: w 150 at 40% gives 60.
            tmp = w * progress / 100;

            g.setColor(0xa50707);
            g.fillRect(1 + (GameView.screenWidth - w >> 1), y1 + 1, tmp+smallScreenFix, th + 4+smallScreenFix);	
            g.setColor(0x0a0b0f);
            g.drawRect((GameView.screenWidth - w >> 1) - 1, y1 - 1, w + 2, th + 7);
            g.setColor(0x660000);
            g.drawRect((GameView.screenWidth - w >> 1) - 2, y1 - 2, w + 4, th + 9);
            if(screenId==11){
                needsRedraw=true;
                // blinkTime restarts every 500 ms and the text shows only in the second 250 ms of
                // each cycle. needsRedraw stays true so the blink keeps animating.
                if(System.currentTimeMillis()-blinkTime>500) blinkTime=System.currentTimeMillis();
                if(System.currentTimeMillis()-blinkTime>250){
                    BitmapFont.drawString(g, GameCanvas2.pkeyText, GameView.screenWidth >> 1, y1+3, Graphics.TOP | Graphics.HCENTER);
                }
            }            
            

        }
        
        
    }




    /**
     * With paintback true, it draws a background (loaded from "/back2" when needed, or a dark fill
     * if that fails). With false, it draws a back button under the text instead. Both cases draw
     * the scroll thumb and the visible lines.
     */
    public static void drawTextPage(Graphics g, boolean paintback)
    {
        // Height of the text area: the screen height minus four font heights, the same height that
        // loadTextFile uses.
        int sw = GameView.screenHeight - (BitmapFont.getFontHeight() * 4);




        if(paintback){
            if(backImage==null)
                backImage = GameCanvas2.loadImage("/back2");
            
            if(backImage==null){
                g.setColor(0x61, 0, 1);
                g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
            else
                g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);		
            

        }

        int y = scrollThumbY;

        // Keeps the thumb top inside the text area.
        if (y > sw-1) y = sw-1;

        g.setColor(0x3d, 0x90, 0x45);
        g.fillRect(GameView.screenWidth-4, y, 4, scrollThumbHeight);

        y = 8;
        // handleKey only moves the offset past 0 when there are more lines than visibleLines, so n
        // never passes textLines.size().
        int n = textScrollOffset + (textLines.size() < visibleLines ? textLines.size() : visibleLines);
        for (int i = textScrollOffset; i < n; ++i)
        {
            BitmapFont.drawString(g, (String)textLines.elementAt(i), GameView.screenWidth / 2, y, (Graphics.TOP | Graphics.HCENTER));

            y += BitmapFont.getFontHeight();
        }

        if(!paintback){
            int centerX=GameView.screenWidth>>1;
            int buttonY=GameView.screenHeight-highlightImage.getHeight()-4;
               g.drawImage(highlightImage, centerX, buttonY, 
                       Graphics.TOP|Graphics.HCENTER);

               BitmapFont.drawString(g, GameCanvas2.backText, centerX, buttonY, 
                        Graphics.TOP | Graphics.HCENTER);
        }
    }


    /**
     * Resets the page, selection, scroll and padding for screen id, and records the time for the
     * key delay. It then loads the resources and builds the pages that screen needs.
     */
    public static void enterScreen(GameCanvas2 v, int id)
    {
        needsRedraw = true;
        canvas = v;

        screenId = id;

        menuIndex = 0;
        
        selectedIndex = 0;

        lastInputTime = System.currentTimeMillis();

        needsLayout = true;
        menuWidth = 0;
        menuHeight = 0;
        itemPadding = 2;
        scrollOffset = 0;

        // Screens 1 and 9 restore the sound flag from record 1 of "mnu" if a record exists. Errors
        // are ignored and the current flag is kept.
        if (screenId == 1||screenId==9)
        {
            try {
              RecordStore file = RecordStore.openRecordStore("mnu", true);


              if (file.getNumRecords() != 0) {

                 ByteArrayInputStream bytes = new ByteArrayInputStream( file.getRecord(1) );

                 DataInputStream dis = new DataInputStream(bytes);
                 MusicPlayer.soundEnabled = dis.readBoolean();
                 dis.close();

           }

            file.closeRecordStore();

          } catch (Exception ex) {

          }

            itemPadding = 2;

            if(highlightImage==null)
            highlightImage = GameCanvas2.loadImage("/podkladka");

        
        }else if (screenId == 0)
        {
            // Collects garbage and pauses 50 ms before loading the background and three logos.
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
            backgroundImage = canvas.loadImage("/back");
            logo3Image = canvas.loadImage("/logo3");
            logo5Image = canvas.loadImage("/logo5");
            logo2Image = canvas.loadImage("/logo2");
        }
        else if (screenId == 2)
        {
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            // Screen 2 starts the bar empty; addProgress fills it.
            progress = 0;
            
        }

        if (screenId == 1)
        {
            if (arrowImage == null)
                arrowImage = canvas.loadImage("/arrow");

            // Pages 0, 1, 2 and 4 are built here. handleKey creates page 3, and page 5 has no
            // items.
            menuItems = new String[6][];

            
            // Example: with continueEnabled true and wapUrl different from the literal "WAP_URL",
            // 6 + 1 gives 7 entries.
            int l = 6;
            if(!continueEnabled) l--;
            if(!GameCanvas2.wapUrl.equals("WAP_URL")) l++;
            
            menuItems[0] = new String[l];


            // This order must match the index arithmetic in handleKey's screen 1 branch. The last
            // entry is always exitText.
            int index = 0;
            menuItems[0][index++] = GameCanvas2.continueText;
            menuItems[0][index++] = GameCanvas2.startText;
            if(continueEnabled)menuItems[0][index++] = GameCanvas2.optionsText;
            menuItems[0][index++] = GameCanvas2.helpText;
            menuItems[0][index++] = GameCanvas2.aboutText;
            if(!GameCanvas2.wapUrl.equals("WAP_URL")) menuItems[0][index++] = GameCanvas2.wapMenu;
            menuItems[0][index++] = GameCanvas2.exitText;

            
            // The label of the first item reflects the current sound flag; handleKey swaps it on
            // toggle.
            menuItems[1] = new String[2];
            menuItems[1][0] = MusicPlayer.soundEnabled ? GameCanvas2.sonText
                    
                    : GameCanvas2.soffText;
            menuItems[1][1] = GameCanvas2. backText;


            menuItems[2] = new String[1];
            menuItems[2][0] = GameCanvas2.backText;
            menuItems[4] = new String[1];
            menuItems[4][0] = GameCanvas2.backText;

            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }

            if (backgroundImage == null)
                backgroundImage = canvas.loadImage("/back");
        }
        else if (screenId == 9)
        {

            // Screen 9 builds three pages: a main page of 4 entries (3 without the optional one),
            // sound settings and a one-item back page.
            menuItems = new String[3][];

            
            int l = 4;
            if(!continueEnabled) l--;
            
            menuItems[0] = new String[l];


            int index = 0;
            menuItems[0][index++] = GameCanvas2.continueText;
            if(continueEnabled) menuItems[0][index++] = GameCanvas2.optionsText;
            menuItems[0][index++] = GameCanvas2.helpText;
            menuItems[0][index++] = GameCanvas2.exitText;

            menuItems[1] = new String[2];
            menuItems[1][0] = MusicPlayer.soundEnabled ?  GameCanvas2.sonText : GameCanvas2.soffText;
            menuItems[1][1] = GameCanvas2.backText;;

            menuItems[2] = new String[1];

            menuItems[2][0] = GameCanvas2.backText;;

        }
    }
    
    
    
    /**
     * Clamps to 100 and flushes a frame immediately so the bar moves during loading.
     */
    public static void addProgress(int i){
        needsRedraw = true;

        progress += i;

        if (progress > 100) progress = 100;

        canvas.flushFrame();
    }
    
    
    
    /**
     * If text is null, it reads UTF strings from the resource until the first exception. Otherwise
     * it wraps text alone, once. Every string is wrapped to the screen width minus 8 and appended
     * to textLines, and the scroll values are then reset.
     */
    public static void loadTextFile(String path, String text, String version){

        textLines = new Vector();

        DataInputStream dis=null;
        if(text==null) 
            dis=new DataInputStream(LevelManager.resourceClass.getResourceAsStream(path));
                    
       
        
        int w = GameView.screenWidth - 8;
        int sh = GameView.screenHeight - BitmapFont.getFontHeight() * 4;


        // чтение прекращается на первом исключении (конец файла)
        try {
            while(true){

                String line;
                if(text==null){
                    line = dis.readUTF();
                    // With a version, a line ending in "%" has that character replaced by the
                    // version string.
                    if(version!=null){
                        if(line.endsWith( "%" )){
                            line = line.substring( 0, line.length() - 1 );
                            line = line + version;
                        }
                    }
                }
                else
                line = text;

                Vector tmpLines = wrapText(line, w);

                for (int i = 0; i < tmpLines.size(); i++)
                    textLines.addElement(tmpLines.elementAt(i));

                // A single supplied text is wrapped once and the loop ends.
                if(text!=null) break;

            }
        } catch (Exception ex) {
        }
        try {
            if(dis!=null) dis.close();
        } catch (Exception ex) {
        }


        textScrollOffset = 0;
        // Example: height 208 and font 12 give sh 160 and 13 visible lines.
        visibleLines = sh / BitmapFont.getFontHeight();

        if (textLines.size() != 0)
        {
            // The thumb is scaled by the share of lines visible. Example: 40 lines give 160 * 13 /
            // 40 = 52 px, with a minimum of 1.
            scrollThumbHeight = sh * visibleLines / textLines.size();
            if (scrollThumbHeight == 0) scrollThumbHeight = 1;
        }
        // The offset was just reset to 0, so the thumb starts at the top.
        scrollThumbY = (sh - scrollThumbHeight) * textScrollOffset / textLines.size();
    }



    /**
     * Return codes: 0 means the key was ignored by the delay or ended the final text, 1 means the
     * page or a setting changed, and 2 means no action. 3, 4 and 5 come from particular main-menu
     * entries, and 8 comes from a text page.
     */
    public static int handleKey(int keyPressed)
    {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastInputTime > 50)
        {            
            // While the final text is shown, a select key restarts sound 0, sets gameState to 1
            // and advances the canvas.
            if (LevelManager.showingFinalText && (keyPressed & 0x10) != 0)
            {
                GameCanvas2.stopSound();
                GameCanvas2.playSound(0, -1);
                LevelManager.showingFinalText = false;
                GameCanvas2.gameState = 1;
                canvas.advanceState();
                return 0;
            }

            // 0x10 и 0x8000 - клавиши выбора, 0x80 - вниз, 2 - вверх
            if (menuIndex != 2 && menuIndex != 4 && !LevelManager.showingFinalText || ((keyPressed & 0x10) != 0 || (keyPressed & 0x8000) != 0))
            {
                if(menuIndex == 0){
                    // A matched key is consumed by zeroing keyCode. A different key resets the
                    // count to 0, and a full match toggles godMode and shows page 5.
                    if(GameView.keyCode!=0){
                        if(cheatCode[cheatIndex]==GameView.keyCode){
                            GameView.keyCode=0;
                            cheatIndex++;

                            if(cheatIndex==cheatCode.length){
                                cheatIndex=0;


                                GameCanvas2.godMode=!GameCanvas2.godMode;
                                needsRedraw = true;
                                menuIndex=5;
                                lastInputTime=currentTime;

                                return 1;
                            }
                        }else{
                            cheatIndex=0;
                        }
                    }
                }else if(menuIndex==5){
                    // Page 5 is left only with a select key, which returns to page 0.
                    if((keyPressed & 0x10) != 0 ||
                            (keyPressed & 0x8000) != 0 ){
                        needsRedraw = true;
                        menuIndex=0;
                        return 1;
                    }
                    return 2; // the message has no items to move through
                }
                

                // Down and up move the selection with clamping and nudge the matching arrow.
                if ((keyPressed & 0x80) != 0)
                {
                    selectedIndex++;
                    if (selectedIndex >= menuItems[menuIndex].length) selectedIndex = menuItems[menuIndex].length - 1;
                    lastInputTime = currentTime;
                    downAnimFrames = 3;
                    needsRedraw = true;
                }

                if ((keyPressed & 2) != 0)
                {
                    selectedIndex--;
                    if (selectedIndex < 0) selectedIndex = 0;
                    lastInputTime = currentTime;
                    upAnimFrames = 3;
                    needsRedraw = true;
                }


                if ((keyPressed & 0x10) != 0 ||
                        (keyPressed & 0x8000) != 0 )
                {
                    needsRedraw = true;
                    lastInputTime = currentTime;

                    // On screen 10, i counts positions as if the optional entry were present.
                    // Entry 0 returns 4, i = 1 opens settings, i = 2 opens help, and the last
                    // entry returns 5.
                    if(screenId==10){
                        if (menuIndex == 0)
                        {
                            if (selectedIndex == 0) return 4;
                            
                            int i=selectedIndex;
                            if(!continueEnabled) i++;
                            if (i == 1){
                                if(continueEnabled){
                                    menuIndex = 1;
                                    selectedIndex = 0;
                                    scrollOffset = 0;
                                    needsLayout = true;
                                    return 1;
                                }                                
                            }
                            else if (i == 2)
                            {
                                loadTextFile("/help.dat", null, null);
                                

                                scrollOffset = 0;
                                menuIndex = 2;
                                selectedIndex = 0;
                                needsLayout = true;
                                return 1;
                            }
                            else if (selectedIndex == menuItems[menuIndex].length - 1) return 5;

                        }
                        else if (menuIndex == 1)
                        {
                            switch (selectedIndex)
                            {
                                case 0:
                                    MusicPlayer.soundEnabled = !MusicPlayer.soundEnabled;
                                    menuItems[1][0] = MusicPlayer.soundEnabled ? GameCanvas2.sonText

                                        : GameCanvas2.soffText;

                                    if( MusicPlayer.soundEnabled) GameCanvas2.playSound(0, -1);
                                    else{
                                        canvas.stopSound();
                                    }

                                    return 1;


                                case 1:
                                    // Back from settings reselects entry 1 of the main page.
                                    menuIndex = 0;
                                    selectedIndex = 1;
                                    needsLayout = true;
                                    return 1;
                            }
                        }
                        else if (menuIndex == 2)
                        {

                            // Back from help reselects the help entry: index 2, or 1 without the
                            // optional entry.
                            menuIndex = 0;
                            selectedIndex = 2;



                            if(!continueEnabled)selectedIndex--;
                            scrollOffset = 0;
                            needsLayout = true;
                            return 1;
                        }
                    }else if(screenId==1){

                        if (menuIndex == 0)
                        {
                            // On screen 1, entries 0 and 1 return 4 and 3. After the shift, i = 2
                            // is settings, 3 is help and 4 is about. Example: with continueEnabled
                            // false, selectedIndex 2 gives i 3, which is help.
                            if (selectedIndex == 0) return 4;
                            else if (selectedIndex == 1) return 3;

                            int i=selectedIndex;
                            if(!continueEnabled) i++;
                            if (i == 2)
                            {
                                if(continueEnabled){
                                    menuIndex = 1;
                                    selectedIndex = 0;
                                    scrollOffset = 0;
                                    needsLayout = true;
                                    return 1;
                                }else
                                return 2;
                            }
                            else if (i == 3)
                            {
                                loadTextFile("/help.dat", null, null);
                                

                                scrollOffset = 0;
                                menuIndex = 2;
                                selectedIndex = 0;
                                needsLayout = true;
                                return 1;
                            }
                            else if (i == 4)
                            {
                                loadTextFile("/a.dat", null, GameCanvas2.version);
                                

                                scrollOffset = 0;
                                menuIndex = 4;
                                selectedIndex = 0;
                                needsLayout = true;
                                return 1;
                            }
                            else if(!GameCanvas2.wapUrl.equals("WAP_URL")&&selectedIndex == menuItems[menuIndex].length - 2){

                                itemPadding = 4;

                                message=GameCanvas2.wapOpen;

                                menuItems[3] = new String[2];
                                menuItems[3][0] = GameCanvas2.yesText;
                                menuItems[3][1] = GameCanvas2.noText;

                                menuIndex = 3;
                                
                                scrollOffset = 0;
                                selectedIndex = 0;
                                needsLayout = true;

                                return 1;
                            }
                            else if (selectedIndex == menuItems[menuIndex].length - 1) return 5;
                        }
                        else if (menuIndex == 1)
                        {
                            switch (selectedIndex)
                            {
                                case 0:
                                    MusicPlayer.soundEnabled = !MusicPlayer.soundEnabled;
                                    menuItems[1][0] = MusicPlayer.soundEnabled ? GameCanvas2.sonText

                                        : GameCanvas2.soffText;

                                    if( MusicPlayer.soundEnabled) GameCanvas2.playSound(0, -1);
                                    else{
                                        canvas.stopSound();
                                    }

                                    return 1;

                                

                                case 1:
                                    menuIndex = 0;
                                    // Back from settings reselects entry 2, the settings entry on
                                    // this screen.
                                    selectedIndex = 2;
                                    needsLayout = true;
                                    return 1;
                            }
                        }
                        else if (menuIndex == 2)
                        {
                            
                            menuIndex = 0;
                            selectedIndex = 3;
                            if(!continueEnabled) selectedIndex--;
                            scrollOffset = 0;
                            needsLayout = true;

                            // Leaving help also restarts sound 0.
                            GameCanvas2.playSound(0, -1);
                            return 1;
                        }
                        else if (menuIndex == 4)
                        {
                            // Back from about reselects the about entry, shifted by one without
                            // the optional entry.
                            menuIndex = 0;
                            selectedIndex = 4;
                            if(!continueEnabled) selectedIndex--;
                            scrollOffset = 0;
                            needsLayout = true;

                            System.gc();
                            return 1;
                        }
                        else if (menuIndex == 3)
                        {

                            // "Yes" returns 5 if the URL opened. If it did not, it falls through
                            // into "no", and both return to the main page with the second-last
                            // entry selected and padding 2.
                            switch (selectedIndex)
                            {
                                case 0:
                                    if(canOpenUrl())return 5;
                                case 1:
                                    break;

                                default:
                                    return 2;
                            }

                            itemPadding = 2;
                            menuIndex = 0;
                            selectedIndex = menuItems[menuIndex].length - 2;
                            needsLayout = true;
                            return 1;
                        }

                    }
                }
                // Reached when no select key was pressed or no branch matched.
                return 2;
            }
            else
            {
                // Text page scrolling. Down advances only while lines remain below the window, and
                // the thumb moves proportionally. Example: height 208 gives maxY 176, so offset 5
                // of 40 lines puts the thumb at 22.
                int maxY = GameView.screenHeight - 32;
                if ((keyPressed & 0x80) != 0)
                {
                    textScrollOffset += textScrollOffset + visibleLines < textLines.size() ? 1 : 0;

                    scrollThumbY = maxY * textScrollOffset / textLines.size();
                    needsRedraw = true;
                }

                if ((keyPressed & 2) != 0)
                {
                    textScrollOffset--;
                    if (textScrollOffset < 0) textScrollOffset = 0;
                    scrollThumbY = maxY * textScrollOffset / textLines.size();
                    needsRedraw = true;
                }
                return 8;
            }
        }
        // Key came within 50 ms of the last accepted input.
        return 0;
    }

    /**
     * Only screens that draw an item list are measured; others get zero size. The result is cached
     * until needsLayout is set. Example: 5 items, font 12 and padding 2 give height 5 * 14 + 4 =
     * 74.
     */
    private static void layoutMenu()
    {
        if (screenId != 1&&screenId!=10&&
                screenId!=5&&screenId!=6&&screenId!=7&&screenId!=8)
        {
            menuHeight = 0;
            menuWidth = 0;
            return;
        }

        if (!needsLayout) return;

        menuHeight = 0;
        menuWidth = 0;
        String[] items = menuItems[menuIndex];
        
        int fontHeight = BitmapFont.getFontHeight();
        int rs = fontHeight + itemPadding;
        int n = items.length;
          for (int i = 0; i < n; ++i)
        {
            menuHeight += rs;
            int w = BitmapFont.stringWidth(items[i]);
            if (menuWidth <w) menuWidth=w;
        }
        menuHeight += 4;
        menuWidth += 8;
        needsLayout = false;
    }    


    /**
     * Greedy wrap on spaces, measured with BitmapFont. Example, at 5 px per character and w 40:
     * "hello big world" gives "hello" (adding " big" would reach 45), then "big", then "world".
     */
    private static Vector wrapText(String text, int w)
    {
        Vector lines = new Vector();

        String line = "";
        int textLen = text.length();
        boolean breakLoop = false;
        int offset = 0;
        int lineWidth = 0;

        while (breakLoop != true)
        {
            int whitespaceIndex = text.indexOf(' ', offset);
            if (whitespaceIndex == -1)
            {
                breakLoop = true;
                whitespaceIndex = textLen;
            }

            String word = text.substring(offset, whitespaceIndex);
            // A space is put in front of the word only when the line already has text.
            String spacedWord = lineWidth == 0 ? word : " " + word;
            
            int wordW = lineWidth + BitmapFont.stringWidth(spacedWord);

            if (wordW <= w)
            {
                line = lineWidth == 0 ? line + word : line + " " + word;
                lineWidth = wordW;

                // The final word is stored here when it fits, since no later step would add it.
                if (breakLoop) lines.addElement(line);
            }
            else
            {
                // The word does not fit: the current line is stored, and the word starts a new
                // line.
                lines.addElement(line);
                wordW = BitmapFont.stringWidth(word);
                if (wordW > w)
                {
                    // слово шире строки - берём его первую половину
                    whitespaceIndex = offset + (whitespaceIndex - offset >> 1);
                    word = text.substring(offset, whitespaceIndex + 1);
                    wordW = BitmapFont.stringWidth(word);

                    // Keeps looping so the remainder of a cut word is handled even when it was the
                    // last word.
                    breakLoop = false;
                }


            
                line = word;
                lineWidth = BitmapFont.stringWidth(word);
                if (breakLoop) lines.addElement(line);
            }
            // Next word starts after the space, or after the cut point.
            offset = whitespaceIndex + 1;
        }
        return lines;
    }


    /**
     * Returns false when wapUrl equals the literal "WAP_URL". Otherwise it returns
     * GameView.openUrl's result, and any exception counts as false.
     */
    private static boolean canOpenUrl(){
        boolean b=false;
        if(GameCanvas2.wapUrl.equals("WAP_URL")) return false;
        try{
            b=GameView.openUrl(GameCanvas2.wapUrl);
        }catch(Exception e){
        }
        return b;
    }
}
