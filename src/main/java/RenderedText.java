import javax.microedition.lcdui.Graphics;

/**
 * Menu texts kept one byte a character: printable ASCII as itself, the
 * Vietnamese letters by their place in LETTERS.
 */
final class RenderedText {

	private static final String LETTERS = "ÀÁẢÃẠĂẰẮẲẴẶÂẦẤẨẪẬÈÉẺẼẸÊỀẾỂỄỆÌÍỈĨỊÒÓỎÕỌÔỒỐỔỖỘƠỜỚỞỠỢÙÚỦŨỤƯỪỨỬỮỰỲÝỶỸỴĐ"
			+ "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵđ";

	private RenderedText() {
	}

	static void encode(final String text, final byte[] out) {
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			if (c >= 32 && c < 128) {
				out[i] = (byte) c;
			} else {
				out[i] = (byte) (LETTERS.indexOf(c) - 128);
			}
		}
	}

	/**
	 * Draws the text in the graphics' current font, centred on x with its top
	 * at y: white for state 1, highlighted for state 2 (the selected item).
	 */
	static void draw(final Graphics g, final byte[] text, final int offset,
			final int length, final byte font, final int state, final int x,
			final int y) {
		final char[] chars = new char[length];
		for (int i = 0; i < length; ++i) {
			final byte b = text[offset + i];
			if (b >= 32) {
				chars[i] = (char) b;
			} else {
				chars[i] = LETTERS.charAt(b + 128);
			}
		}
		if (state == 2) {
			g.setColor(0xFFFF00);
		} else {
			g.setColor(0xFFFFFF);
		}
		g.drawString(new String(chars), x, y, Graphics.TOP | Graphics.HCENTER);
	}
}
