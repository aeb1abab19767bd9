package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders and steps through single-layer frame animations from compiled sprite sheets.
 */
public final class FrameAnimator {
	/**
	 * Compiled sprite-sheet descriptor and pixel data.
	 */
	public SpriteSheet data;

	/**
	 * x offset of the last drawn frame, in pixels.
	 */
	public int offsetX;

	/**
	 * y offset of the last drawn frame, in pixels.
	 */
	public int offsetY;

	/**
	 * Current frame within the active sequence.
	 */
	private int frameIndex;

	/**
	 * Active animation track.
	 */
	private int sequenceIndex;

	/**
	 * Configured playback loops. Use -1 for infinite.
	 */
	private int loopCount;

	/**
	 * Completed loops of the current sequence.
	 */
	private int loopDone;

	/**
	 * Ticks elapsed on the current frame hold.
	 */
	private int tickCounter = 0;

	/**
	 * Wraps a compiled sprite sheet for in-place playback.
	 *
	 * @param spriteSheet the sprite data to animate
	 */
	public FrameAnimator(SpriteSheet spriteSheet) {
		this.data = spriteSheet;
	}

	/**
	 * Routes an element draw call by its type flags.
	 *
	 * @param graphics drawing target
	 * @param x        screen x coordinate
	 * @param y        screen y coordinate
	 * @param key      element index
	 * @param type     element render type
	 */
	private void drawElement(Graphics graphics, int x, int y, int key, int type) {
		// Type 15 marks an empty element slot and draws nothing; drawFrame already skips it, so
		// this guards direct calls.
		if (type == 15)
			return;
		// image elements, plain or transformed
		if ((type & 7) == 0 || (type & 7) == 2 || (type & 7) == 4) {
			drawImageElement(graphics, x, y, data.frameRects[key], type);
			return;
		}
		// Odd types pick a shape table, stroke and fill in pairs (1/3 arc, 7/9 rect, 11/13 round
		// rect); 5 is a line. Any other value draws nothing.
		switch (type) {
			case 5:
				drawLine(graphics, x, y, data.lineShapes[key]);
				return;
			case 1: // drawarc
			case 3: // fillarc
				drawArcShape(graphics, x, y, data.arcShapes[key], type);
				return;
			case 7: // drawrect
			case 9: // fillrect
				drawRectShape(graphics, x, y, data.rectShapes[key], type);
				return;
			case 11: // drawroundrect
			case 13: // fillroundrect
				drawRoundShape(graphics, x, y, data.roundRectShapes[key], type);
				return;
		}
	}

	/**
	 * Draws or fills one rounded-rect element.
	 *
	 * @param graphics   drawing target
	 * @param screenX    screen x coordinate
	 * @param screenY    screen y coordinate
	 * @param elementProps element geometry and color payload
	 * @param type       stroke or fill flag
	 */
	private static void drawRoundShape(Graphics graphics, int screenX, int screenY, int[] elementProps, int type) {
		// Round-rect payload is width, height, arc width, arc height, then color at index 4.
		graphics.setColor(elementProps[4]);
		if (type == 11) {
			graphics.drawRoundRect(screenX, screenY, elementProps[0], elementProps[1], elementProps[2], elementProps[3]);
		} else if (type == 13) {
			graphics.fillRoundRect(screenX, screenY, elementProps[0], elementProps[1], elementProps[2], elementProps[3]);
		}
	}

	/**
	 * Draws or fills one rectangle element.
	 *
	 * @param graphics   drawing target
	 * @param screenX    screen x coordinate
	 * @param screenY    screen y coordinate
	 * @param elementProps element geometry and color payload
	 * @param type       stroke or fill flag
	 */
	private static void drawRectShape(Graphics graphics, int screenX, int screenY, int[] elementProps, int type) {
		// Rect payload is width, height, then color at index 2.
		graphics.setColor(elementProps[2]);
		if (type == 7) {
			graphics.drawRect(screenX, screenY, elementProps[0], elementProps[1]);
		} else if (type == 9) {
			graphics.fillRect(screenX, screenY, elementProps[0], elementProps[1]);
		}
	}

	/**
	 * Draws one line element relative to the current frame offset.
	 *
	 * @param graphics   drawing target
	 * @param screenX    screen x origin
	 * @param screenY    screen y origin
	 * @param elementProps line geometry and color payload
	 */
	private void drawLine(Graphics graphics, int screenX, int screenY, int[] elementProps) {
		graphics.setColor(elementProps[2]);
		// The end point is offsetX/offsetY plus the stored delta, so a line only lands right after
		// drawCurrent has set those fields for this frame.
		graphics.drawLine(screenX, screenY, offsetX + elementProps[0], offsetY + elementProps[1]);
	}

	/**
	 * Draws or fills one arc element.
	 *
	 * @param graphics   drawing target
	 * @param screenX    screen x coordinate
	 * @param screenY    screen y coordinate
	 * @param elementProps arc geometry and color payload
	 * @param type       stroke or fill flag
	 */
	private static void drawArcShape(Graphics graphics, int screenX, int screenY, int[] elementProps, int type) {
		// Arc payload is width, height, start angle, arc angle, then color at index 4.
		graphics.setColor(elementProps[4]);
		if (type == 1) {
			graphics.drawArc(screenX, screenY, elementProps[0], elementProps[1], elementProps[2], elementProps[3]);
		} else if (type == 3) {
			graphics.fillArc(screenX, screenY, elementProps[0], elementProps[1], elementProps[2], elementProps[3]);
		}
	}

