/*
 * Turns a server colour string into an opaque ARGB int and a validity flag, all within the
 * constructor.
 */
package com.bralavik.core.utilType;

/**
 * A colour as the server sends it, "RRGGBB" or "#RRGGBB". Any other value, null included, gives
 * an invalid colour instead of an exception.
 */
public class ABColor {

	/** The colour as an opaque ARGB int, 0 when not valid. */
	private int mColor = 0;
	private boolean mValid = false;

	public ABColor(String value) {
		if (value != null) {
			String hex = value.trim();
			if (hex.startsWith("#")) {
				hex = hex.substring(1);
			}
			// The pattern rules out signs and other characters Integer.parseInt would accept.
			if (hex.matches("[0-9a-fA-F]{6}")) {
				// Six hex digits fill 24 bits, so OR-ing in 0xFF000000 adds full alpha; for
				// example, "ff8000" gives 0xFFFF8000.
				mColor = 0xFF000000 | Integer.parseInt(hex, 16);
				mValid = true;
			}
		}
	}
}
