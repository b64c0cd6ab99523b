// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (host stand-in: only the members the mod calls, plus a host setter).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() {
        return position;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    /** Places the camera at an eye position looking along yaw/pitch (degrees). */
    public void hostSetup(Vec3 eye, float yaw, float pitch) {
        position = eye;
        rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0.0F);
    }
}
