// Stand-in for the game's start (the game is not available here): loads the mod from fabric.mod.json
// as Fabric would (main entrypoints, then client), then reads one action a line from standard input
// and prints chat, screens, frames and log lines, until `quit` or the end of input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.oblatro.archetect.schematic.SchematicLoader;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static final String HELP = "verbs: join sp <world> | join mp <host[:port]> | leave | tp x y z | setblock x y z <state> | "
        + "block x y z | give <item> [count] | hold <item> | creative on|off | use x y z | attack x y z | key <name> | /<command> | "
        + "screen | click <label>[#n] | type <n> <text> | mouse x y | drag x y dx dy | scroll x y n | esc | tick [n] | wait | render | quit";

    private Main() {}

    public static void main(String[] args) throws Exception {
        // Log lines go to standard output at info level, whatever Maven's own -q asks of its logger.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.log.archetect", "info");
        // Only a --gameDir given as the first two arguments is read, and every other argument is
        // ignored. Without it the game dir is "run", where the game's own launcher defaults to the
        // current directory.
        Minecraft mc = start(Path.of(args.length >= 2 && args[0].equals("--gameDir") ? args[1] : "run"));
        System.out.println("Game started (game dir " + FabricLoader.getInstance().getGameDir() + "). " + HELP);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("quit")) {
            perform(mc, line);
        }
        System.out.println("> quit");
        mc.stop();
        System.exit(0);
    }

    /** Starts the game with the mod loaded as Fabric loads it: main entrypoints, then client ones. */
    public static Minecraft start(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        Minecraft mc = Minecraft.getInstance();
        FabricLoader.getInstance().invokeEntrypoints("main");
        FabricLoader.getInstance().invokeEntrypoints("client");
        mc.registerCommands();
        return mc;
    }

    /** One console line: echoed, carried out, then one tick passes when it was an action. */
    public static void perform(Minecraft mc, String line) throws Exception {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        try {
            if (run(mc, line)) {
                mc.tick();
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
    }

    /** Carries out one line; true when game time passes after it (one tick). */
    static boolean run(Minecraft mc, String line) throws Exception {
        if (line.startsWith("/")) {
            mc.runCommand(line.substring(1));
            return true;
        }
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split(" ");
        switch (w[0]) {
            case "join" -> {
                // The rest of the line after "sp " or "mp ": a world name may hold spaces.
                if (a[0].equals("sp")) {
                    mc.joinSingleplayer(rest.substring(3));
                } else {
                    mc.joinMultiplayer(rest.substring(3));
                }
                System.out.println("joined " + rest + " at " + mc.player.blockPosition());
            }
            case "leave" -> mc.disconnect();
            case "tp" -> mc.teleport(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "setblock" -> {
                BlockPos pos = pos(a, 0);
                mc.level.setWorldBlock(pos, BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, a[3], false).blockState());
            }
            case "block" -> {
                System.out.println(mc.level.getBlockState(pos(a, 0)));
                return false;
            }
            case "give" -> mc.player.getInventory().add(new ItemStack(item(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 1));
            case "hold" -> hold(mc, item(a[0]));
            case "creative" -> mc.player.setCreative(a[0].equals("on"));
            case "use" -> {
                BlockPos pos = pos(a, 0);
                Direction face = faceToward(mc, pos);
                Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
                System.out.println(mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false)));
            }
            case "attack" -> {
                BlockPos pos = pos(a, 0);
                mc.gameMode.startDestroyBlock(pos, faceToward(mc, pos));
            }
            case "key" -> {
                KeyMapping mapping = KeyMapping.ALL.get(a[0]);
                if (mapping == null) {
                    System.out.println("no key mapping " + a[0]);
                    return false;
                }
                mapping.click();
            }
            case "screen" -> {
                mc.gui.describeScreen().forEach(System.out::println);
                return false;
            }
            case "click" -> {
                int hash = rest.lastIndexOf('#');
                boolean numbered = hash > 0 && rest.substring(hash + 1).matches("[0-9]+");
                System.out.println(mc.gui.clickWidget(numbered ? rest.substring(0, hash) : rest,
                    numbered ? Integer.parseInt(rest.substring(hash + 1)) : 1));
            }
            case "type" -> {
                String[] nt = rest.split(" ", 2);
                System.out.println(mc.gui.typeInto(Integer.parseInt(nt[0]), nt.length > 1 ? nt[1] : ""));
            }
            case "mouse" -> System.out.println(mc.gui.mouseClick(Double.parseDouble(a[0]), Double.parseDouble(a[1])));
            case "drag" -> System.out.println(mc.gui.drag(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                Double.parseDouble(a[2]), Double.parseDouble(a[3])));
            case "scroll" -> System.out.println(mc.gui.scroll(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
            case "esc" -> mc.gui.escape();
            case "tick" -> {
                int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
                for (int i = 0; i < n; i++) {
                    mc.tick();
                }
                return false;
            }
            case "wait" -> {
                waitForBackgroundWork(mc);
                return false;
            }
            case "render" -> {
                mc.renderFrame().forEach(System.out::println);
                return false;
            }
            default -> {
                System.out.println("unknown verb; " + HELP);
                return false;
            }
        }
        return true;
    }

    /** Waits until the mod's background worker is idle, then runs what it queued for the client. */
    public static void waitForBackgroundWork(Minecraft mc) throws Exception {
        for (int round = 0; round < 3; round++) {
            SchematicLoader.runAsync(() -> { }).get(60, TimeUnit.SECONDS);
            mc.runTasks();
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return item;
    }

    /** Selects the hotbar slot holding the item, else puts one in the selected slot. */
    private static void hold(Minecraft mc, Item item) {
        Inventory inventory = mc.player.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            if (inventory.getItem(slot).is(item)) {
                inventory.setSelectedSlot(slot);
                return;
            }
        }
        inventory.setItem(inventory.getSelectedSlot(), new ItemStack(item));
    }

    /** The face of the block at {@code pos} that the player's eyes look at. */
    private static Direction faceToward(Minecraft mc, BlockPos pos) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 center = Vec3.atCenterOf(pos);
        double dx = eye.x - center.x;
        double dy = eye.y - center.y;
        double dz = eye.z - center.z;
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) {
            return dy > 0 ? Direction.UP : Direction.DOWN;
        }
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
