/**
 * Runs the game's frame loop and holds most of its state in statics shared by the game, the menus
 * and the dialogs. runFrame calls the update hook, plays any queued sound, then sleeps so each
 * frame lasts about 71 ms; paint zeroes the touch rectangles, calls the scene and interface hooks,
 * then draws effects and any fade. Key events become keyCode plus bits in keyMask. Pointer taps
 * are either matched against the rectangles recorded during the last paint or turned into injected
 * keys. loadLevels reads the level tables, loadLayers and unloadLevel swap layers, and the dialog
 * and cheat-menu code keep their own layout and cursor state.
 */
public abstract class GameCore {
   /**
    * isOnScreenX only tests x when this is 0 or 1.
    */
   static int    scrollMode;
   static int    stateValue;
   static int    stateCounter;
   static int    stateTimer;
   static int    stateFlags;
   static int    stateIndex;
   static int    stateOffset;
   static int    stateLimit;
   static int    stateTarget;
   static int    stateStep;
   /**
    * Set by the cheat level picker: the entry index for a level, 100 plus the index for a
    * tutorial, 200 for the arena. The cheat statistics page also shows it.
    */
   static int    statsLevel;
   /**
    * After loadLevels, the total number of level entries across all groups; it sizes
    * Effects.levelBonuses.
    */
   static int    levelIndex;
   /**
    * Number of level groups, the first dimension of the level tables.
    */
   static int    levelCount;
   static short  levelMode = 0;
   static short  levelVariant = 0;
   static boolean levelFlag = false;
   static int    exitParam;
   private int   sleepTime;
   private int   frameStart;
   private int   frameElapsed;
   /**
    * Milliseconds slept beyond the request in the last frame; runFrame subtracts it from the next
    * sleep.
    */
   private int   oversleep;
   private int   lastFrameTime;
   /**
    * Running total of milliseconds by which frames went over the 71 ms budget.
    */
   private int   lagTime;
   /**
    * keyCode is the latest key; keyMask collects bits from keyPressed until something clears it.
    */
   static int    keyCode;
   static int    keyMask;
   static int    lastKey;
   static boolean debugMode = false;
   static int    exitState;
   /**
    * Once set, runFrame skips sound and pacing and paint draws nothing.
    */
   static boolean quitRequested;
   /**
    * Selects how keys, taps and the HUD are handled. 1 is the state the cheat menu returns to, and
    * the only one where the spell gauge and hero-relative taps are handled; unloadLevel sets 0.
    */
   static int    screenState;
   /**
    * Sound id waiting to play; runFrame plays it after the next update and resets it to -1.
    */
   private static int  pendingSound;
   static int    viewX;
   static int    viewY;
   static int    screenWidth;
   static int    halfScreenWidth;
   static int    screenHeight;
   static int    halfScreenHeight;
   /**
    * Thirteen rectangles of x, y, width, height, allocated by initScreen. paint zeroes them each
    * frame, the drawing code refills the ones it shows, and handlePointer hit-tests them.
    */
   public static int[][] buttonRects;
   static GameLayer overlayFrame;
   static int    dragX;
   static int    dragY;
   /**
    * Layer from the first slice of loadLayers; its zones, scripts, actors and height are read
    * here.
    */
   static GameLayer levelScript;
   static int    cameraX;
   static int    cameraY;
   static GameLayer topFrame;
   static int    targetX;
   static int    targetY;
   static GameLayer bottomFrame;
   static int    offsetX;
   static int    offsetY;
   /**
    * hero.x and hero.y are read as 16.16 fixed point by pointerPressed.
    */
   static Hero   hero;
   static Sprite heroSprite;
   static int    animTick;
   /**
    * Bit 1 hides the spell gauge.
    */
   static int    lockFlags;
   static boolean soundEnabled = false;
   static boolean vibrateEnabled = false;
   static int    screenLocked = 0;
   /**
    * When set, paintHud draws the gauge with no overlay, whatever the mana.
    */
   static boolean infiniteLives = false;
   static int    extraState;
   static short  levelTag;
   /**
    * Level tables indexed [group][entry], filled by loadLevels; trigger, prerequisite and exit
    * default to -1, time and bonus to 0.
    */
   static short[][] levelTrigger;
   static short[][] levelIds;
   static short[][] levelPrereq;
   static short[][] levelExit;
   static int[][]   levelTimes;
   static short[][] levelBonus;
   static String[][] levelNames;
   /**
    * Flat tutorial tables with the same defaults as the level tables.
    */
   static short[] tutorialTrigger;
   static short[] tutorialIds;
   static short[] tutorialPrereq;
   static short[] tutorialExit;
   static int[]   tutorialTimes;
   static short[] tutorialBonus;
   static String[] tutorialNames;
   /**
    * Only the last arena entry read by loadLevels is kept in these fields.
    */
   static short  arenaTrigger;
   static short  arenaId;
   static short  arenaPrereq;
   static short  arenaExit;
   static int    arenaTime;
   static short  arenaBonus;
   static String arenaName;
   static int[]  arenaWaves;
   /**
    * 90 slots hold 6 sequences of 15 steps, indexed sequence * 15 + step; handleDialogKey ends a
    * sequence early at a text id of 0.
    */
   static byte[] sequencePortraits = new byte[15 * 6];
   static byte[] sequencePositions = new byte[15 * 6];
   static int[] sequenceTextIds = new int[15 * 6];
   static int[] sequenceData;
   static int[][] sequenceTable;
   static int[] menuItems = new int[8 + 5];
   /**
    * Zeroed when the cheat menu jumps to a level.
    */
   static int[] cellSequence = new int[8 + 5 + 1];
   /**
    * Text id of the open dialog after getDialogId, or -1 when none is open; dialogLines rows are
    * this id minus 212.
    */
   public static int dialogTextId = -1;
   public static String[][] dialogLines;
   /**
    * First wrapped line shown; maxLines below is the number of lines per page.
    */
   private static int  dialogScroll = 0;
   private static int  maxLines;
   private static int  mDrawHeight = 0;
   private static int  dialogX;
   private static int  dialogY;
   private static int  dialogWidth;
   private static int  dialogHeight;
   private static int  textWidth;
   private static int  textX;
   private static int  backgroundIndex;
   /**
    * 0 leaves keys to the game. Nonzero makes handleDialogKey consume keys and makes paintDialog
    * start effect 33 on each frame.
    */
   public static int   dialog_action;
   private static int  imageIndex;
   private static int  fontIndex;
   private static int  lineSpacing;
   /**
    * handleDialogKey increments this before it shows the next step, so whoever opens a sequence
    * sets it to the step it opened.
    */
   public static int   dialogStep;
   public static int   dialogSequence = -1;
   /**
    * Cheat menu page: 0 main list, 2 level picker, 3 scripts, 4 statistics, 6 sounds, 7 fonts.
    */
   private static int  menuState = 0;
   private static int  menuScrollOffset = 0;
   private static int  levelCursor = 0;
   private static int  scriptCursor = 0;
   /**
    * Highlighted row of the main cheat list, also used as the sound index on the sound page.
    */
   private static int  menuIndex = 0;
   /**
    * handleCheatKey maps each position to an action code or a submenu, so inserting an item shifts
    * every later action.
    */
   private static String cheatMenuItems[] = { "Get max health",
                                                "Get max mana",
                                                "Unlock attacks",
                                                "Do special attack",
                                                "Go to level",
                                                "Start script...",
                                                "End arena wave",
                                                "Unlock bonuses",
                                                "Show frames and states",
                                                "Clear RMS",
                                                "Debug on/off",
                                                "Statistics",
                                                "Sound",
                                                "Fonts" };
   // Sprites that stay loaded between levels.
   private static final int[]  residentSprites = { 1, 2, 3, 4, 5, 10 };
   /**
    * 0 for no fade, 1 for a fade whose timer counts down from 15, 2 for one that counts up from 0.
    */
   public static int   transitionMode;
   private static int  transitionTimer;
   // 0: up (or no current detected input), 1: going down, 2: held
   public int pointerState = 0;
   private int pointerTicks = 0;
   /**
    * 0 while the fire button is held, -1 otherwise; paintFireButton picks its image from this.
    */
   protected static int firePressed = -1;

