// Stand-in for Minecraft's Registry (the game is not available here): ids to values, in
// registration order, with the reverse lookup.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Runnable bootstrap;

    /** {@code bootstrap} fills the registry on first use. */
    public Registry(Runnable bootstrap) {
        this.bootstrap = bootstrap;
    }

    public <V extends T> V register(Identifier id, V value) {
        // Repeated ids replace here; the game throws on duplicates.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Set<Identifier> keySet() {
        bootstrap.run();
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** Null for an unknown id. */
    public T getValue(Identifier id) {
        bootstrap.run();
        // Null here even for blocks and items, whose game registries give air for unknown ids.
        return byId.get(id);
    }

    public Optional<T> getOptional(Identifier id) {
        bootstrap.run();
        return Optional.ofNullable(byId.get(id));
    }

    public Identifier getKey(T value) {
        bootstrap.run();
        return byValue.get(value);
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap.run();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
