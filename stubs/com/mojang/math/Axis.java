// Stand-in for Minecraft 1.20.1's com.mojang.math.Axis (host stand-in: only the members the mod calls).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** +Z axis. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** Rotation of the given angle (radians) about this axis. */
    Quaternionf m_252961_(float radians);
}
