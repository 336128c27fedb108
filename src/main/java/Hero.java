/**
 * The hero and every other actor of a level. x and y are 16.16 fixed point, the sprite's foot
 * point.
 */
public class Hero {
   /**
    * Play and the cheat menu keep mana between 0 and this cap.
    */
   static final int MAX_MANA = 100;
   int x;
   int y;
   int spriteId;
   int state;
   int mana;
}
