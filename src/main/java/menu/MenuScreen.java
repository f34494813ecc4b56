/*
 * Drives the title menu. handleKey turns key codes into state changes and carousel moves, paint
 * draws the current state every frame, and setState switches states, building a TextBox from the
 * new state's label and placing the carousel items. On a carousel row a left or right key sets
 * targetIndex and loads scrollRemaining with the length of the scroll animation; each paint then
 * counts scrollRemaining down and rebuilds spriteCoords from one keyframe until displayedIndex
 * catches up. Generic key handling waits until the scroll has finished. Confirmation and promo
 * states paint full-screen text pages, and their accept keys open a portal link through
 * platformRequest and then quit the MIDlet.
 */
package menu;

import Main.MJ13MIDlet;
import Main.MahjongCanvas;
import engine.gfx.sprite.AnimSprite;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state machine. The state field indexes rows of commandTable and menuData, and rows of
 * length 7 are scrolling carousels. Input and painting start only after setBackground,
 * setSoftKeyBar and setDialogArea have each been called.
 */
public class MenuScreen
{
	/**
	 * Only ever 1 or 2; left and right keys set it in the about state, and paint picks which half
	 * of aboutLines to show from it.
	 */
	int aboutPage = 1;
	MJ13MIDlet midlet;
	/**
	 * The about screen splits this list in half by integer division. With 21 lines, page 1 shows
	 * lines 0 to 9 and page 2 shows 10 to 20, one row every 20 pixels from y 50.
	 */
	String aboutLines[] =
	{
					"代理发行商：星河", "互娱", "集团", "开发商：晨光工坊 ", "版本：1.0", "客服电话：000-", "12345678", "客服邮箱：", "support@", "mail.example",
					"", "晨光工坊为雀侠", "之麻将情缘", "的软件著作权人", "晨光工坊授权星河", "互娱在中国大陆从事",
					"本游戏的商业运营", "星河互娱同时负责", "处理本游戏运营的", "相关客户服务及技", "术支持"
	};
	public AnimSprite mainSheet;
	private int pendingCount;
	private int animTick;
	/**
	 * Image layout values filled by layoutImages: positions are x and y, and sizes are width and
	 * height, except arrowPos, which holds the left arrow x, the right arrow x and a shared y.
	 */
	int[] titlePos;
	int[] titleSize;
	int[] buttonPos;
	int[] buttonSize;
	int[] arrowPos;
	int[] arrowSize;
	/**
	 * Index 0 is the left arrow and index 1 the right; a key sets the flag and only
	 * clearArrowPressed resets it, so the pressed arrow image stays up until then.
	 */
	boolean[] arrowPressed;
	/**
	 * Drawn at the top left of the portal page; if loading fails, the stack trace is printed and
	 * the field stays null.
	 */
	Image promoImage;
	/**
	 * State values index rows of commandTable and menuData; states 9 and above return from paint
	 * before drawLabels.
	 */
	public static final int STATE_HOME = 0;
	public static final int STATE_HELP = 1;
	public static final int STATE_ABOUT = 2;
	public static final int STATE_TOGGLE = 3;
	public static final int STATE_MODE_SELECT = 4;
	public static final int STATE_CONTINUE = 5;
	public static final int STATE_SIX = 6;
	public static final int STATE_RELAYOUT = 7;
	public static final int STATE_ENTRY = 8;
	public static final int STATE_PORTAL_CONFIRM = 9;
	public static final int STATE_PORTAL = 10;
	public static final int STATE_QUIT = 11;
	public static final int STATE_QUIT_CONFIRM = 12;
	public int state;
	/**
	 * Static, so the setting survives new MenuScreen instances; state 3 flips it, and both the
	 * relayout step and drawSoundButton read it.
	 */
	public static boolean soundOn = false;
	public Image backgroundImage;
	/**
	 * Paints left in the current carousel scroll; it is loaded with the length of animation row
	 * menuData[state][3] and counted down once per home paint.
	 */
	private int scrollRemaining;
	/**
	 * Flat triples of x, y and item id, with x and y already offset by half the screen size.
	 */
	private short[] spriteCoords;
	/**
	 * displayedIndex is the item shown now and targetIndex the item being scrolled to; they are
	 * equal whenever no scroll is running.
	 */
	private int displayedIndex;
	private int targetIndex;
	/**
	 * Per state: the last byte is the back target and the one before it the soft-left target,
	 * where -1 makes soft-left act like fire; the bytes in front are the fire targets, indexed by
	 * the displayed item modulo len - 2.
	 */
	private byte[][] commandTable;
	private TextBox dialog;
	/**
	 * Holds the help dialog from its first creation, so later visits to help reuse it and only
	 * reset its scroll.
	 */
	public TextBox savedDialog;
	/**
	 * Per state: byte 0 is the title label index, byte 1 the value label index, byte 2 the dialog
	 * label index and byte 3 the animation row; in 7-byte carousel rows, byte 6 is the id of the
	 * item selected on entry.
	 */
	private byte[][] menuData;
	private final static int SLOT_A = 0;
	private final static int SLOT_B = 1;
	private final static int SLOT_C = 2;
	private final static int SLOT_D = 3;
	private final static int SLOT_E = 0;
	private final static int SLOT_F = 5;
	private final static int SLOT_G = 6;
	private final static int SLOT_H = 7;
	public AnimSprite spriteSheet;
	private int screenHeight;
	private int screenWidth;
	private int centerX;
	private int centerY;
	// Bit mask of setup calls still missing; input and drawing wait until it is cleared
	private int missingSetup = 7;
	private int lastSelected;
	public Font titleFont;
	public Font labelFont;
	public Font textFont;
	public int titleX;
	public int titleY;
	public int valueX;
	public int valueY;
	public int titleAnchor;
	public String[] labels;
	private int textWidth;
	private int textHeight;
	private int textSpacing;
	private int visibleRows = 3;

