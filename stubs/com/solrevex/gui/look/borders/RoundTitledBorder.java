// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.gui.look.borders;

import com.solrevex.gui.flow.processrendering.draw.ProcessDrawer;
import com.solrevex.gui.tools.SwingTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;

/**
 * A rounded border with a numbered step mark in its top left corner and a title beside it. The title may be HTML.
 */
public class RoundTitledBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	/** where the step mark is drawn, relative to the border's origin */
	private static final int MARK_X = 20;
	private static final int MARK_Y = 20;
	private static final int MARK_SIZE = 34;
	private static final int TITLE_X = MARK_X + MARK_SIZE + 10;

	private final int number;
	private final boolean paintNumber;
	private final JLabel titleLabel;

	/**
	 * @param number
	 *            the step number
	 * @param title
	 *            the title
	 * @param paintNumber
	 *            whether the border draws the step mark; if not, the space for it is left free
	 */
	public RoundTitledBorder(int number, String title, boolean paintNumber) {
		this.number = number;
		this.paintNumber = paintNumber;
		this.titleLabel = new JLabel(title);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			g2d.setRenderingHints(ProcessDrawer.HI_QUALITY_HINTS);
			Font font = c.getFont() != null ? c.getFont() : titleLabel.getFont();
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.draw(new RoundRectangle2D.Float(x + 5, y + 5, width - 11, height - 11, 15, 15));
			if (paintNumber) {
				g2d.setPaint(SwingTools.SOLREVEX_X_ORANGE);
				g2d.fill(new Ellipse2D.Float(x + MARK_X, y + MARK_Y, MARK_SIZE, MARK_SIZE));
				g2d.setPaint(Color.WHITE);
				g2d.setFont(font.deriveFont(Font.BOLD, 21f));
				String text = String.valueOf(number);
				int textWidth = g2d.getFontMetrics().stringWidth(text);
				g2d.drawString(text, x + MARK_X + (MARK_SIZE - textWidth) / 2, y + MARK_Y + 24);
			}
			int titleWidth = Math.max(0, width - TITLE_X - 16);
			titleLabel.setFont(font);
			titleLabel.setForeground(c.getForeground());
			titleLabel.setSize(titleWidth, MARK_SIZE);
			g2d.translate(x + TITLE_X, y + MARK_Y);
			titleLabel.paint(g2d);
		} finally {
			g2d.dispose();
		}
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(MARK_Y + MARK_SIZE + 10, 16, 16, 16);
		return insets;
	}
}
