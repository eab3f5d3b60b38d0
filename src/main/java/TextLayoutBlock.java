import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.net.URL;
import java.text.AttributedString;
import java.util.Vector;

/**
 * One text of a region: its styled parts, laid out in rows, revealed a character at a time. The
 * marks list keeps the parts in order as MediaSource entries: text (offset just past it), break,
 * sound and delay.
 */
public class TextLayoutBlock {
	String label;
	boolean highlight, hovered;
	Rectangle bounds;

	Vector layouts, altLayouts;
	StringBuffer text;
	int textLength, charCount, lineLimit;

	FontRenderContext fontContext;
	MusicTrack host;
	TransitionPanel listener;

	Vector marks;
	/**
	 * Font, colour and shadow colour of each text part, in the order of its text marks.
	 */
	Vector styles;
	int markIndex;

	public TextLayoutBlock(FontRenderContext fontContext, MusicTrack host, String label, boolean highlight, TransitionPanel listener) {
		this.fontContext = fontContext;
		this.host = host;
		this.label = label;
		this.highlight = highlight;
		this.listener = listener;
		hovered = false;
		bounds = new Rectangle();
		layouts = new Vector();
		altLayouts = new Vector();
		text = new StringBuffer();
		marks = new Vector();
		styles = new Vector();
	}

	void addText(String data, Font font, Color color, Color shadow) {
		if (data.length() == 0) {
			return;
		}
		marks.add(new MediaSource(textLength, data));
		styles.add(new Object[] { font, color, shadow });
		text.append(data);
		textLength += data.length();
	}

	void addBreak() {
		marks.add(new MediaSource());
	}

	void addDelay(int ms) {
		marks.add(new MediaSource(ms));
	}

	void addSound(URL sound, float gain) {
		marks.add(new MediaSource(sound, gain));
	}

	/**
	 * Wraps the text at width, starting a new row at every break, and builds the rows in the text
	 * colours and in the shadow colour. Rows that were wrapped are justified when asked. Returns
	 * the y below the last row.
	 */
	float layoutLines(int width, float y, int x, boolean justify) {
		layouts.clear();
		altLayouts.clear();
		// TextBlock draws each row with its baseline at the bottom of its ascent plus descent, so
		// the rows' glyphs start one descent below y.
		float top = y;
		float shift = 0;
		if (textLength > 0) {
			AttributedString plain = new AttributedString(text.toString());
			AttributedString shade = new AttributedString(text.toString());
			Vector rowEnds = new Vector();
			int start = 0;
			for (int i = 0, part = 0; i < marks.size(); i++) {
				MediaSource mark = (MediaSource) marks.get(i);
				if (mark.kind == 0) {
					Object[] style = (Object[]) styles.get(part++);
					plain.addAttribute(TextAttribute.FONT, style[0], start, mark.offset);
					plain.addAttribute(TextAttribute.FOREGROUND, style[1], start, mark.offset);
					shade.addAttribute(TextAttribute.FONT, style[0], start, mark.offset);
					shade.addAttribute(TextAttribute.FOREGROUND, style[2], start, mark.offset);
					start = mark.offset;
				} else if (mark.kind == 1 && start > 0) {
					rowEnds.add(Integer.valueOf(start));
				}
			}
			rowEnds.add(Integer.valueOf(textLength));
			LineBreakMeasurer measurer = new LineBreakMeasurer(plain.getIterator(), fontContext);
			LineBreakMeasurer shadeMeasurer = new LineBreakMeasurer(shade.getIterator(), fontContext);
			for (int r = 0; r < rowEnds.size(); r++) {
				int end = ((Integer) rowEnds.get(r)).intValue();
				while (measurer.getPosition() < end) {
					TextLayout layout = measurer.nextLayout(width, end, false);
					TextLayout layoutAlt = shadeMeasurer.nextLayout(Float.MAX_VALUE, measurer.getPosition(), false);
					// The last row before a break or the end keeps its natural width.
					if (justify && measurer.getPosition() < end) {
						layout = layout.getJustifiedLayout(width);
						layoutAlt = layoutAlt.getJustifiedLayout(width);
					}
					if (layouts.isEmpty()) {
						shift = layout.getDescent();
					}
					layouts.add(layout);
					altLayouts.add(layoutAlt);
					y += layout.getAscent() + layout.getDescent();
				}
			}
		}
		bounds = new Rectangle(x, (int) (top + shift), width, (int) (y - top));
		markIndex = 0;
		charCount = 0;
		lineLimit = nextBreak();
		return y;
	}

	/**
	 * Shows one character more and acts on the marks reached: a sound is played, a delay waits.
	 * Returns true when it stops at a break; the next call goes on past it.
	 */
	boolean drawUntilBreak() {
		boolean shown = false;
		while (markIndex < marks.size()) {
			MediaSource mark = (MediaSource) marks.get(markIndex);
			if (mark.kind == 0 && charCount < mark.offset) {
				if (shown) {
					return false;
				}
				charCount++;
				shown = true;
				continue;
			}
			markIndex++;
			if (mark.kind == 1) {
				lineLimit = nextBreak();
				return true;
			} else if (mark.kind == 2) {
				host.load(mark.url, mark.gain);
			} else if (mark.kind == 3) {
				listener.repaint();
				try {
					Thread.sleep(mark.offset);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Shows the text up to the next break at once, passing sounds and delays by. Returns true at a
	 * break and false at the end.
	 */
	boolean drawAll() {
		while (markIndex < marks.size()) {
			MediaSource mark = (MediaSource) marks.get(markIndex++);
			if (mark.kind == 0) {
				charCount = mark.offset;
			} else if (mark.kind == 1) {
				lineLimit = nextBreak();
				return true;
			}
		}
		charCount = textLength;
		return false;
	}

	/**
	 * The character count at the first break after markIndex, or the text length.
	 */
	int nextBreak() {
		int position = charCount;
		for (int i = markIndex; i < marks.size(); i++) {
			MediaSource mark = (MediaSource) marks.get(i);
			if (mark.kind == 0) {
				position = mark.offset;
			} else if (mark.kind == 1) {
				return position;
			}
		}
		return textLength;
	}
}
