/*
 * Exercises init() with no package from a class outside the example package, with a Spring context
 * started first. The routes nested here have to be found by a whole-class-path scan. GreetHandler
 * is also a Spring component whose injected Greeter exists only if the router uses the bean from
 * the application context rather than a new instance. The remaining tests cover a value with
 * neither a method nor a "*" route, and a handler exception passed through unchanged.
 */
package cn.solnolin.disroute.scan;

import cn.solnolin.disroute.annotation.Route;
import cn.solnolin.disroute.config.SpringContext;
import cn.solnolin.disroute.core.RouteContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A caller in a package of its own that calls init() with no package, with Spring beside it.
 */
class ClassPathInitTest extends RouteContext {

    @Route("levels")
    public static class LevelHandler {
        @Route("/level/high")
        public String high(Object level) {
            return "high level";
        }

        @Route("/level/none")
        public String none(Object level) {
            throw new IllegalStateException("no level " + level);
        }
    }

    @Component
    public static class Greeter {
        public String greet(Object name) {
            return "hello " + name;
        }
    }

    @Component
    @Route("greet")
    public static class GreetHandler {
        @Autowired
        Greeter greeter;

        @Route("/name/*")
        public String greet(Object name) {
            return greeter.greet(name);
        }
    }

    @BeforeAll
    static void start() {
        // SpringContext scans cn.solnolin.disroute for @Component classes and is set before init
        new AnnotationConfigApplicationContext(SpringContext.class);
        // The Spring context is not closed; it only has to exist before init runs.
        init();
    }

    @Test
    void initWithNoPackageScansTheWholeClassPath() {
        assertEquals("high level", dispatch("levels", "high", null));
    }

    @Test
    void springComponentIsTakenFromTheApplicationContext() {
        assertEquals("hello ann", dispatch("greet", "ann", null));
    }

    @Test
    void valueWithNoMethodAndNoStarFailsNamingTheRoute() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> dispatch("levels", "low", null));
        // The message has to name the unmatched full path "/level/low".
        assertTrue(e.getMessage().contains("/level/low"), e.getMessage());
    }

    @Test
    void exceptionFromTheHandlerReachesTheCaller() {
        // The IllegalStateException thrown by none() reaches the caller as itself, not wrapped.
        assertThrows(IllegalStateException.class, () -> dispatch("levels", "none", null));
    }
}
