import java.awt.Color;

/**
 * Static drawing helpers on the back buffer.
 */
public class Painter {

   /**
    * Darkens the rectangle with black at an opacity of level/16, level 0 to 15.
    */
   static void fadeRect(int x, int y, int w, int h, int level) {
      GraphicsContext sg = Platform.getGraphics();
      sg.setClip(x, y, w, h);
      // Alpha is level*16: level 15 is 240 of 255. Level 16 would be 256, which Color rejects. The
      // clip stays set to the rectangle.
      sg.g.setColor(new Color(0, 0, 0, level * 16));
      sg.fillRect(x, y, w, h);
   }

   /**
    * Draws the part (sx, sy, sw, sh) of the image with its top-left at (x, y). Every caller
    * passes transform 0, the image as it is.
    */
   static void drawRegion(SpriteImage img, int sx, int sy, int sw, int sh, int x, int y,
         int transform) {
      // transform is ignored.
      Platform.getGraphics().g.drawImage(img.image, x, y, x + sw, y + sh, sx, sy, sx + sw,
            sy + sh, null);
   }

   /**
    * Repeats the part (sx, sy, sw, sh) of the image over the rectangle; the last row and column
    * are cut to fit.
    */
   static void tileRegion(int x, int y, int w, int h, SpriteImage img, int sx, int sy, int sw,
         int sh) {
      // Width 50 with tiles of 20 draws 20, 20 and 10. sw and sh must be positive or the loop
      // never ends.
      for (int ty = y; ty < y + h; ty += sh)
         for (int tx = x; tx < x + w; tx += sw)
            drawRegion(img, sx, sy, Math.min(sw, x + w - tx), Math.min(sh, y + h - ty), tx, ty,
                  0);
   }

   /**
    * The image is a grid of cols x rows cells; draws cell (col, row) with its top-left at (x, y).
    */
   static void drawFrame(SpriteImage img, int x, int y, int cols, int rows, int col, int row) {
      // Integer division: spare pixels at the right and bottom of the image are never drawn.
      int w = img.image.getWidth() / cols;
      int h = img.image.getHeight() / rows;
      drawRegion(img, col * w, row * h, w, h, x, y, 0);
   }

   static void drawSoftkeys(int left, int right) {
      // 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM, 2 pixels in from the corners.
      TextRenderer.drawString(6, Display.texts[left], 2, Display.height - 2, 36);
      TextRenderer.drawString(6, Display.texts[right], Display.width - 2, Display.height - 2,
            40);
   }

   static void fillArray(int[] a, int v) {
      for (int i = 0; i < a.length; i++)
         a[i] = v;
   }

   /**
    * The direction of (dx, dy) as 0 to 255: 0 is +x, 64 is +y (down), 128 is -x.
    */
   static int getAngle(int dy, int dx) {
      // Rounding can give 256 at -π; the mask folds it and negatives into 0 to 255. Straight up
      // (dy -1) is -64, which becomes 192.
      return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
   }
}
