/*
 * Draws a label above a bordered one-line field and edits a PIN of at most four digits from key
 * presses. The field shows the digits as typed or, when showDigits is false, one asterisk per
 * digit. keyPressed changes the public input string and calls repaint, and paint redraws the whole
 * screen from label, input and showDigits. The stored Display is used only to play the warning
 * sound for a rejected key.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PinEntryCanvas extends Canvas {
    public Display d;
    public String label, input;
    public boolean showDigits = false; // whether or not user can see what it is
    public PinEntryCanvas(String title, String label, Display d, boolean showDigits) {
        setTitle(title);
        this.label = label;
        this.d = d;
        this.input = "";
        this.showDigits = showDigits;
    }
    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        Font f = Font.getDefaultFont();
        int fh = f.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        int y = 0;
        g.setColor(0x000000);
        g.drawString(label, 1, y, Graphics.TOP | Graphics.LEFT);
        y += fh;
        y++;
        // The box is fh + 2 pixels tall, so it encloses the text row drawn at the same y with a
        // pixel to spare.
        g.drawRoundRect(1, y, getWidth() - 3, fh + 2, 2, 2);
        int len = input.length();
        if (showDigits) {
            g.drawString(input, 3, y, Graphics.TOP | Graphics.LEFT);
        } else {
            StringBuffer temp = new StringBuffer();
            for (int n = 0; n < len; ++n) {
                temp.append('*');
            }
            g.drawString(temp.toString(), 3, y, Graphics.TOP | Graphics.LEFT);
        }
    } // handles textfield stuff
    public void keyPressed(int code) {
        // Positive codes are character keys, and casting one to char gives the digit or symbol.
        // Codes of zero or below are treated as game actions.
        if (code > 0) { // if not an action key (which don't allowed)
            char c = (char) code;
            // Once four digits are held, a fifth digit falls through to the warning sound, as does
            // star or hash on an empty field.
            if (c >= '0' && c <= '9' && input.length() < 4) {
                input += c;
                repaint();
            } else if ((c == '*' || c == '#') && input.length() > 0) {
                input = input.substring(0, input.length() - 1);
                repaint();
            } else {
                AlertType.WARNING.playSound(d);
            }
        } else {
            int action = getGameAction(code);
            // LEFT is the only action that deletes; other actions are ignored and make no sound.
            if (action == LEFT && input.length() > 0) {
                input = input.substring(0, input.length() - 1);
                repaint();
            }
        }
    }
}