   /**
    * Stores the key in keyCode and lastKey. Keys 13, 14 and 15 are handled per screenState and may
    * return early; every other key ORs its bit into keyMask.
    */
   public final void keyPressed(int key) {
      // In debug mode with no dialog open, every key except 15 and 13 is dropped before keyCode is
      // touched.
      if (debugMode && dialogTextId == -1 && dialog_action == 0 && key != 15 && key != 13)
         return;

      keyCode = key;
      lastKey = key;

      if (keyCode != 15 && keyCode != 13) {
         // Key 14 never reaches the mask. States 2, 3, 5, 9 and 11 ignore it. State 6 switches to
         // state 4, sets the slide offset to the display height and starts a 24-pixel-wide scroll
         // centred on the screen. keyCode still holds 14 in every case.
         if (keyCode == 14) {
            switch (screenState) {
               case 2:
               case 3:
               case 5:
               case 9:
               case 11:
                  return;
               case 6:
                  screenState = 4;
                  GameState.slideOffset = Display.height;
                  Renderer.scrollTo(cameraX + Display.width / 2 - 12, 0, 24, 0, 8, 8);
                  break;
               default:
                  break;
            }
            return;
         }
      } else {
         // Keys 13 and 15: states 2, 5 and 9 pass the key on, and state 6 also sets exitState to 2
         // so runFrame returns true. State 11 quits only on 13. Any other state requests quit and
         // clears the key state at once.
         switch (screenState) {
            case 2:
            case 5:
            case 9:
               break;
            case 6:
               exitState = 2;
               break;
            case 11:
               if (keyCode == 13) {
                  quitRequested = true;
                  keyCode = 0;
                  keyMask = 0;
                  return;
               }
               break;
            default:
               quitRequested = true;
               keyCode = 0;
               keyMask = 0;
               return;
         }
      }

      // Map the key code to its bit in the key mask.
      int mask;
      // Several codes share a bit: 3 and 17 both set 16, and 6 and 16 both set 2. Codes with no
      // case, such as 13, 14 and 15, add nothing. For example, keys 2 then 8 leave keyMask at 64 |
      // 256 = 320.
      switch (keyCode) {
         case 2:
            mask = 64;
            break;
         case 3:
         case 17:
            mask = 16;
            break;
         case 4:
            mask = 128;
            break;
         case 5:
         case 19:
            mask = 4;
            break;
         case 6:
         case 16:
            mask = 2;
            break;
         case 7:
         case 20:
            mask = 8;
            break;
         case 8:
            mask = 256;
            break;
         case 9:
         case 18:
            mask = 32;
            break;
         case 10:
            mask = 512;
            break;
         default:
            mask = 0;
            break;
      }
      // Bits build up across calls. In the code shown they are cleared only by clearKeys,
      // requestQuit, resetFrame, the quit branches above, handleDialogKey and the pointer
      // handlers.
      keyMask |= mask;
   }

   /**
    * True only in screen state 1 with no dialog, lock bit 1 clear, hero state not 4 and a spell
    * selected; only then does paintHud draw the gauge and record its touch rectangle.
    */
   public static boolean isGaugeVisible() {
   	return screenState == 1 && dialogTextId == -1 && (lockFlags & 1) == 0 && hero.state != 4 && GameState.activeSpell != -1;
   }

   /**
    * Drops the current key and all held bits and leaves quitRequested as it is.
    */
   public static void clearKeys() {
      keyCode = 0;
      keyMask = 0;
   }

   protected static void requestQuit() {
      // Ask the main loop to stop.
      quitRequested = true;
      keyCode = 0;
      keyMask = 0;
   }

   /**
    * Clears the keys and the quit flag and stamps lastFrameTime, so the next runFrame measures its
    * frame from this moment.
    */
   protected final void resetFrame() {
      keyCode = 0;
      keyMask = 0;
      quitRequested = false;
      lastFrameTime = (int) Platform.currentTime();
   }

   /**
    * One frame: the update hook, then, unless quit was requested, the queued sound,
    * Platform.update and a sleep that pads the frame to about 71 ms. Returns true once exitState
    * is nonzero.
    */
   public final boolean runFrame() {
      update();
      
      if (!quitRequested) {
        // A sound queued by queueStartSound plays here, after update; -1 marks the queue empty.
        if (pendingSound != -1) {
        	SoundPlayer.play(pendingSound);
        	pendingSound = -1;
        }
      	Platform.update();
      	frameStart = (int) Platform.currentTime();
      	// lastFrameTime is stamped after the previous sleep, so this is the time spent in update
      	// and Platform.update this frame.
      	frameElapsed = frameStart - lastFrameTime;
      	// Keep a frame length of about 71 ms.
      	sleepTime = 71 - frameElapsed - oversleep;
      	if (sleepTime > 0) {
      		// Example: 50 ms of work and 3 ms of oversleep give 71 - 50 - 3 = 18 ms. The cap
      		// matters when oversleep is negative, after a sleep that ended early, which would
      		// otherwise ask for more than a whole frame.
      		sleepTime = Math.min(71, sleepTime);
      		Platform.sleep(sleepTime);
      		// If the 18 ms sleep took 20 ms, oversleep becomes 2 and the next frame sleeps 2 ms
      		// less.
      		int sleptTime = (int) Platform.currentTime() - frameStart;
      		oversleep = sleptTime - sleepTime;
      	} else {
      		Platform.sleep(0);
      		// Work took the whole budget. Example: 80 ms of work gives -9, so 9 is added to
      		// lagTime and no oversleep carries over.
      		lagTime -= sleepTime;
      		oversleep = 0;
      	}
      	lastFrameTime = (int) Platform.currentTime();
      	
      }
      
      // exitState becomes 2, for example, after key 13 or 15 in screen state 6; resetExit returns
      // it to 0.
      return exitState != 0;
     
   }

   /**
    * Draws one frame in a fixed order: the scene hook, the interface hook, effects, then a
    * full-screen fade on top.
    */
   public final void paint() {
      if (quitRequested)
         return;

      // All 13 rectangles are zeroed before drawing, so only buttons drawn this frame can be hit;
      // handlePointer skips any rectangle with zero width.
      for (int i = 0; i < 13; i++) {
         buttonRects[i][0] = 0;
         buttonRects[i][1] = 0;
         buttonRects[i][2] = 0;
         buttonRects[i][3] = 0;
      }
      
      paintScene();
      
      // paintScene is an overridable hook, so the quit flag is tested again before the interface
      // is drawn.
      if (!quitRequested)
         paintInterface();
      
      GameState.paintEffects();
      
      // Mode 1 draws fade levels 15 down to 0 and mode 2 draws 0 up to 15, 16 frames each, and
      // then the mode returns to 0. Each level is drawn before the timer moves.
      switch (transitionMode) {
         case 1:
            Painter.fadeRect(0, 0, Display.width, Display.height, transitionTimer);
            if (--transitionTimer == -1)
               transitionMode = 0;
            break;
         case 2:
            Painter.fadeRect(0, 0, Display.width, Display.height, transitionTimer);
            if (++transitionTimer == 16)
               transitionMode = 0;
            break;
      }
   }

   /**
    * Scene drawing hook for subclasses; empty here.
    */
   protected void paintScene() {

   }

   /**
    * Interface drawing hook for subclasses; empty here.
    */
   protected void paintInterface() {

   }

   /**
    * In states 1 and 3, draws image 5 at the right edge and, when isGaugeVisible, the spell gauge
    * at the left edge, recording it as button 12. In state 6, draws only the soft key labels.
    */
   protected static void paintHud() {

      GraphicsContext sg = Platform.getGraphics(); 
   
      switch (screenState) {
         case 1:
         case 3:
         	final int h = Display.height - 1 - Display.images[5].image.getHeight() / 2;
            final int w = Display.width - Display.images[5].image.getWidth();
            Painter.drawFrame(Display.images[5], w, h, 1, 2, 0, 1);
            
            if (isGaugeVisible()) {
               // The gauge is a quarter of the width of image 15, treated as four equal frames
               // side by side, and is centred vertically.
               int width = Display.getImageWidth(15) / 4; // info_strip
               int height = Display.getImageHeight(15);
               final int y = (screenHeight - height) / 2;
              
              sg.setClip(0, y, width, height);
              
            	// With the clip set to one frame, the image is shifted left by activeSpell frames,
            	// so spell 2 shows the third frame.
            	sg.drawImage(Display.images[15], -GameState.activeSpell * width, y, 20);

            	buttonRects[12][0] = 0;
            	buttonRects[12][1] = y;
            	buttonRects[12][2] = width;
            	buttonRects[12][3] = height;
            	// Image 16 covers the gauge from its top down to the mana level. Example: height
            	// 40, cost 20, mana 5 give 5 * 100 / 20 = 25, then 25 * 40 / 100 = 10, so the top
            	// 30 pixels show image 16. With infiniteLives the clip height is 0. Mana at or
            	// above the cost skips the overlay.
            	if ((hero.mana < GameState.getSpellCost(GameState.activeSpell) || infiniteLives)){
            		sg.setClip(0,y, width, (infiniteLives ? 0 : (height - hero.mana * 100 / GameState.getSpellCost(GameState.activeSpell) * height / 100) ));
            		sg.drawImage(Display.images[16], -GameState.activeSpell * width , y, 20);            		
            	}
                
               // The full-screen clip is restored so later drawing is not confined to the gauge.
               sg.setClip( 0, 0, Display.width, Display.height);
            }
            break;
         case 6:
         	Painter.drawSoftkeys(67,68);
            break;
      }
   } 
   
