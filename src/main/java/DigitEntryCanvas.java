import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;

/**
 * A Canvas to prompt the user to enter 0-9 via the phone dial buttons. It is only to be used for short numbers.
 * It uses the Ticker to scroll text messages to the user.
 */
public final class DigitEntryCanvas extends Canvas {

	/**
	 * Holds the prompt drawn on the canvas. The screen title is set separately through setTitle.
	 */
	public String title;
	public String input;
	public String helpText;

	public Display display;

	/**
	 * The Canvas to call the dialog...handles the events on the Canvas. The standards paint and key methods are overridden.
	 * @param screenTitle Title of the screen
	 * @param prompt Text for the prompt
	 * @param display Display used to play the warning sound
	 * @param bottomText Help text displayed at bottom of screen
	 * @param scrollingTicker Text scrolled along the top of the screen
	 */
	public DigitEntryCanvas(String screenTitle,
			String prompt, Display display, String bottomText, String scrollingTicker) {
		this.setTitle(screenTitle);
		this.title = prompt;
		this.display = display;
		// Holds only the digits '0' to '9', at most 20 of them.
		input = "";
		helpText = bottomText;

		if (scrollingTicker != null && scrollingTicker.length() > 0) {
			setTicker(new Ticker(scrollingTicker));
		}
	}

	/**
	 * Overridden paint method.
	 */
	public void paint(Graphics g) {
		final int canvasWidth = getWidth();
		final int canvasHeight = getHeight();
		final Font font = Font.getDefaultFont();
		int fontHeight = font.getHeight();

		// Clear the canvas
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		int y = 0;

		// draw the prompt text
		g.setColor(0x000000);
		g.drawString(title, 1, y, 0);

		// draw a rectangle for the Text Entry Field
		y += fontHeight + 1;
		// The entry box is one text row below the prompt and one row high, plus two pixels.
		g.drawRoundRect(1, y, getWidth() - 3, fontHeight + 2, 2, 2);

		// Draw the entered digits inside the box
		g.drawString(input, 3, y, 0);

		// draw the help text
		if (helpText != null && helpText.length() > 0) {
			// The help text starts one row below the entry box, with a 3-pixel margin on each side
			// (width - 6, x = 3).
			drawWrappedText(g, canvasWidth - 6, 3, y + fontHeight * 2, Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL), helpText);
		}
	}

	/**
	 * Method to allow the display of text so that it scrolls down a canvas.
	 * @param g Graphics object to display text with
	 * @param columns Maximum width to put text in
	 * @param startX Starting x position
	 * @param startY Starting y position
	 * @param font Font to use
	 * @param strg String to display
	 */
	private static void drawWrappedText(Graphics g, int columns, int startX, int startY, Font font, String strg) {
		// Set the correct font on the graphics object, and find out how high 
		// each row of characters is.
		g.setFont(font);
		// Word-wraps on spaces. A word wider than columns is never broken; it is drawn alone and
		// runs past the edge.
		final int rowHeight = font.getHeight();

		// Use a helper string to write the text in for measurement, and do 
		// pending line breaks.
		String line = "";

		// Start writing the text at the initial location.
		int xPos = startX;
		int yPos = startY;

		// go through the array of words and spit them out
		String[] aWords = StringUtils.split(strg, " ", true, false);
		for (int i = 0; i < aWords.length; i++) {
			// The width is measured with a leading space even for the first word, so the first
			// line may break one word sooner than needed.
			if (font.stringWidth(line + " " + aWords[i]) > columns) { // A line break is due...
				if (line.length() != 0) {
					// Print the completed line and start a new one, beginning with the word that 
					// caused the break.
					g.drawString(line, xPos, yPos, 0);
					yPos += rowHeight;
					line = aWords[i];

					// If the word that caused the break is the last one, draw it too
					if (i == aWords.length - 1) {
						// The loop ends after the last word, so a word that starts a new line must
						// be drawn here or it would never appear.
						g.drawString(line, xPos, yPos, 0);
					}
				} else {
					// just print the word on the line of its own
					g.drawString(aWords[i], xPos, yPos, 0);
					yPos += rowHeight;
					line = "";
				}
			} else {
				// Add the current word to the currently edited line, along with a separating 
				// space, and advance along the row.
				line = line + (i == 0 ? "" : " ") + aWords[i];

				// If we've reached the end of the text, draw it
				if (i == aWords.length - 1) {
					g.drawString(line, xPos, yPos, 0);
				}
			}
		}
	}

	/**
	 * Handles the key events from the Canvas, allowing up to 20 digits to be entered and the last digit to be
	 * deleted.
	 *
	 * @param keyCode The key code of the pressed key
	 */
	public void keyPressed(int keyCode) {
		// a printable key was pressed
		if (keyCode > 0) {
			// Positive key codes are the character codes of the standard keypad keys, so the
			// digits, '*' and '#' can be compared as chars.
			final char keyval = (char) keyCode;
			// add any 0-9 digits to the input
			if (keyval >= '0' && keyval <= '9' && input.length() < 20) {
				input = input + keyval;
				repaint();
			} else if ((keyval == '*' || keyval == '#') && input.length() > 0) {
				// delete any existing digits with *, #
				input = input.substring(0, input.length() - 1);
				repaint();
			} else {
				// give the argh sound to denote failure
				AlertType.WARNING.playSound( display );			
			}
		} else {
			// handle potential special keys
			final int gameAction = getGameAction(keyCode);
			// clear last character on the left arrow
			if (gameAction == LEFT && input.length() > 0) {
				input = input.substring(0, input.length() - 1);
				repaint();
			}
		}
	}
}
