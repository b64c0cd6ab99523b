// Stand-in for Forge 1.20.1's net.minecraftforge.fml.config.IConfigSpec (host stand-in: only the members the mod calls).
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Host hook: bind to a file, read it if present, and write it back. */
    void hostLoad(java.nio.file.Path file);
}
