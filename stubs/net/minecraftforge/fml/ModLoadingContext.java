// Stand-in for Forge 1.20.1's net.minecraftforge.fml.ModLoadingContext (host stand-in: only the members the mod calls).
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        for (ModConfig c : configs) {
            if (c.getFileName().equals(fileName)) {
                throw new IllegalStateException("Config file " + fileName + " registered twice");
            }
        }
        configs.add(new ModConfig(spec, fileName));
    }

    /** Host hook: the registered configs, in registration order. */
    public List<ModConfig> hostConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /** Host hook: load (if present) and write every registered config into dir, printing "[config] wrote <file>". */
    public void hostSaveConfigs(Path dir) {
        for (ModConfig c : configs) {
            c.getSpec().hostLoad(dir.resolve(c.getFileName()));
        }
    }
}
