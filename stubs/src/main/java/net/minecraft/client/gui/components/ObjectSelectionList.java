// Stand-in for Minecraft's ObjectSelectionList (the game is not available here): a scrolling column of
// entries. Rows are 220 pixels wide, centred, from 4 pixels below the list's top, one itemHeight each;
// a click goes to the entry under the mouse and selects it when the entry takes it; the wheel scrolls
// half a row a notch. Only rows whose middle is inside the list are drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int ROW_WIDTH = 220;
    private static final int TOP_PADDING = 4;

    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    protected ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.itemHeight = itemHeight;
    }

    /** The entries, in order. */
    public List<E> children() {
        return Collections.unmodifiableList(entries);
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        layoutEntries();
        return entries.size() - 1;
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
        setScrollAmount(0);
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public int getRowWidth() {
        return ROW_WIDTH;
    }

    public int getRowLeft() {
        return getX() + getWidth() / 2 - getRowWidth() / 2 + 2;
    }

    public int getRowTop(int index) {
        return getY() + TOP_PADDING - (int) scrollAmount + index * itemHeight;
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    /** Largest scroll: how far the rows (plus padding) reach below the list. */
    public int maxScrollAmount() {
        return Math.max(0, entries.size() * itemHeight + TOP_PADDING * 2 - getHeight());
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
        layoutEntries();
    }

    /** True when the entry's row middle lies inside the list, so its content shows. */
    public boolean isRowShown(int index) {
        // The game instead draws every row that overlaps the list even partly, clipping it at the
        // list's edges.
        int middle = getRowTop(index) + itemHeight / 2;
        return middle >= getY() && middle < getBottom();
    }

    /** The shown entry whose row holds (mouseX, mouseY), or null. */
    public E getEntryAtPosition(double mouseX, double mouseY) {
        if (mouseX < getRowLeft() || mouseX >= getRowLeft() + getRowWidth() || mouseY < getY() || mouseY >= getBottom()) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (mouseY >= top && mouseY < top + itemHeight) {
                return entries.get(i);
            }
        }
        return null;
    }

    private void layoutEntries() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setBounds(getRowLeft(), getRowTop(i), getRowWidth(), itemHeight);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        layoutEntries();
        E entry = getEntryAtPosition(event.x(), event.y());
        if (entry != null && entry.mouseClicked(event, doubleClick)) {
            setSelected(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only entry content is drawn, where the game's list also draws its background, an outline
        // around the selected row and the scrollbar.
        layoutEntries();
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int i = 0; i < entries.size(); i++) {
            if (isRowShown(i)) {
                E entry = entries.get(i);
                entry.extractContent(graphics, mouseX, mouseY, entry == hovered, partialTick);
            }
        }
    }

    /** One row of the list; the list sets its bounds, which are also its content area. */
    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;
        private int width;
        private int height;

        void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getContentX() {
            return x;
        }

        public int getContentY() {
            return y;
        }

        public int getContentWidth() {
            return width;
        }

        public int getContentHeight() {
            return height;
        }

        public int getContentRight() {
            return x + width;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        /** An entry takes no click unless it says so. */
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        public abstract Component getNarration();
    }
}
