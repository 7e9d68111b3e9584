/*
 * While the given SubMenuCanvas is shown, each run steps its bannerFrame and iconFrame counters
 * through 0 to 10, wrapping back to 0, then requests a full-screen repaint.
 */
import java.util.TimerTask;

final class MenuRefreshTask extends TimerTask {
	private final SubMenuCanvas menu;

	MenuRefreshTask(final SubMenuCanvas menu) {
		this.menu = menu;
	}

	public final void run() {
		if (this.menu.isShown()) {
			if (this.menu.bannerFrame < 10) {
				++this.menu.bannerFrame;
			} else {
				this.menu.bannerFrame = 0;
			}
			if (this.menu.iconFrame < 10) {
				++this.menu.iconFrame;
			} else {
				this.menu.iconFrame = 0;
			}
			this.menu.repaint(0, 0, this.menu.getWidth(), this.menu.getHeight());
		}
	}
}
