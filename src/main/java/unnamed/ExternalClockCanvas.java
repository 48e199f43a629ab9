/*
 * Drives the phone's external display as a once-a-second clock. The constructor starts a thread
 * whose run loop repaints, sleeps one second and then increments tick. paint reads tick to blink a
 * small square, and draws the time with the app name on top and the app's splash message at the
 * bottom. When Mologogo.STEALTHMODE is set, paint returns before drawing anything.
 */
package unnamed;

import com.mologogo.Mologogo;
import com.motorola.iden.lcdui.ExternalDisplayCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the time and a status message on the iDEN external display.
 */
public final class ExternalClockCanvas extends ExternalDisplayCanvas implements Runnable {
    // font

    public Font boldFont;
    public Font smallFont;

    public Mologogo app;
    public Thread thread;
    public boolean running;
    /**
     * Counts seconds since the thread started; paint shows the blink square only when it is even,
     * so the square appears every other second.
     */
    public int tick = 0;

    public ExternalClockCanvas(Mologogo app) {
        this.app = app;
        running = true;
        this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        thread = new Thread(this);
        thread.start();
    }

    public final void paint(Graphics g) {
        g.setFont(boldFont);
        g.setColor(255, 255, 255);
        if (Mologogo.STEALTHMODE) {
            return;
        }
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0, 0, 0);
        String text = null;
        if (tick % 2 == 0) {
            // The square's side is the bold font height minus 2, placed one font height in from
            // the right edge; e.g. a 14-pixel font gives a 12-pixel square at x = width - 14.
            g.fillRoundRect(this.getWidth() - this.boldFont.getHeight(), 0, this.boldFont.getHeight() - 2, this.boldFont.getHeight() - 2, 5, 5);
        }
        g.drawString(Mologogo.getTimeString() + " Mologogo ", 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(this.smallFont);
        // Anchored by its bottom edge at the canvas height, so it sits on the last line whatever
        // the font size.
        g.drawString(app.splashMessage, 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void run() {
        try {
            while (running) {
                this.repaint();
                Thread.sleep(1000);
                System.out.println("write to external display " + tick);
                tick++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
