import java.util.Scanner;

/**
 * The game: loads the texts, images and level list, then plays the levels on GameCore's rules.
 */
public class Display extends GameCore {
   static final int width = 240;
   static final int height = 320;
   static SpriteImage[] images = new SpriteImage[17];
   // The on-screen fire button: 0 up, 1 pressed.
   static SpriteImage[] fireButtonImages = new SpriteImage[2];
   static String[] texts;
   static Display instance;
   // The key held down, or 0.
   static int keyState;
   // There is a pointer.
   boolean touchMenu = true;
   // True while a fade runs.
   boolean inputLocked;
   // The level's play state.
   GameState state;
   // The line of "Show frames and states".
   boolean showStates;

   Display() {
      instance = this;
      initScreen();

      // texts.txt holds a line id=text each; ids not listed stay null.
      String[] lines = new Scanner(Display.class.getResourceAsStream("/texts.txt"), "UTF-8")
            .useDelimiter("\\A").next().split("\n");
      int last = 0;
      for (int i = 0; i < lines.length; i++)
         last = Math.max(last, Integer.parseInt(lines[i].substring(0, lines[i].indexOf('='))));
      texts = new String[last + 1];
      for (int i = 0; i < lines.length; i++) {
         int e = lines[i].indexOf('=');
         texts[Integer.parseInt(lines[i].substring(0, e))] = lines[i].substring(e + 1);
      }
      // One entry for each text id from 212 up, so the file must list an id of at least 211 or the
      // size goes negative.
      dialogLines = new String[texts.length - 212][];

      for (int i = 0; i < images.length; i++)
         images[i] = SpriteImage.load("/image" + i + ".png");
      for (int i = 0; i < fireButtonImages.length; i++)
         fireButtonImages[i] = SpriteImage.load("/button" + i + ".png");
      loadLevels(new DataReader(Display.class.getResourceAsStream("/levels.dat")));
      restartLevel();
   }

   static int getImageWidth(int i) {
      return images[i].image.getWidth();
   }

   static int getImageHeight(int i) {
      return images[i].image.getHeight();
   }

   /**
    * Loads /sprite<id>.png into Sprite.cache[id] for each listed id not loaded yet; 0 marks an
    * empty slot of the list.
    */
   static void loadSprites(int[] ids) {
      for (int i = 0; i < ids.length; i++)
         if (ids[i] != 0 && Sprite.cache[ids[i]] == null)
            Sprite.cache[ids[i]] = new Sprite(SpriteImage.load("/sprite" + ids[i] + ".png"));
   }

   void injectKey(int key) {
      keyPressed(key);
   }

   /**
    * Starts the level that statsLevel names: below 100 the running level across the worlds, 100
    * plus a tutorial index, or 200 for the arena.
    */
   void restartLevel() {
      unloadLevel();
      int id;
      if (statsLevel < 100) {
         int n = statsLevel;
         int w = 0;
         // Walks the worlds until the index falls inside one. With world lengths 5 and 5,
         // statsLevel 7 gives world 1, entry 2. An index past every world throws.
         while (n >= levelIds[w].length)
            n -= levelIds[w++].length;
         id = levelIds[w][n];
         Effects.mode = 0;
      }
      else if (statsLevel < 200) {
         id = tutorialIds[statsLevel - 100];
         Effects.mode = 1;
      }
      else {
         id = arenaId;
         Effects.mode = 2;
      }
      // Slice 0 is the script layer and slice 1 the backdrop.
      loadLayers("/level" + id + "_", 0, -1, 1, -1);
      state = new GameState();
      preloadSprites(null, state);
      // The hero is actor 0 of the script layer, so every level must list at least one actor.
      hero = levelScript.actors[0];
      heroSprite = Sprite.cache[hero.spriteId];
      hero.mana = Hero.MAX_MANA;
      // The camera centres on the hero now, so the first frame clamps the hero to its view.
      Renderer.update();
      screenState = 1;
      startTransition(1);
      queueStartSound();
   }

