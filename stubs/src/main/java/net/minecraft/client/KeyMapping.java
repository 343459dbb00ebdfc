// Stand-in for Minecraft's KeyMapping (the game is not available here): a named key with its default
// code and category; a press is counted until consumed.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every registered mapping by name, in registration order. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final Category category;
    private final int order;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category, int order) {
        this.name = name;
        this.type = type;
        this.defaultKey = keyCode;
        this.category = category;
        this.order = order;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    public String getName() {
        return name;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public Category getCategory() {
        return category;
    }

    /** A key press. */
    public void click() {
        clickCount++;
    }

    /** True once for each press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    @Override
    public String toString() {
        return name + " (" + type + " " + defaultKey + ", " + category.id() + ", " + order + ")";
    }
}
