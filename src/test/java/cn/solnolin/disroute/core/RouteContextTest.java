/*
 * Checks RouteContext against the handlers in the example package after one init shared by all
 * tests. It inspects the registration maps keyed by route path, then dispatches strings, numbers,
 * maps, JSON objects and plain objects to see how the key value is read from each. It also covers
 * callbacks, async routes, a caller-supplied executor and interface routes. Callbacks complete a
 * CompletableFuture that each test awaits with a timeout, so a lost callback fails the test
 * instead of hanging it.
 */
package cn.solnolin.disroute.core;

import cn.solnolin.disroute.exception.InvalidContextException;
import cn.solnolin.disroute.exception.InvalidRoutePathException;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Routes through the example's handlers (cn.solnolin.disroute.example.Example).
 */
class RouteContextTest {

    /**
     * Has only a private field named type, so the vip route shows the key is read from a field;
     * its toString is Object's, which is why the expected text is built from order.
     */
    static class Order {
        private final String type = "vip";
    }

    @BeforeAll
    static void init() {
        // Runs once before all tests here; none of them calls close.
        RouteContext.init("cn.solnolin.disroute.example");
    }

    static RouteResult<?, ?> await(CompletableFuture<RouteResult<?, ?>> callback) throws Exception {
        // The five-second cap turns a callback that never fires into a TimeoutException instead of
        // a hang.
        return callback.get(5, TimeUnit.SECONDS);
    }

    @Test
    void initRegistersClassAndInterfaceRoutes() {
        assertTrue(RouteContext.isInit());
        // The class context "/orders" maps to its key "type"; the interface PayService registers
        // under its simple name with the key "channel".
        assertEquals("type", RouteContext.keyMap.get("/orders"));
        assertEquals("channel", RouteContext.keyMap.get("/PayService"));
        // Full paths join context, key and value, as in "/orders/type/vip"; the method, async-flag
        // and instance maps all use that form.
        assertEquals("vip", RouteContext.methodMap.get("/orders/type/vip").getName());
        assertTrue(RouteContext.methodAsyncMap.get("/orders/type/bulk"));
        assertTrue(RouteContext.instanceMap.get("/PayService/channel/card") instanceof RouteInterface);
    }

    @Test
    void dispatchReadsTheKeyValueAndFallsBackToStar() throws Exception {
        assertEquals("vip desk takes vip", RouteContext.dispatch("orders", "vip", null));
        assertEquals("front desk takes 7", RouteContext.dispatch("orders", 7, null));
        assertEquals("vip desk takes {type=vip}", RouteContext.dispatch("orders", Map.of("type", "vip"), null));
        assertEquals("vip desk takes {\"type\":\"vip\"}", RouteContext.dispatch("orders", JSONObject.parseObject("{\"type\":\"vip\"}"), null));
        Order order = new Order();
        assertEquals("vip desk takes " + order, RouteContext.dispatch("orders", order, null));

        CompletableFuture<RouteResult<?, ?>> callback = new CompletableFuture<>();
        // A synchronous route returns its result directly and also calls back with a RouteResult
        // holding the same parameter and result.
        String result = RouteContext.dispatch("orders", "gift", callback::complete);
        RouteResult<?, ?> res = await(callback);
        assertEquals("front desk takes gift", result);
        assertEquals("gift", res.getParam());
        assertEquals(result, res.getResult());
        // Compared with isBefore, so equal start and end times pass.
        assertFalse(res.getEndTime().isBefore(res.getStartTime()));
    }

    @Test
    void asyncRouteReturnsNullAndCallsBack() throws Exception {
        CompletableFuture<RouteResult<?, ?>> callback = new CompletableFuture<>();
        // With async = true the dispatch returns null at once, and the handler's result reaches
        // only the callback.
        assertNull(RouteContext.dispatch("orders", "bulk", callback::complete));
        assertEquals("warehouse takes bulk", await(callback).getResult());
    }

    @Test
    void dispatchAsyncRunsOnTheCallersExecutor() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        CompletableFuture<RouteResult<?, ?>> callback = new CompletableFuture<>();
        // The executor counts the task and runs it inline, so ran is 1 as soon as dispatchAsync
        // returns, which still returns null.
        assertNull(RouteContext.dispatchAsync(task -> { ran.incrementAndGet(); task.run(); }, "orders", "vip", callback::complete));
        assertEquals(1, ran.get());
        assertEquals("vip desk takes vip", await(callback).getResult());
    }

    @Test
    void interfaceRoutesPickTheImplementationByValue() {
        assertEquals("paid by card", RouteContext.dispatch("PayService", "card", null));
        assertEquals("paid by cash at the counter", RouteContext.dispatch("PayService", "cash", null));
    }

    @Test
    void dispatchFailsOnUnknownContextOrMissingField() {
        // An unregistered context and a parameter with no type key fail with different exceptions.
        assertThrows(InvalidContextException.class, () -> RouteContext.dispatch("nowhere", "vip", null));
        assertThrows(InvalidRoutePathException.class, () -> RouteContext.dispatch("orders", new Object(), null));
    }
}
