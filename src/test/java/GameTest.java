/*
 * Tests a falling-item catching game run as the HungSao MIDlet: the menu, moving the basket,
 * catching items, pausing, game over and the best score kept in the "hungsao" record store.
 * start() blocks the event thread with a callSerially task, which leaves the game loop waiting in
 * serviceRepaints. Each test then calls the canvas handlers and the private update() itself, so no
 * second thread moves the state. screen() paints into an Image and collects the drawn strings;
 * pixel() reads that same Image, so it needs a screen() call first. stop() releases the event
 * thread before destroying the app.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the real MIDlet in MicroEmulator's headless mode, holds the
 * game's loop and drives the game through its own handlers, stepping update()
 * itself. Private state is read and set by reflection.
 */
public class GameTest {

    /**
     * Values the tests expect in the private state field.
     */
    private static final int MENU = 0, PLAY = 1, OVER = 2;
    /**
     * Values the tests expect in itemKind; each drop() writes one of these.
     */
    private static final int STAR = 0, BOMB = 1, HEART = 2;

    private HungSao midlet;
    private Game game;
    private Thread loop;
    /**
     * While this latch is held, the event thread stays inside the task queued in start(); stop()
     * counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Last image painted by screen(); pixel() reads it, and it is null until screen() runs.
     */
    private Image shot;

