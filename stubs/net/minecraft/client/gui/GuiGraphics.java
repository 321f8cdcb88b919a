// Stand-in for Minecraft's client drawing: fills and text painted onto a picture (text as one
// 5x7 block per character, since the machine may have no font files), with a pose and nested
// scissors. The text drawn is recorded with its position, so that the console host can print the
// screen and save it as a PNG.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final BufferedImage image;
    private final PoseStack pose = new PoseStack();
    /** Scissor rectangles {x0, y0, x1, y1}, each already cut to the one below it. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();

    private record Text(int x, int y, String text) {
    }

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFF000000);
    }

    public PoseStack pose() {
        return pose;
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] area = {x0, y0, x1, y1};
        int[] outer = scissors.peek();
        if (outer != null) area = new int[] {Math.max(x0, outer[0]), Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])};
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Blends the colour (ARGB) over the rectangle, through the pose, inside the scissor and the picture. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        int left = Math.round(Math.min(pose.x(x0), pose.x(x1))), right = Math.round(Math.max(pose.x(x0), pose.x(x1)));
        int top = Math.round(Math.min(pose.y(y0), pose.y(y1))), bottom = Math.round(Math.max(pose.y(y0), pose.y(y1)));
        int[] area = scissors.peek();
        if (area != null) {
            left = Math.max(left, area[0]);
            top = Math.max(top, area[1]);
            right = Math.min(right, area[2]);
            bottom = Math.min(bottom, area[3]);
        }
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.min(right, image.getWidth());
        bottom = Math.min(bottom, image.getHeight());
        int alpha = color >>> 24;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++) image.setRGB(x, y, blend(color, alpha, image.getRGB(x, y)));
    }

    private static int blend(int color, int alpha, int below) {
        int belowAlpha = below >>> 24;
        int outAlpha = alpha + belowAlpha * (255 - alpha) / 255;
        int result = outAlpha << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int top = color >> shift & 0xFF, bottom = below >> shift & 0xFF;
            int mixed = outAlpha == 0 ? 0 : (top * alpha + bottom * belowAlpha * (255 - alpha) / 255) / outAlpha;
            result |= mixed << shift;
        }
        return result;
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        draw(text.getString(), text.getStyle().isBold(), x, y, color, shadow);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        draw(text.text(), text.bold(), x, y, color, shadow);
    }

    private void draw(String text, boolean bold, int x, int y, int color, boolean shadow) {
        int screenX = Math.round(pose.x(x)), screenY = Math.round(pose.y(y));
        int[] area = scissors.peek();
        boolean shown = screenX >= 0 && screenY >= 0 && screenX < image.getWidth() && screenY < image.getHeight()
                && (area == null || screenX >= area[0] && screenY >= area[1] && screenX < area[2] && screenY < area[3]);
        if (shown && !text.isBlank()) texts.add(new Text(screenX, screenY, text));
        int advance = Font.width("x", bold), left = x;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)), left += advance) {
            if (Character.isWhitespace(text.codePointAt(i))) continue;
            if (shadow) fill(left + 1, y + 1, left + 6, y + 8, color & 0xFF000000 | (color & 0xFCFCFC) >> 2);
            fill(left, y, left + 5, y + 7, color);
        }
    }

    /**
     * The text drawn so far, one row per y from the top: each row's texts from left to right,
     * joined with " | ".
     */
    public List<String> lines() {
        Map<Integer, List<Text>> rows = new TreeMap<>();
        for (Text text : texts) rows.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
        List<String> lines = new ArrayList<>();
        for (List<Text> row : rows.values()) {
            row.sort(Comparator.comparingInt(Text::x));
            lines.add(String.join(" | ", row.stream().map(Text::text).toList()));
        }
        return lines;
    }

    public void save(Path png) {
        try {
            ImageIO.write(image, "png", png.toFile());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
