package bridano;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 3: the Canvas widget toolkit draws the program's screens; text wraps within the width. */
public class ToolkitTest {
	/** Paints the canvas into an image as the display would and returns its pixels. */
	static int[] paint(GameCanvas canvas) {
		// The image is the canvas's size, so the pixel rows match the screen's.
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		// With a scan length of the width, the pixels are stored row by row, so row r starts at
		// index r × w, as count expects.
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	/** Counts the pixels of rows from..to-1 of a w wide image that are (or, with is false, are not) the colour. */
	static int count(int[] rgb, int w, int from, int to, int colour, boolean is) {
		int n = 0;
		for (int i = from * w; i < to * w; i++)
			if (((rgb[i] & 0xFFFFFF) == colour) == is) n++;
		return n;
	}

	@Test
	public void splashAndAFormWithSelectFieldAndCheckBoxPaint() throws Exception {
		App.start();
		SplashCanvas splash = new SplashCanvas();
		int w = splash.getWidth(), h = splash.getHeight();
		int[] rgb = paint(splash);
		assertTrue(count(rgb, w, 0, h, 0x000000, true) > 20); // "Loading..." on white
		ConnectionForm form = new ConnectionForm(Settings.displayManager, "Jabber");
		rgb = paint(form);
		// Nine rows are checked; more than seven rows' worth of pixels must be non-white.
		assertTrue(count(rgb, w, 1, 10, 0xFFFFFF, false) > w * 7); // the header bar
		assertTrue(count(rgb, w, 20, h - 20, 0x000000, true) > 300); // labels and values
		assertTrue(count(rgb, w, h - 10, h, 0xFFFFFF, false) > w * 5); // the soft-key bar
		assertTrue(count(rgb, w, h - 10, h, 0xFFFFFF, true) > 20); // and its labels
	}

	@Test
	public void textWrapsAtSpacesWithinTheWidthAndCutsWordsWiderThanALine() {
		TextFont font = new TextFont();
		String text = "one two three four five six seven\nlast averyveryveryverylongword";
		// A line is exactly wide enough for "three four ", so each wrapped line must fit in that
		// width.
		int width = font.stringWidth("three four ");
		TextLayout layout = new TextLayout(text, font, 0);
		layout.wrapLines(width, true);
		java.util.List<String> lines = new java.util.ArrayList<String>();
		for (int i = 0; i < layout.getLineCount(); i++) {
			ItemList line = layout.getLine(i);
			StringBuffer s = new StringBuffer();
			int lineWidth = 0;
			for (int j = 0; j < line.size(); j++) {
				TextRun run = (TextRun) line.elementAt(j);
				s.append(text.substring(run.start, run.start + run.length));
				lineWidth += layout.getRunWidth(run);
			}
			assertTrue(s + " is wider than " + width, lineWidth <= width);
			lines.add(s.toString());
		}
		// Joined again, the lines give back the text without its newline, so wrapping drops no
		// characters but the newline.
		assertEquals(text.replace("\n", ""), String.join("", lines));
		int seven = lines.indexOf("seven"); // the newline ends its line
		assertTrue(lines.toString(), seven > 1 && lines.get(seven + 1).startsWith("last "));
		// Lines before "seven" end at a space, so spaces stay at the end of a line rather than
		// starting the next one.
		for (int i = 0; i < seven; i++) assertTrue(lines.toString(), lines.get(i).endsWith(" "));
		assertTrue(lines.toString(), lines.size() > seven + 3); // the long word is cut over three lines
	}

	/** A paged panel of forty rows, 100 pixels high, as ContactViewForm and VCardForm page theirs. */
	static ScrollPanel pagedPanel() throws Exception {
		App.start();
		ScrollPanel panel = new ScrollPanel(new ChatCanvas(Settings.displayManager), 200, 100);
		panel.setPaged(true);
		// Forty rows in a 100-pixel view make several pages.
		for (int i = 0; i < 40; i++) panel.addItem(new StyledText(panel, "row " + i));
		return panel;
	}

	@Test
	public void selectingARowOfAPagedPanelScrollsItIntoView() throws Exception {
		ScrollPanel panel = pagedPanel();
		panel.selectItem(39);
		// The last row's top is the content height minus its own height, since it is stacked at
		// the bottom.
		int h = panel.getItem(39).getHeight(), top = panel.m_contentHeight - h, off = panel.getScrollOffset();
		assertTrue(top + " not in view at " + off, off <= top && top + h <= off + panel.getViewHeight());
	}

	@Test
	public void pagingBackShowsTheSelectionAndThePageAboveTheOldView() throws Exception {
		ScrollPanel panel = pagedPanel();
		// After three pages down, one page up must move the view above the old one while still
		// reaching the old top.
		for (int i = 0; i < 3; i++) panel.pageDown();
		int old = panel.getScrollOffset();
		panel.pageUp();
		int sel = panel.m_selectedIndex, off = panel.getScrollOffset(), view = panel.getViewHeight();
		assertTrue(sel + " not in view at " + off, off <= sel && sel < off + view);
		assertTrue(off + view >= old && off < old);
	}
}
