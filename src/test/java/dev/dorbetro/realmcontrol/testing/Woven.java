package dev.dorbetro.realmcontrol.testing;

import dev.dorbetro.kineticcore.host.MixinHost;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method of the class inside the host's weaving class loader instead: the test class is
 * loaded again through {@link MixinHost#loader()}, so it and the game classes it reaches are the woven ones.
 * Test methods may take only JDK-typed parameters (such as a {@code @TempDir Path}).
 */
public final class Woven implements InvocationInterceptor {
    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
                                    ExtensionContext extension) throws Throwable {
        // The original invocation runs in the test's own loader, so it is skipped and the method
        // runs only once, below.
        invocation.skip();
        Method method = context.getExecutable();
        // This is a different Class from the one JUnit loaded, so the method is looked up again by
        // name and parameter types. That lookup works only while those types are JDK types shared
        // by both loaders.
        Class<?> type = Class.forName(method.getDeclaringClass().getName(), true, MixinHost.loader());
        Method woven = type.getDeclaredMethod(method.getName(), method.getParameterTypes());
        Constructor<?> constructor = type.getDeclaredConstructor();
        woven.setAccessible(true);
        constructor.setAccessible(true);
        try {
            // Each call gets a new instance from the no-arg constructor; JUnit's own instance is
            // never used.
            woven.invoke(constructor.newInstance(), context.getArguments().toArray());
        } catch (InvocationTargetException e) {
            // Unwrapping lets assertion failures and exceptions report as themselves.
            throw e.getCause();
        }
    }
}
