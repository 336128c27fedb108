import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * An image loaded from the resources.
 */
public class SpriteImage {
   BufferedImage image;

   /**
    * Reads a PNG resource, or returns null where there is none.
    */
   static SpriteImage load(String name) {
      // try-with-resources closes the stream on every path.
      try (InputStream in = SpriteImage.class.getResourceAsStream(name)) {
         if (in == null)
            return null;
         SpriteImage s = new SpriteImage();
         // ImageIO.read returns null for a format it can't read, leaving image null.
         s.image = ImageIO.read(in);
         return s;
      } catch (IOException e) {
         return null;
      }
   }
}
