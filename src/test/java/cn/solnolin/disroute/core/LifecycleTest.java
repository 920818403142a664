/*
 * Runs the router's whole lifecycle in one test, in order: dispatch before init fails, an init
 * that meets a malformed route fails and leaves the router uninitialised, a good init makes
 * dispatch work, and close makes dispatch fail again. The malformed handler is compiled at test
 * time into a temp directory and reached only through the thread's context class loader, so only
 * an init run while that loader is set can see it.
 */
package cn.solnolin.disroute.core;

import cn.solnolin.disroute.exception.InvalidRoutePathException;
import cn.solnolin.disroute.exception.NotInitRouteException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One JVM for the whole lifecycle: before init, a failed init, init, close.
 */
class LifecycleTest {

    /**
     * The bad-path handler is compiled here, apart from the test class path, so that no other
     * test's scan reaches it.
     */
    static ClassLoader badRouteLoader(Path dir) throws Exception {
        Path source = Files.createDirectories(dir.resolve("badroute")).resolve("BadHandler.java");
        // The method route "/type" lacks the value segment of the "/key/value" form, which is what
        // init has to reject.
        Files.writeString(source, "package badroute;\n"
                + "@cn.solnolin.disroute.annotation.Route(\"bad\")\n"
                + "public class BadHandler {\n"
                + "    @cn.solnolin.disroute.annotation.Route(\"/type\") public String any(Object o) { return null; }\n"
                + "}\n");
        // The compiler needs the test class path to resolve the Route annotation; any result other
        // than 0 means compilation failed.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
        // The test's own loader as parent lets the compiled class share the same Route annotation
        // class that the scan looks for.
        return new URLClassLoader(new URL[]{dir.toUri().toURL()}, LifecycleTest.class.getClassLoader());
    }

    @Test
    void dispatchWorksOnlyBetweenASuccessfulInitAndClose(@TempDir Path dir) throws Exception {
        assertThrows(NotInitRouteException.class, () -> RouteContext.dispatch("orders", "vip", null));

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // Swapped in only around the failing init and restored in finally, so the later init scans
        // the normal class path.
        thread.setContextClassLoader(badRouteLoader(dir));
        try {
            assertThrows(InvalidRoutePathException.class, () -> RouteContext.init("badroute"));
        } finally {
            thread.setContextClassLoader(loader);
        }
        // A failed init must not leave the router marked as initialised.
        assertFalse(RouteContext.isInit());

        RouteContext.init("cn.solnolin.disroute.example");
        assertEquals("vip desk takes vip", RouteContext.dispatch("orders", "vip", null));

        RouteContext.close();
        assertThrows(NotInitRouteException.class, () -> RouteContext.dispatch("orders", "vip", null));
    }
}
