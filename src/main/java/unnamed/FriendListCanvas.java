/*
 * Full-screen list of map pins with a detail view that slides in from the right. The constructor
 * loads the icons and starts a thread; in run it measures the row height, copies friend, house and
 * traffic pins from the app's location service into friends, then repaints about every 150 ms.
 * keyPressed changes selected, scrollY or detailScrollY, and starts a slide by setting sliding or
 * slidingBack. paint moves slideX a fifth of the screen width per frame and switches state between
 * 0 (list) and 1 (details) when a slide ends. Detail text is built lazily and word-wrapped to the
 * screen width.
 */
package unnamed;

import com.mologogo.Mologogo;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FriendListCanvas extends Canvas implements Runnable {
    public Mologogo app;
    public MapPin[] friends;
    public Font font;
    /**
     * Pixel height of one list row, set in run to the larger of the font height and the person
     * icon height plus one.
     */
    public int rowHeight;
    /**
     * Lowest y the selected row's bottom may reach before the list scrolls.
     */
    public int bottomY;
    public Image personIcon;
    public Image houseIcon;
    public Image moreArrowIcon;
    public Image backArrowIcon;
    public Image trafficIcon;
    public int frameCount;
    public boolean running;
    public Thread thread;

    // animation stuff
    public boolean sliding;
    public boolean slidingBack;
    /**
     * Vertical list offset, zero or negative; row i is drawn at i * rowHeight + scrollY.
     */
    public int scrollY;
    /**
     * Vertical offset of the detail lines; keyPressed keeps it between zero and minus the height
     * of all lines but the last.
     */
    public int detailScrollY;
    public int selected;
    /**
     * Wrapped detail text for the selected pin; null tells paint to rebuild it, so it is cleared
     * whenever a slide starts.
     */
    public String[] detailLines;

    /**
     * 0 while the list is shown, 1 while details are shown; paint sets it when a slide finishes.
     */
    public int state;
    /**
     * Horizontal offset of the list; the detail panel is drawn one screen width to its right, so
     * -width shows only the details.
     */
    public int slideX;

    public FriendListCanvas(Mologogo app) {
        this.app = app;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.detailLines = null;
        this.selected = 0;
        try {
            personIcon = Image.createImage("/images/icon_person.png");
            houseIcon = Image.createImage("/images/icon_house.png");
            moreArrowIcon = Image.createImage("/images/arrow_more.png");
            backArrowIcon = Image.createImage("/images/arrow_back.png");
            trafficIcon = Image.createImage("/images/traffic.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.bottomY = this.getHeight() - 15;
        this.sliding = false;
        this.frameCount = 0;
        this.slideX = 0;
        this.scrollY = 0;
        this.detailScrollY = 0;
        this.state = 0;
        this.running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * @return the name of the currently selected friend, or null.
     */
    public final String getSelectedName() {
        // Returns null when selected is outside the list or the slot is empty; if friends is still
        // null, the length check throws, the exception is caught and null is returned as well.
        try {
            System.out.println("getSelectedName " + selected);
            if (this.selected < friends.length) {
                MapPin in = friends[selected];
                if (in == null) {
                    return null;
                }
                System.out.println("FriendList.getSelectedName sez " + in.username);
                return in.username;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void run() {
        try {
            this.rowHeight = this.font.getHeight();
            // Rows must be tall enough for the person icon, which is drawn at the top of the row.
            if (this.rowHeight < personIcon.getHeight() + 1) {
                this.rowHeight = personIcon.getHeight() + 1;
            }
            Vector in = app.getLocationService();
            Vector listed = new Vector();
            if (in != null) {
                for (int i = 0; i < in.size(); i++) {
                    MapPin p = (MapPin) in.elementAt(i);
                    boolean add = false;
                    // Friend pins are listed only when visible, house and traffic pins always, and
                    // pins in any other state are skipped.
                    if (p.state == 1) { //friend
                        if (p.visible) {
                            add = true;
                        }
                    } else if (p.state == 2 || p.state == 3) { // house || traffic
                        add = true;
                    }
                    if (add) {
                        listed.addElement(p);
                    }
                }
            }
            // friends stays null until this point, so key and paint handlers use it only after
            // rowHeight has been measured.
            friends = new MapPin[listed.size()];
            listed.copyInto(friends);
            while (running) {
                // Sleeping before each repaint gives roughly six to seven frames a second, which
                // also sets the pace of the slide animation.
                Thread.sleep(150);
                this.repaint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // until the background thread has filled in the list, the screen stays blank
        if (friends == null) {
            return;
        }
        if (this.sliding) {
            // Each frame moves a fifth of the width; with width 120 the list passes -24, -48, -72,
            // -96, -120 and stops, clamped at -width, with state 1.
            this.slideX -= (this.getWidth() / 5);
            if (this.slideX <= -1 * this.getWidth()) {
                this.slideX = -1 * this.getWidth();
                this.sliding = false;
                this.state = 1;
            }
        } else if (this.slidingBack) {
            // Returning from -120 in steps of 24 reaches 0 after five frames, but the test needs
            // slideX above zero, so a sixth frame reaches 24 and is clamped to 0.
            this.slideX += (this.getWidth() / 5);
            if (this.slideX > 0) {
                this.slideX = 0;
                this.slidingBack = false;
                this.state = 0;
            }
        }
        g.setFont(this.font);
        if ((this.state == 0) || this.sliding | this.slidingBack) {
            // shift scroll universe relative to selection
            int selectedY = (this.selected * rowHeight) + scrollY;
            // Keeps the selected row on screen. If its top has scrolled above 0, the list scrolls
            // so the row sits at y 0; if the row's unscrolled bottom passes bottomY, scrollY is
            // set so it ends exactly there. With rowHeight 16, bottomY 145 and selected 9, the
            // bottom is 160, so scrollY becomes -15.
            if (selectedY < 0) {
                scrollY = -1 * (selected * rowHeight);
            } else if ((selected * rowHeight) + rowHeight > bottomY) {
                scrollY = -1 * (((selected + 1) * rowHeight) - (bottomY));
            }
            // draw selection indicator
            g.setColor(230, 230, 230);
            g.fillRoundRect(this.slideX, (this.selected * rowHeight) + scrollY, this.getWidth(), rowHeight, 3, 3);
            if (!this.sliding) {
                if (this.state == 0) {
                    // The arrow is right-aligned in the selected row, and only while the list is
                    // settled.
                    g.drawImage(this.moreArrowIcon, this.getWidth(), (this.selected * rowHeight) + scrollY, Graphics.TOP | Graphics.RIGHT);
                }
            }
            // draw friend rows
            g.setColor(0, 0, 0);
            // Names are cut off 10 pixels before the right edge, where the arrow is drawn; the
            // clip starts at slideX so it follows the list as it slides left.
            g.setClip(this.slideX, 0, this.getWidth() - 10, getHeight());
            for (int i = 0; i < this.friends.length; i++) {
                int currentY = (i * rowHeight) + scrollY;
                // Only rows whose top lies on screen are drawn, so a row starting just above y 0
                // is skipped entirely.
                if (currentY < this.getHeight() && currentY >= 0) {
                    MapPin in = friends[i];
                    // State 1 gets the person icon and 3 the traffic icon; the only other listed
                    // state is 2, which gets the house icon.
                    if (in.state == 1) {
                        g.drawImage(personIcon, this.slideX, currentY, Graphics.TOP | Graphics.LEFT);
                    } else if (in.state == 3) {
                        g.drawImage(this.trafficIcon, this.slideX, currentY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(houseIcon, this.slideX, currentY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Text starts 12 pixels in, past the icon.
                    g.drawString(in.username, this.slideX + 12, currentY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if ((this.state == 1) || this.sliding) {
            // draw details branch
            g.setClip(this.slideX + this.getWidth(), 0, this.getWidth(), this.getHeight());
            g.setColor(230, 230, 230);
            g.fillRoundRect(this.slideX + this.getWidth(), 0, this.getWidth(), this.getHeight(), 5, 5);
            if (this.state == 1 && !this.slidingBack) {
                g.drawImage(this.backArrowIcon, this.slideX + this.getWidth(), detailScrollY, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0, 0, 0);
            if (this.detailLines == null) {
                // Built once per visit from the selected pin and reused on later frames.
                this.detailLines = buildDetailLines(friends[this.selected]);
            }
            for (int j = 0; j < this.detailLines.length; j++) {
                if (this.detailLines[j] != null) {
                    g.drawString(detailLines[j], this.slideX + this.getWidth() + 12, (j * this.font.getHeight()) + detailScrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        frameCount++;
    }

    /**
     * Cuts a numeric string to three digits after the decimal point, e.g. "12.345678" becomes
     * "12.345". Without a point it keeps the first three characters, so "1234" gives "123". Null
     * gives "no ", so the line reads "no lat" or "no lon".
     */
    private String formatCoordinate(String coord) {
        String result = "no ";
        if (coord != null) {
            result = coord;
            int dot = result.indexOf(".");
            if (dot > -1) {
                if (dot + 4 < coord.length()) {
                    result = result.substring(0, dot + 4);
                }
            } else {
                if (result.length() > 3) {
                    result = result.substring(0, 3);
                }
            }
        }
        return result;
    }

    /**
     * Adds, in order, the username, non-empty text, latitude, longitude, mph, distance and the
     * quoted label, then wraps them; a null pin gives an empty array.
     */
    private String[] buildDetailLines(MapPin in) {
        Vector v = new Vector();
        if (in != null) {
            v.addElement(in.username);
            if (in.getText() != null && !in.getText().equals("")) {
                v.addElement(in.getText());
            }
            v.addElement(formatCoordinate(in.latitude) + " lat");
            v.addElement(formatCoordinate(in.longitude) + " lon");
            // The mph line appears only for friend pins whose speed is positive.
            if (in.state == 1 && in.speed > 0) {
                v.addElement(formatCoordinate(GeoMath.kmToMiles(in.speed)) + " mph");
            }
            if (in.distance != null) {
                v.addElement(in.distance + " miles away");
            }
            if (in.label != null) {
                v.addElement("\"" + in.label + "\"");
            }
        }
        String[] result = wrapLines(v);
        return result;
    }

    /**
     * word wrap a collection of lines.
     * @param in Vector of Strings to word-wrap
     * @return a String array of wrapped lines.
     */
    private String[] wrapLines(Vector in) {
        Vector out = new Vector();
        String[] ins = new String[in.size()];
        in.copyInto(ins);
        for (int i = 0; i < ins.length; i++) {
            String str = ins[i];
            if (str != null) {

                int strStart = 0;
                int breakPos = 0;
                char[] c = str.toCharArray();
                // Scans for spaces, measuring the text from strStart up to each space or the last
                // character, while breakPos remembers the previous candidate break. When that span
                // is wider than the screen minus the 12-pixel indent, the text up to breakPos is
                // emitted and the next line starts just after it.
                for (int j = 0; j < c.length; j++) {
                    if (c[j] == ' ' || j == c.length - 1) {
                        int strWidth = font.stringWidth(str.substring(strStart, j));
                        if (strWidth > this.getWidth() - 12) {
                            out.addElement(str.substring(strStart, breakPos));
                            strStart = breakPos + 1;
                            breakPos = j;
                        } else {
                            breakPos = j;
                        }
                    }
                }
                // Whatever remains after the last break becomes the final line, so each non-null
                // input string yields at least one output line, even an empty one.
                out.addElement(str.substring(strStart, c.length));
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    public final void keyPressed(int key) {
        // keys are ignored until the background thread has filled in the list
        if (friends == null) {
            return;
        }
        // Directions come from getGameAction, so the device's own key mapping decides which keys
        // act.
        int action = this.getGameAction(key);
        if (action == Canvas.DOWN) {
            if (this.state == 0) {
                selected++;
            } else if (this.state == 1) {
                // In details, DOWN moves the text up 5 pixels. Once the text's bottom would rise
                // above one line height, it is clamped so only the last line stays at the top;
                // with a 15-pixel font and 4 lines the floor is -45.
                detailScrollY -= 5;
                if (this.detailLines != null && (detailScrollY + this.font.getHeight() * (this.detailLines.length) < this.font.getHeight())) {
                    detailScrollY = -1 * (this.font.getHeight() * (this.detailLines.length - 1));
                }
            }
        } else if (action == Canvas.UP) {
            if (this.state == 0) {
                selected--;
            } else if (this.state == 1) {
                detailScrollY += 5;
                if (detailScrollY > 0) {
                    detailScrollY = 0;
                }
            }
        } else if (action == Canvas.RIGHT) {
            // An empty list has no row to show, so the detail slide does not start.
            if (selected > -1 && selected < friends.length && this.state == 0) {
                this.sliding = true;
                this.detailLines = null;
            }
        } else if (action == Canvas.LEFT) {
            if (this.state == 1) {
                // Only acts from the detail view; the detail scroll is reset so the next pin's
                // details start at the top.
                this.detailLines = null;
                this.slidingBack = true;
                this.detailScrollY = 0;
            }
        }
        // Clamps after every key, including UP and DOWN in the detail view; on an empty list
        // selected can end at -1, which getSelectedFriend's range test turns into null.
        if (selected < 0) {
            selected = 0;
        } else if (selected >= friends.length) {
            selected = friends.length - 1;
        }
    }

    /**
     * @return the currently selected friend.
     */
    public final MapPin getSelectedFriend() {
        // Returns null for an index outside the list rather than throwing.
        System.out.println("getSelectedLocationData is at " + selected + " while there are " + friends.length + " items");
        if (selected < 0 || selected >= friends.length) {
            return null;
        }
        return friends[selected];
    }

    public final void keyReleased(int key) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void keyRepeated(int i) {
    }
}
