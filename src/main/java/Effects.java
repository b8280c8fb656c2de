/*
 * Plays a short tone for sound id 4 or 5 and nothing for other ids; Manager.playTone takes a MIDI
 * note, a duration in ms and a volume from 0 to 100.
 */
import javax.microedition.media.Manager;

/**
 * Sound effects, each a short tone through MMAPI.
 */
final class Effects {

    /**
     * 4 a crash, 5 a collected item. Silent where the machine has no sound device.
     */
    static void playSound(int id) {
        try {
            if(id == 4)
                Manager.playTone(40, 250, 90);
            else if(id == 5)
                Manager.playTone(84, 120, 70);
        } catch(Exception e) {
            // No sound device
        }
    }
}