	/**
	 * Starts in the home state without building the carousel, because setState returns early until
	 * all three setup calls have cleared missingSetup.
	 */
	public MenuScreen(AnimSprite menuSheet, String[] entries, byte[][] menuData, byte[][] commands, MJ13MIDlet midlet)
	{
		this.midlet = midlet;
		this.spriteSheet = menuSheet;
		this.labels = entries;
		this.menuData = menuData;
		this.commandTable = commands;
		this.state = STATE_HOME;
		this.scrollRemaining = 0;
		this.arrowPressed = new boolean[2];
		this.arrowPressed[0] = (this.arrowPressed[1] = false);
		try
		{
			this.promoImage = Image.createImage("/y5.png");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ignores its argument and clears both arrows, so the pressed arrow images disappear at the
	 * next paint.
	 */
	public void clearArrowPressed(int i)
	{
		this.arrowPressed[0] = (this.arrowPressed[1] = false);
	}

	public void handleKey(int key)
	{
		// Page switching in the about state does not return, so the key then also goes through the
		// generic handling below for the about row.
		if (this.state == STATE_ABOUT)
		{
			switch (key)
			{
				case MahjongCanvas.ACTION_RIGHT:
				case MahjongCanvas.DIGIT_6:
					this.aboutPage = 2;
					break;
				case MahjongCanvas.ACTION_LEFT:
				case MahjongCanvas.DIGIT_4:
					this.aboutPage = 1;
					break;
			}
		}
		else if (this.state == STATE_QUIT_CONFIRM)
		{
			switch (key)
			{
				case MahjongCanvas.ACTION_SOFT_LEFT:
					this.state = STATE_HOME;
					return;
				case MahjongCanvas.ACTION_BACK:
					this.state = STATE_PORTAL;
			}
		}
		else if (this.state == STATE_PORTAL_CONFIRM)
		{
			switch (key)
			{
				case MahjongCanvas.ACTION_SOFT_LEFT:
					this.state = STATE_HOME;
					return;
				case MahjongCanvas.ACTION_BACK:
					try
					{
						MJ13MIDlet.instance.platformRequest("http://games.portal.example/more");
					}
					catch (ConnectionNotFoundException cnfe)
					{
						cnfe.printStackTrace();
					}
					MahjongCanvas.sound.stop(true);
					this.midlet.quit();
			}
		}
		else if (this.state == STATE_PORTAL)
		{
			switch (key)
			{
				// Soft-left opens the link and then falls through into the back case, so both keys
				// stop the sound and quit.
				case MahjongCanvas.ACTION_SOFT_LEFT:
					try
					{
						MJ13MIDlet.instance.platformRequest("http://games.portal.example/more");
					}
					catch (ConnectionNotFoundException cnfe)
					{
						cnfe.printStackTrace();
					}
				case MahjongCanvas.ACTION_BACK:
					MahjongCanvas.sound.stop(true);
					this.midlet.quit();
			}
		}
		// Generic handling needs a valid row, a finished scroll, all setup done, a command row
		// with at least the back and soft-left bytes, and non-empty menu data.
		if (this.state < 0 || this.state >= this.commandTable.length)
		{
			return;
		}
		if (this.displayedIndex != this.targetIndex)
		{
			return;
		}
		if (this.missingSetup > 0)
		{
			return;
		}
		byte[] commands = this.commandTable[this.state];
		int len = commands.length;
		if (len < 2)
		{
			return;
		}
		if (this.menuData[this.state].length == 0)
		{
			return;
		}
		switch (key)
		{
			// Back does nothing on the home screen; elsewhere it goes to the state in the last
			// command byte.
			case MahjongCanvas.ACTION_BACK:
				if (this.state == STATE_HOME)
				{
					break;
				}
				setState(commands[(len - 1)]);
				break;
			// When the soft-left byte is -1, there is no break, so the key falls through and acts
			// as fire.
			case MahjongCanvas.ACTION_SOFT_LEFT:
				if (commands[(len - 2)] != -1)
				{
					setState(commands[(len - 2)]);
					break;
				}
			case MahjongCanvas.ACTION_FIRE:
			case MahjongCanvas.DIGIT_5:
				// On a carousel, items 5 and 6 set the confirm states directly, without going
				// through setState; otherwise the item picks its command, for example len 7 and
				// displayed item 4 give commands[4 % 5] = commands[4].
				if (this.menuData[this.state].length == 7)
				{
					int index = this.displayedIndex % (len - 2);
					if (this.targetIndex == 5)
					{
						this.state = STATE_QUIT_CONFIRM;
					}
					else if (this.targetIndex == 6)
					{
						this.state = STATE_PORTAL_CONFIRM;
					}
					else
					{
						setState(commands[(index < 0 ? index + (len - 2) : index)]);
					}
				}
				else if (this.dialog != null)
				{
					this.dialog.scroll(false);
				}
				break;
			case MahjongCanvas.DIGIT_6:
			// Right moves through the items in the order 0, 1, 2, 6, 3, 4, 5 and back to 0; only
			// the target changes here, and paint brings displayedIndex along.
			case MahjongCanvas.ACTION_RIGHT:
				this.arrowPressed[1] = true;
				if (this.menuData[this.state].length == 7)
				{
					if (this.targetIndex == 2)
					{
						this.targetIndex = 6;
					}
					else if (this.targetIndex == 6)
					{
						this.targetIndex = 3;
					}
					else if (this.targetIndex >= 5)
					{
						this.targetIndex = 0;
					}
					else
					{
						this.targetIndex += 1;
					}
					this.scrollRemaining = this.spriteSheet.animations[this.menuData[this.state][3]].length;
				}
				// On a row that is not a carousel, right scrolls the dialog forwards and left
				// scrolls it back.
				if (this.dialog != null)
				{
					this.dialog.scroll(false);
				}
				break;
			case MahjongCanvas.DIGIT_4:
			case MahjongCanvas.ACTION_LEFT:
				this.arrowPressed[0] = true;
				if (this.menuData[this.state].length == 7)
				{
					// Left walks the same cycle in reverse: 0, 5, 4, 3, 6, 2, 1 and back to 0.
					if (this.targetIndex == 3)
					{
						this.targetIndex = 6;
					}
					else if (this.targetIndex == 6)
					{
						this.targetIndex = 2;
					}
					else if (this.targetIndex <= 0)
					{
						this.targetIndex = 5;
					}
					else
					{
						this.targetIndex -= 1;
					}
					this.scrollRemaining = this.spriteSheet.animations[this.menuData[this.state][3]].length;
				}
				if (this.dialog != null)
				{
					this.dialog.scroll(true);
				}
				break;
		}
	}

	public void paint(Graphics g)
	{
		// Nothing is drawn until setBackground, setSoftKeyBar and setDialogArea have all run.
		if (this.missingSetup > 0)
		{
			return;
		}
		if (this.backgroundImage != null)
		{
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			// Anchor 3 is HCENTER | VCENTER, so the background is centred on the screen.
			g.drawImage(this.backgroundImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
		}
		switch (this.state)
		{
			case STATE_HOME:
				// Each paint advances one keyframe; with an 8-frame row, the first paint leaves 7
				// remaining and passes offset 1, or -1 when scrolling to a higher index, which
				// buildSpriteCoords maps to keyframe 1 of the next animation row.
				if (this.displayedIndex != this.targetIndex)
				{
					int spriteCount = this.spriteSheet.animations[this.menuData[this.state][3]].length;
					if (--this.scrollRemaining == 0)
					{
						this.displayedIndex = this.targetIndex;
						buildSpriteCoords(0);
					}
					else
					{
						buildSpriteCoords(this.displayedIndex > this.targetIndex ? spriteCount - this.scrollRemaining : this.scrollRemaining - spriteCount);
					}
				}
				// Layout is computed lazily on the first home paint, so the MahjongCanvas title,
				// button and label images must be loaded by then.
				if (this.titlePos == null)
				{
					layoutImages();
				}
				g.drawImage(MahjongCanvas.titleImage, this.titlePos[0], this.titlePos[1], 0);
				// labelImage holds both arrows side by side; the left half is drawn at
				// arrowPos[0], and for the right arrow the image is shifted left by half its width
				// so that its right half lands in the clip at arrowPos[1].
				if (this.arrowPressed[0])
				{
					g.setClip(this.arrowPos[0], this.arrowPos[2], this.arrowSize[0], this.arrowSize[1]);
					g.drawImage(MahjongCanvas.labelImage, this.arrowPos[0], this.arrowPos[2], 0);
				}
				if (this.arrowPressed[1])
				{
					g.setClip(this.arrowPos[1], this.arrowPos[2], this.arrowSize[0], this.arrowSize[1]);
					g.drawImage(MahjongCanvas.labelImage, this.arrowPos[1] - this.arrowSize[0], this.arrowPos[2], 0);
				}
				// buttonImage is a strip of seven rows; shifting it up by targetIndex rows shows
				// that row in the clip, for example rows 20 pixels high and target 2 draw the
				// image 40 pixels above buttonPos[1].
				if (this.targetIndex == 3)
				{
					drawSoundButton(g);
				}
				else
				{
					g.setClip(this.buttonPos[0], this.buttonPos[1], this.buttonSize[0], this.buttonSize[1]);
					g.drawImage(MahjongCanvas.buttonImage, this.buttonPos[0], this.buttonPos[1] - this.targetIndex * this.buttonSize[1], 0);
				}

				this.animTick += 1;
				break;
			// Confirmation pages fill the screen black and draw white text: anchor 17 is TOP |
			// HCENTER for the message, and 36 and 40 put the two choices in the bottom left and
			// bottom right corners.
			case STATE_PORTAL_CONFIRM:
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(16777215);
				g.drawString("连接网络", this.screenWidth / 2, this.screenHeight / 2, 17);
				g.drawString("并退出游戏？", this.screenWidth / 2, this.screenHeight / 2 + 20, 17);
				g.drawString("否", 0, this.screenHeight, 36);
				g.drawString("是", this.screenWidth, this.screenHeight, 40);
				break;
			case STATE_PORTAL:
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(16777215);
				g.drawImage(this.promoImage, 0, 0, 0);
				g.drawString("更多精彩游戏", this.screenWidth >> 1, this.screenHeight >> 1, 17);
				// Each extra line is placed one font height below the previous one.
				g.drawString("尽在游戏频道", this.screenWidth >> 1, (this.screenHeight >> 1) + g.getFont().getHeight(), 17);
				g.drawString("m.portal.example", this.screenWidth >> 1, (this.screenHeight >> 1) + g.getFont().getHeight() * 2, 17);
				g.drawString("确认", 0, this.screenHeight, 36);
				g.drawString("退出", this.screenWidth, this.screenHeight, 40);
				break;
			case STATE_QUIT_CONFIRM:
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(16777215);
				g.drawString("确认退出", this.screenWidth >> 1, this.screenHeight >> 1, 17);
				g.drawString("否", 0, this.screenHeight, 36);
				g.drawString("是", this.screenWidth, this.screenHeight, 40);
				break;
			// States 8 and 7 act as one-frame transitions. State 8 moves to 7, and state 7 redoes
			// the layout, restarts sound 3 when soundOn is set and returns to 0.
			case STATE_RELAYOUT:
				layoutImages();
				MahjongCanvas.sound.stop(true);
				if (soundOn)
				{
					MahjongCanvas.sound.play(MahjongCanvas.soundNames[3], -1);
				}
				setState(STATE_HOME);
				break;
			case STATE_ENTRY:
				setState(STATE_RELAYOUT);
				break;
			// The dialog is drawn four times, each offset by one pixel in dark red 0x330000, and
			// then once in yellow 0xFFFF00 on top, which gives the text an outline.
			case STATE_HELP:
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(16777215);

				g.setColor(16776960);
				g.drawString("返回", this.screenWidth - 4, this.screenHeight - 4, 40);
				this.dialog.draw(g, this.centerX, this.centerY - 1, this.state == STATE_HELP ? 0 : 1, 3342336);

				this.dialog.draw(g, this.centerX, this.centerY + 1, this.state == STATE_HELP ? 0 : 1, 3342336);

				this.dialog.draw(g, this.centerX - 1, this.centerY, this.state == STATE_HELP ? 0 : 1, 3342336);

				this.dialog.draw(g, this.centerX + 1, this.centerY, this.state == STATE_HELP ? 0 : 1, 3342336);

				this.dialog.draw(g, this.centerX, this.centerY, this.state == STATE_HELP ? 0 : 1, 16776960);
				break;
			case STATE_ABOUT:
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(16776960);
				g.drawString("返回", this.screenWidth - 4, this.screenHeight - 4, 40);
				if (this.aboutPage == 1)
				{
					for (int lineIndex = 0; lineIndex < this.aboutLines.length / 2; lineIndex++)
					{
						g.drawString(this.aboutLines[lineIndex], this.screenWidth / 2, 50 + lineIndex * 20, 17);
					}
				}
				if (this.aboutPage == 2)
				{
					for (int lineIndex = this.aboutLines.length / 2; lineIndex < this.aboutLines.length; lineIndex++)
					{
						g.drawString(this.aboutLines[lineIndex], this.screenWidth / 2, 50 + (lineIndex - this.aboutLines.length / 2) * 20, 17);
					}
				}
		}
		// States below 9 finish by drawing their title and value labels from bytes 0 and 1 of
		// their menu row.
		if (this.state >= STATE_PORTAL_CONFIRM)
		{
			return;
		}
		byte[] entry = this.menuData[this.state];
		drawLabels(g, entry[0], entry[1]);
	}

	/**
	 * Shows button row 3 with part of it masked. With sound on it shows the left three quarters.
	 * Otherwise it shows the left half and everything from three quarters of the width plus 2
	 * pixels, so a width of 100 shows columns 0-49 and 77 onward.
	 */
	private void drawSoundButton(Graphics g)
	{
		if (soundOn)
		{
			g.setClip(this.buttonPos[0], this.buttonPos[1], this.buttonSize[0] / 4 * 3, this.buttonSize[1]);
			g.drawImage(MahjongCanvas.buttonImage, this.buttonPos[0], this.buttonPos[1] - this.targetIndex * this.buttonSize[1], 0);
		}
		else
		{
			g.setClip(this.buttonPos[0], this.buttonPos[1], this.buttonSize[0] / 2, this.buttonSize[1]);
			g.drawImage(MahjongCanvas.buttonImage, this.buttonPos[0], this.buttonPos[1] - this.targetIndex * this.buttonSize[1], 0);
			g.setClip(this.buttonPos[0] + this.buttonSize[0] / 4 * 3 + 2, this.buttonPos[1], this.buttonSize[0], this.buttonSize[1]);
			g.drawImage(MahjongCanvas.buttonImage, this.buttonPos[0], this.buttonPos[1] - this.targetIndex * this.buttonSize[1], 0);
		}
	}

	public void setState(int state)
	{
		// Out-of-range states, and any call made before setup is complete, are ignored silently
		// and leave the current state unchanged.
		if (state < 0 || state >= this.commandTable.length)
		{
			return;
		}
		if (this.missingSetup > 0)
		{
			return;
		}
		switch (state)
		{
			// These states only store the new value at the end, with no dialog or carousel setup.
			case STATE_MODE_SELECT:
			case STATE_CONTINUE:
			case STATE_SIX:
			case STATE_RELAYOUT:
			case STATE_PORTAL_CONFIRM:
				break;
			// State 3 is an action rather than a screen. It toggles soundOn and keeps the
			// current state, except that 8 becomes 7.
			case STATE_TOGGLE:
				soundOn = !soundOn;
				MahjongCanvas.sound.play(MahjongCanvas.soundNames[3], -1);
				if (this.state == STATE_ENTRY)
				{
					this.state = STATE_RELAYOUT;
				}
				return;
			default:
				// A return visit to help reuses the saved dialog, with its scroll reset to the
				// top.
				if (state == STATE_HELP && this.savedDialog != null)
				{
					this.dialog = this.savedDialog;
					this.dialog.scrollLine = 0;
					this.dialog.scrollOffset = 0;
				}
				else
				{
					this.dialog = null;
					byte labelIndex = this.menuData[state][2];
					// Without a valid label index, or before setDialogArea supplies the font, the
					// state gets no dialog.
					if ((labelIndex >= 0) && (labelIndex < this.labels.length) && (this.textFont != null))
					{
						this.dialog = new TextBox(10);
						this.dialog.addText(this.labels[labelIndex], this.textWidth, this.textHeight, this.textFont);

						// The about state appends a second text block after its label text.
						if (state == STATE_ABOUT)
						{
							this.dialog.addText("关于^^发行商:星河互娱集团^^^客服电话：000-12345678^^^客服邮箱：support@mail.example^", this.textWidth, this.textHeight, this.textFont);
						}
					}
				}
				// this.state is set first because buildSpriteCoords reads the row of the current
				// state; the scan then steps through the triples until an id matches byte 6, for
				// example a match in the third triple gives selectIndex 6 and item 2, and with no
				// match the item equals the item count.
				if (this.menuData[state].length == 7)
				{
					this.state = state;
					buildSpriteCoords(0);
					int selectIndex = 0;
					while ((selectIndex < this.spriteCoords.length) && (this.spriteCoords[(selectIndex + 2)] != this.menuData[this.state][6]))
					{
						selectIndex += 3;
					}
					this.targetIndex = (this.displayedIndex = this.lastSelected = selectIndex / 3);
					this.scrollRemaining = 0;
				}
				// Only the first help visit stores its dialog, which is what lets the reuse branch
				// above take over later.
				if ((state == STATE_HELP) && (this.savedDialog == null))
				{
					this.savedDialog = this.dialog;
				}
				break;
		}
		this.state = state;
	}

	public void setBackground(Image bg, int screenWidth, int screenHeight)
	{
		this.backgroundImage = bg;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// missingSetup starts at 7, and each setup call clears its own bit: this one clears 1,
		// setSoftKeyBar clears 2 and setDialogArea clears 4, so after all three, in any order, it
		// reaches 0; repeating a call changes nothing.
		this.missingSetup &= 6;
	}

	public void setSoftKeyBar(int x, int y, int valueX, int valueY, int anchor, Font font)
	{
		this.titleX = x;
		this.titleY = y;
		this.valueX = valueX;
		this.valueY = valueY;
		this.titleAnchor = anchor;
		this.titleFont = font;
		this.missingSetup &= 5;
	}

	public void setDialogArea(int x, int y, int width, int height, int scrollHeight, Font font)
	{
		this.centerX = x;
		this.centerY = y;
		this.textWidth = width;
		this.textHeight = height;
		this.textSpacing = scrollHeight;
		this.textFont = font;
		this.missingSetup &= 3;
	}

	/**
	 * Indexes outside labels, such as -1 in the menu data, draw nothing; anchor 36 is BOTTOM |
	 * LEFT for the title and 40 is BOTTOM | RIGHT for the value, and each uses the same outline
	 * drawing as the help text.
	 */
	private void drawLabels(Graphics g, int titleIndex, int valueIndex)
	{
		g.setFont(this.titleFont);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		if ((titleIndex >= 0) && (titleIndex < this.labels.length))
		{
			g.setColor(3342336);
			g.drawString(this.labels[titleIndex], this.titleX, this.titleY - 1, 36);

			g.drawString(this.labels[titleIndex], this.titleX, this.titleY + 1, 36);

			g.drawString(this.labels[titleIndex], this.titleX - 1, this.titleY, 36);

			g.drawString(this.labels[titleIndex], this.titleX + 1, this.titleY, 36);

			g.setColor(16776960);
			g.drawString(this.labels[titleIndex], this.titleX, this.titleY, 36);
		}

		if ((valueIndex >= 0) && (valueIndex < this.labels.length))
		{
			g.setColor(3342336);

			g.drawString(this.labels[valueIndex], this.valueX, this.valueY - 1, 40);

			g.drawString(this.labels[valueIndex], this.valueX, this.valueY + 1, 40);

			g.drawString(this.labels[valueIndex], this.valueX - 1, this.valueY, 40);

			g.drawString(this.labels[valueIndex], this.valueX + 1, this.valueY, 40);

			g.setColor(16776960);
			g.drawString(this.labels[valueIndex], this.valueX, this.valueY, 40);
		}
	}

	// Builds (x, y, id) triples for the menu items of the given animation frame, centred on screen
	private void buildSpriteCoords(int keyframeOffset)
	{
		byte[] entry = this.menuData[this.state];
		int spriteSetIndex = entry[3];
		int keyframeIndex;

		// A negative offset selects the next animation row and uses the magnitude as the keyframe,
		// so two rows hold the two scroll directions.
		if (keyframeOffset < 0)
		{
			spriteSetIndex++;
			keyframeIndex = -keyframeOffset;
		}
		else
		{
			keyframeIndex = keyframeOffset;
		}
		short[] keyframes = this.spriteSheet.animations[spriteSetIndex];
		int keyframe = keyframes[keyframeIndex];
		short[] parts = this.spriteSheet.frames[keyframe];
		// Each frame part takes four shorts, with the part index in the first and x and y in the
		// last two; the loop fills the triples from the end backwards, so 3 parts, which are 12
		// shorts, give 9 coordinates.
		int partCount = parts.length >> 2;
		this.spriteCoords = new short[partCount * 3];
		int coordIdx = this.spriteCoords.length;
		int partIdx = parts.length;
		while (--partCount >= 0)
		{
			// The item id is the menu row byte at the position given by the part's third field in
			// modules.
			this.spriteCoords[(--coordIdx)] = this.menuData[this.state][this.spriteSheet.modules[(parts[(partIdx - 4)] * 4 + 2)]];

			this.spriteCoords[(--coordIdx)] = parts[(--partIdx)];
			this.spriteCoords[coordIdx] = (short) (this.spriteCoords[coordIdx] + (this.screenHeight >> 1));

			this.spriteCoords[(--coordIdx)] = parts[(--partIdx)];
			this.spriteCoords[coordIdx] = (short) (this.spriteCoords[coordIdx] + (this.screenWidth >> 1));

			partIdx -= 2;
		}
	}

	/**
	 * Example layout: on a 240 by 320 screen with a 120 by 30 title, the title goes to (60, 260);
	 * a 100 by 140 button strip gives rows 20 pixels high at (70, 265); a 40 by 20 label gives
	 * arrows 20 wide at x 72 and 184, with y 264.
	 */
	private void layoutImages()
	{
		this.titleSize = new int[2];
		this.titlePos = new int[2];
		this.titleSize[0] = MahjongCanvas.titleImage.getWidth();
		this.titleSize[1] = MahjongCanvas.titleImage.getHeight();
		this.titlePos[0] = (this.screenWidth / 2 - this.titleSize[0] / 2);
		this.titlePos[1] = (this.screenHeight - this.titleSize[1] * 2);
		this.buttonSize = new int[2];
		this.buttonPos = new int[2];
		this.buttonSize[0] = MahjongCanvas.buttonImage.getWidth();
		this.buttonSize[1] = (MahjongCanvas.buttonImage.getHeight() / 7);
		this.buttonPos[0] = (this.screenWidth / 2 - this.buttonSize[0] / 2);
		this.buttonPos[1] = (this.titlePos[1] + (this.titleSize[1] - this.buttonSize[1]) / 2);

		this.arrowPos = new int[3];
		this.arrowSize = new int[2];
		this.arrowSize[0] = (MahjongCanvas.labelImage.getWidth() / 2);
		this.arrowSize[1] = (MahjongCanvas.labelImage.getHeight());
		this.arrowPos[0] = (this.titlePos[0] + this.arrowSize[0] / 2 + 2);
		this.arrowPos[1] = (this.titlePos[0] + this.arrowSize[0] * 6 + 4);
		this.arrowPos[2] = (this.titlePos[1] + (this.titleSize[1] - this.arrowSize[1]) / 2 - 1);
	}
}
