/**
 * An image drawn with its bottom centre on an actor's foot point.
 */
public class Sprite {
   /**
    * The bounds are ids 1 to 15; loadSprites treats 0 as empty.
    */
   static Sprite[] cache = new Sprite[16];
   SpriteImage image;
   int offsetX;
   int offsetY;

   Sprite(SpriteImage image) {
      this.image = image;
   }

   static void unload(int i) {
      cache[i] = null;
   }

   /**
    * System.gc is only a request to the JVM.
    */
   static void releaseUnused() {
      System.gc();
   }

   int getHeight() {
      return image.image.getHeight();
   }

   int getLeft() {
      // An odd width puts the extra pixel on the right: width 15 gives -7 to 8.
      return -image.image.getWidth() / 2;
   }

   int getRight() {
      return getLeft() + image.image.getWidth();
   }

   int getTop() {
      return -getHeight();
   }

   int getBottom() {
      return 0;
   }

   /**
    * Draws the sprite with its foot point at screen point (x, y).
    */
   void paint(int x, int y) {
      // Anchor 33 is HCENTER | BOTTOM, matching getLeft and getBottom.
      Platform.getGraphics().drawImage(image, x + offsetX, y + offsetY, 33);
   }
}
