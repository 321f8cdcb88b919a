/*
 * Static drawing helpers for a themed GUI: a colour palette, a bordered frame, a paper panel, a
 * seal emblem and a text-fitting helper. Each drawing method layers plain rectangles with
 * successive GuiGraphics.fill calls, so later fills paint over earlier ones and the order of calls
 * decides what stays visible. The class holds no state, and its methods can be called in any
 * order.
 */
package pt.landavex.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class TitleTheme {
  public static final int INK = 0xFF3C3025;
  public static final int MUTED = 0xFF7D6D50;
  public static final int GOLD = 0xFFD6B576;
  public static final int GREEN = 0xFF233C32;
  public static final int LIGHT_GREEN = 0xFF3E5B45;
  public static final int PAPER = 0xFFEADAB5;
  public static final int LIGHT = 0xFFF7EDCF;
  public static final int RED = 0xFF954B3D;
  public static final int LABEL = 0xFFCEC8A5;
  public static final int WARNING = 0xFFF0A18B;

  private TitleTheme() {}

  /**
   * Draws a shadow offset by (4,5), then four nested rectangles inset by 0, 1, 2 and 4 pixels to
   * form the border bands, then faint vertical lines every 13 pixels starting at x+11 (for w=100
   * they fall at i=11, 24, …, 89, because i must stay below 92). Last come four corner marks
   * placed 7 pixels in from each edge, each with dx/dy pointing into the frame.
   */
  public static void frame(GuiGraphics g, int x, int y, int w, int h) {
    g.fill(x + 4, y + 5, x + w + 4, y + h + 5, 0x66000000);
    g.fill(x, y, x + w, y + h, 0xFF17251E);
    g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF8E7345);
    g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF263F34);
    g.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF1D322A);
    for (int i = 11; i < w - 8; i += 13) g.fill(x + i, y + 5, x + i + 1, y + h - 5, 0x102B563D);
    corner(g, x + 7, y + 7, 1, 1);
    corner(g, x + w - 8, y + 7, -1, 1);
    corner(g, x + 7, y + h - 8, 1, -1);
    corner(g, x + w - 8, y + h - 8, -1, -1);
  }

  /**
   * Draws two 9-pixel gold arms from (x,y), one along dx and one along dy, and then a 2x2 stud
   * three steps along the diagonal, so the sign of dx/dy decides which corner this shape fits.
   */
  private static void corner(GuiGraphics g, int x, int y, int dx, int dy) {
    for (int i = 0; i < 9; i++) {
      int xx = x + dx * i, yy = y + dy * i;
      g.fill(xx, y, xx + 1, y + 1, GOLD);
      g.fill(x, yy, x + 1, yy + 1, GOLD);
    }
    g.fill(x + dx * 3, y + dy * 3, x + dx * 3 + 2, y + dy * 3 + 2, 0xFFAD8D50);
  }

  public static void paper(GuiGraphics g, int x, int y, int w, int h) {
    g.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x33000000);
    g.fill(x, y, x + w, y + h, 0xFFAA8B55);
    g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PAPER);
    g.fill(x + 2, y + 2, x + w - 2, y + 3, LIGHT);
    g.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, 0xFFC9B384);
    // Adds one speck for every 12 pixels of width and scatters them by stepping 43 and 29 pixels
    // modulo the inner size. Math.max(1, …) keeps the modulo from dividing by zero or by a
    // negative number on panels 12 pixels high or less. For example, with w=24 and h=30 the second
    // speck lands at (x+6, y+17).
    for (int i = 0; i < w / 12; i++) {
      int px = x + 5 + (i * 43) % Math.max(1, w - 10);
      int py = y + 6 + (i * 29) % Math.max(1, h - 12);
      g.fill(px, py, px + 2, py + 1, 0x10745A35);
    }
  }

  /**
   * Coordinates below are relative to the centre (cx,cy) and multiplied by scale, because of the
   * translate and scale calls. popPose restores the pose so later drawing is unaffected, and wax
   * selects which of two shade/highlight pairs is used.
   */
  public static void seal(GuiGraphics g, int cx, int cy, int scale, boolean wax) {
    int shade = wax ? 0xFF743E32 : 0xFF51674A;
    int light = wax ? 0xFFA75B45 : 0xFF82915A;
    g.pose().pushPose();
    g.pose().translate(cx, cy, 0);
    g.pose().scale(scale, scale, 1);
    g.fill(-7, 6, -2, 17, 0xFFB69653);
    g.fill(2, 6, 7, 17, 0xFFB69653);
    g.fill(-7, 14, -5, 18, 0xFF1D322A);
    g.fill(5, 14, 7, 18, 0xFF1D322A);
    g.fill(-9, -6, 9, 7, shade);
    g.fill(-6, -9, 6, 10, shade);
    g.fill(-11, -3, 11, 4, shade);
    g.fill(-7, -6, 7, 6, light);
    g.fill(-5, -8, 5, 8, light);
    g.fill(-6, -4, -3, 1, GOLD);
    g.fill(-1, -6, 2, 1, GOLD);
    g.fill(4, -4, 7, 1, GOLD);
    g.fill(-5, 0, 6, 4, GOLD);
    g.fill(-4, 5, 5, 6, 0xFF705D37);
    g.fill(-4, 1, 5, 2, 0xFFF5DFA0);
    g.pose().popPose();
  }

  /**
   * Returns the text unchanged apart from bold when it fits. Otherwise it grows a prefix one code
   * point at a time, so surrogate pairs stay whole, measures prefix+"…" at each step and stops
   * before the first step that overflows. The shortened result is a plain literal carrying only
   * the bold style, and it is "…" alone when even one character does not fit.
   */
  public static Component fit(Font font, Component text, int width, boolean bold) {
    Component styled = text.copy().withStyle(s -> s.withBold(bold));
    if (font.width(styled) <= width) return styled;
    String source = text.getString(), result = "";
    for (int i = 0; i < source.length(); ) {
      int cp = source.codePointAt(i);
      String next = result + new String(Character.toChars(cp));
      if (font.width(Component.literal(next + "…").withStyle(s -> s.withBold(bold))) > width) break;
      result = next;
      i += Character.charCount(cp);
    }
    return Component.literal(result + "…").withStyle(s -> s.withBold(bold));
  }
}
