/*
 * Prints a plain text over as many pages as it needs: the text is wrapped to the printable width
 * of the page in the given font, and each page takes as many lines as fit its printable height.
 */
package linguist;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

public class PrinterWork implements Printable {

    private final String text;
    private final Font font;
    private List<String> lines;

    public PrinterWork(String text, Font font) {
        this.text = text == null ? "" : text;
        this.font = font;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        Graphics2D g2 = (Graphics2D) g;
        g2.setFont(font);
        g2.setColor(Color.BLACK);
        FontMetrics fm = g2.getFontMetrics();
        if (lines == null) {
            lines = wrap(fm, (int) pf.getImageableWidth());
        }
        int lineHeight = fm.getHeight();
        int perPage = Math.max(1, (int) (pf.getImageableHeight() / lineHeight));
        int first = pageIndex * perPage;
        if (first >= lines.size()) {
            return NO_SUCH_PAGE;
        }
        int x = (int) pf.getImageableX();
        int y = (int) pf.getImageableY() + fm.getAscent();
        for (int i = first; i < Math.min(first + perPage, lines.size()); i++) {
            g2.drawString(lines.get(i), x, y);
            y += lineHeight;
        }
        return PAGE_EXISTS;
    }

    /**
     * Breaks every paragraph of the text into lines no wider than width, at spaces where it can.
     */
    private List<String> wrap(FontMetrics fm, int width) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\r?\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (fm.stringWidth(next) <= width || line.length() == 0) {
                    line.setLength(0);
                    line.append(next);
                } else {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            out.add(line.toString());
        }
        return out;
    }
}
