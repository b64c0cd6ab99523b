// Stand-in for Forge 1.20.1's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {
    }
}
