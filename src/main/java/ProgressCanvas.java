/*
 * Shows a busy screen: an optional centred image, up to three centred text lines, a bar in which
 * three green blocks move as animationTick grows, a caption inside the bar and a footer band. Each
 * paint ends by queueing run through Display.callSerially. run advances the tick, sleeps 250 ms
 * and asks for another repaint, so the animation keeps itself going at about four frames a second.
 * showNotify sets the tick back to zero so the blocks start at the left each time the canvas is
 * shown. The text fields are public and are read afresh on every paint; a null field is not drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressCanvas extends Canvas implements Runnable {
    private Display display;
    private int animationTick = 0;
    public String line2 = "", line1 = "", line3 = "", footer = "";
    public String caption = "";
    public Image image = null;
    public ProgressCanvas(Display display) {
        this.display = display;
    }
    public final void run() {
        animationTick++;
        try {
            // The pause paces the frames; without it the repaint and callSerially cycle would run
            // as fast as the device allows.
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
        repaint();
    }
    public final void setImage(Image image) {
        // The old reference is dropped and a collection is requested before the new image is
        // stored, so the two images need not be held at the same time.
        if (this.image != null) {
            this.image = null;
            System.gc();
        }
        this.image = image;
    }
    public final void showNotify() {
        animationTick = 0;
    }
    private final static void drawProgressBlock(Graphics g, int tick, int w, int x, int y, int h) {
        // tick % 20 picks one of 20 cells of width w, starting 2 pixels in from the bar's left
        // edge. Ticks 19, 20 and 21 give cells 19, 0 and 1, so the trio wraps round to the start.
        int x2 = x + 2 + w * (tick % 20);
        g.setColor(0x00FF00);
        g.fillRect(x2, y + 2, w - 1, h - 3);
    }
    public final void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        if (image != null) {
            g.drawImage(image, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        int fh = Font.getDefaultFont().getHeight();
        int x2 = 0, x1 = 0, x3 = 0, longest = 0, x = 0, y = 0, cw = 0;
        boolean wordWrapped = false;
        // Grey backgrounds go behind the text only when an image is drawn, which keeps the lines
        // readable over it.
        if (image != null) {
            if (line1 != null) {
                x1 = Font.getDefaultFont().stringWidth(line1);
            }
            if (line2 != null) {
                x2 = Font.getDefaultFont().stringWidth(line2);
            }
            if (line3 != null) {
                x3 = Font.getDefaultFont().stringWidth(line3);
            }
            longest = Math.max(x3, Math.max(x1, x2));
            cw = w / 2 - longest / 2; // common centre
            // If the widest line is more than half the screen, each line gets a background of its
            // own width; otherwise all three share one box centred at cw. With w = 176, a
            // 100-pixel line gives 200 > 176, so each line gets its own box.
            if (longest * 2 > w) {
                wordWrapped = true;
            }
        }
        if (line1 != null) {
            x = w / 2 - Font.getDefaultFont().stringWidth(line1) / 2;
            if (image != null) {
                g.setColor(0x696969);
                if (wordWrapped) {
                    g.fillRect(x - 1, (fh + 2) * 2 - 1, x1 + 2, fh + 2);
                } else {
                    g.fillRect(cw - 1, (fh + 2) * 2 - 1, longest + 2, fh + 2);
                }
            }
            g.setColor(0x000000);
            // Rows are fh + 2 pixels apart: the lines sit on rows 2, 3 and 4, the bar on row 5,
            // and rows 0 and 1 are left empty.
            g.drawString(line1, x, (fh + 2) * 2, Graphics.TOP | Graphics.LEFT);
        }
        if (line2 != null) {
            x = w / 2 - Font.getDefaultFont().stringWidth(line2) / 2;
            if (image != null) {
                g.setColor(0x696969);
                if (wordWrapped) {
                    g.fillRect(x - 1, (fh + 2) * 3 - 1, x2 + 2, fh + 2);
                } else {
                    g.fillRect(cw - 1, (fh + 2) * 3 - 1, longest + 2, fh + 2);
                }
            }
            g.setColor(0x000000);
            g.drawString(line2, x, (fh + 2) * 3, Graphics.TOP | Graphics.LEFT);
        }
        if (line3 != null) {
            x = w / 2 - Font.getDefaultFont().stringWidth(line3) / 2;
            if (image != null) {
                g.setColor(0x696969);
                if (wordWrapped) {
                    g.fillRect(x - 1, (fh + 2) * 4 - 1, x3 + 2, fh + 2);
                } else {
                    g.fillRect(cw - 1, (fh + 2) * 4 - 1, longest + 2, fh + 2);
                }
            }
            g.setColor(0x000000);
            g.drawString(line3, x, (fh + 2) * 4, Graphics.TOP | Graphics.LEFT);
        }
        // The bar gets a margin of w/20 on each side and is split into cells. For w = 176: tw =
        // 160, th = 158, cwid = 7, tow = 142 and x = 17.
        int tw = w - 2 * (w / 20);
        int ag = 2, th = tw - ag, cwid = th / 21, tow = cwid * 20 + ag;
        x2 = x = (w - tow) / 2;
        y = (fh + 2) * 5;
        int bh = fh + 4;
        g.setColor(0);
        g.drawRect(x, y, tow, bh);
        g.setColor(0xFFFFFF);
        g.fillRect(x2 + 1, y + 1, tow - 1, bh - 1);
        drawProgressBlock(g, animationTick, cwid, x, y, bh);
        drawProgressBlock(g, animationTick + 1, cwid, x, y, bh);
        drawProgressBlock(g, animationTick + 2, cwid, x, y, bh);
        if (caption != null) {
            g.setColor(0x000000);
            g.drawString(caption, x + tow / 2 - Font.getDefaultFont().stringWidth(caption) / 2, y + 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (footer != null) {
            // The footer is drawn over the bottom fh + 2 pixels, so it can cover anything placed
            // there.
            y = fh + 2;
            g.setColor(0x696969);
            g.fillRect(0, h - y, w, y);
            g.setColor(0xFFFFFF);
            g.drawString(footer, 0, h - y + 1, Graphics.TOP | Graphics.LEFT);
        }
        display.callSerially(this);
    }
}
