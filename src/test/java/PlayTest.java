/*
 * Each test drives a fresh Display through key frames, taps and paints, then reads GameCore's
 * static fields to check hero walking and camera limits, the reading of a hand-built level list,
 * the mapping of taps to key bits, zone edges and position clamps, and the length of a fade.
 * debugMode is not reset by GameTest, so a test that turns it on also turns it off.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PlayTest extends GameTest {

   @Test
   public void heroWalksRightToTheLevelEdge() {
      // Positions are fixed point with 16 fraction bits, so the shift gives whole pixels; the hero
      // starts at (240, 360).
      assertEquals(240, GameCore.hero.x >> 16);
      assertEquals(360, GameCore.hero.y >> 16);
      // One frame with key 20 moves the hero 4 pixels right, and the camera follows at hero x
      // minus 120: 244 - 120 = 124.
      press(20);
      assertEquals(244, GameCore.hero.x >> 16);
      assertEquals(244 - 120, GameCore.cameraX);

      // Without limits, 100 more frames would carry the hero to 244 + 400 = 644 pixels, well past
      // both clamps checked below.
      for (int i = 0; i < 100; i++)
         press(20);
      // The camera stops at the level's right edge, and the hero stops half its width before it.
      assertEquals(480 - 240, GameCore.cameraX);
      assertEquals(480 - 8, GameCore.hero.x >> 16);
      assertEquals(360, GameCore.hero.y >> 16);
   }

   @Test
   public void levelListDefaultsTagsArenaAndBonusSlot() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The stream is written field by field in the order loadLevels reads it, so adding, dropping
      // or reordering one write shifts every later field. Values that reappear in the assertions
      // are the time 500, the names Keep and Pit, the wave ints 10, 20 and 30, and the bonus ints
      // 11 and 12.
      out.writeShort(0);
      out.writeShort(2);
      out.writeShort(1);
      out.writeByte(7);
      out.writeShort(0);
      out.writeShort(2);
      out.writeByte(8);
      out.writeShort(3);
      out.writeByte(1);
      out.writeInt(500);
      out.writeByte(2);
      out.writeByte(3);
      out.writeByte(6);
      out.writeUTF("Keep");
      out.writeByte(9);
      out.writeShort(0);
      out.writeShort(1);
      out.writeByte(4);
      out.writeShort(0);
      out.writeShort(1);
      out.writeByte(5);
      out.writeShort(1);
      out.writeByte(6);
      out.writeUTF("Pit");
      out.writeShort(2);
      out.writeByte(1);
      out.writeShort(2);
      out.writeByte(0);
      out.writeInt(10);
      out.writeByte(1);
      out.writeInt(20);
      out.writeByte(2);
      out.writeShort(1);
      out.writeByte(1);
      out.writeInt(30);
      out.writeShort(1);
      out.writeShort(2);
      out.writeByte(9);
      out.writeInt(11);
      out.writeShort(0);
      out.writeInt(12);
      out.writeShort(0);
      GameCore.loadLevels(new DataReader(new ByteArrayInputStream(bytes.toByteArray())));

      assertEquals(2, GameCore.levelCount);
      assertEquals("Level 1", GameCore.levelNames[0][0]);
      assertEquals("Keep", GameCore.levelNames[1][0]);
      // Default names count across the worlds.
      assertEquals("Level 3", GameCore.levelNames[1][1]);
      assertEquals(500, GameCore.levelTimes[1][0]);
      assertEquals(3, GameCore.levelTrigger[1][0]);
      // A level that sets no trigger reads back as -1.
      assertEquals(-1, GameCore.levelTrigger[1][1]);
      assertEquals(4, GameCore.tutorialIds[0]);
      assertEquals("Tutorial 1", GameCore.tutorialNames[0]);
      assertEquals(5, GameCore.arenaId);
      assertEquals("Pit", GameCore.arenaName);
      // The arena waves come back as one flat int array in read order.
      assertArrayEquals(new int[] { 1, 10, 20, 2, 0, 30 }, GameCore.arenaWaves);
      // Level 9 is the third level, so its bonuses take slot 2.
      assertNull(Effects.levelBonuses[0]);
      assertArrayEquals(new int[] { 11, 12 }, Effects.levelBonuses[2]);
   }

   @Test
   public void tapDirectionsAroundTheHero() {
      game.paint();
      // The hero stands at screen x 120; the top of its tap area is at y 124.
      // Each row is a tap and the key mask it gives: the eight directions, then fire just above
      // the hero.
      int[][] taps = { { 180, 124, 8 }, { 170, 154, 512 }, { 120, 250, 32 }, { 60, 154, 256 },
                       { 40, 124, 4 }, { 20, 84, 64 }, { 120, 40, 16 }, { 220, 69, 128 },
                       { 130, 110, 2 } };
      for (int i = 0; i < taps.length; i++) {
         // Key bits accumulate until cleared, so each tap is cleared first and its mask is checked
         // alone.
         GameCore.clearKeys();
         game.pointerPressed(taps[i][0], taps[i][1]);
         assertEquals("tap " + i, taps[i][2], GameCore.keyMask);
      }
      GameCore.clearKeys();
      // The top-left corner sets keyCode 12 rather than a bit in keyMask.
      game.pointerPressed(10, 10);
      assertEquals(12, GameCore.keyCode);

      // A frame painted with a dialog open draws no gauge; the corner still opens the menu.
      GameCore.showDialog(215, 1, 1);
      game.paint();
      press(16);
      GameCore.clearKeys();
      game.pointerPressed(10, 10);
      assertEquals(12, GameCore.keyCode);
   }

   @Test
   public void zoneEdgesAndClamps() {
      // Zone 0 of level 1 is (200, 200, 80, 40); the hero's sprite is 16x24 on its foot point.
      Sprite s = GameCore.heroSprite;
      // The sprite is 16 wide and centred on x, so at x 192 its right edge 192 + 8 reaches the
      // zone's left edge 200, while 191 falls short. At x 288 its left edge 280 is the zone's
      // right edge 200 + 80. In y, the foot at 200 touches the top, and at 264 the head 264 - 24 =
      // 240 touches the bottom 200 + 40. All edges count as hits.
      assertTrue(GameCore.collidesWithZone(0, s, 192, 220));
      assertFalse(GameCore.collidesWithZone(0, s, 191, 220));
      assertTrue(GameCore.collidesWithZone(0, s, 288, 220));
      assertFalse(GameCore.collidesWithZone(0, s, 289, 220));
      assertTrue(GameCore.collidesWithZone(0, s, 240, 200));
      assertFalse(GameCore.collidesWithZone(0, s, 240, 199));
      assertTrue(GameCore.collidesWithZone(0, s, 240, 264));
      assertFalse(GameCore.collidesWithZone(0, s, 240, 265));

      // clampY keeps the hero between 24 and 640 pixels in fixed point.
      assertEquals(24 << 16, GameCore.clampY(0));
      assertEquals(640 << 16, GameCore.clampY(700 << 16));
      // Values outside the range are pinned: -5 becomes 0, and 300 becomes the limit 240.
      assertEquals(0, GameCore.clampHorizontal(-5, 240));
      assertEquals(240, GameCore.clampVertical(300, 240));
      // Debug mode turns the clamps off. It is set back at once because static state outlives the
      // test.
      GameCore.debugMode = true;
      assertEquals(0, GameCore.clampY(0));
      assertEquals(-5, GameCore.clampHorizontal(-5, 240));
      GameCore.debugMode = false;
   }

   @Test
   public void fadeEndsAfterSixteenFrames() {
      // Input stays locked from the start while the opening fade runs.
      assertTrue(game.inputLocked);
      for (int i = 0; i < 15; i++)
         game.paint();
      // The fade advances once per paint, not per update. Fifteen paints leave it running and the
      // sixteenth ends it.
      assertEquals(1, GameCore.transitionMode);
      game.paint();
      assertEquals(0, GameCore.transitionMode);
      // The lock is only released by the next update after the fade ends.
      game.update();
      assertFalse(game.inputLocked);

      GameCore.startTransition(2);
      for (int i = 0; i < 16; i++)
         game.paint();
      assertEquals(0, GameCore.transitionMode);
   }
}
