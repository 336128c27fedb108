/*
 * Checks zone-triggered dialog: entering a zone runs its script one step per confirm, and the
 * dialog holds the hero still. The script does not restart while the hero stays in the zone. Also
 * covers a script filling all fifteen steps of its slot, and ids that showDialog rejects.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DialogTest extends GameTest {

   @Test
   public void enteringAZoneRunsItsScriptToTheEnd() {
      // Zone 0 of level 1 ends at y 240; the hero's top is 24 above its foot point.
      GameCore.hero.y = 268 << 16;
      game.update();
      assertEquals(-1, GameCore.dialogTextId);
      // One step up carries the hero's top into the zone, which starts script 0 at text 212.
      press(17);
      assertEquals(212, GameCore.dialogTextId);
      assertEquals(0, GameCore.dialogSequence);

      int x = GameCore.hero.x;
      int y = GameCore.hero.y;
      // While a dialog is open it takes the movement keys, and the hero stays put.
      press(20);
      assertEquals(x, GameCore.hero.x);
      assertEquals(212, GameCore.dialogTextId);
      press(16);
      assertEquals(213, GameCore.dialogTextId);
      // Key 6, the '5' key, also advances the step.
      press(6);
      assertEquals(214, GameCore.dialogTextId);
      // Text 214 is longer than the box: the first confirm turns its page.
      press(16);
      assertEquals(214, GameCore.dialogTextId);
      press(16);
      assertEquals(-1, GameCore.dialogTextId);
      assertEquals(-1, GameCore.dialogSequence);

      // Standing in the zone does not start the script again.
      game.update();
      assertEquals(-1, GameCore.dialogTextId);
      assertEquals(y, GameCore.hero.y);
   }

   @Test
   public void aSecondScriptEndsAfterItsFifteenSteps() {
      int[] full = new int[45];
      for (int j = 0; j < 45; j += 3) {
         // Each step is portrait -1, position 1, text 215; 45 values make exactly 15 steps, the
         // most that startScript copies into a slot.
         full[j] = -1;
         full[j + 1] = 1;
         full[j + 2] = 215;
      }
      GameCore.levelScript.scripts = new int[][] { full, full, { -1, 1, 216 } };
      GameState.startScript(2);
      press(16);
      GameState.startScript(1);
      for (int i = 0; i < 14; i++)
         press(16);
      assertEquals(215, GameCore.dialogTextId);
      press(16);
      assertEquals(-1, GameCore.dialogTextId);
   }

   @Test
   public void plainDialogAndIdsOutOfRange() {
      GameCore.showDialog(Display.texts.length, 0, 1);
      GameCore.showDialog(0, 0, 1);
      GameCore.showDialog(100, 0, 1);
      assertEquals(-1, GameCore.dialogTextId);

      GameCore.showDialog(215, 1, 1);
      assertEquals(215, GameCore.dialogTextId);
      press(16);
      assertEquals(-1, GameCore.dialogTextId);
   }
}
