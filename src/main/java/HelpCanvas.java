/*
 * Plays a looping help animation on a 3x3 gem board: the resting board marks two bottom-row gems,
 * they slide past each other, and the right column then drops in with new gems. The constructor
 * starts a thread whose run loop keeps requesting repaints until stop is set. paint itself
 * advances slideOffset by 4 each frame, sleeps 40 ms and requests the next frame. A key mapped to
 * -201 stops the loop and hands control back to the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class HelpCanvas extends Canvas implements Runnable {
	private Diamond game;
	/**
	 * All nine entries are game.diamondSprite itself, so paint sets the frame and position for
	 * each cell just before painting it.
	 */
	private Sprite[][] gemSprites;
	private int[][] gemTypes;
	/**
	 * Animation clock in pixels: below 0 the board rests, from 0 up to one cell size the pair
	 * swaps, and beyond that column 2 drops.
	 */
	private int slideOffset;
	private Thread thread;
	private boolean stop;

	public HelpCanvas(final Diamond game) {
		this.setFullScreenMode(true);
		this.game = game;
		this.gemSprites = new Sprite[3][3];
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				this.gemSprites[i][j] = game.diamondSprite;
			}
		}
		this.gemTypes = new int[3][3];
		this.gemTypes[0][0] = 1;
		this.gemTypes[0][1] = 2;
		this.gemTypes[0][2] = 3;
		this.gemTypes[1][0] = 4;
		this.gemTypes[1][1] = 5;
		this.gemTypes[1][2] = 3;
		this.gemTypes[2][0] = 1;
		this.gemTypes[2][1] = 3;
		this.gemTypes[2][2] = 2;
		this.slideOffset = -100;
		this.stop = false;
		this.thread = new Thread(this);
		this.thread.start();
	}

	protected final void paint(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(16777215);
		if (this.game.langID == 1) {
			graphics.drawString("H\u01af\u1edaNG D\u1eaaN", this.getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawString("HELP", this.getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(7565691);
		// A cell is game.size / 8 and the board is three cells square, centered on screen; with
		// size 240, cells are 30 px and the board is 90 px.
		graphics.fillRect(this.getWidth() / 2 - this.game.size / 8 * 3 / 2, this.getHeight() / 2 - this.game.size / 8 * 3 / 2, this.game.size / 8 * 3, this.game.size / 8 * 3);
		graphics.setColor(16777215);
		graphics.drawRect(this.getWidth() / 2 - this.game.size / 8 * 3 / 2, this.getHeight() / 2 - this.game.size / 8 * 3 / 2, this.game.size / 8 * 3, this.game.size / 8 * 3);
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				// The resting and swap phases restore the starting types because the drop phase
				// overwrites these four cells.
				if (this.slideOffset < 0) {
					this.gemTypes[2][1] = 3;
					this.gemTypes[2][2] = 2;
					this.gemTypes[1][2] = 3;
					this.gemTypes[0][2] = 3;
					this.gemSprites[i][j].setFrame(this.gemTypes[i][j] * 5);
					this.gemSprites[i][j].setPosition(this.getWidth() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * j, this.getHeight() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * i);
					this.gemSprites[i][j].setVisible(true);
					this.gemSprites[i][j].paint(graphics);
				} else if (this.slideOffset < this.game.size / 8) {
					this.gemTypes[2][1] = 3;
					this.gemTypes[2][2] = 2;
					this.gemTypes[1][2] = 3;
					this.gemTypes[0][2] = 3;
					if ((i == 2 && j == 2) || (i == 2 && j == 1)) {
						this.gemSprites[i][j].setFrame(this.gemTypes[i][j] * 5);
						if (j == 1) {
							this.gemSprites[i][j].setPosition(this.getWidth() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * j + this.slideOffset, this.getHeight() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * i);
						} else {
							this.gemSprites[i][j].setPosition(this.getWidth() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * j - this.slideOffset, this.getHeight() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * i);
						}
						this.gemSprites[i][j].setVisible(true);
						this.gemSprites[i][j].paint(graphics);
					} else {
						this.gemSprites[i][j].setFrame(this.gemTypes[i][j] * 5);
						this.gemSprites[i][j].setPosition(this.getWidth() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * j, this.getHeight() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * i);
						this.gemSprites[i][j].setVisible(true);
						this.gemSprites[i][j].paint(graphics);
					}
				} else {
					this.gemTypes[2][1] = 2;
					this.gemTypes[2][2] = 1;
					this.gemTypes[1][2] = 4;
					this.gemTypes[0][2] = 5;
					if (j != 2) {
						this.gemSprites[i][j].setFrame(this.gemTypes[i][j] * 5);
						this.gemSprites[i][j].setPosition(this.getWidth() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * j, this.getHeight() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * i);
						this.gemSprites[i][j].setVisible(true);
						this.gemSprites[i][j].paint(graphics);
					} else {
						this.gemSprites[i][j].setFrame(this.gemTypes[i][j] * 5);
						this.gemSprites[i][j].setPosition(this.getWidth() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * j, this.getHeight() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8 * i - this.game.size / 8 * 3 + this.slideOffset - this.game.size / 8);
						this.gemSprites[i][j].setVisible(true);
						this.gemSprites[i][j].paint(graphics);
					}
				}
			}
		}
		// A cyan box two cells wide marks the bottom-row pair that will swap.
		if (this.slideOffset < 0 && this.slideOffset % 4 == 0) {
			graphics.setColor(65535);
			graphics.drawRect(this.getWidth() / 2 - this.game.size / 8 * 3 / 2 + this.game.size / 8, this.getHeight() / 2 - this.game.size / 8 * 3 / 2 + (this.game.size / 8 << 1), this.game.size / 8 << 1, this.game.size / 8);
		}
		this.slideOffset += 4;
		// With 30 px cells there are 25 resting frames from -100 to -4, 8 swap frames up to 28 and
		// 23 drop frames from 32 to 120; the next value, 124, restarts the cycle at -100.
		if (this.slideOffset > (this.game.size / 8 << 2)) {
			this.slideOffset = -100;
		}
		graphics.setColor(16777215);
		graphics.drawString("Menu", 10, this.getHeight() - 10, Graphics.BOTTOM | Graphics.LEFT);
		try {
			Thread.sleep(40L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.repaint();
	}

	public final void run() {
		while (!this.stop) {
			this.repaint();
		}
	}

	protected final void keyPressed(final int keyCode) {
		final int action = KeyMapper.getInstance().translate(keyCode);
		// Setting stop ends run's loop before game.sunnetMenu() changes the screen.
		if (action == -201) {
			this.thread = null;
			this.stop = true;
			this.game.sunnetMenu();
		}
	}
}
