// Stand-in for the game's mod loader applying mixins: the loader that weaves the project's mixins into the game.
package dev.dorbetro.kineticcore.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

/**
 * Boots the Mixin library with {@link HostMixinService}, adds the project's mixin config and gives the
 * class loader that weaves it: game, platform and project classes (and tests in their packages) load
 * through it, child first, and pass through the Mixin transformer; everything else comes from the parent.
 */
public final class MixinHost {
    /** The mixin config the project lists its mixins in. */
    public static final String CONFIG = "realmcontrol.mixins.json";

    @Nullable
    private static IMixinTransformerFactory factory;
    @Nullable
    private static WovenClassLoader loader;

    private MixinHost() {
    }

    /** The weaving class loader, booting Mixin on first use; one per process. */
    public static synchronized ClassLoader loader() {
        if (loader == null) {
            System.setProperty("mixin.service", HostMixinService.class.getName());
            MixinBootstrap.init();
            Mixins.addConfiguration(CONFIG);
            try {
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start the Mixin environment", e);
            }
            if (factory == null) {
                throw new IllegalStateException("Mixin offered no transformer");
            }
            loader = new WovenClassLoader(MixinHost.class.getClassLoader(), factory.createTransformer());
        }
        return loader;
    }

    static void offer(IMixinTransformerFactory transformerFactory) {
        factory = transformerFactory;
    }

    static boolean isLoaded(String name) {
        return loader != null && loader.loaded(name);
    }

    /** The bytes of a class file on the host's class path, or null. */
    @Nullable
    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = MixinHost.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** Defines game, platform and project classes itself, woven; asks the parent for the rest. */
    private static final class WovenClassLoader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final IMixinTransformer transformer;

        WovenClassLoader(ClassLoader parent, IMixinTransformer transformer) {
            super("woven", parent);
            this.transformer = transformer;
        }

        /**
         * Only classes in these packages pass through the Mixin transformer; a mixin targeting any
         * other class never applies here.
         */
        static boolean woven(String name) {
            return (name.startsWith("net.minecraft.") || name.startsWith("com.mojang.") || name.startsWith("dev.dorbetro."))
                    && !name.startsWith(MixinHost.class.getPackageName() + ".");
        }

        boolean loaded(String name) {
            return findLoadedClass(name) != null;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!woven(name)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes;
                    try {
                        bytes = classBytes(name);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    if (bytes == null) {
                        throw new ClassNotFoundException(name);
                    }
                    bytes = transformer.transformClassBytes(name, name, bytes);
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }
    }
}
