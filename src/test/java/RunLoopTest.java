/*
 * Checks how injectKey turns key codes into keyCode and keyMask bits depending on screenState and
 * debugMode, and when quitRequested or runFrame end the run.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RunLoopTest extends GameTest {

   @Test
   public void softKeysEndTheRun() {
      // runFrame returns false while play goes on. In the starting state, key 15 asks to quit.
      assertFalse(game.runFrame());
      game.injectKey(15);
      assertTrue(GameCore.quitRequested);

      game.resetFrame();
      GameCore.screenState = 6;
      game.injectKey(13);
      assertFalse(GameCore.quitRequested);
      // In state 6, key 13 leaves quitRequested false, yet runFrame still reports the end.
      assertTrue(game.runFrame());
   }

   @Test
   public void keyRulesByScreenState() {
      // Keys 3 and 17 both give bit 16 and key 6 gives bit 2. The bits add up until clearKeys.
      game.injectKey(3);
      assertEquals(16, GameCore.keyMask);
      GameCore.clearKeys();
      game.injectKey(17);
      assertEquals(16, GameCore.keyMask);
      game.injectKey(6);
      assertEquals(16 | 2, GameCore.keyMask);
      GameCore.clearKeys();

      // Key 14 never reaches keyMask; in state 6 it moves to state 4 and starts a scroll.
      GameCore.screenState = 6;
      game.injectKey(14);
      assertEquals(4, GameCore.screenState);
      // The scroll starts with the slide offset at the full screen height.
      assertEquals(Display.height, GameState.slideOffset);
      assertEquals(0, Renderer.scrollTimer);
      GameCore.screenState = 9;
      game.injectKey(14);
      assertEquals(9, GameCore.screenState);
      assertEquals(0, GameCore.keyMask);

      // State 11 ends the run only on key 13.
      GameCore.screenState = 11;
      game.injectKey(15);
      assertFalse(GameCore.quitRequested);
      game.injectKey(13);
      assertTrue(GameCore.quitRequested);

      // Debug mode with no dialog lets only 13 and 15 through.
      game.resetFrame();
      GameCore.screenState = 1;
      GameCore.debugMode = true;
      // With debug on and no dialog, key 17 sets neither keyCode nor keyMask.
      game.injectKey(17);
      assertEquals(0, GameCore.keyCode);
      assertEquals(0, GameCore.keyMask);
      game.injectKey(15);
      assertTrue(GameCore.quitRequested);
   }
}
