package com.dorverel.app;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The opening menu's last item, "more games" (command 102), asks the device to open the portal's page. */
public class MoreGamesTest {

	@Test
	public void moreGamesHandsThePortalToTheDevice() throws Exception {
		final String[] asked = new String[1];
		// A one-cell array, because the lambda cannot assign a local; it keeps the message that
		// names the portal's page.
		Message.addListener((level, title, text, cause) -> {
			if (text != null && text.contains("http://portal.example/")) {
				asked[0] = text;
			}
		});
		GameDriver.startToOpeningMenu();
		GameDriver.chooseMenuItem(6, "the portal asked for", () -> asked[0] != null);
	}
}