    /**
     * Turns a hang, such as the loop never reaching WAITING, into a failure.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    @Before
    public void start() throws Exception {
        // Loads HungSao through the system class loader, the one that loaded this test, so the
        // casts to HungSao and Game hold.
        Headless.main(new String[] {"--appclassloader", "system", "HungSao"});
        midlet = (HungSao) MIDletBridge.getCurrentMIDlet();
        // Polls until a Game is on screen and some thread has Game.run on its stack; that thread
        // is taken as the loop.
        while ((game = (Game) Display.getDisplay(midlet).getCurrent()) == null || (loop = inStack("Game", "run")) == null) {
            Thread.sleep(5);
        }
        // Hold the loop: the event thread runs this until the test ends, so the
        // loop waits in serviceRepaints() for a paint that does not come.
        final CountDownLatch entered = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                entered.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // Waits until the event thread is inside the blocking task.
        entered.await();
        // Only when the loop thread is WAITING inside Canvas.serviceRepaints can step() call
        // update() without the loop running it at the same time.
        while (loop.getState() != Thread.State.WAITING || inStack("javax.microedition.lcdui.Canvas", "serviceRepaints") != loop) {
            Thread.sleep(5);
        }
    }

    @After
    public void stop() throws Exception {
        // The gate opens first so the event thread and the loop can move again, then destroyApp
        // runs and the join waits up to 5 s.
        gate.countDown();
        midlet.destroyApp(true);
        loop.join(5000);
    }

    // ---- what the player does ----

    @Test
    public void startShowsMenuAndLayoutFollowsScreen() throws Exception {
        assertTrue(loop.isAlive());
        assertEquals(MENU, get("state"));
        set("tick", 0);
        // With tick 0 the test expects the start prompt to be drawn; at tick 12 it expects the
        // prompt to be gone.
        String s = screen();
        for (String t : new String[] {"Hứng Sao", "Trái / Phải Hoặc Chạm Để Di Chuyển Giỏ", "Hứng Sao +1 Điểm, Tránh Bom",
                "Tim Thêm 1 Mạng", "Bấm OK Để Bắt Đầu", "Kỷ Lục: 0"}) {
            assertTrue(t, s.contains(t));
        }
        // r = max(18, w/9); a 240-wide canvas gives r = 26, so the yellow pixel sits at x 120, y
        // h/3 - 30.
        int w = game.getWidth(), r = Math.max(18, w / 9);
        assertEquals(0xffd54f, pixel(w / 2, game.getHeight() / 3 - r - 4));
        set("tick", 12);
        assertFalse(screen().contains("Bấm OK"));

        // For a 240-wide screen the test expects a 48-wide basket at (240 - 48) / 2 = 96.
        game.sizeChanged(240, 320);
        assertEquals(48, get("basketW"));
        assertEquals(96, get("basketX"));
        screen();
        // After a repaint w matches the real canvas width again, not the 240 passed to
        // sizeChanged.
        assertEquals(w, get("w"));
    }

    @Test
    public void okOrTapStartsRound() throws Exception {
        game.pointerPressed(1, 1);
        assertEquals(PLAY, get("state"));
        set("state", MENU);
        set("score", 7);
        // FIRE starts a fresh round from the menu: score 7 back to 0, 3 lives, basket centred.
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertEquals(PLAY, get("state"));
        assertEquals(0, get("score"));
        assertEquals(3, get("lives"));
        assertEquals((game.getWidth() - get("basketW")) / 2, get("basketX"));
        set("spawnIn", 1);
        // With spawnIn at 1, one update brings item slot 0 to life.
        step(1);
        assertTrue(alive());
    }

    @Test
    public void keysAndTouchMoveBasketToEdges() throws Exception {
        play();
        // Speed per step: max(4, w/40), for example 6 on a 240-wide canvas.
        int x = get("basketX"), speed = Math.max(4, game.getWidth() / 40);
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        step(1);
        assertEquals(x - speed, get("basketX"));
        // One hundred steps are enough to push the basket into the left edge, where it stops at 0.
        step(100);
        assertEquals(0, get("basketX"));
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        game.keyPressed(Canvas.KEY_NUM6);
        step(100);
        int right = game.getWidth() - get("basketW");
        assertEquals(right, get("basketX"));
        game.keyReleased(Canvas.KEY_NUM6);
        // Once the key is released, the basket stays where it is.
        step(1);
        assertEquals(right, get("basketX"));

        // A touch at x 50 moves the basket one speed step at a time until its centre is at 50.
        game.pointerPressed(50, 100);
        step(1);
        assertEquals(right - speed, get("basketX"));
        step(100);
        assertEquals(50 - get("basketW") / 2, get("basketX"));
        game.pointerDragged(0, 100);
        step(100);
        assertEquals(0, get("basketX"));
        // A key press after the touch moves the basket right from 0 by one speed step.
        game.keyPressed(Canvas.KEY_NUM6);
        step(1);
        assertEquals(speed, get("basketX"));
    }

    @Test
    public void catchingScoresAndCostsLives() throws Exception {
        play();
        // Centre of the basket, where each dropped item lands.
        int mid = get("basketX") + get("basketW") / 2;
        drop(STAR, mid);
        assertEquals(1, get("score"));
        assertTrue(screen().contains("+1\nĐiểm: 1\n"));
        drop(BOMB, mid);
        assertEquals(2, get("lives"));
        step(1);
        assertTrue(screen().contains("-1 Mạng"));
        // After a bomb the test expects the "-1 Mạng" text and a red pixel (0xff5252) at the
        // top-left corner.
        assertEquals(0xff5252, pixel(0, 0));
        drop(HEART, mid);
        assertEquals(3, get("lives"));
        assertTrue(screen().contains("+1 Mạng"));

        set("score", 90);
        set("spawnIn", 1);
        // At score 90 the test expects a new spawn to set spawnIn to 17 or less and the speed to
        // be at least max(2, h/140) + 4, for example 6 when h is 320.
        step(1);
        assertTrue(get("spawnIn") <= 17);
        assertTrue(ints("itemSpeed")[0] >= Math.max(2, game.getHeight() / 140) + 4);
    }

    @Test
    public void pauseAndResume() throws Exception {
        // hideNotify in the menu does not pause.
        game.hideNotify();
        assertFalse(game.paused);
        play();
        game.keyPressed(Canvas.KEY_NUM5);
        assertTrue(game.paused);
        assertTrue(screen().contains("Tạm Dừng"));
        game.pointerPressed(1, 1);
        assertFalse(game.paused);
        // Holding NUM4 and then hiding pauses the game and clears the held-left flag.
        game.keyPressed(Canvas.KEY_NUM4);
        game.hideNotify();
        assertTrue(game.paused);
        assertFalse((Boolean) field("left").get(game));
        midlet.startApp();
        assertFalse(game.paused);
        midlet.pauseApp();
        assertTrue(game.paused);
        midlet.startApp();
        assertFalse(screen().contains("Tạm Dừng"));
    }

    @Test
    public void lastLifeEndsRoundAndOkRestarts() throws Exception {
        lose(4);
        assertEquals(OVER, get("state"));
        // Sixteen steps after the loss are needed before the restart prompt shows;
        // noRestartBeforeDelay checks that 15 are not enough.
        step(16);
        String s = screen();
        assertTrue(s, s.contains("Thua Rồi!\nĐiểm: 4   Kỷ Lục: 4\nBấm OK Để Chơi Lại"));
        game.pointerPressed(1, 1);
        assertEquals(PLAY, get("state"));
        assertEquals(3, get("lives"));
    }

    @Test
    public void newBestIsSavedAndShownAtNextStart() throws Exception {
        lose(300);
        // 300 stored as four big-endian bytes: 1*256 + 44.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, record());
        // A new Game reads the best score back from the store.
        game = new Game(midlet);
        assertTrue(screen().contains("Kỷ Lục: 300"));
    }

    @Test
    public void destroyAppEndsLoop() throws Exception {
        // Stops the app inside the test; @After runs stop() once more afterwards.
        stop();
        assertFalse(loop.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---- the rules behind it ----

    @Test
    public void catchZoneIsBasketWidenedByHalfRadius() throws Exception {
        play();
        // Item radius r = max(8, w/26); the catch zone reaches r/2 beyond each side of the basket.
        int r = Math.max(8, game.getWidth() / 26);
        // One pixel left of the zone, so the item stays alive.
        drop(STAR, get("basketX") - r / 2 - 1);
        assertTrue(alive());
        // Moves the item past the bottom edge by r + 1, so it leaves without scoring.
        ints("itemY")[0] = game.getHeight() + r + 1;
        step(1);
        assertFalse(alive());
        assertEquals(0, get("score"));
        // Exactly at the right edge of the zone, which still counts as a catch.
        drop(STAR, get("basketX") + get("basketW") + r / 2);
        assertEquals(1, get("score"));
    }

    @Test
    public void livesCappedAtFive() throws Exception {
        play();
        set("lives", 5);
        drop(HEART, get("basketX"));
        assertEquals(5, get("lives"));
    }

    @Test
    public void noRestartBeforeDelay() throws Exception {
        // Score 0 against best 0: the round ends without a new best.
        lose(0);
        step(15);
        assertFalse(screen().contains("Chơi Lại"));
        game.keyPressed(Canvas.KEY_NUM5);
        game.pointerPressed(1, 1);
        assertEquals(OVER, get("state"));
    }

    @Test
    public void keyWithoutGameActionDoesNothing() throws Exception {
        // KEY_POUND is expected to leave the menu unchanged.
        game.keyPressed(Canvas.KEY_POUND);
        assertEquals(MENU, get("state"));
        // getGameAction throws for every key; the test expects key code -99 to be ignored with
        // nothing thrown, while NUM5 still starts a round.
        game = new Game(midlet) {
            public int getGameAction(int keyCode) {
                throw new IllegalArgumentException();
            }
        };
        game.keyPressed(-99);
        game.keyReleased(-99);
        assertEquals(MENU, get("state"));
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(PLAY, get("state"));
    }

    @Test
    public void bestReadFromRecordAndSavedOnlyWhenBeaten() throws Exception {
        // A 2-byte record is expected to read as best 0.
        RecordStore rs = RecordStore.openRecordStore("hungsao", true);
        rs.addRecord(new byte[] {1, 2}, 0, 2);
        rs.closeRecordStore();
        assertEquals(0, get(new Game(midlet), "best"));
        rs = RecordStore.openRecordStore("hungsao", false);
        // Four bytes read big-endian as 0x01020304.
        rs.setRecord(1, new byte[] {1, 2, 3, 4}, 0, 4);
        rs.closeRecordStore();
        game = new Game(midlet);
        assertEquals(0x01020304, get("best"));
        // A lower score leaves both the field and the record as they were; the higher score after
        // it rewrites the record.
        lose(0x01020303);
        assertEquals(0x01020304, get("best"));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, record());
        lose(0x01020305);
        assertArrayEquals(new byte[] {1, 2, 3, 5}, record());
    }

    // ---- helpers ----

    private static Thread inStack(String cls, String method) {
        // Returns the first thread whose stack holds cls.method, or null when no thread does.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(cls) && e.getMethodName().equals(method)) return t;
            }
        }
        return null;
    }

    /** Starts a round (once the delay after a game over has passed) and loses it with this score. */
    private void lose(int score) throws Exception {
        set("tick", 16);
        // tick is set before the round starts, so a game over from an earlier loss is already past
        // its restart delay.
        play();
        set("score", score);
        set("lives", 1);
        // With one life left, this bomb ends the round.
        drop(BOMB, get("basketX"));
    }

