package com.dorverel.app;

/** Device option: the potion cool-down notice shows as a popup (true) or as a hint line. */
final class Device {
	/**
	 * Defaults to false, so the hint line is used until this is set.
	 */
	static boolean popupMode;
}
