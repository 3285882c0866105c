package unnamed;

/**
 * Stand-in for the handset's speaker (sound natives, class 17): it plays nothing, keeps which
 * sound plays and whether it is paused, and prints a line a call, such as "sound play 3 2".
 */
public final class SoundOps {
    /**
     * -1 means no sound.
     */
    static int sound = -1;
    static boolean paused;

    private SoundOps() {
    }

    public static void play(int id, int loopCount) {
        sound = id;
        paused = false;
        print("play " + id + " " + loopCount);
    }

    public static void stop() {
        sound = -1;
        paused = false;
        print("stop");
    }

    public static void setVolume(int level) {
        print("volume " + level);
    }

    /** Prints the sound paused, -1 for none; resume prints the one resumed. */
    public static void pause() {
        // With nothing playing, pause leaves paused false and prints -1.
        paused = sound >= 0;
        print("pause " + (paused ? sound : -1));
    }

    public static void resume() {
        // Without a pause before it, this prints -1; sound is left as it was.
        print("resume " + (paused ? sound : -1));
        paused = false;
    }

    private static void print(String line) {
        System.out.println("sound " + line);
    }
}
