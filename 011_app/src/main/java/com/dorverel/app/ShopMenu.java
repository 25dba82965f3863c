/*
 * Runs a tabbed shop built from BaseScreen panels, showing one panel at a time while state flag 16
 * is set and receiving messages only between registration in start or startAt and unregistration
 * in close. Key-down messages of type 2 are split by bitmask into exit, select and direction keys.
 * A panel with priority 1 acts as the tab level, so direction keys switch tabs and select enters
 * the panel; otherwise keys go to the panel itself. Type 3 messages are passed straight to the
 * active panel. start or startAt must run before paint, close or handleInput, since they set
 * panels.
 */
package com.dorverel.app;

import graphics.Graphics2;

/**
 * 商店系统
 */
public final class ShopMenu extends SpriteObject {
	public ShopMenu() {
		actions = new int[] { 2, 3 };
	}

	private BaseScreen[] panels; // 页签

	/**
	 * Static, so it is shared by every ShopMenu; start and startAt reset it to 0.
	 */
	private static int activeIndex; // 当前页签

	/********************************************************************************************
	 * 显示商店
	 ******************************************************************************************/
	public final void start(BaseScreen[] list) {
		activeIndex = 0;
		panels = list;

		setState(16, true); // 显示
		Message.registerListener(this);
		panels[activeIndex].open();
	}

	/********************************************************************************************
	 * 显示指定商店页
	 ******************************************************************************************/
	public final void startAt(BaseScreen[] list, int shopId) {
		activeIndex = 0;
		panels = list;

		// The shop id is handed to BaseScreen before the first panel opens, so that panel can read
		// it in open.
		BaseScreen.setShopId(shopId); // 参数:商店id
		setState(16, true); // 显示
		Message.registerListener(this);
		list[activeIndex].open();
	}

	/********************************************************************************************
	 * 绘制菜单
	 ******************************************************************************************/
	protected final void paint() {
		// Skipping while hidden also avoids touching panels before start has set them.
		if (false == hasState(16)) {
			return;
		}

		// 显示商店
		panels[activeIndex].paint();

		{
			final int width = Graphics2.getWidth();
			final int height = Graphics2.getHeight();

			// Restores a full-screen clip after the panel paints, so later drawing is not limited
			// by a clip the panel left set.
			Graphics2.setClip(0, 0, width, height);
		}
	}

	/********************************************************************************************
	 * 关闭商店
	 ******************************************************************************************/
	public final void close() {
		// The guard makes repeat calls harmless, so unregistering and closing the panel happen
		// only once per show.
		if (false == hasState(16)) {
			return;
		}

		setState(16, false); // 隐藏
		Message.unregisterListener(this);
		panels[activeIndex].close();
	}

	/********************************************************************************************
	 * 事件处理
	 ******************************************************************************************/
	public final boolean handleInput(Message msg) {

		// While sound plays outside a QTE, every message is consumed without being dispatched.
		if (GameContext.sound.isPlaying() && !QteScreen.started) {
			return true;
		}

		final BaseScreen[] panels = this.panels;
		final int panelIndex = activeIndex;
		final BaseScreen currentPanel;

		switch (msg.getType()) {
		case 3:
			panels[panelIndex].handleInput(msg);
			break;

		case 2: {
			if (msg.getData()[0] == 1) {
				int keyState = msg.getData()[1];

				currentPanel = panels[panelIndex];

				// 退出
				if ((keyState & 0x80000) != 0) {
					// 关闭当前菜单
					if (currentPanel.priority == 1) {
						// 直接离开
						close();
					} else {
						// 退回
						panels[panelIndex].setMode(1);
					}

					// 移除商店菜单
					if (panels[panelIndex].ready) {
						// If the panel is ready after stepping back, the whole shop closes; in the
						// priority-1 case close already ran, so the guard turns this call into a
						// no-op.
						close();
					}
				}
				// 选中
				else if ((keyState & 0x40820) != 0) {
					if (currentPanel.priority == 1) {
						// 进入当前菜单
						panels[panelIndex].setMode(2);
					} else {
						// 交给页签处理
						panels[panelIndex].handleInput(msg);
					}
				}
				// 方向
				else if ((keyState & 0x551e) != 0) {
					// 切换菜单
					if (currentPanel.priority == 1) {
						final int count = panels.length;
						if (count > 1) {
							if ((keyState & 0x408) != 0) {
								// 上一个
								panels[panelIndex].close();
								// Adding count keeps the value non-negative: with 3 panels at
								// index 0, (0 - 1 + 3) % 3 = 2 wraps to the last tab.
								activeIndex = (panelIndex - 1 + count) % count;
								panels[activeIndex].open();
							} else if ((keyState & 0x1010) != 0) {
								// 下一个
								panels[panelIndex].close();
								// At index 2 of 3, (2 + 1 + 3) % 3 = 0 wraps to the first tab.
								activeIndex = (panelIndex + 1 + count) % count;
								panels[activeIndex].open();
							}
						}
					} else {
						// 交给页签处理
						panels[panelIndex].handleInput(msg);
					}
				}

			}
		}
			break;

		default:
			break;
		}

		// QTE
		if (QteScreen.started && QteScreen.finished) {
			// Checked after every message, so a finished QTE exits even when the input was ignored
			// by the shop.
			GameContext.qte.onExit();
		}

		return true;
	}

}