   /**
    * Sets exitState back to 0 so runFrame returns false again, and clears exitParam.
    */
   public void resetExit() {
      exitState = 0;
      exitParam = 0;
   }

   /**
    * Leaves the level: screen state 0, debug mode off, every cached sprite unloaded except the ids
    * in residentSprites, and all four layers dropped before Sprite.releaseUnused runs.
    */
   public static void unloadLevel() {
      screenState = 0;
      
      debugMode = false;
 
      // A cache slot is kept only if its index appears in residentSprites.
      for (int i = 0; i < Sprite.cache.length; i++) {
         boolean resident = false;
         for (int j = 0; j < residentSprites.length; j++) {
            if (i == residentSprites[j]) {
               resident = true;
               break;
            }
         }
         if (!resident)
            Sprite.unload(i);
      }
      heroSprite = null;
      
      GameLayer.unloadAll();
      overlayFrame = null;
      levelScript = null;
      bottomFrame = null;
      topFrame = null;
      Sprite.releaseUnused();
   }

   /**
    * Per-frame logic hook, called first in runFrame; empty here.
    */
   protected void update() {
   	
   }

   /**
    * Resets the view origin, caches the display size and its halves, and allocates the 13 button
    * rectangles on the first call only.
    */
   static final void initScreen() {
      // Cache the screen size and allocate the touch areas.
      viewX = 0;
      viewY = 0;
      screenWidth = Display.width;
      screenHeight = Display.height;
    
      // Halves round up: a width of 241 gives 121, and 240 gives 120.
      halfScreenWidth = (screenWidth+1)/2;
      halfScreenHeight = (screenHeight+1)/2;
      
      if (buttonRects == null) {
         buttonRects = new int[13][4];
      }
     
   }
   
   static final void queueStartSound() {
		pendingSound = 1;
	}

   /**
    * Replaces the current layers with up to four slices of one world; -1 skips a slot and leaves
    * it null. Old references are cleared and GameLayer.unloadAll runs before loading. Each loaded
    * layer gets a display-sized viewport after GameLayer.finishLoading. Camera, target, drag and
    * offset positions all restart at 0.
    */
   static void loadLayers(String worldNamePrefix, int slice1, int slice2,
                      int slice3, int slice4) {

      levelScript = null;
      overlayFrame = null;
      bottomFrame = null;
      topFrame = null;
      GameLayer.unloadAll();
      
      // Slice 1 becomes levelScript, 2 topFrame, 3 bottomFrame and 4 overlayFrame.
      if (slice1 != -1)
         levelScript = GameLayer.load(worldNamePrefix, slice1);
      
      if (slice2 != -1)
         topFrame = GameLayer.load(worldNamePrefix, slice2);
      
      if (slice3 != -1)
         bottomFrame = GameLayer.load(worldNamePrefix, slice3);
      
      if (slice4 != -1)
         overlayFrame = GameLayer.load(worldNamePrefix, slice4);
      
      GameLayer.finishLoading();
      if (slice1 != -1)
         levelScript.setViewport(Display.width, Display.height, 1, 1);
      
      if (slice2 != -1)
         topFrame.setViewport(Display.width, Display.height, 1, 1);
      
      if (slice3 != -1)
         bottomFrame.setViewport(Display.width, Display.height, 1, 1);
      
      if (slice4 != -1)
         overlayFrame.setViewport(Display.width, Display.height, 1, 1);
      
      offsetX = 0;
      offsetY = 0;
      cameraX = offsetX;
      cameraY = offsetY;
      targetX = offsetX;
      targetY = offsetY;
      dragX = offsetX;
      dragY = offsetY;
   }

   /**
    * x is 16.16 fixed point, and its pixel part must lie strictly between cameraX and cameraX +
    * screenWidth. Example: cameraX 100 and screenWidth 240 accept pixels 101 to 339, not 100 or
    * 340. Scroll modes other than 0 and 1 report every x as on screen.
    */
   public static boolean isOnScreenX(int x) {
      if ((scrollMode == 0 || scrollMode == 1)){
         int xF = x>>16;
         if (xF > cameraX && xF < (cameraX+screenWidth) )
            return true;
         else
            return false;
      }
      return true;
   }
   
   /**
    * Keeps a 16.16 fixed-point x inside the camera span, allowing for the hero sprite's left and
    * right extents; debug mode skips the clamp.
    */
   public static int clampX(int x) {
      if (debugMode)
         return x;

      // Shift binds looser than subtraction and tighter than the comparison, so the bound is
      // (cameraX - left) << 16. Example: cameraX 100, getLeft() -6, getRight() 6 and screenWidth
      // 240 give a range of 106 << 16 to 334 << 16.
      if (x < cameraX - (heroSprite.getLeft()) << 16)
        return (cameraX - (heroSprite.getLeft()))<<16;
      else if (x > (cameraX + screenWidth - heroSprite.getRight())<<16)
        return (cameraX + screenWidth - heroSprite.getRight())<<16;
      return x;
   }

   /**
    * Clamps a 16.16 fixed-point y between minus the sprite top and the height of levelScript, both
    * shifted to fixed point; debug mode skips it. heroSprite and levelScript must be loaded.
    */
   public static int clampY(int y) {
      if (debugMode)
         return y;

      if (y < -(heroSprite.getTop()<<16))
        return -(heroSprite.getTop()<<16);
      else if (y > (levelScript.height)<<16)
        return (levelScript.height)<<16;

      return y;
   }
   
   /**
    * Clamps x into 0 to max. Debug mode returns x unchanged.
    */
   public static int clampHorizontal(int x, int max) {

      if (debugMode)
         return x;

      if (x < 0)
         return 0;
      else if (x > max)
         return max;
      return x;

   }
   
   /**
    * Same as clampHorizontal for y: a negative value becomes 0, a value above max becomes max, and
    * debug mode passes y through.
    */
   public static int clampVertical(int y, int max) {

      if (debugMode)
         return y;

      if (y < 0)
         return 0;
      else if (y > max)
         return max;
      return y;

   }

   /**
    * Tests the sprite's box at x, y against zone i of levelScript. The zones array holds four ints
    * per zone (left, top, width, height), so zone 2 is zones[8..11]. Edges are inclusive, so boxes
    * that only touch count as colliding.
    */
   public static boolean collidesWithZone(int i, Sprite sprite, int x, int y) {

      int left = levelScript.zones[i*4];
      int top = levelScript.zones[i*4+1];
      int width = levelScript.zones[i*4+2];
      int height = levelScript.zones[i*4+3];

      // Sprite bounds are the given position plus the sprite's offset plus its left, right, top
      // and bottom extents.
      int spriteLeft = x + sprite.offsetX + sprite.getLeft();
      int spriteRight = x + sprite.offsetX + sprite.getRight();
      int spriteTop = y + sprite.offsetY + sprite.getTop();
      int spriteBottom = y + sprite.offsetY  + sprite.getBottom();
    
      if ((spriteRight >= left)
            &&
          (spriteLeft <= left + width)
            &&
          (spriteBottom >= top)
            &&
          (spriteTop <= top + height)) {
         return true;
      }
      return false;
   }

