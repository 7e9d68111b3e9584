/**
 * Turns the device's key codes into the codes that the canvases switch on.
 */
final class KeyMapper {

	private static KeyMapper instance;

	private KeyMapper() {
	}

	public static KeyMapper getInstance() {
		if (instance == null) {
			instance = new KeyMapper();
		}
		return instance;
	}

	/**
	 * @param keyCode
	 *            the device's key code
	 * @return 221..225 for up, down, left, right and select, -201 for the
	 *         left soft key (Menu/Back), -202 for the right one (Hint),
	 *         200..209 for the digits '0'..'9', 0 for any other key
	 */
	public final int translate(final int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return 200 + keyCode - '0';
		}
		switch (keyCode) {
		case -1:
			return 221;
		case -2:
			return 222;
		case -3:
			return 223;
		case -4:
			return 224;
		case -5:
			return 225;
		case -6:
			return -201;
		case -7:
			return -202;
		}
		return 0;
	}
}
