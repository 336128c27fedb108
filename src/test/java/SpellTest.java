/*
 * Checks spell casting from key 16 and from touch: each cast costs 20 mana, fills an
 * Effects.running slot, and fails when mana is short, while releasing on the gauge changes the
 * active spell.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpellTest extends GameTest {

   @Test
   public void fireCastsOnlyWhenManaPays() {
      press(16);
      assertEquals(Hero.MAX_MANA - 20, GameCore.hero.mana);
      // Slot 0 takes the cast, with 8 in column 3 and 120 in column 0.
      assertEquals(8, Effects.running[0][3]);
      assertEquals(120, Effects.running[0][0]);
      // A second cast of the same spell restarts its effect rather than adding one.
      press(16);
      // Mana regains 1 in the frame between the two casts.
      assertEquals(Hero.MAX_MANA - 20 + 1 - 20, GameCore.hero.mana);
      assertEquals(0, Effects.running[1][3]);

      Effects.running[0][3] = 0;
      // Ten mana is below the cost of 20, so the press casts nothing and the frame only regains 1.
      GameCore.hero.mana = 10;
      press(16);
      assertEquals(11, GameCore.hero.mana);
      assertEquals(0, Effects.running[0][3]);
   }

   @Test
   public void fireButtonPressAndGaugeRelease() {
      // A second unlocked spell gives the gauge release a spell to switch to.
      GameState.spellCount = 2;
      game.paint();
      game.pointerPressed(220, 150);
      game.update();
      assertEquals(Hero.MAX_MANA - 20, GameCore.hero.mana);

      // Releasing at the left edge of the gauge selects spell 1.
      game.pointerReleased(8, 150);
      game.update();
      assertEquals(1, GameState.activeSpell);
      // Key 14 wraps around the unlocked spells.
      press(14);
      assertEquals(0, GameState.activeSpell);
   }
}
