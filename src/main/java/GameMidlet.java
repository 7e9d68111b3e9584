/*
 * Paints a splash canvas whose phase comes from counters that a timer task updates every 100 ms
 * from construction on. Paint shows the first text while fadeStep is positive, then the second
 * while flashStep is positive, and then hands over to the menu.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Start-up splash: fades the publisher's name in and out, flashes the game's
 * title up and down, then shows the main menu. AnimationTask drives it.
 */
public final class GameMidlet extends Canvas {

	public static Diamond game;

	/**
	 * Cleared on the first paint after both steps end, so the timer is cancelled and sunnetMenu
	 * runs once even if paint is called again.
	 */
	boolean animating;
	int fadeStep;
	int fadeDirection;
	int holdTicks;
	int flashStep;
	int flashDirection;
	/**
	 * Red, green and blue of the text and its shadow, all starting at zero, so nothing shows on
	 * the black background until they change.
	 */
	int[] fadeRgb;
	int[] fadeTint;

	private Timer timer;

	public GameMidlet(final Diamond midlet) {
		game = midlet;
		this.setFullScreenMode(true);
		this.animating = true;
		this.fadeStep = 1;
		this.fadeDirection = 1;
		this.holdTicks = 0;
		this.flashStep = 1;
		this.flashDirection = 1;
		this.fadeRgb = new int[] { 0, 0, 0 };
		this.fadeTint = new int[] { 0, 0, 0 };
		this.timer = new Timer();
		// The first run is immediate, and later runs happen on the timer's own thread.
		this.timer.schedule(new AnimationTask(this), 0L, 100L);
	}

	protected final void paint(final Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		if (this.fadeStep > 0) {
			this.drawFaded(g, "SUNNET");
		} else if (this.flashStep > 0) {
			this.drawFaded(g, "Kim Cương 2");
		} else if (this.animating) {
			this.animating = false;
			this.timer.cancel();
			game.sunnetMenu();
		}
	}

	// the text in fadeRgb over its shadow in fadeTint
	private void drawFaded(final Graphics g, final String text) {
		g.setColor(this.fadeTint[0], this.fadeTint[1], this.fadeTint[2]);
		// The shadow is drawn one pixel right and down first, so the text drawn after it covers
		// all but its edge.
		g.drawString(text, this.getWidth() / 2 + 1, this.getHeight() / 2 + 1,
				Graphics.BASELINE | Graphics.HCENTER);
		g.setColor(this.fadeRgb[0], this.fadeRgb[1], this.fadeRgb[2]);
		g.drawString(text, this.getWidth() / 2, this.getHeight() / 2,
				Graphics.BASELINE | Graphics.HCENTER);
	}
}
