package net.dorvavan.ffrpg.client.vfx;

import static net.dorvavan.ffrpg.client.ClientEvents.withAlpha;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.dorvavan.ffrpg.client.ClientEvents;
import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.client.model.CorebreachReactorModel;
import net.dorvavan.ffrpg.common.FFRPGClientConfig;
import net.dorvavan.ffrpg.common.network.S2CCinematicVfxPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;

/**
 * Client side of RPGCinematicVfx. Each packet starts a timed scene, anchored to an entity or to a
 * fixed point. Scenes are grouped by family (the scene id's prefix before '_', or the bare id) and
 * drawn in their class colour: a ground ring in the world, and tints, flashes, a vignette and a
 * short label on the HUD. The Corebound breach scenes also draw the Corebreach Reactor model. All
 * state is static and shared; scenes age once per client tick.
 */
public final class ClientCinematicVfx {
    /**
     * Packed full-bright light (sky 15, block 15) and the no-overlay coordinates (u 0, v 10), the
     * values a model rendered as pure colour needs.
     */
    private static final int FULL_BRIGHT = 15728880;
    private static final int NO_OVERLAY = 655360;

    private static final int MAX_SCENES = 16;
    private static final int MAX_SCENES_REDUCED = 6;
    /** A label shows for at most this many ticks after a scene first starts. */
    private static final int LABEL_TICKS = 40;
    /** Static scenes of the same id closer than this (squared, 4 blocks) refresh one another. */
    private static final double SAME_SPOT_SQR = 16.0D;
    /** Scenes farther than this from the camera are not drawn in the world. */
    private static final double WORLD_DRAW_SQR = 96.0D * 96.0D;
    /** The reactor hangs this many blocks above its anchor. */
    private static final double REACTOR_LIFT = 4.5D;

    private static final List<Scene> scenes = new ArrayList<>();

    /** Ticks left of the Corebound Continuity Breach around the local player; 0 = none. */
    private static long coreboundBreachTicksLeft = 0L;
    private static int coreboundBreachAge = 0;

    private static CorebreachReactorModel reactorModel;
    private static boolean reactorModelFailed;

    private static final class Scene {
        final String scene;
        final String classId;
        final String family;
        final int color;
        final int entityId;
        final int seed;
        final boolean breach;
        double x;
        double y;
        double z;
        /** Offset from the anchor entity's position, taken when the scene starts. */
        double offsetX;
        double offsetY;
        double offsetZ;
        boolean anchored;
        int durationTicks;
        int age;
        int labelTicksLeft;

        Scene(S2CCinematicVfxPacket packet, int duration) {
            this.scene = packet.scene();
            this.classId = packet.classId();
            this.family = family(this.scene);
            this.color = ClientEvents.classAccent(this.classId);
            this.entityId = packet.entityId();
            this.seed = packet.seed();
            this.breach = isBreachScene(this.scene);
            this.durationTicks = duration;
            this.labelTicksLeft = hasLabel(this.scene, family, duration) ? Math.min(LABEL_TICKS, duration) : 0;
        }
    }

    private ClientCinematicVfx() {
    }

    /**
     * Keeps a timed scene. A scene with the same id on the same entity (or, for a fixed point,
     * within 4 blocks) refreshes the live one instead of stacking. "core_breach_stop" ends every
     * breach scene and the Continuity Breach.
     */
    public static void start(S2CCinematicVfxPacket packet) {
        if (packet.scene().isEmpty()) return;
        if ("core_breach_stop".equals(packet.scene())) {
            scenes.removeIf(s -> s.breach);
            stopCoreboundContinuityBreach();
            return;
        }
        if (!cinematicVfx()) return;

        int duration = Math.max(1, packet.durationTicks());
        boolean breach = isBreachScene(packet.scene());
        // Reduced VFX shortens every scene except the breach, whose length mirrors a game state.
        if (reducedVfx() && !breach) {
            duration = Math.max(8, (int) (duration * 0.6F));
        }

        Scene scene = findSame(packet);
        if (scene == null) {
            scene = new Scene(packet, duration);
            scenes.add(scene);
        } else {
            scene.age = 0;
            scene.durationTicks = duration;
        }
        scene.x = packet.x();
        scene.y = packet.y();
        scene.z = packet.z();
        scene.anchored = false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet.entityId() >= 0 && minecraft.f_91073_ != null) {
            Entity entity = minecraft.f_91073_.m_6815_(packet.entityId());
            if (entity != null) {
                scene.anchored = true;
                scene.offsetX = packet.x() - entity.m_20185_();
                scene.offsetY = packet.y() - entity.m_20186_();
                scene.offsetZ = packet.z() - entity.m_20189_();
            }
        }

