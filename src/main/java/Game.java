/*
 * A single-canvas falling-object catch game whose run loop, on its own thread, calls update then
 * paints roughly every 33 ms. update moves the basket from held keys or a touch target, spawns
 * items into fixed parallel slot arrays, advances them and hands caught ones to catchItem, which
 * changes score and lives and can end the round. paint and the input callbacks read and write the
 * same plain fields, with only running and paused marked volatile. The state goes from MENU to
 * PLAY to OVER, and fire() starts a new round from MENU or OVER. The best score is stored in a
 * record store as one 4-byte record.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Game loop, catch logic and rendering. Objects are procedural Canvas shapes
 * only (stars, bombs, hearts, basket), no image assets. The loop updates and
 * repaints once per tick.
 */
class Game extends Canvas implements Runnable {

    /**
     * Screen states: MENU until the first fire, PLAY during a round, and OVER once lives reach
     * zero.
     */
    private static final int MENU = 0;
    private static final int PLAY = 1;
    private static final int OVER = 2;

    /**
     * Codes stored in itemKind; catchItem treats any kind other than STAR or HEART as a bomb.
     */
    private static final int STAR = 0;
    private static final int BOMB = 1;
    private static final int HEART = 2;

    /**
     * MAX_ITEMS sizes the slot arrays, and spawn adds nothing when all slots are alive. MAX_LIVES
     * caps both heart pickups and heart spawning.
     */
    private static final int MAX_ITEMS = 24;
    private static final int MAX_LIVES = 5;

    // Five-point star geometry (x100 coefficients, pointing up).
    private static final int[] OX = {0, 95, 59, -59, -95};
    /**
     * Outer tips as hundredths of the radius, paired with OX; tip 0 at (0,-100) points straight
     * up.
     */
    private static final int[] OY = { -100, -31, 81, 81, -31};
    /**
     * Inner vertices, where inner i sits between outer tips i and i+1; drawStar joins tip i to
     * inner i and inner i-1.
     */
    private static final int[] IX = {24, 38, 0, -38, -24};
    private static final int[] IY = { -32, 12, 40, 12, -32};

    /**
     * Used only to call notifyDestroyed when the loop exits.
     */
    private final HungSao midlet;
    private final Random rnd = new Random();

    /**
     * Cleared by destroyApp to stop the loop thread; volatile so that thread sees the change.
     */
    volatile boolean running = true;
    volatile boolean paused;

    /**
     * w and h hold the cached canvas size and stay zero until layout accepts a positive size.
     */
    private int state = MENU;
    private int w;
    private int h;

    // ---- catcher ----
    private int basketX;
    private int basketW;
    private int basketH;
    /**
     * Held-key flags; pause clears them so a key release lost while hidden cannot leave the basket
     * drifting.
     */
    private boolean left;
    private boolean right;
    /**
     * -1 means no touch; any other value is the x the basket centre steers toward, and it
     * overrides keys.
     */
    private int pointerX = -1;

    // ---- falling items ----
    private final int[] itemX = new int[MAX_ITEMS];
    private final int[] itemY = new int[MAX_ITEMS];
    private final int[] itemKind = new int[MAX_ITEMS];
    private final int[] itemSpeed = new int[MAX_ITEMS];
    private final boolean[] itemAlive = new boolean[MAX_ITEMS];

    // ---- twinkling background stars ----
    private final int[] skyX = new int[30];
    private final int[] skyY = new int[30];

    private int score;
    private int best;
    private int lives;
    /**
     * tick counts updates and is reset at game over, so the OVER screen waits more than 15 ticks
     * before accepting a restart.
     */
    private int tick;
    private int spawnIn;
    private int flash;

    private int popX;
    private int popY;
    /**
     * popT counts down from 18, and the label rises one pixel per tick as it does.
     */
    private int popT;
    private String popText = "";

    private final Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private final Font mid = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    Game(HungSao midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        best = loadBest();
        layout(getWidth(), getHeight());
    }

    /**
     * Non-positive sizes are ignored and the previous values kept. For a 240x320 screen: basketW =
     * max(36,48) = 48, basketH = max(14,14) = 14, basketX = 96, and sky dots fall in y 0..239.
     */
    private void layout(int nw, int nh) {
        if (nw <= 0 || nh <= 0) return;
        w = nw;
        h = nh;
        basketW = Math.max(36, w / 5);
        basketH = Math.max(14, h / 22);
        basketX = (w - basketW) / 2;
        for (int i = 0; i < skyX.length; i++) {
            skyX[i] = rnd.nextInt(w);
            skyY[i] = rnd.nextInt(h * 3 / 4);
        }
    }

