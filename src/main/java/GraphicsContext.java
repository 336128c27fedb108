import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Drawing on the back buffer, with the J2ME anchors: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT,
 * 16 TOP, 32 BOTTOM.
 */
public class GraphicsContext {
   Graphics2D g;

   GraphicsContext(Graphics2D g) {
      this.g = g;
   }

   public void setClip(int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   public void setColor(int rgb) {
      g.setColor(new Color(rgb));
   }

   public void fillRect(int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   public void drawImage(SpriteImage img, int x, int y, int anchor) {
      // Sprites pass 33, HCENTER | BOTTOM; layers pass 20, TOP | LEFT.
      g.drawImage(img.image, anchor(x, img.image.getWidth(), anchor, 1, 8),
            anchor(y, img.image.getHeight(), anchor, 2, 32), null);
   }

   /**
    * Moves an anchored coordinate to the top or left edge of something size pixels long. centre
    * and far are the anchor bits of that axis: 1 and 8 across, 2 and 32 down.
    */
   static int anchor(int v, int size, int anchor, int centre, int far) {
      // Centre wins over far; with neither bit set, v is already the edge. Width 40, anchor 1, v
      // 100 gives 80.
      if ((anchor & centre) != 0)
         return v - size / 2;
      if ((anchor & far) != 0)
         return v - size;
      return v;
   }
}