   /**
    * Reads the level catalogue in this order: level groups, tutorials, arena entries with their
    * waves, then per-level bonus lists. Each entry is an id byte followed by a count of tagged
    * properties: tag 1 is a time as int; 2 trigger, 3 prerequisite, 4 exit and 5 bonus are bytes;
    * 6 is a name string. Any other tag reads nothing more. The reads must match the data's layout
    * exactly.
    */
   public static void loadLevels(DataReader reader) {

      reader.readShort(); // first value is not used

      // Number of groups; each group then gives its own entry count.
      levelCount = reader.readShort();

      levelTrigger = new short[levelCount][];
      levelPrereq = new short[levelCount][];
      levelIds = new short[levelCount][];
      levelExit = new short[levelCount][];
      levelTimes = new int[levelCount][];
      levelBonus = new short[levelCount][];
      levelNames = new String[levelCount][];

      // levelIndex counts entries across all groups; it supplies the default names and, at the
      // end, the size of the bonus table.
      levelIndex = 0;

      for (int i = 0; i < levelCount; i++) {

        int count = reader.readShort();
        levelTrigger[i] = new short[count];
        levelPrereq[i] = new short[count];
        levelIds[i] = new short[count];
        levelExit[i] = new short[count];
        levelTimes[i] = new int[count];
        levelBonus[i] = new short[count];
        levelNames[i] = new String[count];
        for (int b = 0; b < count; b++) {
          levelIds[i][b] = reader.readByte();
          levelTimes[i][b] = 0;
          levelTrigger[i][b] = -1;
          levelPrereq[i][b] = -1;
          levelExit[i][b] = -1;
          levelBonus[i][b] = 0;
          // Default names use the running index, so groups of 3 and 2 entries are named Level 1 to
          // Level 5 unless tag 6 overrides them.
          levelNames[i][b] = "Level " + (levelIndex + 1);

          int n = reader.readShort();
          while (--n >= 0) {
            switch (reader.readByte()) {
            case 1:
              levelTimes[i][b] = reader.readInt();
              break;
            case 2:
              levelTrigger[i][b] = reader.readByte();
              break;
            case 3:
              levelPrereq[i][b] = reader.readByte();
              break;
            case 4:
              levelExit[i][b] = reader.readByte();
              break;
            case 5:
              levelBonus[i][b] = reader.readByte();
              break;
            case 6:
              levelNames[i][b] = reader.readString();
              break;
            default:
              break;
            }
          }
          levelIndex++;
        }
      }

      // Tutorials are a flat list in the same tagged format, named Tutorial 1, Tutorial 2 and so
      // on by default.
      short tutorialCount = reader.readShort();

      tutorialTrigger = new short[tutorialCount];
      tutorialPrereq = new short[tutorialCount];
      tutorialIds = new short[tutorialCount];
      tutorialExit = new short[tutorialCount];
      tutorialTimes = new int[tutorialCount];
      tutorialBonus = new short[tutorialCount];
      tutorialNames = new String[tutorialCount];
      
      for (int i = 0; i < tutorialCount; i++) {
        
        tutorialIds[i] = reader.readByte();
        tutorialTimes[i] = 0;
        tutorialTrigger[i] = -1;
        tutorialPrereq[i] = -1;
        tutorialExit[i] = -1;
        tutorialBonus[i] = 0;
        tutorialNames[i] = "Tutorial " + (i + 1);

        int n = reader.readShort();
        while (--n >= 0) {
          switch (reader.readByte()) {
          case 1:
            tutorialTimes[i] = reader.readInt();
            break;
          case 2:
            tutorialTrigger[i] = reader.readByte();
            break;
          case 3:
            tutorialPrereq[i] = reader.readByte();
            break;
          case 4:
            tutorialExit[i] = reader.readByte();
            break;
          case 5:
            tutorialBonus[i] = reader.readByte();
            break;
          case 6:
            tutorialNames[i] = reader.readString();
            break;
          default:
            break;
          }
        }
      }

      // Arena entries use the same format but write single fields. arenaName is not reset per
      // entry, so an entry without tag 6 keeps the previous name.
      short arenaCount = reader.readShort();

      // Every arena entry overwrites the previous one.
      for (int i = 0; i < arenaCount; i++) {

        arenaId = reader.readByte();
        arenaTime = 0;
        arenaTrigger = -1;
        arenaPrereq = -1;
        arenaExit = -1;
        arenaBonus = 0;

        int n = reader.readShort();
        while (--n >= 0) {
          switch (reader.readByte()) {
          case 1:
            arenaTime = reader.readInt();
            break;
          case 2:
            arenaTrigger = reader.readByte();
            break;
          case 3:
            arenaPrereq = reader.readByte();
            break;
          case 4:
            arenaExit = reader.readByte();
            break;
          case 5:
            arenaBonus = reader.readByte();
            break;
          case 6:
            arenaName = reader.readString();
            break;
          default:
            break;
          }
        }

        // Each wave is an id byte then tagged ints: tag 0 fills the first parameter and tag 1 the
        // second, and missing tags leave 0. arenaWaves is replaced for each arena entry, so only
        // the last entry's waves remain.
        short waveCount = reader.readShort();
        // Three values per wave: id and two parameters.
        arenaWaves = new int[waveCount * 3];
        for (int w = 0; w < waveCount; w++) {
          arenaWaves[w * 3] = reader.readByte();
          int m = reader.readShort();
          while (--m >= 0) {
            switch (reader.readByte()) {
            case 0:
              arenaWaves[w * 3 + 1] = reader.readInt();
              break;
            case 1:
              arenaWaves[w * 3 + 2] = reader.readInt();
              break;
            default:
              break;
            }
          }
        }
      }

      // Each bonus block is a count, a level id byte, then count pairs of an int bonus and a short
      // that is read and dropped.
      short bonusCount = reader.readShort();
      // One row per level entry, indexed by the running entry position rather than by group.
      Effects.levelBonuses = new int[levelIndex][];

      for (int i = 0; i < bonusCount; i++) {

        short count = reader.readShort();
        byte bonusLevel = reader.readByte();

        // Find the running index of the level with this id.
        byte slot = 0;
        boolean found = false;
        // slot counts the entries passed before the match. Example: ids [[4, 7], [9]] with
        // bonusLevel 9: 4 and 7 each add 1, then the match at group 1, entry 0 stops both loops,
        // giving slot 2.
        for (int j = 0; j < levelCount && !found; j++) {
          for (int a = 0; a < levelIds[j].length; a++) {
            if (bonusLevel == levelIds[j][a]) {
              found = true;
              break;
            }
            slot++;
          }
        }

        Effects.levelBonuses[slot] = new int[count];

        for (int w = 0; w < count; w++) {
          int bonus = reader.readInt();
          reader.readShort();
          Effects.levelBonuses[slot][w] = bonus;
        }
      }
   }

   /**
    * Opens step i of dialogSequence: reads the portrait, position and text id from the sequence
    * tables, remaps the id and lays out a dialog, wrapping its text again on every call. A
    * negative portrait means none; otherwise the text gives up 25 pixels of width for it. An
    * invalid or missing text leaves the current dialog unchanged.
    */
   public static void showSequenceDialog(int i) {
      
      // The sequence tables hold 6 sequences of 15 steps each.
      byte portrait = sequencePortraits[dialogSequence * 15 + i];
      // Example: sequence 2, step 3 reads slot 2 * 15 + 3 = 33.
      byte position = sequencePositions[dialogSequence * 15 + i];
      int textId = sequenceTextIds[dialogSequence * 15 + i];
      int id;

      // Unlike in showDialog, the range test runs on the remapped id.
      if ((id = getDialogId(textId)) <= 0 || id >= Display.texts.length)
         return;

      if (Display.texts[id] == null)
         return;

      dialogTextId = id;
      fontIndex = 2;
      lineSpacing = TextRenderer.getLineHeight(2);
      imageIndex = 9;
      // Example with screenWidth 240: dialogWidth is 236 and the text width is 236 - 14 = 222, or
      // 197 with a portrait.
      textWidth = (dialogWidth = screenWidth - 4) - 2 * 7 - (portrait >= 0 ? 25 : 0) ;
      backgroundIndex = portrait;
      dialog_action = 1;
      mDrawHeight = 0;
      
      // dialogLines rows start at text id 212, so id 230 uses row 18.
      dialogLines[id-212] = TextWrapper.wrap(Display.texts[id], textWidth,
            fontIndex);
      // One spare line plus 6 pixels of padding above and below. Example: 4 lines at 18 pixels
      // give 5 * 18 + 12 = 102, capped at screenHeight - 30.
      int required = (dialogLines[id-212].length+1) * lineSpacing + 2*6;
      
      
      int maxHeight = screenHeight - 3*10;
      dialogHeight = Math.min(required, maxHeight);
      // maxLines is whatever fits, so with the spare line it can exceed the number of wrapped
      // lines.
      maxLines = dialogHeight / lineSpacing;
      dialogScroll = 0;
      
      dialogX = (Display.width - dialogWidth) / 2;
      dialogY = 2;
      // Position 1 puts the box 32 pixels above the bottom of the smaller of screen and display
      // height, 3 centres it vertically, and anything else keeps it at y 2.
      if (position == 1) 
   	  	dialogY = Math.min(screenHeight, Display.height) - 3*10 - 2 - dialogHeight;
      else if (position == 3) 
    	dialogY = halfScreenHeight - dialogHeight/2;
      
      // Text starts 7 pixels in, plus 24 when a portrait is drawn at textX - 24.
      textX = dialogX + 7 + (portrait >= 0 ? 24 : 0);
     
   }

