/*
 * Shows the two ways to declare routes and a caller that uses them. OrderHandler is a class
 * context whose methods each take one "/type/value" route, with "*" as the fallback and bulk
 * marked async. PayService extends RouteInterface, and each implementation carries its own
 * "/channel/value" route, with onRoute as its handler. main initialises from this package,
 * dispatches JSON, string and interface cases synchronously, then an async one whose callback
 * reports the elapsed time, and waits for the pool to go idle before close.
 */
package cn.solnolin.disroute.example;

import cn.solnolin.disroute.annotation.Route;
import cn.solnolin.disroute.core.RouteContext;
import cn.solnolin.disroute.core.RouteInterface;
import cn.solnolin.disroute.core.RoutePool;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The README's example: a caller that routes orders by their "type" and payments by their channel.
 */
public class Example extends RouteContext {

    /**
     * No leading slash here; the registry stores it as "/orders".
     */
    @Route("orders")
    public static class OrderHandler {

        @Route("/type/vip")
        public String vip(Object order) {
            return "vip desk takes " + order;
        }

        /**
         * Taken whenever the type value matches no other method in this class.
         */
        @Route("/type/*")
        public String other(Object order) {
            return "front desk takes " + order;
        }

        /**
         * Runs on the route pool; the caller gets null and the result arrives only through the
         * callback.
         */
        @Route(value = "/type/bulk", async = true)
        public String bulk(Object order) {
            return "warehouse takes " + order;
        }
    }

    /**
     * Declares no methods of its own; its simple name "PayService" becomes the context its
     * implementations register under.
     */
    public interface PayService extends RouteInterface<String, String> {
    }

    @Route("/channel/card")
    public static class CardPay implements PayService {
        public String onRoute(String channel) {
            return "paid by card";
        }
    }

    /**
     * Catches every channel without its own implementation, such as "cash".
     */
    @Route("/channel/*")
    public static class OtherPay implements PayService {
        public String onRoute(String channel) {
            return "paid by " + channel + " at the counter";
        }
    }

    public static void main(String[] args) throws InterruptedException {
        init("cn.solnolin.disroute.example");

        // The JSON object's "type" field selects the vip method; the extra "id" field plays no
        // part in routing.
        String vip = dispatch("orders", JSONObject.parseObject("{\"type\":\"vip\",\"id\":1}"), null);
        String other = dispatch("orders", "gift", null);
        String card = dispatch("PayService", "card", null);
        String cash = dispatch("PayService", "cash", null);
        System.out.println(vip + "\n" + other + "\n" + card + "\n" + cash);

        CountDownLatch done = new CountDownLatch(1);
        // now is null because bulk is async; the latch keeps main waiting until the callback has
        // printed.
        Object now = dispatch("orders", "bulk", res -> {
            System.out.println("callback: " + res.getResult() + " in "
                    + Duration.between(res.getStartTime(), res.getEndTime()).toMillis() + " ms");
            done.countDown();
        });
        System.out.println("async route returned " + now);
        done.await();

        // close ends the pool only when no task is active
        while (!RoutePool.isFree()) Thread.sleep(10);
        close();
    }
}
