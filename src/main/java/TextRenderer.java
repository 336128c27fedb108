/*
 * Draws and measures text for the seven font indices; each index picks a font from fonts and a
 * colour from colors at the same position. Measurements come from the back buffer's font metrics,
 * so getGraphics makes the buffer if it does not exist yet. drawString turns the anchor into a
 * top-left corner and then adds the ascent, because AWT draws text from its baseline.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * The seven fonts: 0 menu normal, 1 menu selected, 2 text menu black, 3 text menu white, 4 text
 * menu yellow, 5 game dialog black, 6 game softkeys white.
 */
public class TextRenderer {
   private static final Font[] fonts = { new Font(Font.SANS_SERIF, Font.BOLD, 13),
                                         new Font(Font.SANS_SERIF, Font.BOLD, 13),
                                         new Font(Font.SANS_SERIF, Font.PLAIN, 12),
                                         new Font(Font.SANS_SERIF, Font.PLAIN, 12),
                                         new Font(Font.SANS_SERIF, Font.PLAIN, 12),
                                         new Font(Font.SANS_SERIF, Font.PLAIN, 12),
                                         new Font(Font.SANS_SERIF, Font.BOLD, 12) };
   private static final int[] colors = { 0xFFFFFF, 0xFFFF00, 0x000000, 0xFFFFFF, 0xFFFF00,
                                         0x000000, 0xFFFFFF };

   private static FontMetrics metrics(int font) {
      return Platform.getGraphics().g.getFontMetrics(fonts[font]);
   }

   static int getLineHeight(int font) {
      return metrics(font).getHeight();
   }

   static int stringWidth(int font, String text) {
      return metrics(font).stringWidth(text);
   }

   static void drawString(int font, String text, int x, int y, int anchor) {
      FontMetrics m = metrics(font);
      GraphicsContext sg = Platform.getGraphics();
      sg.g.setFont(fonts[font]);
      sg.setColor(colors[font]);
      // Example: anchor 40 (8 RIGHT plus 32 BOTTOM) at x 238 puts the text's right end at 238 and
      // its bottom at y.
      sg.g.drawString(text, GraphicsContext.anchor(x, m.stringWidth(text), anchor, 1, 8),
            GraphicsContext.anchor(y, m.getHeight(), anchor, 2, 32) + m.getAscent());
   }
}
