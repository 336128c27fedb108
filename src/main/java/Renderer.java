/**
 * The camera: it centres on the hero within the level, or runs a scroll started by scrollTo.
 */
public class Renderer {
   // Frames the running scroll has taken, or -1 when no scroll runs.
   static int scrollTimer = -1;
   private static int speedX;
   private static int speedY;

   /**
    * The camera will move speed pixels a frame until the rectangle (level coordinates) is
    * centred, within the level.
    */
   static void scrollTo(int x, int y, int w, int h, int speedX, int speedY) {
      // The target is the top-left corner that puts the rectangle's centre at the screen's centre.
      // x 100, w 40 and half width 120 give 0 before clamping.
      GameCore.targetX = GameCore.clampHorizontal(x + w / 2 - GameCore.halfScreenWidth,
            GameCore.levelScript.width - GameCore.screenWidth);
      GameCore.targetY = GameCore.clampVertical(y + h / 2 - GameCore.halfScreenHeight,
            GameCore.levelScript.height - GameCore.screenHeight);
      Renderer.speedX = speedX;
      Renderer.speedY = speedY;
      scrollTimer = 0;
   }

   static void update() {
      // While a scroll runs, the camera does not follow the hero.
      if (scrollTimer >= 0) {
         GameCore.cameraX = step(GameCore.cameraX, GameCore.targetX, speedX);
         GameCore.cameraY = step(GameCore.cameraY, GameCore.targetY, speedY);
         scrollTimer++;
         // With a speed of 0 the target is never reached, so the scroll never ends.
         if (GameCore.cameraX == GameCore.targetX && GameCore.cameraY == GameCore.targetY)
            scrollTimer = -1;
         return;
      }
      GameCore.cameraX = GameCore.clampHorizontal(
            (GameCore.hero.x >> 16) - GameCore.halfScreenWidth,
            GameCore.levelScript.width - GameCore.screenWidth);
      GameCore.cameraY = GameCore.clampVertical(
            (GameCore.hero.y >> 16) - GameCore.halfScreenHeight,
            GameCore.levelScript.height - GameCore.screenHeight);
   }

   // Moves from towards to by at most speed.
   private static int step(int from, int to, int speed) {
      // From 10 to 25 at speed 4: 14, 18, 22, then 25 without overshooting.
      if (from < to)
         return Math.min(from + speed, to);
      return Math.max(from - speed, to);
   }
}
