/**
 * Play state: the selected and unlocked spells, the dialog scripts and the effects' paint. One
 * instance a level holds the zone the hero stands in.
 */
public class GameState {
   /**
    * Indexed by spell; spells from spellCount on are never selected.
    */
   private static final int[] spellCosts = { 20, 40, 60, 80 };
   static int activeSpell;
   // Spells unlocked, from spell 0 on.
   static int spellCount = 1;
   static int phase;
   static int slideOffset;
   // The zone the hero stands in, or -1.
   int zone = -1;

   static int getSpellCost(int spell) {
      return spellCosts[spell];
   }

   /**
    * Copies script i of the level into slot i of the sequence tables (15 steps a slot, unused steps
    * 0) and shows its first step.
    */
   static void startScript(int i) {
      int[] s = GameCore.levelScript.scripts[i];
      // Steps past 15 are cut off. Slot i covers entries i*15 to i*15+14, so each script keeps its
      // own slot.
      for (int j = 0; j < 15; j++) {
         boolean used = j * 3 < s.length;
         GameCore.sequencePortraits[i * 15 + j] = (byte) (used ? s[j * 3] : 0);
         GameCore.sequencePositions[i * 15 + j] = (byte) (used ? s[j * 3 + 1] : 0);
         GameCore.sequenceTextIds[i * 15 + j] = used ? s[j * 3 + 2] : 0;
      }
      GameCore.dialogSequence = i;
      GameCore.dialogStep = 0;
      GameCore.showSequenceDialog(0);
   }

   /**
    * Draws each running effect as a white square that shrinks over its 8 frames, and counts it
    * down.
    */
   static void paintEffects() {
      if (!Effects.active)
         return;
      GraphicsContext sg = Platform.getGraphics();
      sg.setClip(0, 0, Display.width, Display.height);
      sg.setColor(0xFFFFFF);
      for (int i = 0; i < Effects.running.length; i++) {
         int[] e = Effects.running[i];
         if (e[3] > 0) {
            // Centred on the point, 3 pixels a frame left: 8 frames give 24 pixels across,
            // starting 12 left and up.
            sg.fillRect(e[0] - e[3] * 3 / 2, e[1] - e[3] * 3 / 2, e[3] * 3, e[3] * 3);
            // Counts down only when drawn, so an effect waits while Effects.active is false.
            e[3]--;
         }
      }
   }
}
