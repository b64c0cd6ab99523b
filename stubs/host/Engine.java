// Console host (stand-in for Forge's mod loader and Minecraft's integrated server and client): boots the mod and runs the verbs.
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.dorvavan.ffrpg.FantasticRPGSystem;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Does Forge's and Minecraft's part for one singleplayer session: load the mod, make the world, log one player in, run verbs. */
public final class Engine {
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("ffrpg-dev".getBytes());
    public static final String PLAYER_NAME = "Dev";

    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = Minecraft.m_91087_();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public ServerPlayer player;
    public int permissionLevel = 4;
    /** Exceptions the mod threw while a verb ran; each is printed as it happens. */
    public final List<Throwable> errors = new ArrayList<>();
    private final Path configDir;

    public Engine(Path configDir) {
        this.configDir = configDir;
    }

    /** Loads the mod as Forge does, creates the levels and logs the player in. */
    public Engine boot() {
        Host.server = server;
        Items.hostRegisterVanilla();
        ModList.get().hostSetLoaded(List.of(FantasticRPGSystem.MODID));
        IEventBus modBus = new EventBus("mod");
        FMLJavaModLoadingContext.hostSetModEventBus(modBus);
        ModLoadingContext.get().hostSetActiveMod(FantasticRPGSystem.MODID);
        new FantasticRPGSystem();
        DeferredRegisterHook.fire();
        modBus.post(new FMLCommonSetupEvent());
        for (SimpleChannel channel : NetworkRegistry.hostChannels()) {
            for (SimpleChannel.HostMessage message : channel.hostMessages()) {
                Host.print("[network] " + channel.hostName() + " id " + message.id() + " " + message.direction() + " " + message.type().getSimpleName());
            }
        }

        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        for (KeyMapping key : keys.hostMappings()) {
            Host.print("[key] " + key.hostName() + " (" + key.hostCategory() + ")");
        }
        RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent();
        modBus.post(particles);
        particles.hostApplyTo(client.hostParticleEngine);
        Host.print("[client] particle providers: " + particles.hostRegistrations().size());
        RegisterShadersEvent shaders = new RegisterShadersEvent(null);
        modBus.post(shaders);
        Host.print("[client] shaders: " + shaders.hostShaders().size());
        EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        modBus.post(layers);
        Host.print("[client] layer definitions: " + layers.hostLayers().size());
        ModLoadingContext.get().hostSaveConfigs(configDir);

        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        server.hostAddLevel(new ServerLevel(server, Level.f_46428_));
        for (ResourceLocation id : declaredDimensions()) {
            server.hostAddLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id)));
        }
        for (ServerLevel level : server.hostLevels()) {
            Host.print("[level] " + level.m_46472_().m_135782_());
        }
        NetworkRegistry.hostConnect();
        login();
        return this;
    }

    /** Logs the player in: the server entity, the client's level and LocalPlayer, then PlayerLoggedInEvent. */
    public void login() {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        player = new ServerPlayer(server, overworld, PLAYER_ID, PLAYER_NAME);
        player.hostSetPos(0.5, 64.0, 0.5);
        ClientLevel clientLevel = new ClientLevel(overworld.m_46472_());
        client.f_91073_ = clientLevel;
        client.f_91074_ = new LocalPlayer(clientLevel, PLAYER_ID, PLAYER_NAME);
        server.hostAddPlayer(player);
        syncClient();
        Host.print("[login] " + PLAYER_NAME);
        run(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)));
    }

    /** The ids of the dimensions the mods' data files declare (data/<ns>/dimension/<path>.json). */
    private static List<ResourceLocation> declaredDimensions() {
        List<ResourceLocation> ids = new ArrayList<>();
        try {
            for (URL url : Collections.list(Engine.class.getClassLoader().getResources("data"))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path data = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(data, 3)) {
                    files.filter(p -> p.getNameCount() == data.getNameCount() + 3
                                    && p.getParent().getFileName().toString().equals("dimension")
                                    && p.toString().endsWith(".json"))
                            .sorted()
                            .forEach(p -> ids.add(new ResourceLocation(data.relativize(p).getName(0).toString(),
                                    p.getFileName().toString().replace(".json", ""))));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the data packs", e);
        }
        return ids;
    }

    /** Runs one line of the console's input. Returns false on quit. */
    public boolean exec(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "" -> { }
            case "quit" -> { return false; }
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "nbt" -> Host.print("[nbt] " + player.getPersistentData().m_128469_(PlayerClassData.ROOT));
            default -> Host.print("[host] unknown verb: " + a[0]);
        }
        return true;
    }

    /** Advances the server, then the client, n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            List<ServerPlayer> players = new ArrayList<>(server.m_6846_().m_11314_());
            run(() -> {
                for (ServerPlayer p : players) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                }
                server.hostTick();
                for (ServerPlayer p : players) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
                }
            });
            syncClient();
            run(() -> {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                client.f_91073_.hostTick();
                client.hostParticleEngine.hostTick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            });
        }
    }

    /** The client's LocalPlayer follows the server player, as the vanilla sync packets keep it. */
    public void syncClient() {
        LocalPlayer local = client.f_91074_;
        local.hostSetPos(player.m_20185_(), player.m_20186_(), player.m_20189_());
        local.m_146922_(player.m_146908_());
        local.m_146926_(player.m_146909_());
        local.m_21153_(player.m_21223_());
    }

    /** Runs mod code; an exception is printed and kept, and the session goes on. */
    public void run(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            errors.add(e);
            Host.print("[error] " + e);
            e.printStackTrace();
        }
    }

    /** Fires the registry events Forge posts after constructing the mods. */
    private static final class DeferredRegisterHook {
        static void fire() {
            net.minecraftforge.registries.DeferredRegister.hostFireRegistrations();
        }
    }
}
