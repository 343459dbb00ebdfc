// Stand-in for Fabric Loader (the real loader is not available here): it keeps the game directory,
// reads fabric.mod.json from the class path and creates and calls the mod's entrypoints, main first,
// then client, as Fabric does.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    /**
     * Reads every fabric.mod.json on the class path and creates and calls the entrypoints named
     * under {@code key} ("main" or "client"), in file order; returns the instances created.
     */
    public List<Object> invokeEntrypoints(String key) {
        List<Object> created = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (InputStream in = url.openStream()) {
                    mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(key)) {
                    continue;
                }
                for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                    // Treats the value as a class name with a no-argument constructor, where
                    // Fabric's default adapter also accepts Class::field and Class::method
                    // references.
                    String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                    // The initializer is picked by the instance's type, not by the key, so a class
                    // implementing both only gets onInitialize; Fabric calls the method that
                    // belongs to the key.
                    if (instance instanceof net.fabricmc.api.ModInitializer main) {
                        main.onInitialize();
                    } else if (instance instanceof net.fabricmc.api.ClientModInitializer client) {
                        client.onInitializeClient();
                    }
                    created.add(instance);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create a " + key + " entrypoint", e);
        }
        return created;
    }
}