    private void play() throws Exception {
        // Press and release, so no key stays held; spawnIn 1000 keeps new items from appearing
        // during the test.
        game.keyPressed(Canvas.KEY_NUM5);
        game.keyReleased(Canvas.KEY_NUM5);
        set("spawnIn", 1000);
    }

    /** Puts item 0 of the given kind at x, level with the basket, and steps once. */
    private void drop(int kind, int x) throws Exception {
        // Only slot 0 is used; speed 0 keeps the item at the height set here until update() acts
        // on it.
        ints("itemKind")[0] = kind;
        ints("itemX")[0] = x;
        ints("itemY")[0] = game.getHeight() - get("basketH") - 6;
        ints("itemSpeed")[0] = 0;
        ((boolean[]) field("itemAlive").get(game))[0] = true;
        step(1);
    }

    private int[] ints(String name) throws Exception {
        return (int[]) field(name).get(game);
    }

    private boolean alive() throws Exception {
        return ((boolean[]) field("itemAlive").get(game))[0];
    }

    private void step(int n) throws Exception {
        // update() is private, so it is called by reflection on the current game.
        Method update = Game.class.getDeclaredMethod("update");
        update.setAccessible(true);
        for (int i = 0; i < n; i++) update.invoke(game);
    }

    private static byte[] record() throws Exception {
        // Record 1 of "hungsao"; the store is opened without create, so a best must already have
        // been saved.
        RecordStore rs = RecordStore.openRecordStore("hungsao", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static Field field(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int get(Game g, String name) throws Exception {
        return field(name).getInt(g);
    }

    private int get(String name) throws Exception {
        return get(game, name);
    }

    private void set(String name, int value) throws Exception {
        field(name).setInt(game, value);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so the result compares with plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /** Paints the game into an Image, as the phone would, and returns the texts drawn, one a line. */
    private String screen() {
        // A fresh image sized to the canvas on each call, so pixels from an earlier paint cannot
        // leak in.
        shot = Image.createImage(game.getWidth(), game.getHeight());
        final Graphics g = shot.getGraphics();
        final StringBuffer text = new StringBuffer();
        // Forwards each overridden drawing call to the image and records every drawString text
        // followed by a newline.
        game.paint(new Graphics() {
            public void setColor(int rgb) { g.setColor(rgb); }
            public void setFont(Font font) { g.setFont(font); }
            public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
            public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
            public void fillArc(int x, int y, int w, int h, int sa, int aa) { g.fillArc(x, y, w, h, sa, aa); }
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
            public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
            public void drawString(String s, int x, int y, int anchor) {
                g.drawString(s, x, y, anchor);
                text.append(s).append('\n');
            }
        });
        return text.toString();
    }
}
