/**
 * Short effects at screen points, 8 frames each and at most 8 at once; GameState.paintEffects
 * draws them while active.
 */
public class Effects {
   static boolean active;
   // 0 level, 1 tutorial, 2 arena.
   static int mode;
   // Bonuses by the running level index, as loadLevels reads them.
   static int[][] levelBonuses;
   // Per effect: x, y, id and the frames left (0 is a free slot).
   static int[][] running = new int[8][4];

   /**
    * An effect with the same id still running is moved and restarted rather than added.
    */
   static void startEffect(int x, int y, int id) {
      int slot = -1;
      for (int i = 0; i < running.length; i++) {
         // A running effect with the same id wins even over a free slot found earlier. With all 8
         // busy on other ids, the effect is dropped.
         if (running[i][3] > 0 && running[i][2] == id) {
            slot = i;
            break;
         }
         if (slot == -1 && running[i][3] == 0)
            slot = i;
      }
      if (slot == -1)
         return;
      running[slot][0] = x;
      running[slot][1] = y;
      running[slot][2] = id;
      running[slot][3] = 8;
   }
}
