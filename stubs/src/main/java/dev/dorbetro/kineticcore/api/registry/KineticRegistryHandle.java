// Stand-in for the platform's registry handle: the members this project calls.
package dev.dorbetro.kineticcore.api.registry;

/** A registered value; the stand-in registers at once, so the handle holds the value. */
public final class KineticRegistryHandle<T> {
    private final T value;

    public KineticRegistryHandle(T value) {
        this.value = value;
    }

    /** The registered value. */
    public T get() {
        return value;
    }
}
