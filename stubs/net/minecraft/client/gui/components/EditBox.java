// Stand-in for Minecraft's client text field: a value kept to a filter and a maximum length, typed
// at its end while it is shown, focused and editable; Backspace (259) deletes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0, textColorUneditable = 0xFF707070;

    public EditBox(Font font, int x, int y, int width, int height, Component label) {
        super(x, y, width, height, label);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /** A value the filter refuses is ignored; a longer one is cut to the maximum length. */
    public void setValue(String value) {
        if (!filter.test(value)) return;
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private boolean typing() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char typed, int modifiers) {
        if (!typing() || Character.isISOControl(typed)) return false;
        String next = value + typed;
        if (next.length() <= maxLength && filter.test(next)) value = next;
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!typing() || key != 259) return false;
        if (!value.isEmpty()) {
            String next = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            if (filter.test(next)) value = next;
        }
        return true;
    }

    /** The box, and as much of the end of the value as fits in it. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        graphics.fill(x, y, x + w, y + h, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
        String shown = value;
        while (!shown.isEmpty() && font.width(Component.literal(shown)) > w - 8) shown = shown.substring(shown.offsetByCodePoints(0, 1));
        graphics.drawString(font, Component.literal(shown), x + 4, y + (h - 8) / 2, editable ? textColor : textColorUneditable, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
