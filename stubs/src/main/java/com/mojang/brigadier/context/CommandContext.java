// Stand-in for Brigadier's command context: the members this project calls.
package com.mojang.brigadier.context;

/** The source a command runs for. */
public record CommandContext<S>(S getSource) {
}
