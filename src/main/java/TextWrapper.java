/**
 * Breaks text into lines that fit a width.
 */
public class TextWrapper {

   /**
    * Breaks the text at spaces into lines no wider than width in the font; a longer word gets a
    * line of its own.
    */
   static String[] wrap(String text, int width, int font) {
      // Double spaces give empty words. Empty text gives one empty line.
      String[] words = text.split(" ");
      // At most one line a word.
      String[] lines = new String[words.length];
      int count = 0;
      for (int i = 0; i < words.length; i++) {
         if (count > 0
               && TextRenderer.stringWidth(font, lines[count - 1] + " " + words[i]) <= width)
            lines[count - 1] += " " + words[i];
         else
            lines[count++] = words[i];
      }
      String[] result = new String[count];
      System.arraycopy(lines, 0, result, 0, count);
      return result;
   }
}
