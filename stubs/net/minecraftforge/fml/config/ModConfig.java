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

    public ModConfig(IConfigSpec<?> spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

}
