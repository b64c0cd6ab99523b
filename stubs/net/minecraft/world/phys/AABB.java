// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.AABB (host stand-in: only the members the mod calls).
package net.minecraft.world.phys;

public class AABB {
    public final double hostMinX;
    public final double hostMinY;
    public final double hostMinZ;
    public final double hostMaxX;
    public final double hostMaxY;
    public final double hostMaxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        hostMinX = Math.min(x1, x2);
        hostMinY = Math.min(y1, y2);
        hostMinZ = Math.min(z1, z2);
        hostMaxX = Math.max(x1, x2);
        hostMaxY = Math.max(y1, y2);
        hostMaxZ = Math.max(z1, z2);
    }

    public AABB m_82400_(double d) {
        return m_82377_(d, d, d);
    }

    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(hostMinX - dx, hostMinY - dy, hostMinZ - dz, hostMaxX + dx, hostMaxY + dy, hostMaxZ + dz);
    }

    public AABB m_82383_(Vec3 v) {
        return new AABB(hostMinX + v.f_82479_, hostMinY + v.f_82480_, hostMinZ + v.f_82481_,
                hostMaxX + v.f_82479_, hostMaxY + v.f_82480_, hostMaxZ + v.f_82481_);
    }

    /** Stretches the box along the vector (only on the side it points to). */
    public AABB m_82369_(Vec3 v) {
        double x1 = hostMinX, y1 = hostMinY, z1 = hostMinZ, x2 = hostMaxX, y2 = hostMaxY, z2 = hostMaxZ;
        if (v.f_82479_ < 0) x1 += v.f_82479_; else x2 += v.f_82479_;
        if (v.f_82480_ < 0) y1 += v.f_82480_; else y2 += v.f_82480_;
        if (v.f_82481_ < 0) z1 += v.f_82481_; else z2 += v.f_82481_;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    /** Contains the point (min inclusive, max exclusive). */
    public boolean m_82390_(Vec3 p) {
        return p.f_82479_ >= hostMinX && p.f_82479_ < hostMaxX && p.f_82480_ >= hostMinY && p.f_82480_ < hostMaxY
                && p.f_82481_ >= hostMinZ && p.f_82481_ < hostMaxZ;
    }

    /** The boxes overlap (touching faces do not count). */
    public boolean hostIntersects(AABB o) {
        return hostMinX < o.hostMaxX && hostMaxX > o.hostMinX && hostMinY < o.hostMaxY && hostMaxY > o.hostMinY
                && hostMinZ < o.hostMaxZ && hostMaxZ > o.hostMinZ;
    }

    @Override
    public String toString() {
        // Minecraft brackets each corner, as AABB[minX, minY, minZ] -> [maxX, maxY, maxZ]; this
        // stub prints a single bracketed list with the arrow inside.
        return "AABB[" + hostMinX + ", " + hostMinY + ", " + hostMinZ + " -> " + hostMaxX + ", " + hostMaxY + ", " + hostMaxZ + "]";
    }
}
