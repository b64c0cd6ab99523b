// Stand-in for Forge 1.20.1's net.minecraftforge.fml.config.ModConfig (host stand-in: only the members the mod calls).
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final IConfigSpec<?> spec;
    private final String fileName;
    private final String modId;

    public ModConfig(IConfigSpec<?> spec, String fileName, String modId) {
        this.spec = spec;
        this.fileName = fileName;
        this.modId = modId;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

}