	/**
	 * Draws one image-backed element.
	 *
	 * @param graphics     drawing target
	 * @param screenX      screen x position
	 * @param screenY      screen y position
	 * @param elementProps element geometry, image index, and flip payload
	 * @param type         render type bitmask
	 */
	private void drawImageElement(Graphics graphics, int screenX, int screenY, int[] elementProps, int type) {
		int imageIndex = elementProps[0];
		int srcX = elementProps[1];
		int srcY = elementProps[2];
		int regionWidth = elementProps[3];
		int regionHeight = elementProps[4];
		int frameImageIndex = elementProps[5];
		// Read even on the source-image path, so frameImages must hold index elementProps[5]
		// whenever image elements exist.
		Image frameImage = data.frameImages[frameImageIndex];
		// Type bit 2 wins over bit 4 when both are set; each passes its own transform code to
		// drawRegion, and anchor 20 is Graphics.TOP | Graphics.LEFT.
		if ((type & 2) == 2) {
			if (!data.needsRender) {
				ImageUtil.drawRegion(graphics, data.images[imageIndex], srcX, srcY, regionWidth, regionHeight, 2, screenX, screenY, 20);
			} else {
				// Pre-cut element images are drawn whole, so the source rectangle is ignored on
				// this path.
				ImageUtil.drawRegion(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, screenX, screenY, 20);
			}
		} else if ((type & 4) == 4) {
			if (!data.needsRender) {
				ImageUtil.drawRegion(graphics, data.images[imageIndex], srcX, srcY, regionWidth, regionHeight, 1, screenX, screenY, 20);
			} else {
				ImageUtil.drawRegion(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 1, screenX, screenY, 20);
			}
		} else {
			if (!data.needsRender) {
				ImageUtil.drawAnchored(graphics, screenX, screenY, data.images[imageIndex], srcX, srcY, regionWidth, regionHeight, 20);
			} else {
				graphics.drawImage(frameImage, screenX, screenY, 20);
			}
		}
	}

	/**
	 * Draws every element described by one compiled frame.
	 *
	 * @param graphics   drawing target
	 * @param originX    base x position
	 * @param originY    base y position
	 * @param frameIndex compiled frame identifier
	 */
	private void drawFrame(Graphics graphics, int originX, int originY, int frameIndex) {
		// frameGroups row holds the element-list index at 0 and the hold length in ticks at 1.
		int elementListIndex = data.frameGroups[frameIndex][0];
		if (data.frameParts == null)
			return;
		int[][] frameElements = data.frameParts[elementListIndex];
		for (int i = 0; i < frameElements.length; i++) {
			// Element rows are key, x offset, y offset, type; offsets are relative to the frame
			// origin.
			if (frameElements[i][3] != 15)
				drawElement(graphics, originX + frameElements[i][1], originY + frameElements[i][2], frameElements[i][0], frameElements[i][3]);
		}
	}

	/**
	 * Draws the current frame and caches its draw origin.
	 *
	 * @param graphics drawing target
	 * @param x        screen x origin
	 * @param y        screen y origin
	 */
	private void drawCurrent(Graphics graphics, int x, int y) {
		// Cached before drawing because line elements read these fields for their end point.
		offsetX = x;
		offsetY = y;
		drawFrame(graphics, x, y, frameIndex);
	}

	/**
	 * Draws the current animation frame at the supplied origin.
	 *
	 * @param graphics drawing target
	 * @param x        screen x origin
	 * @param y        screen y origin
	 */
	public final void draw(Graphics graphics, int x, int y) {
		drawCurrent(graphics, x, y);
	}

	/**
	 * Advances the active sequence by one tick.
	 *
	 * @return {@code true} while the animation is still active
	 */
	public final boolean update() {
		if (this.data.sequenceRanges == null)
			return true;

		// A frame outside the active sequence's [first, last] range, e.g. after switching
		// sequence, is snapped to its first frame without advancing.
		if (frameIndex >= this.data.sequenceRanges[sequenceIndex][0] && frameIndex <= data.sequenceRanges[sequenceIndex][1]) {
			// Always true given the range check above.
			if (frameIndex <= data.sequenceRanges[sequenceIndex][1]) {
				// A frame with hold h stays for h ticks: ticks 0..h-2 count up, the next one
				// advances. A hold of 0 or 1 advances every tick.
				if (tickCounter >= data.frameGroups[frameIndex][1] - 1) {
					++frameIndex;
					tickCounter = 0;
				} else {
					++tickCounter;
				}
			}

			// Stepping past the last frame ends one pass of the sequence.
			if (frameIndex > data.sequenceRanges[sequenceIndex][1]) {
				if (loopCount == -1) {
					frameIndex = data.sequenceRanges[sequenceIndex][0];
					return true;
				} else if (loopDone + 1 < loopCount) {
					frameIndex = data.sequenceRanges[sequenceIndex][0];
					++loopDone;
					return true;
				} else {
					// Playback rests on the last frame and update keeps returning false on later
					// calls while it stays past the end.
					frameIndex = data.sequenceRanges[sequenceIndex][1];
					return false;
				}
			} else {
				return true;
			}
		} else {
			frameIndex = data.sequenceRanges[sequenceIndex][0];
			return true;
		}
	}

	/**
	 * Starts a sequence with the requested loop count.
	 *
	 * @param sequence sequence to play
	 * @param loop     loop count, or -1 to loop forever
	 */
	public final void play(int sequence, int loop) {
		loopDone = 0;
		// frameIndex is set one before the new sequence's first frame, so update below snaps it to
		// that first frame; the hold count starts afresh.
		frameIndex = data.sequenceRanges[sequence][0] - 1;
		tickCounter = 0;
		sequenceIndex = sequence;
		loopCount = loop;
		// Runs one tick at once, which only snaps to the first frame.
		update();
	}
}
