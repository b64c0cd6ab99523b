package net.dorvavan.ffrpg.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.dorvavan.ffrpg.common.network.S2CRewardFeedbackPacket;

/**
 * Shows reward banners one at a time, with later ones waiting in a FIFO queue.
 */
public final class ClientRPGFeedback {
    public record Entry(String type, String titleKey, String subtitleKey, String classId, long startMs, long endMs) {
        /**
         * Clamped to 0 to 1, and the duration is at least 1 ms. For example, start 0, end 2400 and
         * now 1200 give 0.5.
         */
        public float progress() {
            long now = System.currentTimeMillis();
            long duration = Math.max(1L, endMs - startMs);
            return Math.max(0.0f, Math.min(1.0f, (now - startMs) / (float) duration));
        }
    }

    private static final Deque<Entry> QUEUE = new ArrayDeque<>();
    private static Entry current;

    public static void push(S2CRewardFeedbackPacket packet) {
        long now = System.currentTimeMillis();
        // Display time in milliseconds by type; unknown types get 2400.
        long duration = switch (packet.type()) {
            case "class" -> 5200L;
            case "skill" -> 3200L;
            case "ultimate" -> 2600L;
            case "mastery" -> 2300L;
            case "limit_break" -> 2800L;
            default -> 2400L;
        };
        // Each entry's time window is restarted when it is taken from the queue to be shown, so an
        // entry queued behind a long one still gets its full display time.
        QUEUE.addLast(new Entry(packet.type(), packet.titleKey(), packet.subtitleKey(), packet.classId(), now, now + duration));
        // Replaces the shown entry only when there is none or it has expired.
        if (current == null || now > current.endMs()) {
            current = shown(QUEUE.pollFirst(), now);
        }
    }

    private static Entry shown(Entry e, long now) {
        if (e == null) {
            return null;
        }
        return new Entry(e.type(), e.titleKey(), e.subtitleKey(), e.classId(), now, now + (e.endMs() - e.startMs()));
    }

    public static Entry current() {
        long now = System.currentTimeMillis();
        if (current != null && now <= current.endMs()) {
            return current;
        }
        // The next queued entry, if any, is shown with its window starting now.
        current = shown(QUEUE.pollFirst(), now);
        return current;
    }

    private ClientRPGFeedback() {}
}