   /**
    * Opens a one-off dialog for textId, with no portrait, at the top or, for position 1, near the
    * bottom. action goes to dialog_action, and 0 shows the text without taking keys.
    */
   public static final void showDialog(int textId, int position, int action) {
      // The range check is done on textId before getDialogId, so a remapped id could point one
      // past the last text.
      if (textId <= 0 || textId >= Display.texts.length)
         return;

      int i = getDialogId(textId);

      if (Display.texts[i] == null)
         return;

      dialogTextId = i;
      fontIndex = 2;
      lineSpacing = TextRenderer.getLineHeight(2);
      imageIndex = 9;
      textWidth = (dialogWidth = Display.width - 4) - 2 * 7 - 1;
      backgroundIndex = -1;
      dialog_action = action;
      mDrawHeight = 0;
      
      // Wrapped lines are cached per text id; an id already wrapped by either dialog opener is not
      // wrapped again here.
      if (dialogLines[i - 212] == null) 
            dialogLines[i - 212] = TextWrapper.wrap(Display.texts[i], textWidth,
            fontIndex);

      // Height is lines times spacing plus 12 pixels of padding, capped at the display height
      // minus 46. Example: 3 lines at 18 pixels give 66.
      dialogHeight = Math.min(dialogLines[i - 212].length * lineSpacing + 2 * 6,
            Display.height - 3 * 10 - 16);
      
      // Capped by the line count, so a short text gets a page exactly its length.
      maxLines = Math.min(dialogLines[i - 212].length, dialogHeight / lineSpacing);
      dialogScroll = 0;
      dialogX = (Display.width - dialogWidth) / 2;
      dialogY = 2;
      
      if (position == 1)
    	  dialogY = Display.height - 3 * 10 - 2 - dialogHeight;
      
      // A tall box at position 1 could compute a y below 2, so y is raised to 2.
      dialogY = Math.max(2, dialogY);
      
      textX = dialogX + 7;
      
   }

   /**
    * Draws the open dialog: a box background, a repeating effect while the dialog takes keys, an
    * optional portrait, then up to maxLines wrapped lines from dialogScroll.
    */
   public static void paintDialog() {

      if (dialogTextId == -1)
       return;

      GraphicsContext sgg = Platform.getGraphics();
      
      sgg.setClip(0, 0, Display.width, Display.height);

      // Text is aligned to the bottom of the box, 8 pixels up. Example: height 102, maxLines 5 and
      // spacing 18 give 102 - 90 - 8 = 4, so text starts 4 pixels below dialogY.
      int textY = dialogY + (dialogHeight - maxLines * lineSpacing) - 2 * 3  - 2;
      int dialogContentX = dialogX;
      int dialogContentY = dialogY;
      int dialogContentHeight = dialogHeight;
      int dialogContentWidth = dialogWidth;

      // imageIndex -1 draws a plain box: a 2-pixel border in one colour around a fill in another.
      if (imageIndex == -1) {
         // Default dialog box background
    	 sgg.setClip(0, 0, screenWidth, screenHeight);
    	 sgg.setColor(0x6D2901);
         sgg.fillRect(dialogContentX , dialogContentY, dialogContentWidth, dialogContentHeight);
         sgg.setColor(0xFDD14D);
         sgg.fillRect(dialogContentX + 2, dialogContentY + 2, dialogContentWidth - 4, dialogContentHeight- 4);
      }
      else {
         SpriteImage dbgImage = Display.images[imageIndex];
          if (dbgImage != null) {
        	  boolean drawCorners = true;

        	 sgg.setClip(0, 0, Display.width, Display.height);

             // The frame image is split into a 3x3 grid of tiles.
             int sw = dbgImage.image.getWidth()/3;
             // Example: a 30 by 30 frame image gives 10 by 10 tiles.
             int sh = dbgImage.image.getHeight()/3;
             
             if (!drawCorners) {
            	 dialogContentX -= sw;
            	 dialogContentWidth += 2*sw;
             }
             
             sgg.setColor(0xFDD14D);
             // The fill covers the middle column from the top to one tile above the bottom; the
             // side edges drawn next cover the left and right columns.
             sgg.fillRect(dialogContentX + sw, dialogContentY, dialogContentWidth - 2*sw, dialogContentHeight - sh);
             
             // Each edge repeats the middle tile of its side: top row tile (1,0), bottom (1,2),
             // left (0,1), right (2,1), counted in tiles of sw by sh.
             Painter.tileRegion(dialogContentX + sw, dialogContentY, dialogContentWidth - 2*sw, sh, dbgImage, 1*(sw), 0*(sh), sw, sh);
             Painter.tileRegion(dialogContentX + sw, dialogContentY + dialogContentHeight - sh, dialogContentWidth - 2*sw, sh, dbgImage, 1*(sw), 2*(sh), sw, sh);
             Painter.tileRegion(dialogContentX, dialogContentY + sh, sw, dialogContentHeight - 2*sh, dbgImage, 0*(sw), 1*(sh), sw, sh);
             Painter.tileRegion(dialogContentX + dialogContentWidth - sw, dialogContentY + sh, sw, dialogContentHeight - 2*sh, dbgImage, 2*(sw), 1*(sh), sw, sh);
             
             if (drawCorners) {
	             // The corners take tiles (2,0), (0,0), (0,2) and (2,2), placed at the matching
	             // corners of the box.
	             Painter.drawRegion(dbgImage, 2*(sw), 0*(sh), sw, sh, dialogContentX + dialogContentWidth - sw, dialogContentY, 0);
	             Painter.drawRegion(dbgImage, 0*(sw), 0*(sh), sw, sh, dialogContentX, dialogContentY, 0);
	             Painter.drawRegion(dbgImage, 0*(sw), 2*(sh), sw, sh, dialogContentX, dialogContentY + dialogContentHeight - sh, 0);
	             Painter.drawRegion(dbgImage, 2*(sw), 2*(sh), sw, sh, dialogContentX + dialogContentWidth - sw, dialogContentY + dialogContentHeight - sh, 0);
             }
          }
      }
      
      // Effect 33 is started at the bottom centre on every paint while dialog_action is nonzero.
      if (dialog_action > 0) { 
    	  Effects.startEffect(Display.width/2, Display.height - 2, 33);
      }

      // The portrait is frame backgroundIndex of image 10, drawn 24 pixels left of the text at the
      // first text row.
      if (backgroundIndex >= 0 && Display.images[10] != null) {
         Painter.drawFrame(Display.images[10], textX - 24, textY, 7,
               1, backgroundIndex, 0);
      }
      
      sgg.setClip(0, 0, Display.width, Display.height);

      if (dialogTextId != -1) {
         // Stops at the last wrapped line, so the final page can be partly empty.
         for (int i = 0; i < maxLines; i++) {
            if (dialogScroll + i >= dialogLines[dialogTextId - 212].length)
               break;
            TextRenderer.drawString(fontIndex,
                  dialogLines[dialogTextId - 212][dialogScroll + i], 
                  textX,
                  textY,
                  20);
            textY += lineSpacing;
         }
      }

   }

