// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.Event (host stand-in: only the members the mod calls).
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {
    }

    public void setCanceled(boolean cancel) {
        this.canceled = cancel;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
