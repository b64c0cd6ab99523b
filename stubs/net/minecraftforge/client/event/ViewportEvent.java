// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.ViewportEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Handlers read and replace camera yaw, pitch, roll and field of view; these stub events hold only
 * those values, unlike Forge's, which also carry the camera and partial tick.
 */
public class ViewportEvent extends Event {
    protected ViewportEvent() {
    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;
        private float roll;

        public ComputeCameraAngles(float yaw, float pitch, float roll) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() {
            return yaw;
        }

        public void setYaw(float yaw) {
            this.yaw = yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float pitch) {
            this.pitch = pitch;
        }

        public float getRoll() {
            return roll;
        }

        public void setRoll(float roll) {
            this.roll = roll;
        }
    }

    public static class ComputeFov extends ViewportEvent {
        private double fov;

        public ComputeFov(double fov) {
            this.fov = fov;
        }

        public double getFOV() {
            return fov;
        }

        public void setFOV(double fov) {
            this.fov = fov;
        }
    }
}
