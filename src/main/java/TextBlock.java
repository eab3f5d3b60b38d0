/*
 * Keeps a vertical list of TextLayoutBlock lines for a text area, lays out the newest line below
 * the previous ones, tracks hovering over highlighted lines and paints them with a shadow and
 * partial reveal. The expected order is clearLines or resetStyle, then addLine, appendText and
 * layoutLast for each line. cursorY carries the vertical position from one layout to the next, and
 * paint shows only each block's charCount characters.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.util.Vector;

public class TextBlock {
	int height, width, top, left;
	Font plainFont, boldFont, hoverFont, hoverFontAlt;

	Color plainColor, shadowColor, hoverColor, hoverColorAlt, highlightColor;
	float alpha;

	FontRenderContext fontContext;
	MusicTrack host;
	TransitionPanel listener;

	Vector lines;
	float cursorY;

	public TextBlock(int width, int height, int top, int left, FontRenderContext fontContext, MusicTrack host, TransitionPanel listener) {
		this.width = width;
		this.height = height;
		this.top = top;
		this.left = left;
		lines = new Vector();
		this.fontContext = fontContext;
		this.host = host;
		this.listener = listener;
	}

	/**
	 * Returns the label of the first highlighted line containing the point, or null.
	 */
	String linkAt(int x, int y) {
		int lineCount = lines.size();
		for (int n = 0; n < lineCount; n++) {
			TextLayoutBlock layoutBlock = (TextLayoutBlock) lines.get(n);
			if (layoutBlock.highlight && layoutBlock.bounds.contains(x, y)) {
				return layoutBlock.label;
			}
		}
		return null;
	}

	void updateHighlight(int x, int y) {
		int lineCount = lines.size();
		for (int n = 0; n < lineCount; n++) {
			TextLayoutBlock layoutBlock = (TextLayoutBlock) lines.get(n);
			// Only highlighted lines track hover; paint reads the hovered flag as the hover
			// state.
			if (layoutBlock.highlight) {
				if (layoutBlock.bounds.contains(x, y)) {
					layoutBlock.hovered = true;
				} else {
					layoutBlock.hovered = false;
				}
			}
		}
	}

	void clearLines() {
		lines.clear();
		cursorY = top;
	}

	void resetStyle(Font plain, Font bold, Color defaultColor, Color defaultColorAlt) {
		clearLines();
		setStyle(plain, bold, defaultColor, defaultColorAlt);
		highlightColor = defaultColor;
		alpha = 0.5f;
	}

	void addLine(String label, boolean highlight) {
		// A style set by setFonts therefore applies only until the next addLine.
		clearHoverStyle();
		lines.add(new TextLayoutBlock(fontContext, host, label, highlight, listener));
	}

	void appendText(String text) {
		// lastElement throws NoSuchElementException when no line was added yet.
		TextLayoutBlock layoutBlock = (TextLayoutBlock) lines.lastElement();
		if (hoverFont != null) {
			layoutBlock.addText(text, hoverFont, hoverColor, hoverColorAlt);
		} else {
			layoutBlock.addText(text, plainFont, plainColor, shadowColor);
		}
	}

	void setStyle(Font plain, Font bold, Color plainColor, Color shadowColor) {
		plainFont = plain;
		boldFont = bold;
		this.plainColor = plainColor;
		this.shadowColor = shadowColor;
	}

	void setFonts(String family, String style, int sizeA, int colorA, int colorB, int sizeB) {
		// An unknown style keeps 0, the value of Font.PLAIN.
		int fontStyle = 0;
		if (style.equals("plain")) {
			fontStyle = Font.PLAIN;
		} else if (style.equals("bold")) {
			fontStyle = Font.BOLD;
		} else if (style.equals("italic")) {
			fontStyle = Font.ITALIC;
		}
		hoverFont = new Font(family, fontStyle, sizeA);
		hoverFontAlt = new Font(family, fontStyle, sizeB);
		hoverColor = new Color(colorA);
		hoverColorAlt = new Color(colorB);
	}

	void setHighlightColor(int color) {
		highlightColor = new Color(color);
	}

	void setAlpha(float alphaValue) {
		alpha = alphaValue;
	}

	void clearHoverStyle() {
		hoverFont = null;
		hoverFontAlt = null;
		hoverColor = null;
		hoverColorAlt = null;
	}

	void layoutLast(boolean forward) {
		TextLayoutBlock layoutBlock = (TextLayoutBlock) lines.lastElement();
		// layoutLines returns the next y, so the following line starts below this one.
		cursorY = layoutBlock.layoutLines(width, cursorY, left, forward);
	}

	void paint(Graphics2D g) {
		// paint recomputes y from top by adding each layout's ascent and descent rather than using
		// cursorY.
		float x = left;
		float y = top;

		for (int n = 0; n < lines.size(); n++) {
			TextLayoutBlock block = (TextLayoutBlock) lines.get(n);
			int charsDrawn = 0;

			// Blocks with no main or no shadow layouts are skipped.
			if (block.layouts.size() > 0 && block.altLayouts.size() > 0) {
				for (int c = 0; c < block.layouts.size(); c++) {
					TextLayout layout = (TextLayout) block.layouts.get(c);
					TextLayout layoutAlt = (TextLayout) block.altLayouts.get(c);
					int charCount = layout.getCharacterCount();
					// With charCount 25 and layouts of 20 and 15 characters, the first is drawn
					// whole, the second clipped to 5 characters, and any third ends the loop.
					int remainingChars = block.charCount - charsDrawn;
					y += layout.getAscent() + layout.getDescent();
					if (remainingChars <= 0) {
						break;
					} else if (remainingChars < charCount) {
						// Clips drawing to the bounds of the revealed characters, moved to the
						// baseline position.
						Rectangle componentBounds = layout.getLogicalHighlightShape(0, remainingChars).getBounds();
						componentBounds.setLocation((int) x, (int) (y - layout.getAscent()));
						g.setClip(componentBounds);
					} else {
						g.setClip(null);
						if (block.highlight && block.hovered) {
							g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
							g.setColor(highlightColor);
							g.fill(block.bounds);
							g.setComposite(AlphaComposite.SrcOver);
						}
					}
					// The alternate layout is drawn one pixel down and right, behind the main
					// text.
					layoutAlt.draw(g, x + 1, y + 1);
					layout.draw(g, x, y);
					charsDrawn += charCount;
				}
			}
		}
	}
}