   /**
    * Consumes a key while a dialog with a nonzero dialog_action is open. A confirm key turns one
    * page; on the last page it moves to the next sequence step or closes the dialog. Any key is
    * then cleared from keyCode, keyMask and Display.keyState. Returns true while the dialog stays
    * open, and false once it closes or if no such dialog was open.
    */
   static final boolean handleDialogKey(int key) {
   	
   	if (dialogTextId == -1 || dialog_action == 0) 
            return false;

         if (isConfirmKey(key)) {

            // Pages while lines remain past the current page. Example: 12 lines at 5 per page
            // scroll from 0 to 5, then 5 to 10; at 10, 12 - 10 - 5 is negative, so the dialog
            // advances.
            if ((dialogLines[dialogTextId - 212].length - 
                  dialogScroll - 
                  maxLines) > 0) 
                     dialogScroll += maxLines;
            else {
               dialogStep++;
               // The next step runs only inside a sequence, below step 15 and with a nonzero text
               // id; lastKey is also cleared.
               if (dialogSequence >= 0 && dialogStep < 15  && sequenceTextIds[dialogSequence*15+dialogStep] != 0) { 
            	  showSequenceDialog(dialogStep);
            	  lastKey = 0;
               } else {
                  dialogTextId = -1;
                  dialogSequence = -1;
                  dialog_action = 0;
               }
            }

         }
       
         {
            // Keys are cleared even when they are not confirm keys, so while the dialog remains
            // open no key is left in keyCode or keyMask.
            keyMask = 0;
            Display.keyState = 0;
            keyCode = 0;

            if (dialogTextId == -1) 
                 return false;
          
         }

         return true;
   }

   /**
    * Keys 16 and 6 are the only ones that page or advance dialogs.
    */
   public static boolean isConfirmKey(int key) {
      return key == 16 || key == 6;
   }
   
   /**
    * Switches to screen state 9, returns every cheat menu cursor to its start, closes any dialog
    * and sets Effects.active to false.
    */
   static final void openCheatMenu() {
      screenState = 9;
    
      menuState = 0;
      menuIndex = 0;
      menuScrollOffset = 0;
      levelCursor = 0;
      scriptCursor = 0;
      dialogTextId = -1;
      dialog_action = 0;
      
      Effects.active = false;
     
   }

   /**
    * Fills the display, draws the page for menuState with the selected row in font 4 and the
    * others in font 3, then the soft key labels. Only states 0, 2, 3, 4, 6 and 7 have a page.
    */
   static final void paintCheatMenu() {

      GraphicsContext sgg = Platform.getGraphics();

      final int platformWidth = Display.width;
      final int platformHeight = Display.height;
      final int halfPlatformWidth = platformWidth / 2;

      sgg.setClip(0, 0, platformWidth, platformHeight);
      sgg.setColor(255);
      sgg.fillRect(0, 0, platformWidth, platformHeight);

      int currentY = 10;
      final int fontHeight = TextRenderer.getLineHeight(3);
      int rowHeight = TextRenderer.getLineHeight(0) -2;
     
      switch (menuState) {
         case 0:
         	TextRenderer.drawString(0, "* CHEATING AREA *", halfPlatformWidth, 10, 17);
         	currentY = 10 + rowHeight * 2;
        
            for (int i = 0; i < cheatMenuItems.length; i++) {
            	int colorId = i == menuIndex ? 4 : 3;
            	TextRenderer.drawString(colorId, cheatMenuItems[i],
                   halfPlatformWidth, currentY, 17);
            	currentY+= fontHeight;
            }
            
            break;
        	 
         case 2:
        	 // Level picker, drawn from y 0 with no title: one row per level entry, numbered from
        	 // 1 across groups, then tutorials, then a final Arena row. Row indexes match
        	 // levelCursor in handleCheatKey.
        	 currentY = 0;
        	 int lines=0;
        	 int curr = 0;
        	 for (int k=0; k<levelIds.length; k++){
        		 for (int z=0; z<levelIds[k].length; z++){
        			 String s = "Level " + (curr+1);
        			 TextRenderer.drawString(curr == levelCursor ? 4 : 3, s,
                             halfPlatformWidth, currentY, 17);
				 	 currentY+=fontHeight;
        			 curr++;
        			 lines++;
        		 }
        	 }
        	 
        	 // Tutorials with id -1 are not drawn but still take an index, so a cursor on one
        	 // highlights nothing and later labels keep their numbers.
        	 int tutorials = 0;
        	 for (int i=0; i<tutorialIds.length; i++){
        		 String s = "Tutorial " + (tutorials+1);
        		 if (tutorialIds[i] != -1){
        			 TextRenderer.drawString(i+lines == levelCursor ? 4 : 3, s,
                         halfPlatformWidth, currentY, 17);
        			 currentY+=fontHeight;
        		 }
        		 tutorials++;
        	 } 
        	 // The arena row's index is all levels plus all tutorials, the highest value
        	 // levelCursor reaches.
        	 TextRenderer.drawString(lines+tutorials == levelCursor ? 4 : 3, "Arena ", halfPlatformWidth, currentY, 17);
        	 break;
        	 
         case 3:
        	 TextRenderer.drawString(0, "Start script: ", 
                     halfPlatformWidth, 10, 17);
        	 
        	 currentY = 10 + rowHeight*2;
        
        	 // One row per script of levelScript, or a single note when there are none.
        	 if (levelScript != null && levelScript.scripts != null)
             for (int i = 0; i < levelScript.scripts.length; i++) {
            	 int colorId = (i == scriptCursor) ? 4 : 3;
                 TextRenderer.drawString(colorId, "Script "+i,
                		 halfPlatformWidth, currentY, 17);
                 currentY+=fontHeight;
             }
        	 else {
        		 int colorId = 3;
        		 TextRenderer.drawString(colorId, "no scripts ",
            			 halfPlatformWidth, currentY, 17);
        	 }
        	 
             break;

         case 4:
        	 TextRenderer.drawString(0, "Statistics: ", 
                       halfPlatformWidth, 10, 17);
        	  
        	 TextRenderer.drawString(3, "Level " + statsLevel, 
                       halfPlatformWidth, 10 + rowHeight * 2, 17);
        	 break;

         // Sound page: rows 0 to 12 from y 10, highlighted by menuIndex.
         case 6:
        	 for (int i = 0; i < 13; i++) {
        		 TextRenderer.drawString(i == menuIndex ? 4 : 3, "Play Sound " + i,
        				  halfPlatformWidth, currentY, 17);
        		 currentY+=fontHeight;
        	 }
        	 
             break;
        
         // Samples fonts 0 to 6 and two character strips for checking text rendering.
         case 7:
        	TextRenderer.drawString(0, "Fonts", 
              halfPlatformWidth, 10, 17);
        	 
        	currentY = 10 + rowHeight*2;
        	TextRenderer.drawString(0, "Fonts menu normal", 
                  halfPlatformWidth, currentY, 17);
        	 
        	currentY+=TextRenderer.getLineHeight(0);
        	TextRenderer.drawString(1, "Fonts menu selected", 
                    halfPlatformWidth, currentY, 17);
             
        	currentY+=TextRenderer.getLineHeight(0);
        	TextRenderer.drawString(2, "Fonts text menu black", 
                     halfPlatformWidth, currentY, 17);
               
        	currentY+=TextRenderer.getLineHeight(2);
        	TextRenderer.drawString(3, "Fonts text menu white", 
                      halfPlatformWidth, currentY, 17);
                   
        	currentY+=TextRenderer.getLineHeight(3);
        	TextRenderer.drawString(4, "Fonts text menu yellow", 
                       halfPlatformWidth, currentY, 17);
                
        	currentY+=TextRenderer.getLineHeight(4);
        	TextRenderer.drawString(5, "Fonts game dialog black", 
                   halfPlatformWidth, currentY, 17);
                  
        	currentY+=TextRenderer.getLineHeight(5);
        	TextRenderer.drawString(6, "Fonts game softkeys white", 
                     halfPlatformWidth, currentY, 17);
               
        	currentY+=TextRenderer.getLineHeight(6);
        	TextRenderer.drawString(0, "0123456789ABCDEF--20", 
                     halfPlatformWidth, currentY, 17);
              
        	currentY+=TextRenderer.getLineHeight(0);
        	TextRenderer.drawString(2, "0123456789ABCDEF--20", 
                     halfPlatformWidth, currentY, 17);
               
        	break;
      }
      
      Painter.drawSoftkeys(28, 66);
   }

