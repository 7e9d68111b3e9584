/*
 * Shows a list of item names five rows at a time and, on select, starts a thread that sends
 * prefix, a space and the selected item's code as an SMS to number. The constructor starts a timer
 * task every 100 ms. The soft left key cancels that timer and puts the main menu back on the
 * display. Keys go through KeyMapper, and after each key the scroll offset moves so the selection
 * stays among the five rows drawn.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Content menu (other games, themes, ringtones, hot girls): lists the items
 * and orders the selected one by premium SMS.
 */
final class SubMenuCanvas extends Canvas {

	private String prefix;

	private String number;

	private String[] names;

	/**
	 * codes[i] is the order code for names[i], and both are indexed by selectedIndex.
	 */
	private String[] codes;

	private MainMenuCanvas menu;

	private Diamond game;

	private Timer timer;

	/**
	 * Stays in 0..names.length-1, because up and down wrap modulo the list length.
	 */
	private int selectedIndex;

	private int scrollOffset;

	int bannerFrame;

	int iconFrame;

	private Font menuFont;

	public SubMenuCanvas(final String prefix, final String number,
			final String[] names, final String[] codes,
			final MainMenuCanvas menu, final Diamond game) {
		this.prefix = prefix;
		this.number = number;
		this.names = names;
		this.codes = codes;
		this.menu = menu;
		this.game = game;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.bannerFrame = 0;
		this.iconFrame = 0;
		this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.setFullScreenMode(true);
		this.timer = new Timer();
		this.timer.schedule(new MenuRefreshTask(this), 0L, 100L);
	}

	protected final void paint(final Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// RenderedText.draw uses the graphics' current font, so this bold small font sets the size
		// of every row.
		g.setFont(this.menuFont);

		// five visible items starting at the scroll offset
		final int top = (this.getHeight() - this.menuFont.getHeight() * 5) / 2;
		// Draws names[scrollOffset] to names[scrollOffset+4], so the list needs at least five
		// names. Rows are 16 pixels apart: the third row is at top - 6 + (2 << 4) = top + 26.
		for (int i = this.scrollOffset; i < this.scrollOffset + 5; ++i) {
			final byte[] bytesMsg = new byte[this.names[i].length()];
			RenderedText.encode(this.names[i], bytesMsg);
			RenderedText.draw(g, bytesMsg, 0, bytesMsg.length, (byte) 0,
					this.selectedIndex == i ? 2 : 1, this.getWidth() / 2, top
							- 6 + (i - this.scrollOffset << 4));
		}
		// draw leaves the colour at white or yellow, so the label sets white itself.
		g.setColor(16777215);
		g.drawString("Menu", 10, this.getHeight() - 10, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	protected final void keyPressed(final int keyCode) {
		switch (KeyMapper.getInstance().translate(keyCode)) {
		case 221: {
			// Adding the length before subtracting keeps the value non-negative: with seven items,
			// 0 becomes (0 + 7 - 1) % 7 = 6, the last.
			this.selectedIndex = (this.selectedIndex + this.names.length - 1)
					% this.names.length;
			break;
		}
		case 222: {
			this.selectedIndex = (this.selectedIndex + 1) % this.names.length;
			break;
		}
		case 225: {
			// The send runs on its own thread, so keyPressed returns without waiting for it.
			new Thread(new SmsSender2(this.prefix + " "
					+ this.codes[this.selectedIndex], this.number, null))
					.start();
			break;
		}
		case -201: {
			this.timer.cancel();
			Display.getDisplay(this.game).setCurrent(this.menu);
			break;
		}
		}
		// keep the selected item among the five in view
		if (this.selectedIndex < this.scrollOffset) {
			this.scrollOffset = this.selectedIndex;
		} else if (this.selectedIndex > this.scrollOffset + 4) {
			// Wrapping up to item 6 of seven gives offset 6 - 4 = 2, which shows items 2 to 6.
			this.scrollOffset = this.selectedIndex - 4;
		}
		this.repaint();
	}
}