    /**
     * paint also re-runs layout when the size differs, so either path keeps the fields current.
     */
    protected void sizeChanged(int nw, int nh) {
        layout(nw, nh);
    }

    protected void hideNotify() {
        pause();
    }

    /**
     * Only a running round is marked paused; the menu and game-over screens keep animating.
     */
    void pause() {
        if (state == PLAY) paused = true;
        left = false;
        right = false;
    }

    /**
     * best is kept; the first item spawns after 10 ticks.
     */
    private void newGame() {
        score = 0;
        lives = 3;
        tick = 0;
        spawnIn = 10;
        flash = 0;
        popT = 0;
        for (int i = 0; i < MAX_ITEMS; i++) itemAlive[i] = false;
        basketX = (w - basketW) / 2;
        paused = false;
        state = PLAY;
    }

    // ---------------- Loop ----------------

    public void run() {
        // Each frame aims for 33 ms and always sleeps at least 5 ms. If update and paint take 40
        // ms, the sleep is 5. An interrupt returns without calling notifyDestroyed.
        while (running) {
            long t0 = System.currentTimeMillis();
            if (!paused) {
                update();
            }
            repaint();
            serviceRepaints();
            long sleep = 33 - (System.currentTimeMillis() - t0);
            try {
                Thread.sleep(sleep > 5 ? sleep : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Timers run in every state so the menu and panels can animate; movement and spawning happen
     * only in PLAY.
     */
    private void update() {
        tick++;
        if (flash > 0) flash--;
        if (popT > 0) popT--;
        if (state != PLAY) return;

        // At w=240 the basket moves 6 px per tick. A touch target within one step is snapped to,
        // so the basket does not jitter around it.
        int speed = Math.max(4, w / 40);
        if (pointerX >= 0) {
            int target = pointerX - basketW / 2;
            if (Math.abs(target - basketX) <= speed) {
                basketX = target;
            } else {
                basketX += target > basketX ? speed : -speed;
            }
        } else {
            if (left) basketX -= speed;
            if (right) basketX += speed;
        }
        if (basketX < 0) basketX = 0;
        if (basketX > w - basketW) basketX = w - basketW;

        // diff rises by one every 10 points. The next spawn waits max(8, 26-2*diff) plus 0..9
        // ticks; at score 35 that is 20..29 ticks, and the floor of 8 is reached at score 90.
        int diff = score / 10;
        if (--spawnIn <= 0) {
            spawn(diff);
            spawnIn = Math.max(8, 26 - diff * 2) + rnd.nextInt(10);
        }

        // Same top edge that paint uses for the basket. The catch test uses the item's bounding
        // square against the basket height, widened by r/2 on each side.
        int basketTop = h - basketH - 6;
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (!itemAlive[i]) continue;
            itemY[i] += itemSpeed[i];
            int r = itemR();
            // Catch zone = basket rectangle, slightly widened.
            if (itemY[i] + r >= basketTop && itemY[i] - r <= basketTop + basketH
                    && itemX[i] >= basketX - r / 2
                    && itemX[i] <= basketX + basketW + r / 2) {
                itemAlive[i] = false;
                catchItem(itemKind[i], itemX[i], basketTop);
            } else if (itemY[i] - r > h) {
                itemAlive[i] = false;
            }
        }
    }

    /**
     * At most one item is added per call, into the first free slot. The bomb chance starts at 22%
     * and reaches its 38% cap at diff 8. Rolls 96..99 (4%) give a heart unless lives are full, in
     * which case they give a star.
     */
    private void spawn(int diff) {
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (itemAlive[i]) continue;
            int roll = rnd.nextInt(100);
            int k;
            int bombPct = 22 + Math.min(diff * 2, 16);
            if (roll < bombPct) {
                k = BOMB;
            } else if (roll > 95 && lives < MAX_LIVES) {
                k = HEART;
            } else {
                k = STAR;
            }
            itemKind[i] = k;
            int r = itemR();
            // x runs from r to w-r-1, so the item starts fully on screen; max(1, …) keeps the
            // nextInt bound positive on narrow screens. y = -r starts the item just above the top.
            itemX[i] = r + rnd.nextInt(Math.max(1, w - 2 * r));
            itemY[i] = -r;
            // With h=320 and diff 0 the speed is 2 or 3 px per tick.
            itemSpeed[i] = Math.max(2, h / 140) + diff / 2 + rnd.nextInt(2);
            itemAlive[i] = true;
            return;
        }
    }

    /**
     * Bombs start an 8-tick border flash. When lives reach zero, tick is reset for the restart
     * delay, and best is written to storage only when beaten.
     */
    private void catchItem(int kind, int x, int basketTop) {
        popX = x;
        popY = basketTop - 10;
        popT = 18;
        if (kind == STAR) {
            score++;
            popText = "+1";
        } else if (kind == HEART) {
            lives = Math.min(MAX_LIVES, lives + 1);
            popText = "+1 Mạng";
        } else {
            lives--;
            flash = 8;
            popText = "-1 Mạng";
            if (lives <= 0) {
                state = OVER;
                tick = 0;
                if (score > best) {
                    best = score;
                    saveBest(best);
                }
            }
        }
    }

    /**
     * Item radius scales with width: at w=240 it is max(8,9) = 9.
     */
    private int itemR() {
        return Math.max(8, w / 26);
    }

    // ---------------- Input ----------------

    protected void keyPressed(int keyCode) {
        int a = action(keyCode);
        if (a == LEFT) {
            left = true;
        } else if (a == RIGHT) {
            right = true;
        } else if (a == FIRE) {
            fire();
        }
        // Any key press hands control back from touch to keys.
        pointerX = -1;
    }

    protected void keyReleased(int keyCode) {
        int a = action(keyCode);
        if (a == LEFT) {
            left = false;
        } else if (a == RIGHT) {
            right = false;
        }
    }

    /**
     * getGameAction throws IllegalArgumentException for invalid codes; 0 then matches none of
     * LEFT, RIGHT or FIRE.
     */
    private int action(int keyCode) {
        // Number keys 4/6/5 map to left/right/fire; other keys use game actions.
        if (keyCode == Canvas.KEY_NUM4) return LEFT;
        if (keyCode == Canvas.KEY_NUM6) return RIGHT;
        if (keyCode == Canvas.KEY_NUM5) return FIRE;
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    /**
     * During play this toggles pause. On OVER it restarts only after more than 15 ticks, the same
     * moment drawOver shows the hint.
     */
    private void fire() {
        if (state == PLAY) {
            paused = !paused;
        } else if (state == MENU || tick > 15) {
            newGame();
        }
    }

    /**
     * A tap while paused, on the menu or on the game-over screen acts as fire, so tapping also
     * resumes a paused round.
     */
    protected void pointerPressed(int x, int y) {
        if (state == PLAY && !paused) {
            pointerX = x;
        } else {
            fire();
        }
    }

    protected void pointerDragged(int x, int y) {
        if (state == PLAY) pointerX = x;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = -1;
    }

    // ---------------- Rendering ----------------

    protected void paint(Graphics g) {
        // Also covers a first paint after the constructor saw a zero size.
        if (w != getWidth() || h != getHeight()) layout(getWidth(), getHeight());

        drawSky(g);

        if (state == MENU) {
            drawMenu(g);
            return;
        }

        int r = itemR();
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (!itemAlive[i]) continue;
            if (itemKind[i] == STAR) drawStar(g, itemX[i], itemY[i], r, 0xffd54f, 0xffa000);
            else if (itemKind[i] == BOMB) drawBomb(g, itemX[i], itemY[i], r);
            else drawHeart(g, itemX[i], itemY[i], r);
        }

        drawBasket(g, basketX, h - basketH - 6, basketW, basketH);

        if (popT > 0) {
            g.setFont(mid);
            // Bomb labels start with '-' and draw red. At popT 18 the offset is 0, and at popT 1
            // the label is 17 px higher.
            g.setColor(popText.charAt(0) == '-' ? 0xff6e6e : 0xffffff);
            g.drawString(popText, popX, popY - (18 - popT), Graphics.BOTTOM | Graphics.HCENTER);
        }

        drawHud(g);

        // Bit 2 is set for flash values 7, 6, 3 and 2, so the border blinks twice over the 8
        // ticks.
        if (flash > 0 && (flash & 2) != 0) {
            g.setColor(0xff5252);
            g.drawRect(0, 0, w - 1, h - 1);
            g.drawRect(1, 1, w - 3, h - 3);
        }

        // The game-over panel takes precedence over the pause panel.
        if (state == OVER) {
            drawOver(g);
        } else if (paused) {
            panel(g, "Tạm Dừng", "Bấm OK Để Chơi Tiếp", null);
        }
    }

    private void drawSky(Graphics g) {
        // Deep night sky drawn as horizontal bands.
        int bands = 16;
        for (int i = 0; i < bands; i++) {
            // f runs from 0 to 255 across the bands, blending from (0x12,0x18,0x3c) at the top to
            // (0x0c,0x3c,0x34) at the bottom.
            int f = i * 255 / (bands - 1);
            g.setColor(0x12 + (-0x06 * f / 255), 0x18 + (0x24 * f / 255), 0x3c + (-0x08 * f / 255));
            int y0 = h * i / bands;
            int y1 = h * (i + 1) / bands;
            g.fillRect(0, y0, w, y1 - y0);
        }
        for (int i = 0; i < skyX.length; i++) {
            // Each dot dims for one in five 8-tick phases, and adding i staggers the dots; every
            // third dot is 2x2.
            boolean tw = ((tick / 8 + i) % 5) != 0;
            g.setColor(tw ? 0xcfd8dc : 0x607d8b);
            g.fillRect(skyX[i], skyY[i], (i % 3 == 0) ? 2 : 1, (i % 3 == 0) ? 2 : 1);
        }
        // A dark ground strip at the very bottom.
        g.setColor(0x1b3a2a);
        g.fillRect(0, h - 4, w, 4);
    }

    private void drawMenu(Graphics g) {
        // Items stack down from h/3. The title is drawn twice with a 1 px black offset for a
        // shadow, and the start prompt blinks on a 24-tick cycle.
        int cy = h / 3;
        int r = Math.max(18, w / 9);
        drawStar(g, w / 2, cy - r - 4, r, 0xffd54f, 0xffa000);

        g.setFont(big);
        g.setColor(0x000000);
        g.drawString("Hứng Sao", w / 2 + 1, cy + r / 2 + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xfff59d);
        g.drawString("Hứng Sao", w / 2, cy + r / 2, Graphics.TOP | Graphics.HCENTER);

        int y = cy + r / 2 + big.getHeight() + 10;
        g.setFont(small);
        g.setColor(0xe0f2f1);
        y = line(g, "Trái / Phải Hoặc Chạm Để Di Chuyển Giỏ", y);
        y = line(g, "Hứng Sao +1 Điểm, Tránh Bom", y);
        y = line(g, "Tim Thêm 1 Mạng", y);
        y += 8;

        g.setFont(mid);
        if ((tick / 12 % 2) == 0) {
            g.setColor(0xa5d6a7);
            g.drawString("Bấm OK Để Bắt Đầu", w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += mid.getHeight() + 6;
        g.setFont(small);
        g.setColor(0xb0bec5);
        g.drawString("Kỷ Lục: " + best, w / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Returns the y for the next small-font line.
     */
    private int line(Graphics g, String s, int y) {
        g.drawString(s, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        return y + small.getHeight() + 2;
    }

    private void drawHud(Graphics g) {
        g.setFont(mid);
        g.setColor(0xffffff);
        g.drawString("Điểm: " + score, 6, 4, Graphics.TOP | Graphics.LEFT);

        // Hearts fill leftward from the right edge, spaced 2*hs+4 apart.
        int hs = Math.max(6, w / 40);
        for (int i = 0; i < lives; i++) {
            drawHeart(g, w - 8 - hs - i * (hs * 2 + 4), 4 + hs + 2, hs);
        }
    }

    private void drawOver(Graphics g) {
        panel(g, "Thua Rồi!", "Điểm: " + score + "   Kỷ Lục: " + best,
                tick > 15 ? "Bấm OK Để Chơi Lại" : null);
    }

    private void panel(Graphics g, String title, String sub, String hint) {
        // The width always allows for the restart hint, even when hint is null, so the pause and
        // game-over panels match. The width is clamped to the screen minus 12, and the height
        // always reserves the hint row.
        int pw = Math.max(Math.max(big.stringWidth(title), small.stringWidth(sub)),
                mid.stringWidth("Bấm OK Để Chơi Lại")) + 32;
        int ph = big.getHeight() + small.getHeight() * 2 + mid.getHeight() + 24;
        pw = Math.min(pw, w - 12);
        int px = (w - pw) / 2;
        int py = (h - ph) / 2;

        g.setColor(0x10261c);
        g.fillRoundRect(px, py, pw, ph, 18, 18);
        g.setColor(0x81c784);
        g.drawRoundRect(px, py, pw - 1, ph - 1, 18, 18);

        int ty = py + 10;
        g.setFont(big);
        g.setColor(0xfff59d);
        g.drawString(title, w / 2, ty, Graphics.TOP | Graphics.HCENTER);
        ty += big.getHeight() + 6;
        g.setFont(small);
        g.setColor(0xe0f2f1);
        g.drawString(sub, w / 2, ty, Graphics.TOP | Graphics.HCENTER);
        ty += small.getHeight() + 10;
        if (hint != null) {
            g.setFont(mid);
            g.setColor(0xa5d6a7);
            g.drawString(hint, w / 2, ty, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---------------- Shapes (Canvas primitives, no images) ----------------

    private void drawStar(Graphics g, int cx, int cy, int r, int fill, int glow) {
        // Two passes: the glow at r+2, then the fill at r on top, leaving a 2 px rim. Integer
        // scaling at r=9 puts tip 1 at x offset 95*9/100 = 8.
        for (int pass = 0; pass < 2; pass++) {
            int rr = pass == 0 ? r + 2 : r;
            if (pass == 0) g.setColor(glow);
            else g.setColor(fill);
            for (int i = 0; i < 5; i++) {
                int ox = cx + (OX[i] * rr / 100);
                int oy = cy + (OY[i] * rr / 100);
                int ix = cx + (IX[i] * rr / 100);
                int iy = cy + (IY[i] * rr / 100);
                int ix2 = cx + (IX[(i + 4) % 5] * rr / 100);
                int iy2 = cy + (IY[(i + 4) % 5] * rr / 100);
                g.fillTriangle(cx, cy, ox, oy, ix, iy);
                g.fillTriangle(cx, cy, ox, oy, ix2, iy2);
            }
        }
    }

    /**
     * Drawn as a light ring, a dark body, an up-left highlight and a fuse to the upper right, with
     * a spark that swaps colour every 2 ticks.
     */
    private void drawBomb(Graphics g, int cx, int cy, int r) {
        g.setColor(0xb0bec5);
        g.fillArc(cx - r - 2, cy - r - 2, (r + 2) * 2, (r + 2) * 2, 0, 360);
        g.setColor(0x37474f);
        g.fillArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
        g.setColor(0x78909c);
        g.fillArc(cx - r / 2, cy - r / 2 - 1, r / 2, r / 2, 0, 360);

        g.setColor(0x8d6e63);
        g.drawLine(cx, cy - r, cx + r / 2, cy - r - r / 2);
        g.setColor(((tick & 2) == 0) ? 0xff7043 : 0xffeb3b);
        g.fillArc(cx + r / 2 - 2, cy - r - r / 2 - 2, 5, 5, 0, 360);
    }

    /**
     * Two circles of diameter r+1 side by side over a triangle whose apex is at cy+r.
     */
    private void drawHeart(Graphics g, int cx, int cy, int r) {
        g.setColor(0xef5350);
        int d = r + 1;
        g.fillArc(cx - r, cy - r / 2 - d / 2, d, d, 0, 360);
        g.fillArc(cx - 1, cy - r / 2 - d / 2, d, d, 0, 360);
        g.fillTriangle(cx - r, cy - r / 4, cx + r, cy - r / 4, cx, cy + r);
    }

    private void drawBasket(Graphics g, int x, int y, int bw, int bh) {
        // A woven catcher: body, slats, and a contrasting ridge on top.
        g.setColor(0x6d4c41);
        g.fillRoundRect(x, y, bw, bh, 8, 8);
        g.setColor(0x8d6e63);
        // Slats are 8 px apart; the rim drawn last overlaps the body's top.
        for (int sx = x + 6; sx < x + bw - 3; sx += 8) {
            g.drawLine(sx, y + 2, sx, y + bh - 3);
        }
        g.setColor(0xa1887f);
        g.fillRoundRect(x - 3, y - 3, bw + 6, 5, 4, 4);
    }

    // ---------------- Persistence ----------------

    private int loadBest() {
        RecordStore rs = null;
        try {
            // Opening with true creates the store if it is absent. Record 1 holds a big-endian
            // int, so bytes 00 00 00 2A give 42; a short record or any exception yields 0.
            rs = RecordStore.openRecordStore("hungsao", true);
            if (rs.getNumRecords() > 0) {
                byte[] b = rs.getRecord(1);
                if (b != null && b.length >= 4) {
                    return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16)
                            | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                }
            }
        } catch (Exception e) {
            // Best score is optional; storage problems must never break the game.
        } finally {
            close(rs);
        }
        return 0;
    }

    private void saveBest(int v) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("hungsao", true);
            byte[] b = new byte[4];
            b[0] = (byte) (v >> 24);
            b[1] = (byte) (v >> 16);
            b[2] = (byte) (v >> 8);
            b[3] = (byte) v;
            // Overwrites record 1 when the store has records; otherwise adds the first record,
            // which RMS numbers 1.
            if (rs.getNumRecords() > 0) rs.setRecord(1, b, 0, 4);
            else rs.addRecord(b, 0, 4);
        } catch (Exception e) {
            // ignore; in-memory best still works for the session
        } finally {
            close(rs);
        }
    }

    /**
     * Ignores null and swallows close errors so the finally blocks never throw.
     */
    private static void close(RecordStore rs) {
        if (rs == null) return;
        try {
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
