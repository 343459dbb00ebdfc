/*
 * Client-side entrypoint that wires the mod's input, rendering, printing, caching and commands
 * into the game. Nine key mappings are built and registered while the class initializes.
 * onInitializeClient then hooks the renderers, printer, chunk cache recorder, chat commands and
 * stick-click selection, and adds an end-of-tick handler that drains queued key presses into
 * screen openings and ghost placement or layer changes. A client-stopping hook closes the cache,
 * loader and printer work before the game exits.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.client.cache.ChunkCacheRecorder;
import com.oblatro.archetect.client.cache.TempSelectionCache;
import com.oblatro.archetect.schematic.SchematicLoader;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;

public class ArchetectClient implements ClientModInitializer {
    /**
     * Every mapping below is registered under this one category, so they are grouped together in
     * the controls screen under the mod's namespace.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Archetect.id("controls"));

    /**
     * Mappings are created and registered in static initializers, so they already exist by the
     * time onInitializeClient polls them.
     */
    private static final KeyMapping OPEN_CONTROLS_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.open_controls",
        InputConstants.Type.KEYBOARD,
        45,
        CATEGORY,
        1
    ));

    /**
     * InputConstants.UNKNOWN's value leaves this action unbound until the player assigns a key.
     */
    private static final KeyMapping OPEN_LOAD_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.open_load",
        InputConstants.Type.KEYBOARD,
        InputConstants.UNKNOWN.getValue(),
        CATEGORY,
        2
    ));

    private static final KeyMapping OPEN_SAVE_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.open_save",
        InputConstants.Type.KEYBOARD,
        46,
        CATEGORY,
        3
    ));

    private static final KeyMapping OPEN_SETTINGS_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.open_settings",
        InputConstants.Type.KEYBOARD,
        InputConstants.UNKNOWN.getValue(),
        CATEGORY,
        4
    ));

    private static final KeyMapping MOVE_HERE_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.move_here",
        InputConstants.Type.KEYBOARD,
        48,
        CATEGORY,
        5
    ));

    private static final KeyMapping TOGGLE_LAYER_MODE_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.toggle_layer_mode",
        InputConstants.Type.KEYBOARD,
        80,
        CATEGORY,
        6
    ));

    private static final KeyMapping LAYER_UP_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.layer_up",
        InputConstants.Type.KEYBOARD,
        82,
        CATEGORY,
        7
    ));

    private static final KeyMapping LAYER_DOWN_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.layer_down",
        InputConstants.Type.KEYBOARD,
        81,
        CATEGORY,
        8
    ));

    private static final KeyMapping TOGGLE_PRINTER_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.archetect.toggle_printer",
        InputConstants.Type.KEYBOARD,
        49,
        CATEGORY,
        9
    ));

    @Override
    public void onInitializeClient() {
        // Shut down background work and flush pending data when the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Runs on the client-stopping event; each call ends or flushes one subsystem's
            // background work, in this order, before the client finishes closing.
            TempSelectionCache.shutdown();
            ChunkCacheRecorder.flushOnStopping(client);
            SchematicLoader.shutdown();
            PrinterEngine.onShutdown();
        });

        SchematicGhostRenderer.register();
        PrinterEngine.register();
        SelectionOutlineRenderer.register();
        ChunkCacheRecorder.register();
        ArchetectCommands.register();
        registerSelectionToolInteraction();

        // Each while loop calls consumeClick until it returns false, so every press queued since
        // the last tick takes effect; two Layer Up presses in one tick move up two layers.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            TempSelectionCache.onClientTick();

            // Standard keybinds
            while (OPEN_CONTROLS_KEY.consumeClick()) {
                client.gui.setScreen(new SchematicControlScreen());
            }
            while (OPEN_LOAD_KEY.consumeClick()) {
                client.gui.setScreen(new LoadSchematicScreen(null));
            }
            while (OPEN_SAVE_KEY.consumeClick()) {
                client.gui.setScreen(new SaveSchematicScreen(null));
            }
            // Moves the ghost's anchor to the player's grounded position.
            while (MOVE_HERE_KEY.consumeClick()) {
                LocalPlayer player = client.player;
                // client.player is null when no world is loaded, so Move Here does nothing on
                // menus.
                if (player != null) {
                    SchematicPlacement.setAnchor(SchematicPlacement.groundedAnchor(player));
                }
            }
            while (TOGGLE_PRINTER_KEY.consumeClick()) {
                // The printer toggle goes through the control screen's confirmation path rather
                // than flipping the printer state directly.
                SchematicControlScreen.togglePrinterWithConfirmation(client, null);
            }
            // Layer mode and layer navigation.
            while (TOGGLE_LAYER_MODE_KEY.consumeClick()) {
                SchematicPlacement.toggleLayerMode();
            }
            while (LAYER_UP_KEY.consumeClick()) {
                // Moving up is given the loaded schematic's height, while moving down takes no
                // bound.
                SchematicPlacement.nextLayer(SchematicGhostRenderer.loadedHeight());
            }
            while (LAYER_DOWN_KEY.consumeClick()) {
                SchematicPlacement.previousLayer();
            }
            while (OPEN_SETTINGS_KEY.consumeClick()) {
                client.gui.setScreen(new SettingsScreen(null));
            }
        });
    }

    /**
     * While the selection is visible and a stick is held in the main hand,
     * left-clicking a real block sets point 1, and right-clicking sets
     * point 2 - instead of their normal in-world behavior (attacking the
     * block, and using/placing against it respectively). Otherwise the
     * clicked block's normal behavior passes through untouched.
     */
    private static void registerSelectionToolInteraction() {
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Fabric fires this callback once per hand and on both logical sides; only the
            // client-side main-hand call is handled, the off-hand call passes through to normal
            // behavior.
            if (!level.isClientSide() || hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (!SchematicSelection.visible() || !player.getItemInHand(hand).is(Items.STICK)) {
                return InteractionResult.PASS;
            }
            // Returning SUCCESS consumes the click, so no block is placed and the stick isn't used
            // against the block.
            SchematicSelection.setPoint2(hitResult.getBlockPos());
            return InteractionResult.SUCCESS;
        });

        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            if (!level.isClientSide() || hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (!SchematicSelection.visible() || !player.getItemInHand(hand).is(Items.STICK)) {
                return InteractionResult.PASS;
            }
            SchematicSelection.setPoint1(pos);
            // FAIL stops further processing without sending the attack to the server, so the block
            // is neither hit nor mined.
            return InteractionResult.FAIL;
        });
    }
}
