// Stand-in for the game's save problem reporter: the members this project calls.
package net.minecraft.util;

/** Collects problems found while saving; the discarding one drops them. */
public interface ProblemReporter {
    /** A reporter that drops every problem. */
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
