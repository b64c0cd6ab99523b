// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent (host stand-in: only the members the mod calls).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation id;

    private SoundEvent(ResourceLocation id) {
        this.id = id;
    }

    public static SoundEvent m_262824_(ResourceLocation id) {
        return new SoundEvent(id);
    }

    /** The sound id, "ns:path". */
    @Override
    public String toString() {
        return id.toString();
    }
}
