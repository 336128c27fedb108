/**
 * One layer of a level, read from prefix + slice + ".dat": its size, zones, scripts and actors,
 * and the picture prefix + slice + ".png" where there is one.
 */
public class GameLayer {
   // The layers loaded since the last unloadAll, for finishLoading.
   private static GameLayer[] loaded = new GameLayer[4];
   /**
    * load throws once a fifth layer is added before unloadAll.
    */
   private static int loadedCount;
   private String name;
   private SpriteImage picture;
   private int viewWidth;
   private int viewHeight;
   private int scrollX;
   private int scrollY;
   int width;
   int height;
   // 4 values a zone: left, top, width, height.
   int[] zones;
   // 3 values a step: portrait, position, text id. Null when the layer has no script.
   int[][] scripts;
   Hero[] actors;

   /**
    * The file holds shorts width and height; a zone count and 4 shorts a zone; a script count and
    * for each a step count, then per step byte portrait, byte position and short text id; an actor
    * count, then per actor byte sprite id, short x and short y in pixels.
    */
   static GameLayer load(String prefix, int slice) {
      GameLayer l = new GameLayer();
      l.name = prefix + slice;
      DataReader r = new DataReader(GameLayer.class.getResourceAsStream(l.name + ".dat"));
      l.width = r.readShort();
      l.height = r.readShort();
      // Counts are signed shorts. A count above 32767 reads negative and the array size throws.
      l.zones = new int[r.readShort() * 4];
      for (int i = 0; i < l.zones.length; i++)
         l.zones[i] = r.readShort();
      int n = r.readShort();
      // scripts stays null with no scripts, so callers must check it before indexing.
      if (n > 0)
         l.scripts = new int[n][];
      for (int i = 0; i < n; i++) {
         l.scripts[i] = new int[r.readShort() * 3];
         for (int j = 0; j < l.scripts[i].length; j += 3) {
            l.scripts[i][j] = r.readByte();
            l.scripts[i][j + 1] = r.readByte();
            l.scripts[i][j + 2] = r.readShort();
         }
      }
      l.actors = new Hero[r.readShort()];
      for (int i = 0; i < l.actors.length; i++) {
         l.actors[i] = new Hero();
         // The byte is signed: sprite ids above 127 read negative.
         l.actors[i].spriteId = r.readByte();
         // Pixels become 16.16 fixed point, as Hero keeps them.
         l.actors[i].x = r.readShort() << 16;
         l.actors[i].y = r.readShort() << 16;
      }
      loaded[loadedCount++] = l;
      return l;
   }

   /**
    * A layer with no picture file keeps picture null, and paint skips it.
    */
   static void finishLoading() {
      for (int i = 0; i < loadedCount; i++)
         loaded[i].picture = SpriteImage.load(loaded[i].name + ".png");
   }

   static void unloadAll() {
      // A new array, so layers already loaded keep their pictures.
      loaded = new GameLayer[4];
      loadedCount = 0;
   }

   void setViewport(int w, int h, int scrollX, int scrollY) {
      viewWidth = w;
      viewHeight = h;
      this.scrollX = scrollX;
      this.scrollY = scrollY;
   }

   /**
    * Draws the picture, less the camera times the scroll factor.
    */
   void paint() {
      if (picture == null)
         return;
      GraphicsContext sg = Platform.getGraphics();
      sg.setClip(0, 0, viewWidth, viewHeight);
      // The scroll factor is a whole number: 0 pins the layer, 1 moves it with the camera. Anchor
      // 20 is TOP | LEFT.
      sg.drawImage(picture, -GameCore.cameraX * scrollX, -GameCore.cameraY * scrollY, 20);
   }
}
