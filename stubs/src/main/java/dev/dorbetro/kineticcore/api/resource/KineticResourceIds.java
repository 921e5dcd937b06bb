// Stand-in for the platform's identifier helpers: the members this project calls.
package dev.dorbetro.kineticcore.api.resource;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

/** Builds and parses identifiers. */
public final class KineticResourceIds {
    private KineticResourceIds() {
    }

    /** The identifier namespace:path; throws when either is malformed. */
    public static Identifier of(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** Parses an identifier; throws when it is malformed. */
    public static Identifier parse(String text) {
        return Identifier.parse(text);
    }

    /** Parses an identifier; null when it is malformed. */
    @Nullable
    public static Identifier tryParse(String text) {
        return Identifier.tryParse(text);
    }
}
