/*
 * Opens a fixed-size AWT window with one canvas and sends key, mouse and window-close events to
 * the single Display instance. It then repaints in a loop while runFrame returns false and no quit
 * is requested. Keys become game codes through gameKey; each code is stored in Display.keyState
 * and passed to injectKey. The pointer position is kept in static fields so update can report a
 * held pointer once per frame. All drawing goes to one back buffer made on first use by
 * getGraphics, and update copies that buffer to the canvas.
 */
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/**
 * The host layer over AWT: the window and its loop, keys and pointer, the back buffer, time and
 * sleep.
 */
public class Platform {
   private static Canvas canvas;
   private static BufferedImage buffer;
   private static GraphicsContext graphics;
   private static boolean pointerDown;
   private static int pointerX;
   private static int pointerY;

   public static void main(String[] args) {
      Frame frame = new Frame("Program");
      canvas = new Canvas();
      canvas.setSize(Display.width, Display.height);
      frame.add(canvas);
      frame.setResizable(false);
      frame.pack();
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            // Closing the window only requests a quit; the main loop sees GameCore.quitRequested,
            // then disposes the frame and exits.
            GameCore.requestQuit();
         }
      });
      canvas.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            int code = gameKey(e);
            if (code != 0) {
               Display.keyState = code;
               Display.instance.injectKey(code);
            }
         }

         public void keyReleased(KeyEvent e) {
            // The release of any mapped key clears keyState, even while another mapped key is
            // still held.
            if (gameKey(e) != 0)
               Display.keyState = 0;
         }
      });
      MouseAdapter mouse = new MouseAdapter() {
         public void mousePressed(MouseEvent e) {
            pointerDown = true;
            // Reuses mouseDragged to record the press position before it is reported.
            mouseDragged(e);
            Display.instance.pointerPressed(pointerX, pointerY);
         }

         public void mouseReleased(MouseEvent e) {
            pointerDown = false;
            Display.instance.pointerReleased(e.getX(), e.getY());
         }

         public void mouseDragged(MouseEvent e) {
            pointerX = e.getX();
            pointerY = e.getY();
         }
      };
      canvas.addMouseListener(mouse);
      canvas.addMouseMotionListener(mouse);
      frame.setVisible(true);
      // The canvas needs focus to receive key events.
      canvas.requestFocus();

      Display game = new Display();
      game.resetFrame();
      while (!game.runFrame() && !GameCore.quitRequested)
         game.paint();

      frame.dispose();
      System.exit(0);
   }

   /**
    * Maps an AWT key to its game key code, or 0 for a key with none.
    */
   private static int gameKey(KeyEvent e) {
      char c = e.getKeyChar();
      // '1' to '9' map to 2 to 10, so '5' gives 6.
      if (c >= '1' && c <= '9')
         return c - '1' + 2;
      switch (c) {
         case '0': return 14;
         case '*': return 11;
         case '#': return 12;
      }
      switch (e.getKeyCode()) {
         case KeyEvent.VK_UP: return 17;
         case KeyEvent.VK_DOWN: return 18;
         case KeyEvent.VK_LEFT: return 19;
         case KeyEvent.VK_RIGHT: return 20;
         case KeyEvent.VK_ENTER:
         case KeyEvent.VK_SPACE: return 16;
         case KeyEvent.VK_F1: return 13;
         case KeyEvent.VK_F2:
         case KeyEvent.VK_ESCAPE: return 15;
         default: return 0;
      }
   }

   static long currentTime() {
      return System.currentTimeMillis();
   }

   static void sleep(int ms) {
      // A zero delay yields instead of sleeping, so other threads can run without a timed wait.
      if (ms == 0) {
         Thread.yield();
         return;
      }
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Restores the interrupt flag so the thread still sees the interrupt.
         Thread.currentThread().interrupt();
      }
   }

   /**
    * The one context over the back buffer, made on first use; it needs no window.
    */
   static GraphicsContext getGraphics() {
      if (graphics == null) {
         buffer = new BufferedImage(Display.width, Display.height, BufferedImage.TYPE_INT_RGB);
         graphics = new GraphicsContext(buffer.createGraphics());
      }
      return graphics;
   }

   /**
    * Repeats a held pointer once a frame, then shows the back buffer in the window.
    */
   static void update() {
      if (pointerDown)
         Display.instance.pointerHeld(pointerX, pointerY);
      // Skips the copy when main never opened a window, so drawing still works without one.
      if (canvas != null && buffer != null) {
         Graphics g = canvas.getGraphics();
         g.drawImage(buffer, 0, 0, null);
         g.dispose();
      }
   }
}
