// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.InputEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    protected InputEvent() {
    }

    public static class Key extends InputEvent {
        public Key() {
        }
    }

    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta) {
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }

    }
}
