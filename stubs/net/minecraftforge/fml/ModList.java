// Stand-in for Forge 1.20.1's net.minecraftforge.fml.ModList (host stand-in: only the members the mod calls).
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(Set.of("ffrpg"));

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host hook: the set of loaded mod ids ("ffrpg" is always loaded). */
    public void hostSetLoaded(Collection<String> modIds) {
        loaded.clear();
        loaded.add("ffrpg");
        loaded.addAll(modIds);
    }
}