        // Over the cap, the oldest non-breach scene goes first.
        int cap = reducedVfx() ? MAX_SCENES_REDUCED : MAX_SCENES;
        while (scenes.size() > cap) {
            Scene drop = null;
            for (Scene s : scenes) {
                if (!s.breach && s != scene) {
                    drop = s;
                    break;
                }
            }
            scenes.remove(drop != null ? drop : scenes.get(0));
        }
    }

    /**
     * Starts or re-times the Continuity Breach around the local player. Ticks at or below zero stop
     * it.
     */
    public static void syncCoreboundContinuityBreach(long remainingTicks) {
        if (remainingTicks <= 0L) {
            stopCoreboundContinuityBreach();
            return;
        }
        if (coreboundBreachTicksLeft <= 0L) {
            coreboundBreachAge = 0;
        }
        coreboundBreachTicksLeft = remainingTicks;
    }

    public static void stopCoreboundContinuityBreach() {
        coreboundBreachTicksLeft = 0L;
        coreboundBreachAge = 0;
    }

    /**
     * Ages every scene once per client tick (END phase) and drops the finished ones. With no world
     * loaded, everything is cleared.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            scenes.clear();
            stopCoreboundContinuityBreach();
            return;
        }
        Iterator<Scene> iterator = scenes.iterator();
        while (iterator.hasNext()) {
            Scene scene = iterator.next();
            scene.age++;
            if (scene.labelTicksLeft > 0) scene.labelTicksLeft--;
            if (scene.age >= scene.durationTicks) iterator.remove();
        }
        if (coreboundBreachTicksLeft > 0L) {
            coreboundBreachTicksLeft--;
            coreboundBreachAge++;
        }
    }

    /**
     * World part: a ground ring per scene, and the reactor for the breach scenes. Drawn after the
     * particles, like the Sinned world effects.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        if (!cinematicVfx()) return;
        if (scenes.isEmpty() && coreboundBreachTicksLeft <= 0L) return;

        float partialTick = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        float time = ClientRPGData.serverGameTime + partialTick;
        int segments = reducedVfx() ? 12 : 24;

        for (Scene scene : scenes) {
            Vec3 pos = position(scene);
            if (pos.m_82546_(cam).m_82556_() > WORLD_DRAW_SQR) continue;
            float alpha = envelope(scene.age, scene.durationTicks, partialTick);
            if (alpha <= 0.01F) continue;
            if (scene.breach) {
                renderReactor(event, pos.f_82479_, pos.f_82480_ + REACTOR_LIFT, pos.f_82481_, scene.age + partialTick,
                        scene.seed, reactorAlpha(scene.age, scene.durationTicks, partialTick), time);
                continue;
            }
            float progress = Mth.m_14036_((scene.age + partialTick) / scene.durationTicks, 0.0F, 1.0F);
            float radius = ringRadius(scene) * (0.35F + 0.65F * progress);
            float width = "impact".equals(scene.family) ? 0.22F : 0.35F;
            renderRing(event, pos.f_82479_, pos.f_82480_ + 0.05D, pos.f_82481_, radius, width, segments,
                    scene.color, 0.55F * alpha, time, "impact".equals(scene.family) ? 0.15F : 0.4F);
        }

        if (coreboundBreachTicksLeft > 0L) {
            Vec3 pos = minecraft.f_91074_.m_20182_();
            renderReactor(event, pos.f_82479_, pos.f_82480_ + REACTOR_LIFT, pos.f_82481_, coreboundBreachAge + partialTick,
                    minecraft.f_91074_.m_19879_(),
                    reactorAlpha(coreboundBreachAge, coreboundBreachAge + (int) coreboundBreachTicksLeft, partialTick), time);
        }
    }

    /**
     * Camera shake from heavy scenes near the player, summed and capped at 3 degrees.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (scenes.isEmpty() || !cinematicVfx() || !cameraShake()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        float amp = 0.0F;
        for (Scene scene : scenes) {
            if (!isHeavy(scene.scene)) continue;
            float decay = 1.0F - Mth.m_14036_(scene.age / 14.0F, 0.0F, 1.0F);
            amp += ("impact".equals(scene.family) ? 0.6F : 1.4F) * decay * proximity(scene, minecraft);
        }
        amp = Math.min(3.0F, amp);
        if (amp <= 0.01F) return;
        long t = ClientRPGData.serverGameTime;
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 1.07D) * amp));
        event.setPitch(event.getPitch() + (float) (Math.cos(t * 1.31D) * amp * 0.5F));
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 1.53D) * amp * 0.6F));
    }

    /**
     * HUD part of the live scenes, drawn every frame: domain tints, opening flashes, an edge
     * vignette in the class colour and a short label. The breach adds a red vignette and its
     * countdown.
     */
    public static void renderGuiOverlay(GuiGraphics g, int width, int height) {
        if (!cinematicVfx()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        boolean flashes = screenFlashes();
        boolean domains = domainOverlays();
        boolean reduced = reducedVfx();

        String label = null;
        int labelColor = 0xFFFFFF;
        float labelAlpha = 0.0F;
        for (Scene scene : scenes) {
            float near = proximity(scene, minecraft);
            if (near <= 0.0F) continue;
            float alpha = envelope(scene.age, scene.durationTicks, 0.0F) * near;
            if (alpha <= 0.01F) continue;

            if (domains && isDomain(scene)) {
                g.m_280509_(0, 0, width, height, withAlpha(scene.color, (int) (34.0F * alpha)));
            }
            if (flashes && isOpening(scene) && scene.age < 8) {
                float flash = 1.0F - scene.age / 8.0F;
                g.m_280509_(0, 0, width, height, withAlpha(scene.color, (int) (110.0F * flash * near)));
            }
            if (!"impact".equals(scene.family)) {
                int edge = (int) ((reduced ? 40.0F : 72.0F) * alpha);
                drawVignette(g, width, height, scene.color, edge, reduced ? 3 : 6);
            } else if (scene.age < 6) {
                drawVignette(g, width, height, scene.color, (int) (48.0F * near * (1.0F - scene.age / 6.0F)), 3);
            }
            // The newest labelled scene wins the one label line.
            if (scene.labelTicksLeft > 0) {
                label = labelFor(scene);
                labelColor = scene.color;
                labelAlpha = Mth.m_14036_(scene.labelTicksLeft / 10.0F, 0.0F, 1.0F) * near;
            }
        }

        if (coreboundBreachTicksLeft > 0L) {
            float pulse = 0.5F + 0.5F * Mth.m_14031_(coreboundBreachAge * 0.2F);
            drawVignette(g, width, height, 0xFF3A1A, (int) ((reduced ? 36.0F : 60.0F) + 40.0F * pulse), reduced ? 4 : 8);
            String text = "CONTINUITY BREACH " + (coreboundBreachTicksLeft + 19L) / 20L + "s";
            g.m_280137_(minecraft.f_91062_, text, width / 2, 18, withAlpha(0xFF6A2A, 230));
        }

        if (label != null && labelAlpha > 0.05F) {
            int a = (int) (labelAlpha * 255.0F);
            int y = height / 4;
            int half = minecraft.f_91062_.m_92895_(label) / 2 + 6;
            g.m_280509_(width / 2 - half, y - 4, width / 2 + half, y + 12, withAlpha(0x000000, a / 2));
            g.m_280509_(width / 2 - half, y + 11, width / 2 + half, y + 12, withAlpha(labelColor, a));
            g.m_280137_(minecraft.f_91062_, label, width / 2, y, withAlpha(labelColor, a));
        }
    }

    private static void drawVignette(GuiGraphics g, int w, int h, int rgb, int alpha, int thickness) {
        if (alpha <= 0) return;
        int soft = alpha / 2;
        g.m_280509_(0, 0, w, thickness, withAlpha(rgb, alpha));
        g.m_280509_(0, h - thickness, w, h, withAlpha(rgb, alpha));
        g.m_280509_(0, thickness, thickness, h - thickness, withAlpha(rgb, alpha));
        g.m_280509_(w - thickness, thickness, w, h - thickness, withAlpha(rgb, alpha));
        // A second, fainter band inside the first.
        g.m_280509_(thickness, thickness, w - thickness, thickness * 2, withAlpha(rgb, soft));
        g.m_280509_(thickness, h - thickness * 2, w - thickness, h - thickness, withAlpha(rgb, soft));
        g.m_280509_(thickness, thickness * 2, thickness * 2, h - thickness * 2, withAlpha(rgb, soft));
        g.m_280509_(w - thickness * 2, thickness * 2, w - thickness, h - thickness * 2, withAlpha(rgb, soft));
    }

    /**
     * A flat ring of quads on the ground around the centre, in the custom mesh shader (or the
     * built-in position-colour shader until it loads).
     */
    private static void renderRing(RenderLevelStageEvent event, double cx, double cy, double cz, float radius, float width,
                                   int segments, int rgb, float alpha, float time, float distortion) {
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        pose.m_85836_();
        pose.m_85837_(cx - cam.f_82479_, cy - cam.f_82480_, cz - cam.f_82481_);

        beginMesh(time, distortion);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int r = (rgb >> 16) & 255;
        int gr = (rgb >> 8) & 255;
        int b = rgb & 255;
        int a = Mth.m_14045_((int) (alpha * 255.0F), 0, 255);
        float inner = Math.max(0.0F, radius - width);
        float outer = radius + width;
        for (int i = 0; i < segments; i++) {
            float a0 = i * 6.2831855F / segments;
            float a1 = (i + 1) * 6.2831855F / segments;
            float c0 = Mth.m_14089_(a0);
            float s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1);
            float s1 = Mth.m_14031_(a1);
            buffer.m_252986_(matrix, c0 * inner, 0.0F, s0 * inner).m_6122_(r, gr, b, a / 3).m_5752_();
            buffer.m_252986_(matrix, c0 * outer, 0.0F, s0 * outer).m_6122_(r, gr, b, a).m_5752_();
            buffer.m_252986_(matrix, c1 * outer, 0.0F, s1 * outer).m_6122_(r, gr, b, a).m_5752_();
            buffer.m_252986_(matrix, c1 * inner, 0.0F, s1 * inner).m_6122_(r, gr, b, a / 3).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        endMesh();
        pose.m_85849_();
    }

    /**
     * The Corebreach Reactor: a dark pass, then a glow pass, both in the mesh shader. Skipped when
     * the model could not be baked.
     */
    private static void renderReactor(RenderLevelStageEvent event, double x, double y, double z, float t, int seed,
                                      float alpha, float time) {
        if (alpha <= 0.01F) return;
        CorebreachReactorModel model = reactorModel();
        if (model == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        pose.m_85836_();
        pose.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
        if (reducedVfx()) {
            pose.m_85841_(0.7F, 0.7F, 0.7F);
        }
        model.setup(t, seed);

        beginMesh(time, 0.35F + 0.25F * Mth.m_14031_(t * 0.09F));
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        model.renderDark(pose, buffer, FULL_BRIGHT, NO_OVERLAY, alpha);
        BufferUploader.m_231202_(buffer.m_231175_());

        buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        model.renderGlow(pose, buffer, FULL_BRIGHT, NO_OVERLAY, alpha);
        BufferUploader.m_231202_(buffer.m_231175_());
        endMesh();
        pose.m_85849_();
    }

    private static void beginMesh(float time, float distortion) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(ClientVfxShaders::meshShader);
        ClientVfxShaders.applyMeshUniforms(time, distortion);
    }

    private static void endMesh() {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Bakes the reactor's layer once. A failure is remembered so it is not retried every frame.
     */
    private static CorebreachReactorModel reactorModel() {
        if (reactorModel == null && !reactorModelFailed) {
            try {
                reactorModel = new CorebreachReactorModel(CorebreachReactorModel.createBodyLayer().m_171564_());
            } catch (RuntimeException e) {
                reactorModelFailed = true;
            }
        }
        return reactorModel;
    }

    private static Scene findSame(S2CCinematicVfxPacket packet) {
        for (Scene scene : scenes) {
            if (!scene.scene.equals(packet.scene()) || scene.entityId != packet.entityId()) continue;
            if (packet.entityId() >= 0) return scene;
            double dx = scene.x - packet.x();
            double dy = scene.y - packet.y();
            double dz = scene.z - packet.z();
            if (dx * dx + dy * dy + dz * dz <= SAME_SPOT_SQR) return scene;
        }
        return null;
    }

    /**
     * The anchor entity's position plus the start offset while the entity is loaded; otherwise the
     * last known point.
     */
    private static Vec3 position(Scene scene) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (scene.anchored && minecraft.f_91073_ != null) {
            Entity entity = minecraft.f_91073_.m_6815_(scene.entityId);
            if (entity != null) {
                scene.x = entity.m_20185_() + scene.offsetX;
                scene.y = entity.m_20186_() + scene.offsetY;
                scene.z = entity.m_20189_() + scene.offsetZ;
            }
        }
        return new Vec3(scene.x, scene.y, scene.z);
    }

    /**
     * 1 for the local player's own scenes and within 8 blocks, falling to 0 at 48 blocks.
     */
    private static float proximity(Scene scene, Minecraft minecraft) {
        if (scene.entityId >= 0 && scene.entityId == minecraft.f_91074_.m_19879_()) return 1.0F;
        Vec3 pos = position(scene);
        double d = Math.sqrt(pos.m_82546_(minecraft.f_91074_.m_20182_()).m_82556_());
        return Mth.m_14036_(1.0F - (float) (d - 8.0D) / 40.0F, 0.0F, 1.0F);
    }

    /**
     * Fades in over 4 ticks and out over the last 30 % of the scene.
     */
    private static float envelope(int age, int duration, float partialTick) {
        float t = age + partialTick;
        float in = Mth.m_14036_(t / 4.0F, 0.0F, 1.0F);
        float out = Mth.m_14036_((duration - t) / Math.max(1.0F, duration * 0.3F), 0.0F, 1.0F);
        return Math.min(in, out);
    }

    private static float reactorAlpha(int age, int duration, float partialTick) {
        float t = age + partialTick;
        return Math.min(Mth.m_14036_(t / 20.0F, 0.0F, 1.0F), Mth.m_14036_((duration - t) / 20.0F, 0.0F, 1.0F));
    }

    private static float ringRadius(Scene scene) {
        if (isDomain(scene)) return 7.0F;
        return switch (scene.family) {
            case "impact" -> 1.6F;
            case "ultimate", "class" -> 3.5F;
            case "titan" -> 4.5F;
            default -> 2.8F;
        };
    }

    /**
     * The prefix before the first '_' ("titan_stomp" is "titan"), or the whole id for the bare
     * scenes (impact, ultimate, domain). "class_confirm" is family "class".
     */
    private static String family(String scene) {
        int cut = scene.indexOf('_');
        return cut > 0 ? scene.substring(0, cut) : scene;
    }

    private static boolean isBreachScene(String scene) {
        return scene.startsWith("core_breach") && !"core_breach_stop".equals(scene);
    }

    private static boolean isDomain(Scene scene) {
        return "domain".equals(scene.family) || scene.scene.endsWith("_domain");
    }

    /** Scenes that open with a full-screen flash when screen flashes are allowed. */
    private static boolean isOpening(Scene scene) {
        return "ultimate".equals(scene.family) || "class".equals(scene.family)
                || "saint_second_dawn".equals(scene.scene) || "sinned_seventh_gate".equals(scene.scene)
                || scene.scene.startsWith("sinned_sentence") || scene.scene.startsWith("sinned_execution");
    }

    /** Scenes that shake the camera. */
    private static boolean isHeavy(String scene) {
        return "impact".equals(scene) || scene.contains("stomp") || scene.contains("backlash")
                || scene.contains("vent") || scene.contains("strike") || scene.contains("bust")
                || scene.contains("air_hit") || scene.startsWith("sinned_execution");
    }

    /** Impacts never get a label; other scenes do when they last at least 2 seconds. */
    private static boolean hasLabel(String scene, String family, int duration) {
        return !"impact".equals(family) && !isBreachScene(scene) && duration >= 40;
    }

    /**
     * The scene id in capitals with spaces ("CARD ALL IN"). The bare scenes are prefixed with the
     * class name ("Titan - ULTIMATE").
     */
    private static String labelFor(Scene scene) {
        String words = scene.scene.replace('_', ' ').trim().toUpperCase(Locale.ROOT);
        if ("ultimate".equals(scene.family) || "domain".equals(scene.family) || "class".equals(scene.family)) {
            String className = Component.m_237115_("class.ffrpg." + scene.classId).getString();
            return className + " - " + words;
        }
        return words;
    }

    /*
     * The client config may not be loaded yet (or at all, in some hosts); its defaults are used
     * then.
     */

    private static boolean cinematicVfx() {
        return config(FFRPGClientConfig::cinematicVfx, true);
    }

    private static boolean reducedVfx() {
        return config(FFRPGClientConfig::reducedVfx, false);
    }

    private static boolean screenFlashes() {
        return config(FFRPGClientConfig::screenFlashes, false);
    }

    private static boolean domainOverlays() {
        return config(FFRPGClientConfig::domainOverlays, true);
    }

    private static boolean cameraShake() {
        return config(FFRPGClientConfig::cameraShake, true);
    }

    private static boolean config(BooleanSupplier value, boolean fallback) {
        try {
            return value.getAsBoolean();
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