   protected void update() {
      animTick++;
      inputLocked = transitionMode != 0;

      switch (screenState) {
         case 1:
            Effects.active = true;
            // A modal dialog takes the key, and nothing else runs.
            if (handleDialogKey(keyCode))
               break;
            if (keyCode == 12) {
               openCheatMenu();
               break;
            }
            // Cycles through the unlocked spells only: with 4 unlocked, spell 3 goes back to 0.
            if (keyCode == 14)
               GameState.activeSpell = (GameState.activeSpell + 1) % GameState.spellCount;

            int dx = 0;
            int dy = 0;
            // Bits 4, 8, 16 and 32 are single directions; 64, 128, 256 and 512 are the diagonals.
            // Right wins over left and down over up, because each is assigned later. Steps are 4
            // pixels, shifted into 16.16.
            if ((keyMask & (4 | 64 | 256)) != 0)
               dx = -4;
            if ((keyMask & (8 | 128 | 512)) != 0)
               dx = 4;
            if ((keyMask & (16 | 64 | 128)) != 0)
               dy = -4;
            if ((keyMask & (32 | 256 | 512)) != 0)
               dy = 4;
            hero.x = clampX(hero.x + (dx << 16));
            hero.y = clampY(hero.y + (dy << 16));

            // Mana comes back at 1 a frame, so an empty bar is full again after 100 frames.
            if (hero.mana < Hero.MAX_MANA)
               hero.mana++;
            // Holding fire casts again on every frame the mana can pay.
            if ((keyMask & 2) != 0)
               cast(GameState.getSpellCost(GameState.activeSpell));

            // Entering a zone starts its script; standing in it does not start it again.
            int zone = -1;
            // Four ints make one zone. Where zones overlap, the highest index wins.
            for (int i = 0; i < levelScript.zones.length / 4; i++)
               if (collidesWithZone(i, heroSprite, hero.x >> 16, hero.y >> 16))
                  zone = i;
            // Only a change of zone starts a script, so leaving and coming back starts it again.
            if (zone != -1 && zone != state.zone)
               GameState.startScript(zone);
            state.zone = zone;
            break;
         case 9:
            int a = handleCheatKey(keyCode);
            if (a != 0)
               onAction(a);
            break;
      }

      Renderer.update();
      clearKeys();
   }

   /**
    * Casts the selected spell when the hero's mana pays the cost: takes it and starts an effect
    * at the hero.
    */
   private void cast(int cost) {
      if (hero.mana < cost)
         return;
      hero.mana -= cost;
      // Screen coordinates, half the sprite's height above its foot point.
      Effects.startEffect((hero.x >> 16) - cameraX,
            (hero.y >> 16) - cameraY - heroSprite.getHeight() / 2, GameState.activeSpell);
   }

   protected void paintScene() {
      if (screenState != 1)
         return;
      bottomFrame.paint();
      levelScript.paint();
      for (int i = 0; i < levelScript.actors.length; i++) {
         Hero a = levelScript.actors[i];
         // Actors are skipped only by x; one above or below the view is still drawn.
         if (isOnScreenX(a.x))
            Sprite.cache[a.spriteId].paint((a.x >> 16) - cameraX, (a.y >> 16) - cameraY);
      }
   }

   protected void paintInterface() {
      if (screenState == 9) {
         paintCheatMenu();
         return;
      }
      paintHud();
      paintFireButton();
      paintDialog();
      if (showStates)
         TextRenderer.drawString(3, animTick + " " + screenState + " " + hero.state, 0, 0, 20);
   }

   /**
    * Acts on a cheat menu command and goes back to play. Health, arena waves, bonuses and the
    * record store have no subject here, so their codes leave the menu open.
    */
   public void onAction(int action) {
      switch (action) {
         case 82:
            hero.mana = Hero.MAX_MANA;
            break;
         case 84:
            // Unlocks every spell; the cost table holds 4, so a higher count would index past it.
            GameState.spellCount = 4;
            break;
         case 136:
            cast(0);
            break;
         case 81:
            showStates = !showStates;
            break;
         case 89:
            debugMode = !debugMode;
            break;
         default:
            return;
      }
      screenState = 1;
   }
}
