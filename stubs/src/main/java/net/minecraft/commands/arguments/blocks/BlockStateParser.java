// Stand-in for Minecraft's BlockStateParser (the game is not available here): reads and writes the
// "ns:id[k=v,...]" form of a block state; properties left out keep the block's default values.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}

    public record BlockResult(BlockState blockState) {
    }

    /**
     * allowNbt is never read and no braces are parsed; the game reads block entity data after the
     * properties when it is allowed.
     */
    public static BlockResult parseForBlock(HolderLookup.RegistryLookup<Block> lookup, String input, boolean allowNbt)
            throws CommandSyntaxException {
        int bracket = input.indexOf('[');
        String id = bracket < 0 ? input : input.substring(0, bracket);
        Block block = ((Registry<Block>) lookup).getOptional(Identifier.parse(id))
            .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'", input, 0));
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            if (!input.endsWith("]")) {
                throw new CommandSyntaxException("Expected end of properties", input, input.length());
            }
            String body = input.substring(bracket + 1, input.length() - 1);
            // A property given twice keeps its last value here, where the game rejects it; spaces
            // are not skipped.
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                Property<?> property = block.getStateProperties().stream().filter(p -> p.getName().equals(name)).findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Block " + id + " does not have property '" + name + "'", input, bracket));
                state = withValue(state, property, eq < 0 ? "" : pair.substring(eq + 1), input);
            }
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value, String input)
            throws CommandSyntaxException {
        T parsed = property.getValue(value).orElseThrow(() -> new CommandSyntaxException(
            "Block " + state.getBlock().getId() + " does not accept '" + value + "' for " + property.getName() + " property", input, 0));
        return state.setValue(property, parsed);
    }

    /** The canonical form, properties in name order. */
    public static String serialize(BlockState state) {
        return state.toString();
    }
}
