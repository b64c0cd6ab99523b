/*
 * Serves as the mod's entry point. The constructor attaches the registry holders to the mod event
 * bus, registers client and server config specs, and hooks common setup. It registers ServerEvents
 * and DebugCommands on the game event bus, and runs ClientSetup only on the client side. Network
 * registration is left to common setup.
 */
package net.dorvavan.ffrpg;

import net.dorvavan.ffrpg.client.ClientSetup;
import net.dorvavan.ffrpg.common.DebugCommands;
import net.dorvavan.ffrpg.common.FFRPGClientConfig;
import net.dorvavan.ffrpg.common.FFRPGServerConfig;
import net.dorvavan.ffrpg.common.ModCreativeTabs;
import net.dorvavan.ffrpg.common.ModEffects;
import net.dorvavan.ffrpg.common.ModItems;
import net.dorvavan.ffrpg.common.ModParticles;
import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.ServerEvents;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(FantasticRPGSystem.MODID)
public final class FantasticRPGSystem {
    public static final String MODID = "ffrpg";

    public FantasticRPGSystem() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Registry holders are attached to the mod bus here in the constructor, so they are in
        // place before loading fires the registry events.
        ModItems.ITEMS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        ModParticles.PARTICLES.register(modBus);

        // The CLIENT spec is kept per game install, while Forge loads the SERVER spec with each
        // world.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, FFRPGClientConfig.SPEC, "ffrpg-client.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, FFRPGServerConfig.SPEC, "ffrpg-server.toml");

        modBus.addListener(this::commonSetup);
        MinecraftForge.EVENT_BUS.register(ServerEvents.class);
        MinecraftForge.EVENT_BUS.register(DebugCommands.class);

        // The outer supplier is only evaluated on the client, so ClientSetup is never loaded on a
        // dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSetup.init(modBus));
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers NetworkHandler.register to the main thread, because common setup
        // handlers may run in parallel across mods.
        event.enqueueWork(NetworkHandler::register);
    }
}
