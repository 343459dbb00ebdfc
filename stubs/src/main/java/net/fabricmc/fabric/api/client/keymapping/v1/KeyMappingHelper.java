// Stand-in for Fabric API's KeyMappingHelper (Fabric is not available here): registered mappings go
// to the game's key list.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // A second mapping with the same name replaces the first in this stub, where Fabric
        // refuses it with an exception.
        KeyMapping.ALL.put(mapping.getName(), mapping);
        return mapping;
    }
}