   /**
    * Applies a key to the page in menuState: keys 3 and 17 move up, 9 and 18 move down, 16, 6 and
    * 14 select, and 15 goes back. Returns a nonzero action code when a main-list item needs the
    * caller to act, otherwise 0; the submenus act directly.
    */
   static final int handleCheatKey(int key) {
      switch (menuState) {
         case 0:
        	switch(key){
        	  case 17:
        	  case 3: 
        	  	if (--menuIndex < 0)
        	  		menuIndex = cheatMenuItems.length-1;
        	  	
            break;
        	  case 18: 
        	  case 9: 
        		if (++menuIndex > cheatMenuItems.length-1)
          			menuIndex = 0;
          	  break;
          	case 16: 
          	case 6: 
          	case 14: 
          		// Items 4, 5, 11, 12 and 13 open submenus and return 0; the others return their
          		// action code.
          		switch (menuIndex) {
          			case 0: return 83;
          			case 1: return 82;
          			case 2: return 84;
          			case 3: return 136;
          			case 4: menuState = 2; return 0;
          			case 5: menuState = 3; return 0;
          			case 6: return 102;
          			case 7: return 103;
          			case 8: return 81;
          			case 9: return 17;
          			case 10: return 89;
          			case 11: menuState = 4; return 0;
          			case 12: menuState = 6; return 0;
          			case 13: menuState = 7; return 0;
          			default: return 0;
          		}
          	// Back from the main list leaves the cheat menu for screen state 1.
          	case 15:	
	            	screenState = 1;
	            break;
        	}
      
            break;
            
         case 2:
        	 
        	// count is the number of level entries across groups; tutorialCount equals
        	// tutorialIds.length, including ids of -1.
        	int count = 0;
        	for (int k=0; k<levelIds.length; k++){
        		for (int z=0; z<levelIds[k].length; z++){
        			count++;
        		}
        	}
        	
        	int tutorialCount = 0;
        	for (int k=0; k<tutorialIds.length; k++){
        		tutorialCount++;
        	} 
        	
        	switch (key){
        		case 17: 
        		case 3: 
        			// The cursor wraps over count + tutorialCount + 1 rows, the extra one being
        			// the arena row.
        			levelCursor--;
        			if (levelCursor < 0)
        				levelCursor = count+tutorialCount;
        			break;
        		case 18: 
        		case 9: 
        			levelCursor++;
        			if (levelCursor > count+tutorialCount)
        				levelCursor = 0;
        			break;	
        		case 16: 
        		case 6: 
        		case 14: 
        			
        			// Levels keep the entry index, tutorials become 100 plus their index, and the
        			// arena becomes 200 and sets Effects.mode to 2. Example: with 5 levels and 2
        			// tutorials, cursor 6 gives 101 and cursor 7 gives 200.
        			statsLevel = levelCursor;
        			if (levelCursor >= count+tutorialCount){
        				statsLevel = 200;
        				Effects.mode = 2;
        			}
    				else if (levelCursor >= count){
    					statsLevel = 100+levelCursor - count;
    				}
        			
	            	// cellSequence is zeroed before the level restarts; play then resumes in state
	            	// 1.
	            	Painter.fillArray(cellSequence, 0);
	            	Display.instance.restartLevel();
	            	screenState = 1;
	            	break;
	            case 15:	 menuState = 0; break;
        	}

        	break;
            
         case 3:
        	// With no scripts, select or back returns to the main list, and other keys do nothing.
        	if (levelScript == null || levelScript.scripts == null) {
 	           if (key == 16 || key == 6 || key == 14 || key == 15){
	           		menuState = 0;
	           		return 0;
 	           }
 	           return 0;
        	}
        	    
        	switch (key){
        		case 17: 
        		case 3: 
        			scriptCursor--;
        			if (scriptCursor < 0)
        				scriptCursor = levelScript.scripts.length-1;
        			break;
        		case 18: 
        		case 9: 
        			scriptCursor++;
        			if (scriptCursor > levelScript.scripts.length-1)
        				scriptCursor = 0;
        			break;	
        		case 16: 
        		case 6: 
        		case 14: 
	            	GameState.startScript(scriptCursor);
	            	screenState = 1;
	            	break;
	            case 15:	 menuState = 0; break;
        	}
        	  
            break;
            
         case 4:
         case 7:
        	// The statistics and font pages respond only to back.
        	if (key == 15)
	           	menuState = 0;
            break;
            
         case 5:
         	if (levelScript == null || levelScript.scripts == null) {
  	           if (key == 16 || key == 6 || key == 14 || key == 15){
	           		menuState = 0;
	           		return 0;
  	           }
         	}
         	    
         	// The cursor wraps over ten positions. On select the level restarts first, then the
         	// cursor is lowered to the last script index before that script starts.
         	switch (key){
         		case 17: 
         		case 3: 
         			scriptCursor--;
         			if (scriptCursor < 0)
         				scriptCursor = 9;
         			break;
         		case 18: 
         		case 9: 
         			scriptCursor++;
         			if (scriptCursor > 9)
         				scriptCursor = 0;
         			break;	
         		case 16: 
         		case 6: 
         		case 14: 
	            	Display.instance.restartLevel();
	            	if (scriptCursor>levelScript.scripts.length-1){
	            		scriptCursor=levelScript.scripts.length-1;
	            	}
	            	GameState.startScript(scriptCursor);
	            	screenState = 1;
	            	break;
	            case 15:	 menuState = 0; break;
         	}
            break;
            
         case 6:
        	switch(key){
           		case 17: 
           		case 3: 
           			// Entering from item 12 starts this list on sound 12, and going back leaves
           			// the main highlight at the last sound picked.
           			menuIndex--;
           			if (menuIndex < 0)
           				menuIndex = 12;
           			break;
           		case 18: 
           		case 9: 
           			menuIndex++;
           			if (menuIndex > 12)
           				menuIndex = 0;
           			break;	
           		case 16: 
           		case 6: 
           		case 14: 
        		   	//play sound
           			if (menuIndex >= 0 && menuIndex < 13)
    	            	SoundPlayer.play(menuIndex);
    	            break;
    	        case 15:	 menuState = 0; break;
           	}
      
            break;
      }

      return 0;
   }
   
   /**
    * Hook for action codes; empty here.
    */
   public void onAction(int action) {
   }

   /**
    * Builds the list of sprite ids to load and hands it to Display.loadSprites: the resident
    * sprites, then, when a state is given and levelScript has actors, each actor's sprite.
    * Unfilled slots stay 0.
    */
   public static void preloadSprites(int[] visibleLayers, GameState state) {
      // Room for five ids per cache slot.
      int[] spriteIds = new int[5 * Sprite.cache.length];

      int count = 0;
      
      for (int i=0; i<residentSprites.length; i++) {
         spriteIds[count] = residentSprites[i];
         count++;
      }
      
      if (state != null && levelScript != null && levelScript.actors != null) {
         for (int f=0; f<levelScript.actors.length; f++){
        	spriteIds[count] = levelScript.actors[f].spriteId;
            count++;
         }
      }

      Display.loadSprites(spriteIds);
   }
   
   /**
    * Mode 1 starts the countdown at 15 and mode 2 the count up at 0; other modes keep the old
    * timer.
    */
   public static void startTransition(int tm) {
      transitionMode = tm;
      if (tm == 1)
         transitionTimer = 15;
      if (tm == 2)
         transitionTimer = 0;
   }

   /**
    * Called while the pointer stays down. In screen state 1, unless a dialog waits with
    * dialog_action 1, it clears keyMask. When input is not locked it then either hits a button or
    * replays the touch as a fresh press, so a held tap keeps sending its direction key on each
    * call.
    */
   public final void pointerHeld(int mx, int my) {
      pointerTicks++;
      if (pointerTicks < 1)
         return;

      switch (screenState) {
      case 1:
         
         // A dialog with dialog_action 1 ignores held touches; only a fresh press advances it.
         if (dialogTextId != -1 && dialog_action == 1)
            break;

         keyMask = 0;
         if (!Display.instance.inputLocked) {
            if (handlePointer(mx,my,true))
               return;
            pointerPressed(mx, my);
         }
         
         break;
      }
   }

   /**
    * Ends a touch: keyMask is cleared if no press was recorded, otherwise pointerState becomes 2.
    * The release goes to handlePointer so the fire button shows released and button 12 can send
    * key 14.
    */
   public final void pointerReleased(int mx, int my) {
      if (pointerState == 0)
        keyMask = 0;
      else
        pointerState = 2;
      pointerTicks = 0;

      if (handlePointer(mx,my,false))
 			return;
   }

