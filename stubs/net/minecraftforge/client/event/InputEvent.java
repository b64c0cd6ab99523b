// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.InputEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    protected InputEvent() {
    }

    public static class Key extends InputEvent {
        private final int scanCode;
        private final int action;

        public Key(int scanCode, int action) {
            this.scanCode = scanCode;
            this.action = action;
        }
    }

    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;
        private final double mouseX;
        private final double mouseY;

        public MouseScrollingEvent(double scrollDelta, double mouseX, double mouseY) {
            this.scrollDelta = scrollDelta;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }

    }
}
