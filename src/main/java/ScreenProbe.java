import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas from which Diamond.startApp reads the screen size; it is
 * never shown.
 */
final class ScreenProbe extends Canvas {

	ScreenProbe() {
		this.setFullScreenMode(true);
	}

	protected final void paint(final Graphics g) {
	}
}
