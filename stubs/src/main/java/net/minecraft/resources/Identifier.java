// Stand-in for the game's namespaced identifier: the members this project calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

import javax.annotation.Nullable;

/** A namespace and a path, written as {@code namespace:path}. */
public final class Identifier implements Comparable<Identifier> {
    /** The namespace used when a text names none. */
    public static final String DEFAULT_NAMESPACE = "minecraft";
    /** Encodes an identifier as its text. */
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(
            text -> {
                Identifier id = tryParse(text);
                return id == null ? com.mojang.serialization.DataResult.error(() -> "Not a valid identifier: " + text)
                        : com.mojang.serialization.DataResult.success(id);
            }, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The identifier of namespace and path; throws when either has characters the game refuses. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-/] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** The identifier in the default namespace. */
    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses {@code namespace:path} or a bare path; throws on a malformed text. */
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) {
            throw new IllegalArgumentException("Non [a-z0-9_.-/] character in identifier: " + text);
        }
        return id;
    }

    /** Parses {@code namespace:path} or a bare path; null on a malformed text. */
    @Nullable
    public static Identifier tryParse(String text) {
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        if (namespace.isEmpty()) {
            namespace = DEFAULT_NAMESPACE;
        }
        return validNamespace(namespace) && validPath(path) ? new Identifier(namespace, path) : null;
    }

    private static boolean validNamespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    private static boolean validPath(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    /** The namespace. */
    public String getNamespace() {
        return namespace;
    }

    /** The path. */
    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(Identifier other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
