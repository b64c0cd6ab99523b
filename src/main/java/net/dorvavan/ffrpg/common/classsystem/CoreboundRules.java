/*
 * Holds rules for the Corebound class with no state. It maps elapsed breach ticks to a numbered
 * stage and its label, decides when a meltdown fires, and maps five action slots onto skill
 * indices, choosing or cycling among slots whose skill the caller's predicate reports as unlocked.
 */
package net.dorvavan.ffrpg.common.classsystem;

import java.util.function.IntPredicate;

public final class CoreboundRules {

    public static final long BREACH_OPENING_TICKS = 300L;
    public static final long BREACH_DURATION_TICKS = 900L;
    public static final int ACTION_COUNT = 5;

    private static final int[] ACTION_SKILL_INDEX = {1, 4, 5, 6, 9};

    private CoreboundRules() {
    }

    /**
     * Gives 0 below 60 ticks, 1 from 60, 2 from 120, 3 from 180, 4 from 240, 5 from 280 and 6 from
     * 300 onward. Negative values give 0, and 250 ticks gives stage 4.
     */
    public static int breachStage(long elapsedTicks) {
        if (elapsedTicks >= BREACH_DURATION_TICKS) return 6;
        if (elapsedTicks >= BREACH_OPENING_TICKS) return 6;
        if (elapsedTicks >= 280L) return 5;
        if (elapsedTicks >= 240L) return 4;
        if (elapsedTicks >= 180L) return 3;
        if (elapsedTicks >= 120L) return 2;
        if (elapsedTicks >= 60L) return 1;
        return 0;
    }

    /**
     * Stage 6 and any other out-of-range number, negatives included, map to AFTERMATH.
     */
    public static String breachStageName(int stage) {
        return switch (stage) {
            case 0 -> "AUTHORIZATION";
            case 1 -> "CORE SHELL";
            case 2 -> "STABILIZER COLLAPSE";
            case 3 -> "CROSS RUPTURE";
            case 4 -> "SILENCE";
            case 5 -> "BREACH";
            default -> "AFTERMATH";
        };
    }

    public static boolean isOpening(long elapsedTicks) {
        return elapsedTicks >= 0L && elapsedTicks < BREACH_OPENING_TICKS;
    }

    /**
     * An active ultimate blocks every trigger; otherwise any single limit is enough, so 2 seals
     * with strain 100 triggers.
     */
    public static boolean shouldTriggerMeltdown(boolean ultimateActive, int seals, int strain, int chaos, int containment) {
        return !ultimateActive && (seals <= 0 || strain >= 100 || chaos >= 175 || containment <= 0);
    }

    public static int actionSkillIndex(int action) {
        return action >= 0 && action < ACTION_SKILL_INDEX.length ? ACTION_SKILL_INDEX[action] : -1;
    }

    /**
     * The preferred slot is wrapped first, so -1 becomes 4 and 7 becomes 2. If that slot's skill
     * is locked, the lowest unlocked slot wins, and -1 means no slot is unlocked.
     */
    public static int selectAvailableAction(int preferredAction, IntPredicate unlockedSkill) {
        int preferred = Math.floorMod(preferredAction, ACTION_COUNT);
        if (unlockedSkill.test(actionSkillIndex(preferred))) {
            return preferred;
        }

        for (int action = 0; action < ACTION_COUNT; action++) {
            if (unlockedSkill.test(actionSkillIndex(action))) {
                return action;
            }
        }

        return -1;
    }

    /**
     * Only the sign of direction matters. The fifth step lands back on current, so with a single
     * unlocked slot the result is current; with slots 0 and 3 unlocked, starting from 0, both
     * directions return 3.
     */
    public static int cycleAvailableAction(int currentAction, int direction, IntPredicate unlockedSkill) {
        int step = direction < 0 ? -1 : 1;
        int current = selectAvailableAction(currentAction, unlockedSkill);
        if (current < 0) return -1;

        for (int offset = 1; offset <= ACTION_COUNT; offset++) {
            int candidate = Math.floorMod(current + step * offset, ACTION_COUNT);
            if (unlockedSkill.test(actionSkillIndex(candidate))) {
                return candidate;
            }
        }
        return current;
    }
}
