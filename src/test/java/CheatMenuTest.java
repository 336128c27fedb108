/*
 * Drives the cheat menu with game key codes: 12 opens it, 17 and 18 move up and down, 16 chooses
 * and 15 goes back. It checks screenState, which is 9 while the menu is open and 1 in play, and
 * what each command changed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatMenuTest extends GameTest {

   @Test
   public void goToLevelTwo() {
      press(12);
      assertEquals(9, GameCore.screenState);
      for (int i = 0; i < 4; i++)
         press(18);
      press(16);
      press(9);
      press(6);

      assertEquals(1, GameCore.screenState);
      // statsLevel 1 is the second level counted across the worlds, which restartLevel looks up in
      // levelIds.
      assertEquals(1, GameCore.statsLevel);
      assertEquals(240, GameCore.levelScript.width);
      assertEquals(480, GameCore.levelScript.height);
      assertEquals(120, GameCore.hero.x >> 16);
      assertEquals(400, GameCore.hero.y >> 16);
   }

   @Test
   public void startScriptWithNoScripts() {
      // Null is what GameLayer.load leaves for a layer whose script count is 0.
      GameCore.levelScript.scripts = null;
      press(12);
      for (int i = 0; i < 5; i++)
         press(18);
      press(16);
      press(17);
      press(18);
      press(15);
      assertEquals(9, GameCore.screenState);
      press(15);
      assertEquals(1, GameCore.screenState);
   }

   @Test
   public void commandRows() {
      // Starting mana well below Hero.MAX_MANA lets the later equality show the command's effect.
      GameCore.hero.mana = 5;
      press(12);
      // Up wraps from the first row to the last, so thirteen rows up is "Get max mana".
      for (int i = 0; i < 13; i++)
         press(17);
      press(16);
      assertEquals(1, GameCore.screenState);
      assertEquals(Hero.MAX_MANA, GameCore.hero.mana);

      // "Get max health" has no subject here: the menu stays open until Back.
      press(12);
      press(16);
      assertEquals(9, GameCore.screenState);
      press(15);
      assertEquals(1, GameCore.screenState);

      press(12);
      press(18);
      press(18);
      press(16);
      assertEquals(4, GameState.spellCount);

      press(12);
      for (int i = 0; i < 4; i++)
         press(17);
      press(16);
      assertTrue(GameCore.debugMode);
      assertEquals(1, GameCore.screenState);
   }
}
