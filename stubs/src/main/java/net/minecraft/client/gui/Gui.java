// Stand-in for Minecraft's Gui (the game is not available here): the open screen and the chat. Chat
// lines are printed on the console as they arrive. The console's screen verbs (describe, click, type,
// mouse, drag, scroll, Esc) act on the open screen through the methods at the end.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.Component;

public class Gui {
    /** The GUI size screens are laid out for. */
    public static final int WIDTH = 427;
    /**
     * Fixed, like WIDTH: the game lays screens out at the window's scaled width and height, which
     * change with the window and the GUI scale.
     */
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;
    private final ChatListener chatListener = new ChatListener(this);
    private final List<String> chat = new ArrayList<>();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (null opens none) and lays the new one out. */
    public void setScreen(Screen next) {
        // Only removed and init run here, where the game's Minecraft.setScreen also grabs or frees
        // the mouse and opens the title screen when null is set with no world loaded.
        Screen previous = screen;
        screen = next;
        if (previous != null && previous != next) {
            previous.removed();
        }
        if (next != null) {
            next.init(minecraft, WIDTH, HEIGHT);
        }
    }

    public ChatListener chatListener() {
        return chatListener;
    }

    public void addChat(Component message) {
        // Every line is kept with no limit, unlike the game's chat, which drops the oldest once it
        // holds 100 messages.
        chat.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }

    public List<String> chatLines() {
        return chat;
    }

