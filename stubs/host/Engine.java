// Console host (stand-in for Forge's mod loader and Minecraft's integrated server and client): boots the mod and runs the verbs.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.dorvavan.ffrpg.FantasticRPGSystem;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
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
import net.minecraftforge.registries.ForgeRegistries;

/** Does Forge's and Minecraft's part for one singleplayer session: load the mod, make the world, log one player in, run verbs. */
public final class Engine {
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("ffrpg-dev".getBytes());
    public static final String PLAYER_NAME = "Dev";

    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = Minecraft.m_91087_();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public ServerPlayer player;
    public int permissionLevel = 4;
    private int mouseX;
    private int mouseY;
    /** Exceptions the mod threw while a verb ran; each is printed as it happens. */
    public final List<Throwable> errors = new ArrayList<>();
    private final Path configDir;
    /** Load the companion mods the code names (stubs/companions.txt, the doomedmatu stand-in); off with --no-companions. */
    public boolean companions = true;

    public Engine(Path configDir) {
        this.configDir = configDir;
    }

    /** Loads the mod as Forge does, creates the levels and logs the player in. */
    public Engine boot() {
        Host.server = server;
        Items.hostRegisterVanilla();
        ModList.get().hostSetLoaded(companions ? Companions.load() : List.of(FantasticRPGSystem.MODID));
        IEventBus modBus = new EventBus("mod");
        FMLJavaModLoadingContext.hostSetModEventBus(modBus);
        new FantasticRPGSystem();
        net.minecraftforge.registries.DeferredRegister.hostFireRegistrations();
        // After common setup Forge on a client also posts FMLClientSetupEvent,
        // InterModEnqueueEvent, InterModProcessEvent and FMLLoadCompleteEvent; this method posts
        // none.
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
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        overworld.hostSetFloor(64);
        server.hostAddLevel(overworld);
        for (ResourceLocation id : declaredDimensions()) {
            server.hostAddLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id)));
        }
        for (ServerLevel level : server.hostLevels()) {
            Host.print("[level] " + level.m_46472_().m_135782_());
        }
        NetworkRegistry.hostConnect();
        client.hostRespawn = this::respawn;
        login(null);
        return this;
    }

    /** Logs the player in (with the data saved at logout, if any): the server entity, the client's level and LocalPlayer, then PlayerLoggedInEvent. */
    public void login(ServerPlayer saved) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        ServerLevel level = saved == null ? overworld : (ServerLevel) saved.m_9236_();
        client.f_91073_ = new ClientLevel(level.m_46472_());
        if (saved == null) {
            // A first login always puts the player at 0.5, 64, 0.5 in the overworld, where vanilla
            // uses the world spawn point.
            enter(level, 0.5, 64.0, 0.5, null);
        } else {
            // Only the level, position and persistent data carry over to the new entity; vanilla's
            // saved player data also brings back inventory, health and experience.
            enter(level, saved.m_20185_(), saved.m_20186_(), saved.m_20189_(), saved.getPersistentData());
        }
        syncClient();
        Host.print("[login] " + PLAYER_NAME);
        run(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)));
    }

    /** A new player entity at the position (with its saved data, if any), its LocalPlayer in the client's level, joined to the server. */
    private void enter(ServerLevel level, double x, double y, double z, net.minecraft.nbt.CompoundTag saved) {
        player = new ServerPlayer(server, level, PLAYER_ID, PLAYER_NAME);
        player.hostSetPos(x, y, z);
        if (saved != null) {
            player.hostLoadPersistentData(saved);
        }
        client.f_91074_ = new LocalPlayer(client.f_91073_, PLAYER_ID, PLAYER_NAME);
        client.f_91074_.hostSetId(player.m_19879_());
        server.hostAddPlayer(player);
    }

    /** The ids of the dimensions the mods' data files declare (data/<ns>/dimension/<path>.json). */
    private static List<ResourceLocation> declaredDimensions() {
        List<ResourceLocation> ids = new ArrayList<>();
        try {
            for (URL url : Collections.list(Engine.class.getClassLoader().getResources("data"))) {
                // Only file: URLs are scanned, so a data folder inside a jar is skipped, unlike
                // Forge, which reads the data packs in mod jars.
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path data = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(data, 3)) {
                    // The depth check keeps only data/<ns>/dimension/<name>.json, giving ns:name;
                    // a file such as data/x/dimension/a/b.json is skipped, though vanilla would
                    // load it as x:a/b.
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
        try {
            return verb(line.trim(), a);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            Host.print("[host] bad input: " + line.trim() + " (" + e.getMessage() + ")");
        }
        return true;
    }

    private boolean verb(String line, String[] a) {
        switch (a[0]) {
            case "" -> { }
            case "quit" -> { return false; }
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "nbt" -> Host.print("[nbt] " + player.getPersistentData().m_128469_(PlayerClassData.ROOT));
            case "op" -> {
                permissionLevel = Integer.parseInt(a[1]);
                Host.print("[host] permission level " + permissionLevel);
            }
            case "give" -> give(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "hold" -> {
                InteractionHand hand = a.length > 2 && a[2].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                player.m_21008_(hand, new ItemStack(item(a[1])));
                Host.print("[host] holding " + a[1] + " in " + hand);
            }
            case "use" -> use(a.length > 1 && a[1].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            case "spawn" -> spawn(a);
            case "attack" -> {
                Entity target = entity(a[1]);
                // The damage is the given amount or 6, not vanilla's attack figure from the
                // weapon's attributes, the cooldown, crits and enchantments.
                run(() -> hit(target, player.m_9236_().hostDamageSources().hostSource("player_attack", player, player),
                        a.length > 2 ? Float.parseFloat(a[2]) : 6.0F));
                // a held weapon wears by one on each hit
                ItemStack weapon = player.m_21120_(InteractionHand.MAIN_HAND);
                // Any damageable main-hand item wears here, even when the hit did no damage, and
                // the item's own hurtEnemy is not called; in vanilla that call decides, so a tool
                // such as an axe loses two.
                if (weapon.m_41763_()) {
                    weapon.m_41721_(weapon.m_41773_() + 1);
                }
            }
            case "inv" -> inventory();
            case "entity" -> {
                Entity e = entity(a[1]);
                Host.print("[host] " + e + " at " + Level.hostXyz(e.m_20185_(), e.m_20186_(), e.m_20189_()));
            }
            case "shoot" -> {
                if (a[1].contains(":")) {
                    fire(a[1]);
                } else {
                    shoot(entity(a[1]), a.length > 2 ? Float.parseFloat(a[2]) : 6.0F);
                }
            }
            case "hurt" -> hurt(a);
            case "heal" -> run(() -> player.m_5634_(Float.parseFloat(a[1])));
            case "xp" -> {
                player.m_6756_(Integer.parseInt(a[1]));
                Host.print("[host] experience level " + player.f_36078_ + " progress " + player.f_36080_ + " total " + player.f_36079_);
            }
            case "move" -> player.hostSetPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "look" -> {
                player.m_146922_(Float.parseFloat(a[1]));
                player.m_146926_(Float.parseFloat(a[2]));
            }
            case "crouch" -> player.hostSetCrouching(a[1].equals("on"));
            case "block" -> player.hostSetBlocking(a[1].equals("on"));
            case "sprint" -> player.hostSetSprinting(a[1].equals("on"));
            case "jump" -> player.m_20256_(player.m_20184_().m_82520_(0.0, 0.42, 0.0));
            case "craft" -> craft(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "dim" -> changeDimension(a[1]);
            case "relog" -> relog();
            case "die" -> die();
            case "key" -> key(a);
            case "screen" -> draw("screen", g -> client.f_91080_.m_88315_(g, mouseX, mouseY, 0.0F));
            case "click" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                // The click goes straight to the screen, without the
                // ScreenEvent.MouseButtonPressed Pre and Post events Forge posts around it.
                run(() -> Host.print("[click] " + (client.f_91080_ != null && client.f_91080_.m_6375_(mouseX, mouseY, 0))));
            }
            case "scroll" -> scroll(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Double.parseDouble(a[3]));
            case "esc" -> run(() -> Host.print("[esc] " + (client.hostPressEsc() || closeMenu())));
            case "config" -> config(a[1], a[2], a[3]);
            case "particles" -> client.hostParticleEngine.hostLiveReport().forEach(Host::print);
            case "hud" -> {
                run(this::renderWorld);
                draw("hud", this::renderHud);
            }
            default -> {
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else {
                    Host.print("[host] unknown verb: " + a[0]);
                }
            }
        }
        syncClient();
        return true;
    }

    /**
     * Presses a key mapping (open_menu, use_ultimate, corebound_interface): it goes down, the key event
     * fires, it stays held for the given ticks (default 1), then it is released and one more tick runs.
     * "down" and "up" in place of the ticks hold it until the next key verb, for a hold with scrolling.
     */
    private void key(String[] a) {
        KeyMapping key = KeyMapping.hostByName("key.ffrpg." + a[1]);
        if (key == null) {
            throw new IllegalArgumentException("unknown key " + a[1]);
        }
        String mode = a.length > 2 ? a[2] : "1";
        if (!mode.equals("up")) {
            key.hostSetDown(true);
            key.hostClick();
            run(() -> MinecraftForge.EVENT_BUS.post(new InputEvent.Key()));
            if (mode.equals("down")) {
                tick(1);
                return;
            }
            tick(Integer.parseInt(mode));
        }
        key.hostSetDown(false);
        run(() -> MinecraftForge.EVENT_BUS.post(new InputEvent.Key()));
        tick(1);
    }

    /**
     * Edits one value of a mod's config file (e.g. `config ffrpg-client.toml visuals.cinematicVfx false`), then
     * reloads the file as Forge's config watcher does on a change.
     */
    private void config(String fileName, String key, String value) {
        for (net.minecraftforge.fml.config.ModConfig c : ModLoadingContext.get().hostConfigs()) {
            if (!c.getFileName().equals(fileName)) {
                continue;
            }
            Path file = ((net.minecraftforge.common.ForgeConfigSpec) c.getSpec()).hostFile();
            try {
                com.electronwill.nightconfig.core.CommentedConfig toml = new com.electronwill.nightconfig.toml.TomlParser().parse(Files.newBufferedReader(file));
                Object parsed = value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
                        : value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value;
                toml.set(key, parsed);
                try (java.io.Writer w = Files.newBufferedWriter(file)) {
                    new com.electronwill.nightconfig.toml.TomlWriter().write(toml, w);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            run(() -> c.getSpec().hostLoad(file));
            return;
        }
        throw new IllegalArgumentException("no config " + fileName);
    }

    /** The wheel goes to the open screen, or else to the game (Forge's MouseScrollingEvent). */
    private void scroll(int x, int y, double delta) {
        mouseX = x;
        mouseY = y;
        if (client.f_91080_ != null) {
            // Forge wraps the screen's scroll in ScreenEvent.MouseScrolled Pre and Post events;
            // neither is posted here.
            run(() -> Host.print("[scroll] " + client.f_91080_.m_6050_(x, y, delta)));
        } else {
            // When no handler takes the wheel, the hotbar slot stays as it was, unlike vanilla,
            // which moves the selection.
            run(() -> Host.print("[scroll] " + (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta)) ? "taken" : "not taken")));
        }
    }

    /**
     * The world part of a frame, as Forge posts it before the HUD: the camera angles and FOV events,
     * each level stage, and the local player's render event when the camera is not first person.
     * Prints what the mod changed and the vertices drawn per shader.
     */
    private void renderWorld() {
        LocalPlayer local = client.f_91074_;
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(local.m_146908_(), local.m_146909_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        if (angles.getYaw() != local.m_146908_() || angles.getPitch() != local.m_146909_() || angles.getRoll() != 0.0F) {
            Host.print(String.format(java.util.Locale.ROOT, "[camera] yaw %.2f pitch %.2f roll %.2f", angles.getYaw(), angles.getPitch(), angles.getRoll()));
        }
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(70.0D);
        MinecraftForge.EVENT_BUS.post(fov);
        if (fov.getFOV() != 70.0D) {
            Host.print(String.format(java.util.Locale.ROOT, "[fov] 70.00 -> %.2f", fov.getFOV()));
        }
        Camera camera = new Camera();
        camera.hostSetup(new net.minecraft.world.phys.Vec3(local.m_20185_(), local.m_20188_(), local.m_20189_()), angles.getYaw(), angles.getPitch());
        BufferUploader.hostTakeDrawn();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera, 0.0F));
        }
        // Forge also posts RenderPlayerEvent.Post after drawing the player; only Pre is posted
        // here.
        if (client.f_91066_.m_92176_() != CameraType.FIRST_PERSON && MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(local))) {
            Host.print("[render] player hidden");
        }
        java.util.Map<String, Integer> drawn = BufferUploader.hostTakeDrawn();
        if (!drawn.isEmpty()) {
            Host.print("[world] drawn " + drawn);
        }
    }

    /** The HUD as Forge draws it: each vanilla overlay (unless a handler cancels it), then RenderGuiEvent.Post. */
    private void renderHud(GuiGraphics graphics) {
        // Only vanilla overlays are walked, so one registered through RegisterGuiOverlaysEvent is
        // not drawn, and Forge's RenderGuiEvent.Pre and each overlay's Post event are not posted.
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(overlay.type()))) {
                Host.print("[hud] hidden " + overlay.id());
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    /** Draws once and prints what was drawn: each string with its window position, then the fill and blit counts. */
    private void draw(String what, Consumer<GuiGraphics> render) {
        if (what.equals("screen") && client.f_91080_ == null) {
            Host.print("[screen] none open");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        run(() -> render.accept(graphics));
        for (String text : graphics.hostDrawn()) {
            Host.print("[" + what + "] " + text);
        }
        Host.print("[" + what + "] drawn " + new TreeMap<>(graphics.hostCounts()));
    }

    /** Runs a command as the player, with the player's permission level; brigadier's refusals are printed. */
    public void command(String command) {
        run(() -> {
            try {
                // Forge posts a CommandEvent, which can cancel the command, before running it;
                // none is posted here.
                commands.execute(command, new CommandSourceStack(player, permissionLevel));
            } catch (CommandSyntaxException e) {
                Host.print("[command-error] " + e.getMessage());
            }
        });
    }

    private static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(id(id));
        if (item == null || item == Items.f_41852_) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return item;
    }

    private static ResourceLocation id(String id) {
        return new ResourceLocation(id);
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id);
        for (ServerLevel level : server.hostLevels()) {
            for (Entity e : level.hostEntities()) {
                if (e.m_19879_() == n) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    private void give(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
        Host.print("[host] gave " + count + " " + ForgeRegistries.ITEMS.getKey(item));
    }

    /** Uses the held item as Minecraft does: on the client first, then on the server. */
    private void use(InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        LocalPlayer local = client.f_91074_;
        local.m_21008_(hand, held.m_41777_());
        run(() -> Host.print("[use] client " + held.m_41720_().m_7203_(client.f_91073_, local, hand).hostResult()));
        // The stack the use returns is not put back in the hand, unlike vanilla, which swaps it in
        // when it differs (an emptied bucket, for example).
        run(() -> Host.print("[use] server " + held.m_41720_().m_7203_(player.m_9236_(), player, hand).hostResult()));
    }

    /** Esc with no screen to close shuts the player's open menu (the chest view), as the client's close packet does. */
    private boolean closeMenu() {
        boolean open = player.f_36096_ != player.f_36095_;
        // Vanilla closing calls the menu's removed, which hands back items left in a crafting
        // grid, and Forge posts PlayerContainerEvent.Close; here only the field is reset.
        player.f_36096_ = player.f_36095_;
        return open;
    }

    /** Prints each stack the player carries (main hand, off hand, armour, inventory) and the open menu's slots. */
    private void inventory() {
        Host.print("[inv] main hand " + stack(player.m_21120_(InteractionHand.MAIN_HAND)) + ", off hand " + stack(player.m_21120_(InteractionHand.OFF_HAND)));
        List<ItemStack> armor = player.m_150109_().f_35975_;
        for (int i = 0; i < armor.size(); i++) {
            if (!armor.get(i).m_41619_()) {
                Host.print("[inv] armor " + i + ": " + stack(armor.get(i)));
            }
        }
        List<ItemStack> items = player.m_150109_().f_35974_;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).m_41619_()) {
                Host.print("[inv] slot " + i + ": " + stack(items.get(i)));
            }
        }
        if (player.f_36096_ instanceof net.minecraft.world.inventory.ChestMenu chest) {
            net.minecraft.world.Container c = chest.hostContainer();
            for (int i = 0; i < c.m_6643_(); i++) {
                if (!c.m_8020_(i).m_41619_()) {
                    Host.print("[inv] menu " + i + ": " + stack(c.m_8020_(i)));
                }
            }
        }
    }

    private static String stack(ItemStack s) {
        if (s.m_41619_()) {
            return "empty";
        }
        return s.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(s.m_41720_())
                + (s.m_41763_() ? " damage " + s.m_41773_() + "/" + s.m_41720_().hostMaxDamage() : "");
    }

    private void spawn(String[] a) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id(a[1]));
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + a[1]);
        }
        Entity entity = type.m_20615_(player.m_9236_());
        if (a.length > 4) {
            entity.hostSetPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
        } else {
            entity.hostSetPos(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_());
        }
        run(() -> player.m_9236_().m_7967_(entity));
        Host.print("[host] spawned " + a[1] + " id " + entity.m_19879_());
    }

    private void hit(Entity target, DamageSource source, float amount) {
        boolean hurt = target.m_6469_(source, amount);
        String health = target instanceof LivingEntity living ? " health " + living.m_21223_() : "";
        Host.print("[host] " + source.m_19385_() + " " + target.hostName() + " for " + amount + (hurt ? "" : " (no damage)") + health);
    }

    /** An arrow the player fires joins the level, then hits the target. */
    private void shoot(Entity target, float amount) {
        Level level = player.m_9236_();
        Arrow arrow = new Arrow(level, player.m_20185_(), player.m_20188_(), player.m_20189_());
        arrow.m_5602_(player);
        run(() -> {
            level.m_7967_(arrow);
            // The arrow hits at once for the given amount; a vanilla arrow flies to its target and
            // takes its damage from its speed.
            if (!arrow.m_213877_()) {
                hit(target, level.hostDamageSources().hostSource("arrow", arrow, player), amount);
                arrow.m_146870_();
            }
        });
    }

    /** A projectile of the given type, owned by the player, leaves the eye along the look and joins the level. */
    private void fire(String typeId) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id(typeId));
        Level level = player.m_9236_();
        if (type == null || !(type.m_20615_(level) instanceof Projectile projectile)) {
            throw new IllegalArgumentException("no projectile " + typeId);
        }
        projectile.hostSetPos(player.m_20185_(), player.m_20188_(), player.m_20189_());
        projectile.m_20256_(player.m_20154_());
        projectile.m_5602_(player);
        run(() -> level.m_7967_(projectile));
        Host.print("[host] fired " + typeId + " id " + projectile.m_19879_());
    }

    private void hurt(String[] a) {
        float amount = Float.parseFloat(a[1]);
        String type = a.length > 2 && !a[2].equals("by") ? a[2] : "generic";
        int by = java.util.Arrays.asList(a).indexOf("by");
        Entity attacker = by > 0 ? entity(a[by + 1]) : null;
        run(() -> hit(player, player.m_9236_().hostDamageSources().hostSource(type, attacker, attacker), amount));
        if (player.hostDead()) {
            respawn();
        }
    }

    /** The crafted stack goes through ItemCraftedEvent; what is left of it lands in the inventory. */
    private void craft(Item item, int count) {
        ItemStack crafted = new ItemStack(item, count);
        // No recipe is checked and no ingredients are used up; the stack is made out of nothing.
        run(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted)));
        Host.print("[host] crafted " + crafted.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(item));
        if (!crafted.m_41619_()) {
            player.m_150109_().m_36054_(crafted);
        }
    }

    private void changeDimension(String name) {
        ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id(name)));
        if (target == null) {
            throw new IllegalArgumentException("no dimension " + name);
        }
        run(() -> player.m_8999_(target, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_()));
    }

    /** Logout, then a new login; the player's saved data (persistent NBT) comes back with the new entity. */
    private void relog() {
        run(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)));
        ServerPlayer old = player;
        server.hostRemovePlayer(old);
        Host.print("[logout] " + PLAYER_NAME);
        login(old);
    }

    private void die() {
        run(() -> hit(player, player.m_269291_().m_287172_(), Float.MAX_VALUE));
        if (player.hostDead()) {
            respawn();
        }
    }

    /** Respawn after death: a new player entity in the overworld, then PlayerEvent.Clone. */
    private void respawn() {
        ServerPlayer old = player;
        server.hostRemovePlayer(old);
        // A respawn always uses 0.5, 64, 0.5 in the overworld; vanilla uses the player's bed or
        // anchor, or else the world spawn.
        enter(server.m_129880_(Level.f_46428_), 0.5, 64.0, 0.5, null);
        Host.print("[respawn] " + PLAYER_NAME);
        // Forge follows Clone with PlayerRespawnEvent; this method posts none, so its handlers do
        // not run after a death.
        run(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true)));
        syncClient();
    }

    /** Advances the server, then the client, n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            List<ServerPlayer> players = new ArrayList<>(server.m_6846_().hostPlayers());
            // Each player's START event fires before the whole server tick and END after it,
            // whereas Forge fires them around that player's own tick inside its level's tick.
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
                client.hostParticleEngine.hostSpawnReport().forEach(Host::print);
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            });
        }
    }

    /** The client's LocalPlayer follows the server player (position, rotation, health, experience), as the vanilla sync packets keep it. */
    public void syncClient() {
        if (shownLevel != null && shownLevel != player.m_9236_()) {
            Host.print("[host] " + PLAYER_NAME + " now in " + player.m_9236_().m_46472_().m_135782_() + " at " + player.m_20185_() + "," + player.m_20186_() + "," + player.m_20189_());
        }
        shownLevel = player.m_9236_();
        LocalPlayer local = client.f_91074_;
        local.hostSetPos(player.m_20185_(), player.m_20186_(), player.m_20189_());
        local.m_146922_(player.m_146908_());
        local.m_146926_(player.m_146909_());
        local.m_21153_(player.m_21223_());
        local.f_36078_ = player.f_36078_;
        local.f_36079_ = player.f_36079_;
        local.f_36080_ = player.f_36080_;
    }

    /** The level the console last showed the player in (a move to another dimension is printed). */
    private Level shownLevel;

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
}
