import org.junit.Before;

/**
 * Starts a new Display on the shipped data, with the static state that tests change reset.
 */
public abstract class GameTest {
   Display game;

   @Before
   public void startGame() {
      // These statics outlive a Display, so each is reset here or one test's changes would carry
      // into the next.
      GameCore.statsLevel = 0;
      GameCore.exitState = 0;
      GameCore.dialogTextId = -1;
      GameCore.dialog_action = 0;
      GameCore.dialogSequence = -1;
      GameState.activeSpell = 0;
      GameState.spellCount = 1;
      Renderer.scrollTimer = -1;
      Effects.running = new int[8][4];
      game = new Display();
      game.resetFrame();
      game.update();
   }

   // One frame with the key pressed.
   void press(int key) {
      game.injectKey(key);
      game.update();
   }
}