    /**
     * The open screen as lines: its title; each widget (kind, label, "#n" where a button label
     * repeats, edit box number and value, cycle button value, active flag, bounds); each list's
     * entries; then the text the screen draws, with positions.
     */
    public List<String> describeScreen() {
        if (screen == null) {
            return List.of("No screen is open.");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Screen \"" + screen.getTitle().getString() + "\"");
        Map<String, Integer> buttonLabels = new HashMap<>();
        for (AbstractWidget widget : screen.children()) {
            if (isButton(widget)) {
                buttonLabels.merge(widget.getMessage().getString(), 1, Integer::sum);
            }
        }
        Map<String, Integer> seen = new HashMap<>();
        int editBoxes = 0;
        for (AbstractWidget widget : screen.children()) {
            String label = widget.getMessage().getString();
            StringBuilder line = new StringBuilder("  ").append(kindOf(widget));
            if (widget instanceof EditBox) {
                line.append(' ').append(++editBoxes);
            }
            if (!(widget instanceof ObjectSelectionList<?>)) {
                line.append(" \"").append(label).append('"');
            }
            if (isButton(widget)) {
                int n = seen.merge(label, 1, Integer::sum);
                if (buttonLabels.get(label) > 1) {
                    line.append('#').append(n);
                }
            }
            if (widget instanceof EditBox box) {
                line.append(" value \"").append(box.getValue()).append('"');
                if (box.getValue().isEmpty() && box.getHint() != null) {
                    line.append(" hint \"").append(box.getHint().getString()).append('"');
                }
            }
            if (widget instanceof CycleButton<?> cycle) {
                line.append(" value ").append(cycle.getValue());
            }
            if (isButton(widget) || widget instanceof EditBox) {
                line.append(widget.active ? " active" : " inactive");
            }
            if (!widget.visible) {
                line.append(" hidden");
            }
            line.append(' ').append(bounds(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
            if (widget instanceof ObjectSelectionList<?> list) {
                describeList(list, line, lines);
            } else {
                lines.add(line.toString());
            }
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, -1, -1, 0);
        lines.add("Drawn text:");
        for (GuiGraphicsExtractor.DrawnText text : graphics.texts()) {
            lines.add("  " + text.x() + "," + text.y() + " \"" + text.text() + "\"");
        }
        return lines;
    }

    private static <E extends ObjectSelectionList.Entry<E>> void describeList(ObjectSelectionList<E> list,
                                                                              StringBuilder line, List<String> lines) {
        List<E> entries = list.children();
        line.append(' ').append(entries.size()).append(" entries, scrolled ")
                .append((int) list.getScrollAmount()).append(" of ").append(list.maxScrollAmount());
        lines.add(line.toString());
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            lines.add("    entry " + (i + 1) + " \"" + entry.getNarration().getString() + "\" "
                    + bounds(entry.getContentX(), entry.getContentY(), entry.getContentWidth(), entry.getContentHeight())
                    + (entry == list.getSelected() ? " selected" : "")
                    + (list.isRowShown(i) ? "" : " (scrolled out)"));
        }
    }

    /**
     * Presses the n-th (1-based) button or cycle button, active or not, whose label is {@code label}
     * (a cycle button also answers to the name before its value). An inactive one is not pressed.
     */
    public String clickWidget(String label, int occurrence) {
        Screen before = screen;
        if (before == null) {
            return "No screen is open.";
        }
        int found = 0;
        for (AbstractWidget widget : before.children()) {
            boolean matches = widget.getMessage().getString().equals(label)
                    || widget instanceof CycleButton<?> cycle && cycle.getName().getString().equals(label);
            if (!isButton(widget) || !matches || ++found != occurrence) {
                continue;
            }
            String shown = widget.getMessage().getString();
            if (!widget.active) {
                return "Button \"" + shown + "\" is inactive: not pressed.";
            }
            ((AbstractButton) widget).onPress();
            if (widget instanceof CycleButton<?>) {
                return "Pressed \"" + shown + "\": now \"" + widget.getMessage().getString() + "\"." + screenChange(before);
            }
            return "Pressed \"" + shown + "\"." + screenChange(before);
        }
        return "No button \"" + label + "\"" + (occurrence > 1 ? " #" + occurrence : "") + " on this screen ("
                + found + " with that label).";
    }

    /** Sets the n-th (1-based, in add order) edit box's value through setValue, so its responder runs. */
    public String typeInto(int n, String text) {
        Screen before = screen;
        if (before == null) {
            return "No screen is open.";
        }
        List<EditBox> boxes = new ArrayList<>();
        for (AbstractWidget widget : before.children()) {
            if (widget instanceof EditBox box) {
                boxes.add(box);
            }
        }
        if (n < 1 || n > boxes.size()) {
            return "No edit box " + n + " on this screen (" + boxes.size() + " edit boxes).";
        }
        EditBox box = boxes.get(n - 1);
        // The whole text arrives in one setValue, so the responder runs once, whereas typing in
        // the game inserts character by character and runs it after each one.
        box.setValue(text);
        return "Edit box " + n + " (\"" + box.getMessage().getString() + "\") now holds \"" + box.getValue() + "\"."
                + screenChange(before);
    }

    /** A left click at (x, y) on the open screen, then the release, as the game sends them. */
    public String mouseClick(double x, double y) {
        Screen before = screen;
        if (before == null) {
            return "No screen is open.";
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        boolean taken = before.mouseClicked(event, false);
        if (screen != null) {
            screen.mouseReleased(event);
        }
        return "Click at " + x + "," + y + (taken ? " was taken." : " was not taken.") + screenChange(before);
    }

    /** A left drag from (x, y) by (dx, dy): the press, one move, then the release, as the game sends them. */
    public String drag(double x, double y, double dx, double dy) {
        Screen before = screen;
        if (before == null) {
            return "No screen is open.";
        }
        before.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        MouseButtonEvent end = new MouseButtonEvent(x + dx, y + dy, 0);
        // One move carries the whole offset, whereas the game sends a drag event for every mouse
        // move between the press and the release.
        boolean taken = before.mouseDragged(end, dx, dy);
        before.mouseReleased(end);
        return "Drag from " + x + "," + y + " by " + dx + "," + dy + (taken ? " was taken." : " was not taken.") + screenChange(before);
    }

    /** Scrolls the wheel {@code amount} notches (positive is up) at (x, y) on the open screen. */
    public String scroll(double x, double y, double amount) {
        Screen before = screen;
        if (before == null) {
            return "No screen is open.";
        }
        // The amount goes in as given, where the game first scales the wheel offset by the scroll
        // sensitivity option.
        boolean taken = before.mouseScrolled(x, y, 0, amount);
        return "Scroll of " + amount + " at " + x + "," + y + (taken ? " was taken." : " was not taken.") + screenChange(before);
    }

    /** What the Esc key does: the open screen's onClose. */
    public String escape() {
        Screen before = screen;
        if (before == null) {
            return "No screen is open.";
        }
        // onClose runs unconditionally, where the game first asks the screen's shouldCloseOnEsc
        // and does nothing when it says no.
        before.onClose();
        String change = screenChange(before);
        return "Esc on \"" + before.getTitle().getString() + "\"." + (change.isEmpty() ? " The screen stays open." : change);
    }

    private String screenChange(Screen before) {
        if (screen == before) {
            return "";
        }
        return screen == null ? " The screen closed." : " Screen now \"" + screen.getTitle().getString() + "\".";
    }

    private static boolean isButton(AbstractWidget widget) {
        return widget instanceof AbstractButton;
    }

    /** The stand-in widget class a widget is (a screen's own list class shows as ObjectSelectionList). */
    private static String kindOf(AbstractWidget widget) {
        Class<?> kind = widget.getClass();
        while (!kind.getPackageName().equals(AbstractWidget.class.getPackageName())) {
            kind = kind.getSuperclass();
        }
        return kind.getSimpleName();
    }

    private static String bounds(int x, int y, int width, int height) {
        return "[" + x + "," + y + " " + width + "x" + height + "]";
    }
}
