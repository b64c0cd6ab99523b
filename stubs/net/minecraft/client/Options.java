// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (host stand-in: only the members the mod calls).
package net.minecraft.client;

import host.Host;

public class Options {
    /** HUD hidden (F1). */
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        if (type != cameraType) {
            Host.print("[camera] " + type);
        }
        cameraType = type;
    }
}
