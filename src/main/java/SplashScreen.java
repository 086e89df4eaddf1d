/*
 * Draws a splash page on a Canvas: a white background, a logo centred on the screen, and up to
 * three centred grey text lines (tagline, address, continue prompt) stacked just below the logo.
 * Each text line is skipped when its string is null or empty. keyPressed only records that a key
 * was pressed in anyKeyPressed; it neither repaints nor notifies.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SplashScreen extends Canvas
{
    public String continueText = BupMIDlet.properties.getStringOrDefault("SplashContinueText", "(press any key to continue)");
    /**
     * Set by keyPressed and never cleared in this class.
     */
    public boolean anyKeyPressed = false;

    public SplashScreen()
    {
	setTitle(BupMIDlet.properties.getStringOrDefault("SplashTitleText", BupMIDlet.getAppName()));
    }

    public void paint(Graphics g)
    {
	int screenWidth = this.getWidth();
	int screenHeight = this.getHeight();

	g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

	// Try the logo images in turn until one loads
	Image logoImage = null;
	// Tries the 64 pixel logo, then the 32 pixel one, then a plain one; if all three fail, no logo
	// is drawn.
	try 
	{
	    logoImage = Image.createImage(BupMIDlet.properties.getStringOrDefault("Logo64Filename", "/bup64x64.png"));
	}
	catch (Exception e) 
	{
	    try
	    {
		logoImage = Image.createImage(BupMIDlet.properties.getStringOrDefault("Logo32Filename", "/bup32x32.png"));
	    }
	    catch (Exception e2) 
	    {
		try
		{
		    logoImage = Image.createImage(BupMIDlet.properties.getStringOrDefault("LogoFilename", "/bup.png"));
		}
		catch (Exception e3) 
		{
		}
	    }
	}

	// Stays zero without a logo, so the text block starts at the vertical centre.
	int logoHeight = 0;
	if (logoImage != null)
	{
	    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 
			Graphics.HCENTER|Graphics.VCENTER);
	    logoHeight = logoImage.getHeight();
	}
            
	// Line spacing comes from the default font even though the lower two lines use the small font.
	int lineSpacing = Font.getDefaultFont().getHeight() + 2;
	
	String tagline = BupMIDlet.properties.getStringOrDefault("Tagline", "Keep on Buppin");
	if (tagline != null && tagline.length() > 0)
	{
	    // Centring subtracts half the text width from the middle: a 176 pixel screen and a 100
	    // pixel string give x = 38.
	    int xLoc = screenWidth / 2 - Font.getDefaultFont().stringWidth(tagline) / 2;
	    g.setColor(0x696969);
	    // An anchor of 0 is treated as top-left, so the text's top sits at the logo's bottom edge:
	    // a 208 pixel screen and a 64 pixel logo give y = 136.
	    g.drawString(tagline, xLoc, screenHeight / 2 + logoHeight / 2, 0);
	}

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	String bupMobileURL = BupMIDlet.properties.getStringOrDefault("SplashURL", "www.phonevault.example");
	if (bupMobileURL != null && bupMobileURL.length() > 0)
	{
	    int xLoc = screenWidth / 2 - font.stringWidth(bupMobileURL) / 2;
	    g.setFont(font);
	    g.setColor(0x696969);
	    g.drawString(bupMobileURL, xLoc, screenHeight / 2 + logoHeight / 2 + lineSpacing,
			 0);
	}

	if (continueText != null && continueText.length() > 0)
	{
	    int xLoc = screenWidth / 2 - font.stringWidth(continueText) / 2;
	    g.setFont(font);
	    g.setColor(0x696969);
	    g.drawString(continueText, xLoc,  screenHeight / 2 + logoHeight / 2 + lineSpacing * 2, 
			 0);
	}
    }

    public void keyPressed(int keyCode)
    {
	anyKeyPressed = true;
    }
}