   /**
    * Handles a new touch, first as a hit on a drawn button, otherwise by screen state. Most
    * branches turn the touch into an injected key rather than acting directly.
    */
   public final void pointerPressed(int mx, int my) {
      pointerState = 1;
      pointerTicks = 0;

      if (handlePointer(mx,my,true))
			return;

      final int SOFT = 6;
      
      switch (screenState) {
      case 1: {
         if (dialogTextId != -1 && dialog_action == 1) {
            // Advancing - generate fire
            Display.instance.injectKey(SOFT);
            return;
         }
         // Converts hero.x and hero.y from 16.16 fixed point to screen pixels; the top mark is the
         // sprite height plus 12 pixels above hero.y.
         final int heroScreenTop = (hero.y >> 16) - cameraY 
            - heroSprite.getHeight() - 12;
         final int heroScreenLeft = (hero.x >> 16) - cameraX;
         
          // With touchMenu, a touch in the top 24 pixels is a menu tap: the 24 by 24 corner at the
          // left sends key 12 and the rest of the strip sends key 11.
          if (Display.instance.touchMenu && my < 24) {
         	 if (mx < 24 && my < 24)
         		 Display.instance.injectKey(12);
         	 else
         		 Display.instance.injectKey(11);
         	 return;
          }
         
          // Hero-relative taps apply unless the phase is 6 with a negative scroll timer; then
          // directional input comes from buttons 2 to 10 in handlePointer instead.
          if (GameState.phase != 6 || Renderer.scrollTimer >= 0) {
          
             // A tap just above the hero acts as the soft key.
             if (my < heroScreenTop && (heroScreenTop-my) < 3*12 && (Math.abs(mx - heroScreenLeft) < 48)) {
           	  // The zone reaches at most 36 pixels above the top mark and 48 pixels to either side
           	  // of the hero.
           	  Display.instance.injectKey(SOFT);
           	  break;
             }

             // Otherwise turn the tap direction into a movement key.
             int a = Painter.getAngle((my - heroScreenTop), mx - heroScreenLeft);
			    
             // Angle ranges map to keys: below 16 or from 240 on, key 7; 16 to 27, key 10; 28 to
             // 99, key 9; 100 to 111, key 8; 112 to 139, key 5; 140 to 149, key 2; 150 to 229, key
             // 3; 230 to 239, key 4. Example: an angle of 50 sends key 9. A negative angle gives 0
             // and nothing is sent.
             int keyInput = (a >= 0 && a < 16) || a >= 240 ? 7 :
							   (a < 28 && a >= 16) ? 10 : 
							   (a < 100 && a >= 28) ? 9 : 
							   (a < 112 && a >= 100) ? 8 : 
							   (a < 140 && a >= 112) ? 5 : 
							   (a < 150 && a >= 140) ? 2 : 
							   (a < 230 && a >= 150) ? 3 : 
							   (a < 240 && a >= 230) ? 4 : 0;
	          
             if (keyInput != 0)
                Display.instance.injectKey(keyInput);
          }
         
         return;
      }
      // In states 2, 5 and 6 any touch acts as the soft key.
      case 2:
      case 5:
      case 6:
         Display.instance.injectKey(SOFT);
         return;
      case 9:
    	  // With touchMenu, the upper half sends key 17 and the rest sends key 18, which
    	  // handleCheatKey treats as up and down; the bottom 30 pixels send nothing.
    	  if (Display.instance.touchMenu) {
          	if (my < Display.height/2) {
          		Display.instance.injectKey(17);
          		return;
          	}
          	else if (my < Display.height-30) {
          		Display.instance.injectKey(18);
          		return;
          	}
         }
    	  
    	  break;
      case 3:
    	  // In state 3 a touch advances an open dialog.
    	  if (dialogTextId != -1) {
			// Advancing - generate fire
			Display.instance.injectKey(SOFT);
		}
    	  	
    	  break;
      	  
      }
   }
   
   /**
    * Draws the fire button flush right and centred vertically, using the second image while
    * firePressed is 0, and records its rectangle as button 11 for handlePointer.
    */
   protected static void paintFireButton() {
   	GraphicsContext sgg = Platform.getGraphics();
   	final int width = Display.fireButtonImages[0].image.getWidth();
		final int height = Display.fireButtonImages[0].image.getHeight();
		final int x = screenWidth - width;
		final int y = (screenHeight - height)/2;
   	
		if (firePressed == 0) {
			sgg.drawImage(Display.fireButtonImages[1], x, y, 20);
		}
		else {
			sgg.drawImage(Display.fireButtonImages[0], x, y, 20);
		}
		
		buttonRects[11][0] = x;
		buttonRects[11][1] = y;
		buttonRects[11][2] = width;
		buttonRects[11][3] = height;
   	
   }
   
   /**
    * Hit-tests a touch against this frame's button rectangles. In state 1 it returns true when a
    * button handled the touch, and pointerPressed then stops. In state 11 it sends keys but always
    * returns false.
    */
   private boolean handlePointer(int mx, int my, boolean pressed) {
      
      switch (screenState) {
      case 1:
    	  if (dialogTextId != -1)
    		return false;
    	  
         // Rectangles with zero size were not drawn this frame and are skipped.
         for (int i = 0; i < 13; i++) {
            // Each rectangle is widened by 20 pixels on every side. Example: a 40 by 40 button at
            // 200, 100 accepts x from 180 to 260 and y from 80 to 160.
            if (buttonRects[i][2] != 0
               && mx >= buttonRects[i][0] - 20
               && mx <= buttonRects[i][0] + buttonRects[i][2] + 20
               && my >= buttonRects[i][1] - 20
               && my <= buttonRects[i][1] + buttonRects[i][3] + 20) {
            	// Rectangles are tested in index order, and the first one that handles the touch
            	// ends the search.
            	switch (i) {
            	case 2:
            	case 3:
            	case 4:
            	case 5:
            	case 6:
            	case 7:
            	case 8:
            	case 9:
            	case 10:
            		// Buttons 2 to 10 send their own index as the key code and count only when the
            		// phase is 6 with a negative scroll timer; otherwise the search goes on.
            		if (GameState.phase == 6 && Renderer.scrollTimer < 0) {
            			keyPressed(i);
            			return true;
            		}
            		break;
            	case 11:
            		// The fire button sends key 6 on press and only shows as pressed until
            		// release. The rectangle-12 button sends key 14 on release.
            		if (pressed) {
            			firePressed = 0;
               		keyPressed(6);
               	}
            		else
            			firePressed = -1;
            		return true;
            	// Button 12 is the spell gauge recorded by paintHud; its key is sent on release
            	// only, but presses on it are also consumed.
            	case 12:
            		if (!pressed) {
               		keyPressed(14);
               	}
            		return true;
            	}
            }
         }
         
         // A release away from every button still clears the fire button's pressed look.
         if (!pressed)
        	 firePressed = -1; 
         break;
      case 11:
         // Overlapping rectangles all fire here because the loop does not stop at a hit: button 0
         // sends key 19, and buttons 1 and 11 send key 6.
         if (pressed) {
            for (int i = 0; i < 13; i++) {
               if (buttonRects[i][2] != 0
                  && mx >= buttonRects[i][0] - 20
                  && mx <= buttonRects[i][0] + buttonRects[i][2] + 20
                  && my >= buttonRects[i][1] - 20
                  && my <= buttonRects[i][1] + buttonRects[i][3] + 20) {
               	switch (i) {
               	case 0:
               		keyPressed(19);
               		break;
               	case 1:
               		keyPressed(6);
               		break;
               	case 11:
               		keyPressed(6);
               		break;
               	}
               }
            }
         }
         break;
      }
      return false;
   }
   
   /**
    * Maps a text id to the id actually shown: each listed id moves to the next one, and any other
    * id is returned unchanged. Example: 224 gives 225, and 225 stays 225.
    */
   public static int getDialogId(int j) {
	  
	  if (j == 224
			  || j == 226
			  || j == 228
			  || j == 234
			  || j == 263
			  || j == 267
			  || j == 306
			  || j == 310
			  || j == 351
			  || j == 412
			  || j == 445
			  || j == 285 ){
		  	j++;
	  }
	  
      return j;
   }

}
