import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point for "Hứng Sao" (Catch the Stars).
 *
 * Stars fall from the sky; move the basket and catch the stars (+1) while
 * dodging bombs. Catching a bomb costs a life, catching a heart adds one.
 * Canvas + thread loop, procedural shapes, RMS for the best score.
 */
public class HungSao extends MIDlet {

    private Game game;

    protected void startApp() {
        // Game and its thread are created once. Later calls only resume.
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
        // Any start or resume clears pause, so play continues without OK.
        game.paused = false;
    }

    protected void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            // The loop sees this after its current tick and exits.
            game.running = false;
        }
    }
}
