/*
 * Shows a run of game strings, from a start index to a last index, in a bubble that slides in,
 * pages through wrapped lines and slides out. show loads the strings and sprites; update and
 * render do nothing until it has run, because both return early while loaded is false. update,
 * called each frame, moves the slide, counts frames or waits for a key or touch, then steps
 * charOffset through the wrapped lines and currentIndex through the strings, and render draws the
 * current page. The two sprites are static, so all bubbles share them.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

final class SpeechBubble
{
	/**
	 * Set in show to a layout height divided by one line's height, so it counts the lines that fit
	 * on a page; charOffset moves by this amount.
	 */
	private static int charsPerLine = 4;
	private SpriteRenderer renderer;
	private SpeechBubble next;
	public int duration;
	private int elapsed;
	private int currentIndex;
	private int startIndex;
	private int lastIndex;
	private int charOffset;
	private boolean shown;
	private int yOffset;
	private int slideOffset;
	private short[] lineWidths;
	private int wrapWidth;
	private boolean loaded;
	public boolean ready = true;
	private boolean closing;
	private static MapSoundRenderer textSprite;
	private static MapSoundRenderer bubbleSprite;

	/**
	 * Maps style characters '0' to '3' to frames of the shared bubble sprite; any other character
	 * leaves the sprite as it is.
	 */
	private static void applyCode(int paramInt)
	{
		switch (paramInt) {
		default:
			break;
		case '0':
			bubbleSprite.setCurrentIndex(4);
			break;
		case '1':
			bubbleSprite.setCurrentIndex(21);
			break;
		case '2':
			bubbleSprite.setCurrentIndex(28);
			break;
		case '3':
			bubbleSprite.setCurrentIndex(30);
		}
	}

	/**
	 * Removes a leading '#' and the style character after it.
	 */
	private String getDisplayText()
	{
		String str = GameCore.getString(this.currentIndex);
		if (str.charAt(0) == '#') {
			str = str.substring(2, str.length());
		}
		return str;
	}

	private boolean isDetached()
	{
		return this == null;
	}

	private void resetState()
	{
		this.shown = false;
		this.closing = false;
	}

	/**
	 * The third argument packs duration and position: 1300 gives duration 300 with yOffset 220,
	 * 300 gives 300 with yOffset 0, and 0 or less gives 0, meaning wait for input.
	 */
	final void show(SpriteRenderer paramSpriteRenderer, int paramInt1, int paramInt2, int paramInt3)
	{
		free();
		this.next = null;
		this.renderer = paramSpriteRenderer;
		this.startIndex = paramInt1;
		this.currentIndex = paramInt1;
		this.lastIndex = paramInt2;

		// values above 1000 mark a bubble drawn lower on the screen
		if (paramInt3 > 1000)
			this.duration = paramInt3 - 1000;
		else if (paramInt3 <= 0)
			this.duration = 0;
		else
			this.duration = paramInt3;

		this.elapsed = 0;
		this.charOffset = 0;
		this.shown = true;
		this.ready = true;
		this.wrapWidth = GameCore.getLayoutValue(16, 5, 5);
		// Starts hidden; update raises it by 15 per frame until it reaches 0.
		this.slideOffset = -50;

		if (paramInt3 > 1000)
			this.yOffset = 220;
		else
			this.yOffset = 0;

		this.closing = false;

		bubbleSprite = null;
		bubbleSprite = GameCore.getLayoutSprite(16, 3);
		String str = GameCore.getString(this.currentIndex);
		// a leading '#' carries a bubble style code in the second character
		if (str.charAt(0) == '#') {
			applyCode(str.charAt(1));
			str = str.substring(2, str.length());
		}
		this.lineWidths = this.renderer.wrapText(str, this.wrapWidth, 0);

		textSprite = null;
		textSprite = GameCore.createLayoutSprite(16, 0, false);
		textSprite.setPosition(textSprite.x, textSprite.y + this.yOffset);
		this.ready = true;
		// An untimed bubble pauses the active scene; update resumes it once the bubble has slid
		// out.
		if ((this.duration == 0) && (GameCore.activeScene != null)) {
			GameCore.activeScene.pause();
		}
		int i = GameCore.fonts[3].getLineHeight() + GameCore.fonts[3].getLineSpacing() + 2;
		charsPerLine = GameCore.getLayoutValue(16, 5, 6) / i;
		// Splits the total time across pages: with 7 lines and 3 per page, (7-1)/3+1 = 3 pages, so
		// a duration of 300 gives 100 frames per page. A zero first entry counts as 1, keeping at
		// least one page.
		if (this.duration > 0) {
			int j = this.lineWidths[0] > 0 ? this.lineWidths[0] : 1;
			this.duration /= ((j - 1) / charsPerLine + 1);
		}
		this.loaded = true;
	}

	final void releaseSprites()
	{
		textSprite = null;
		bubbleSprite = null;
	}

	final boolean isLoaded()
	{
		return this.loaded;
	}

	final boolean isExpired()
	{
		return this.duration <= 0;
	}

	final void render()
	{
		if (!this.loaded) {
			return;
		}
		// Skips drawing only when the engine is paused and screenState is 13.
		if ((!GLLib.isPaused()) || (GameCore.screenState != 13)) {
			// The slide offset is added for an upper bubble and subtracted for a lower one, so
			// each slides in from its own edge.
			bubbleSprite.setPosition(bubbleSprite.x, (this.yOffset == 0 ? this.slideOffset : -this.slideOffset) + this.yOffset + GameCore.getLayoutValue(16, 3, 3));
			if (!textSprite.isFinished()) {
				textSprite.draw();
			} else {
				GameCore.drawLayoutElement(16, 1, 0, this.yOffset);
			}
			if (!this.ready) {
				bubbleSprite.seekFrame(0);
			}
			bubbleSprite.draw();
			// Text is held back until the slide-in is complete.
			if (this.slideOffset < 0) {
				return;
			}
			String str = GameCore.getString(this.currentIndex);
			if (str.charAt(0) == '#') {
				applyCode(str.charAt(1));
				str = str.substring(2, str.length());
			}
			GameCore.drawWrappedText(new StringBuffer("\\0").append(str).toString(), 16, 5, 0, this.yOffset, this.charOffset, charsPerLine);
			// Outside state category 14, element 2 is drawn only for an untimed bubble; inside it,
			// the element is drawn below whether or not the engine is paused.
			if ((this.duration <= 0) && (this.ready) && (GameCore.getStateCategory(GameCore.gameState) != 14)) {
				GameCore.drawLayoutElement(16, 2, 0, this.yOffset);
			}
			if (!this.ready) {
				GameCore.drawLayoutElementFrame(16, 4, 0, this.yOffset, -1, -1);
			}
		}
		if (GameCore.getStateCategory(GameCore.gameState) == 14) {
			GameCore.drawLayoutElement(16, 2, 0, this.yOffset);
		}
	}

	final void free()
	{
		this.renderer = null;
		this.lineWidths = null;
		this.loaded = false;
	}

	final boolean isActive()
	{
		return this.ready;
	}

	final void update()
	{
		// Frozen while not ready and still shown.
		if ((!this.loaded) || ((!this.ready) && (this.shown))) {
			return;
		}
		GameCore.updateLayout(16);
		if (!textSprite.isFinished()) {
			textSprite.advanceFrame(GLLib.frameTime);
		}
		bubbleSprite.advanceFrame(GLLib.frameTime);
		// The slide-in runs first, then pages are counted; after shown is cleared, the bubble
		// slides out by 15 per frame and is freed at -50.
		if ((this.shown) && (this.slideOffset < 0)) {
			this.slideOffset += 15;
			if (this.slideOffset >= 0) {
				this.slideOffset = 0;
			}
		} else if (!this.shown) {
			if (this.slideOffset > -50) {
				this.slideOffset -= 15;
			} else if (!isDetached()) {
				free();

				this.next = null;
				if ((this.duration == 0) && (GameCore.activeScene != null)) {
					GameCore.activeScene.resume();
				}
			}
		}
		else
		{
			// Clamped so a timed page finishes exactly when elapsed equals duration.
			this.elapsed += 1;
			if (this.elapsed > this.duration) {
				this.elapsed = this.duration;
			}
			boolean j = false;
			// A timed page ends on its frame count; an untimed one needs key mask 16416, or a
			// pointer press in the rectangle 0, 55, 854, 395 while touchState is 18.
			if (this.duration > 0) {
				j = this.elapsed == this.duration;
			} else {
				if (GameCore.isKeyPressed(16416)) {
					j = true;
				}
				if ((!j) && (GLLib.isPointerPressed(0)) &&
						(GameCore.isPointerInRect(0, 55, 854, 395)) && (GameCore.touchState == 18)) {
					j = true;
				}
			}
			if (!j) {
				return;
			}

			// In game state 14 a timed page that has run out still waits for the key, with the
			// scene paused until it is pressed.
			if ((GameCore.gameState == 14) && (this.duration > 0) && (this.elapsed == this.duration))
			{
				if (!GameCore.isKeyPressed(16416))
				{
					if (GameCore.activeScene != null) {
						GameCore.activeScene.pause();
					}
					return;
				}

				if (GameCore.activeScene != null) {
					GameCore.activeScene.resume();
				}
			}

			if ((this.duration <= 0) && (GameCore.isKeyPressed(16416))) {
				GameCore.playSound(26);
			}

			// Rewraps the current string so lineWidths[0] holds its line count.
			this.lineWidths = this.renderer.wrapText(getDisplayText(), this.wrapWidth, 0);

			// Pages within one string: with 7 lines and 3 per page, charOffset goes 0, 3, 6, and
			// after that the next string is taken.
			if (this.charOffset + charsPerLine < this.lineWidths[0]) {
				this.charOffset += charsPerLine;
				this.elapsed = 0;
			} else if ((this.currentIndex >= this.lastIndex) || (this.startIndex >= this.lastIndex)) {
				if (isDetached()) {
					resetState();
					GameCore.dialogBubble.resetState();
				} else {
					resetState();
				}
			} else {
				// Moves to the next string and starts again at its first page.
				if (this.startIndex < this.currentIndex) {
					this.startIndex = this.currentIndex;
				}

				this.startIndex += 1;
				this.currentIndex += 1;
				this.charOffset = 0;
				this.elapsed = 0;

				this.lineWidths = this.renderer.wrapText(getDisplayText(), this.wrapWidth, 0);
			}
		}
	}
}
