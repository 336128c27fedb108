import java.io.BufferedInputStream;
import java.io.InputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays the sound resources; silent where the machine has no audio device.
 */
public class SoundPlayer {

   /**
    * Plays /sound<i>.wav once, and closes it when it stops.
    */
   static void play(int i) {
      try {
         InputStream in = SoundPlayer.class.getResourceAsStream("/sound" + i + ".wav");
         // Each call opens its own Clip, so sounds overlap; closing on STOP frees its line.
         final Clip clip = AudioSystem.getClip();
         clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(in)));
         clip.addLineListener(new LineListener() {
            public void update(LineEvent e) {
               if (e.getType() == LineEvent.Type.STOP)
                  clip.close();
            }
         });
         clip.start();
      } catch (Exception e) {
         // No audio device, or the sound can't be opened: stay silent.
      }
   }
}
