/*
 * Loads a card sprite sheet, a chip sprite sheet and a table image from the game resources, then
 * draws cards in several layouts. load() must run before any draw method, because it builds the
 * sprites and publishes the card and chip sizes in static fields that other classes read;
 * release() drops the references again. Each draw method resets the sprite clip to the full screen
 * and picks a sheet entry from the upright, blank and dim flags. Non-blank cards first pass
 * through checkHighlight and setCardFrame, which leave their results in the highlighted and
 * cardFrame fields for the draw calls that follow. Non-upright cards can be lifted by
 * OffsetTable.offsets[raiseStep] and then get a chip drawn beneath them.
 */
package cards;

import Main.MahjongCanvas;
import engine.gfx.sprite.AnimSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardRenderer
{
	private AnimSprite cardSheet;
	private AnimSprite chipSheet;
	private Image tableImage;
	/**
	 * Card sizes are measured once in load() from the bounds of the first card frame, so they stay
	 * at zero until load() has run.
	 */
	public static int cardWidth;
	public static int cardHeight;
	public static int chipWidth;
	public static int cardSlotHeight;
	/**
	 * Static, so one chip frame is shared by every raised card that either slot method draws.
	 */
	public static int chipFrame = 0;
	/**
	 * Scratch flag written by checkHighlight and read right after it by the same draw method, so a
	 * method that reads it must call checkHighlight first.
	 */
	private boolean highlighted = false;
	// Frame index of the current card inside the card sheet
	private int cardFrame;

	public void load()
	{
		// Every read below depends on this open, and the close at the end of load() must match it.
		MahjongCanvas.resources.open(MahjongCanvas.DATA_GAME_PATH);

		this.cardSheet = new AnimSprite(MahjongCanvas.resources, 0);
		this.cardSheet.setData(MahjongCanvas.resources.read(6));

		// getBounds fills left, top, right and bottom, so the differences give the size; for
		// example, bounds 0, 0, 20, 28 give a 20 by 28 card, which chipWidth and cardSlotHeight
		// then copy.
		int[] bbox = new int[4];
		this.cardSheet.getBounds(bbox, 0, 0, 0);
		cardWidth = bbox[2] - bbox[0];
		chipWidth = cardWidth;
		cardHeight = bbox[3] - bbox[1];
		cardSlotHeight = cardHeight;

		this.chipSheet = new AnimSprite(MahjongCanvas.resources, 7);
		this.chipSheet.setData(MahjongCanvas.resources.read(13));

		try
		{
			// A failed load is swallowed, which leaves tableImage unset but lets load() still
			// reach the close below.
			this.tableImage = Image.createImage("/IMG_CardsBTM.png");
		}
		catch (Exception ignored)
		{
		}

		MahjongCanvas.resources.close();
	}

	public void release()
	{
		// After this call the draw methods need another load(), because they dereference the
		// sheets.
		this.tableImage = null;
		this.chipSheet = null;
		this.cardSheet = null;
	}

	public void drawCard(Graphics g, boolean isBack, int x, int y)
	{
		// The sprite clip is static and shared, so it is reset here to keep a clip left by an
		// earlier draw from cutting this card.
		AnimSprite.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
		// With isBack false this is the same image that a non-upright blank slot gets in
		// drawCardSlot.
		this.cardSheet.draw(x, y, 2, isBack ? 2 : 1, 0, g);
	}

	public void drawCardSlot(Graphics g, boolean upright, boolean blank, byte card, int x, int y, boolean raised, int raiseStep, boolean dim)
	{
		AnimSprite.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);

		// Upright faces use entry 0, or entry 3 when dimmed, with highlight entry 4, or entry 6
		// when dimmed; non-upright faces use entries 1 and 5 and are never dimmed.
		if (upright)
		{
			if (blank)
			{
				this.cardSheet.draw(x, y, 2, 0, 0, g);
			}
			else
			{
				// Both calls must come before drawing, because they set the highlighted and
				// cardFrame fields that the draw calls read.
				checkHighlight(card);
				setCardFrame(card);
				this.cardSheet.draw(x, y, dim ? 3 : 0, this.cardFrame, 0, g);

				if (this.highlighted)
				{
					this.cardSheet.draw(x, y, dim ? 6 : 4, 0, 0, g);
				}
			}
		}
		else if (blank)
		{
			// A raised card is drawn higher on screen by subtracting the offset, so raiseStep must
			// be a valid index into OffsetTable.offsets.
			this.cardSheet.draw(x, y - (raised ? OffsetTable.offsets[raiseStep] : 0), 2, 1, 0, g);
		}
		else
		{
			checkHighlight(card);
			setCardFrame(card);
			this.cardSheet.draw(x, y - (raised ? OffsetTable.offsets[raiseStep] : 0), 1, this.cardFrame, 0, g);

			if (this.highlighted)
			{
				this.cardSheet.draw(x, y - (raised ? OffsetTable.offsets[raiseStep] : 0), 5, 0, 0, g);
			}

			if (raised)
			{
				// The chip sits at the unlifted y and is shifted right by half a chip width, so it
				// stays put while the card above it moves.
				this.chipSheet.draw(x + chipWidth / 2, y, 0, chipFrame, 0, g);
			}
		}
	}

	/**
	 * Draws only the face frame from entry 0, with no highlight and no dim variant; blank draws
	 * the upright blank image.
	 */
	public void drawCardBack(Graphics g, boolean blank, byte card, int x, int y)
	{
		AnimSprite.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
		if (blank)
		{
			this.cardSheet.draw(x, y, 2, 0, 0, g);
		}
		else
		{
			setCardFrame(card);
			this.cardSheet.draw(x, y, 0, this.cardFrame, 0, g);
		}
	}

	/**
	 * Gives the same output as an upright, non-blank drawCardSlot call; here the helpers run
	 * before the clip is set, which is allowed because they do not draw.
	 */
	public void drawStack(Graphics g, byte card, int x, int y, boolean dim)
	{
		checkHighlight(card);
		setCardFrame(card);
		AnimSprite.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
		this.cardSheet.draw(x, y, dim ? 3 : 0, this.cardFrame, 0, g);
		if (this.highlighted)
		{
			this.cardSheet.draw(x, y, dim ? 6 : 4, 0, 0, g);
		}
	}

	/**
	 * Behaves like drawCardSlot, except that a non-upright, non-blank card can also have
	 * tableImage drawn over it.
	 */
	public void drawCardSlotClipped(Graphics g, boolean upright, boolean blank, byte card, int x, int y, boolean raised, int raiseStep, boolean overlay, boolean dim)
	{
		AnimSprite.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
		if (upright)
		{
			if (blank)
			{
				this.cardSheet.draw(x, y, 2, 0, 0, g);
			}
			else
			{
				checkHighlight(card);
				setCardFrame(card);
				if (this.cardSheet != null)
				{
					this.cardSheet.draw(x, y, dim ? 3 : 0, this.cardFrame, 0, g);
				}
				if (this.highlighted)
				{
					this.cardSheet.draw(x, y, dim ? 6 : 4, 0, 0, g);
				}
			}
		}
		else if (blank)
		{
			this.cardSheet.draw(x, y - (raised ? OffsetTable.offsets[raiseStep] : 0), 2, 1, 0, g);
		}
		else
		{
			checkHighlight(card);
			setCardFrame(card);
			this.cardSheet.draw(x, y - (raised ? OffsetTable.offsets[raiseStep] : 0), 1, this.cardFrame, 0, g);

			if (this.highlighted)
			{
				this.cardSheet.draw(x, y - (raised ? OffsetTable.offsets[raiseStep] : 0), 5, 0, 0, g);
			}
			if (raised)
			{
				this.chipSheet.draw(x + chipWidth / 2, y, 0, chipFrame, 0, g);
			}
			if (overlay)
			{
				// This clip is set on the Graphics itself, separately from the static AnimSprite
				// clip set at the top.
				g.setClip(0, 0, MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
				g.drawImage(this.tableImage, x, y, 0);
			}
		}
	}

	// Marks the card as highlighted when it appears among the tiles listed from index 135 downwards
	private void checkHighlight(byte card)
	{
		this.highlighted = CardTable.isBonus(card);
	}

	// Maps a card code to its frame in the card sheet, skipping the unused codes between suits
	private void setCardFrame(int card)
	{
		// For example, code 1 gives frame 0, 11 gives 9, 21 gives 18 and 41 gives 31. Codes of 50
		// or more leave cardFrame as the previous card set it.
		if (card < 10)
		{
			this.cardFrame = card - 1;
		}
		else if (card < 20)
		{
			this.cardFrame = card - 2;
		}
		else if (card < 30)
		{
			this.cardFrame = card - 3;
		}
		else if (card < 40)
		{
			this.cardFrame = card - 4;
		}
		else if (card < 50)
		{
			this.cardFrame = card - 10;
		}
	}
}
