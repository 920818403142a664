package cn.solnolin.disroute.core;

import cn.solnolin.disroute.annotation.Route;
import cn.solnolin.disroute.config.SpringContext;
import cn.solnolin.disroute.exception.InvalidContextException;
import cn.solnolin.disroute.exception.InvalidRoutePathException;
import cn.solnolin.disroute.exception.NotInitRouteException;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.springframework.stereotype.Component;

/**
 * 路由上下文
 */
public class RouteContext {
    public static Logger log = Logger.getLogger(RouteContext.class.toString());

    static ConcurrentHashMap<String, Object> instanceMap = new ConcurrentHashMap<>();
    /**
     * Method per full path "/context/key/value"; a value segment of "*" is the fallback when no
     * exact value matches.
     */
    static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();
    /**
     * Same keys as methodMap; a missing entry counts as synchronous.
     */
    static ConcurrentHashMap<String, Boolean> methodAsyncMap = new ConcurrentHashMap<>();
    static ConcurrentHashMap<String, Boolean> interfaceMap = new ConcurrentHashMap<>();
    /**
     * Per "/context": the key name read from the parameter, the middle segment of "/type/A", here
     * "type".
     */
    static ConcurrentHashMap<String, String> keyMap = new ConcurrentHashMap<>();
    /**
     * volatile so dispatch on any thread sees the flag set at the end of init.
     */
    static volatile boolean initFlag = false;

    protected static boolean isInit() {
        return RouteContext.initFlag;
    }

    protected static void init() {
        init("");
    }

    /**
     * Maps are cleared and the pool shut down only when no pool thread is busy; the flag is reset
     * either way, so dispatch throws NotInitRouteException until init runs again.
     */
    public static void close() {
        if (RoutePool.isFree()) {
            RouteContext.instanceMap.clear();
            RouteContext.methodMap.clear();
            RouteContext.keyMap.clear();
            RoutePool.closePool();
        }
        RouteContext.initFlag = false;
    }

    protected static synchronized void init(String packagePath) {

        if (isInit()) return;

        Reflections reflections = null;
        // A path of one character or less scans without a package prefix: the whole class path.
        if (packagePath != null && packagePath.length() > 1) {
            reflections = new Reflections(packagePath);
        } else {
            reflections = new Reflections(ClasspathHelper.forJavaClassPath());
        }

        /**
         * 初始化扫描并实例化路由监听器
         */
        Set<Class<?>> services = reflections.getTypesAnnotatedWith(Route.class);

        for (Class<?> service : services) {

            Route contextRoute = service.getAnnotation(Route.class);

            if (null == contextRoute || null == contextRoute.value()) continue;

            // Example: @Route("type/A") becomes "/type/A"; an empty value on class OrderService
            // becomes "/OrderService".
            String context = contextRoute.value();
            if (null != context && context.length() >= 1) {
                if (!context.startsWith("/")) {
                    context = "/".concat(context);
                }
            } else {
                context = "/".concat(service.getSimpleName());
            }

            // This instance only serves the type check; the one stored in instanceMap is created
            // again at the end of the loop.
            Object instance = initInstance(service);

            if (instance instanceof RouteInterface) {

                // "/type/A".split("/") gives ["", "type", "A"], so exactly three parts means one
                // key and one value after a leading slash.
                String[] pathSplit = context.split("/");

                if (pathSplit.length != 3) {
                    throw new InvalidRoutePathException("error to create "+service.getSimpleName()+".java with @Route ,please refer to @Route(\"/key/value\")");
                }

                // The first declared interface names the context: a class implementing Handler
                // with @Route("/type/A") gets "/Handler/type/A".
                String simpleName = getInterface(service).getSimpleName();

                context = "/".concat(simpleName).concat(context);

                Method onRoute = null;
                try {
                    // Every RouteInterface implementation has a public onRoute(Object), directly
                    // or as the erased bridge of a generic one.
                    onRoute = service.getMethod("onRoute", Object.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                methodMap.put(context, onRoute);
                methodAsyncMap.put(context, contextRoute.async());
                // Key name and interface flag are stored per interface, so the last implementation
                // scanned sets them for all.
                keyMap.put("/".concat(simpleName), pathSplit[1]);
                interfaceMap.put("/".concat(simpleName), true);
            } else {
                // Method paths are appended to the class context without adding a slash, so
                // "type/A" splits into two parts and is rejected.
                Method[] methods = service.getDeclaredMethods();
                for (Method method : methods) {
                    Route routePath = method.getDeclaredAnnotation(Route.class);
                    if (null != routePath && null != routePath.value()) {
                        String path = routePath.value();
                        String[] pathSplit = path.split("/");
                        if (pathSplit.length != 3) {
                            throw new InvalidRoutePathException("error @Route,please refer to @Route(\"/key/value\")");
                        }

                        String key = pathSplit[1];

                        methodMap.put(context + path, method);

                        keyMap.put(context, key);
                        interfaceMap.put(context, false);
                        methodAsyncMap.put(context + path, routePath.async());
                    }
                }

            }

            // Two classes with the same full path keep the first instance, while their method and
            // async entries were already overwritten by the later one.
            if (instanceMap.containsKey(context)) continue;
            instanceMap.put(context, initInstance(service));
            log.info("register @Route for " + service.getSimpleName());
        }
        RouteContext.initFlag = true;
    }

    /**
     * Takes the first interface in declaration order; a class with none fails registration.
     */
    private static Class<?> getInterface(Class<?> service) {
        Class<?>[] interfaces = service.getInterfaces();
        if (interfaces.length > 0) return interfaces[0];
        throw new InvalidRoutePathException("error to create "+service.getSimpleName()+".java with @Route ,please implements an interface from RouteInterface!");
    }

    private static Object initInstance(Class<?> service) {
        Object instance = null;
        try {
            if (isSpring()) {
                Component component = service.getAnnotation(Component.class);
                if (component == null) {
                    instance = service.newInstance();
                } else {
                    instance = SpringContext.applicationContext.getBean(service);
                }
            } else {
                instance = service.newInstance();
            }

        } catch (InstantiationException e) {
            log.severe("can not register @Route for " + service.getSimpleName());
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            log.severe("can not register @Route for " + service.getSimpleName());
            throw new RuntimeException(e);
        }
        return instance;
    }

    private static boolean isSpring() {
        try {
            Thread.currentThread().getContextClassLoader().loadClass("org.springframework.stereotype.Component");
        } catch (ClassNotFoundException exception) {
            return false;
        }
        return true;
    }

    /**
     * The caller passes the context without a slash: "Handler" is looked up as "/Handler".
     */
    private static String getKey(String context) {
        String key = keyMap.get("/".concat(context));
        if (key == null) throw new InvalidContextException();
        return key;
    }

    /**
     * String, Integer, Double and Float params are the value itself. JSONObject and other Maps are
     * read by key name, and any other object by a field of that name declared on its own class,
     * not a superclass. So a Long param needs such a field. A null param throws
     * NullPointerException at getClass.
     */
    private static Object getValue(String key, Object param) {
        Object keyValue = null;
        if (param instanceof String
                || param instanceof Integer
                || param instanceof Double
                || param instanceof Float) {
            keyValue = param;
        } else if (param instanceof JSONObject) {
            JSONObject map = (JSONObject) param;
            keyValue = map.get(key);
        } else if (param instanceof Map) {
            Map map = (Map) param;
            keyValue = map.get(key);
        } else {
            Field[] fields = param.getClass().getDeclaredFields();
            Optional<Field> keyFieldOption = Arrays.stream(fields).filter(field -> field.getName().equals(key)).findFirst();
            keyFieldOption.orElseThrow(() -> new InvalidRoutePathException());
            Field keyField = keyFieldOption.get();
            keyField.setAccessible(true);
            try {
                keyValue = keyField.get(param);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return keyValue;
    }

    private static Method getMethod(String context, String key, Object keyValue) {
        Method method = methodMap.get("/".concat(context).concat("/").concat(key).concat("/").concat(keyValue + ""));
        if (method == null) {
            method = methodMap.get("/".concat(context).concat("/").concat(key).concat("/*"));
            if (method == null) {
                throw new RuntimeException(String.format("can not find a method with @Route(\"/%s/%s\"),please create it!", key, keyValue));
            }
        }
        return method;
    }


    /**
     * 根据上下文获取特定的结果
     *
     * @param instance 接口实例
     * @param method 执行的方法
     * @param param 监听器参数
     * @param <T> 结果类型
     */
    private static <T> T getResult(Object instance, Method method,Object param) {
        try {
            // An exception from the invoked method reaches the caller: an unchecked one as it is,
            // others wrapped in a RuntimeException.
            return (T) method.invoke(instance, param);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
    }

    /**
     * Key, value, method and instance are resolved on the calling thread, so lookup errors reach
     * the caller even for async routes. An async route runs on RoutePool and returns null at once;
     * a sync route returns the handler's result. The callback runs as a separate RoutePool task
     * and is skipped if the handler throws.
     */
    public static <R> R dispatch(String context, Object param,RouteCallback callback){

        if(!isInit()){
            throw new NotInitRouteException();
        }

        // Starts with the param and start time; result and end time are filled just before the
        // callback.
        RouteResult routeResult = new RouteResult<>();
        routeResult.setParam(param);
        routeResult.setStartTime(LocalDateTime.now());
        routeResult.setFiltered(false);

        String key = getKey(context);
        Object keyValue = getValue(key,param);
        Method method = getMethod(context,key,keyValue);
        Object instance = getInstance(context,key,keyValue);

        if(isAsync(context,key,keyValue)){
            RoutePool.getPool().execute(()->{
                R result = getResult(instance,method,param);
                if(callback!=null) {
                    RoutePool.getPool().execute(() -> {
                        routeResult.setResult(result);
                        routeResult.setEndTime(LocalDateTime.now());
                        callback.callback(routeResult);
                    });
                }
            });
            return null;
        }else{
            R result = getResult(instance,method,param);
            if(callback!=null) {
                RoutePool.getPool().execute(() -> {
                    routeResult.setResult(result);
                    routeResult.setEndTime(LocalDateTime.now());
                    callback.callback(routeResult);
                });
            }
            return result;
        }
    }

    private static boolean isAsync(String context, String key, Object value) {
        Boolean async = methodAsyncMap.get("/".concat(context).concat("/").concat(key).concat("/").concat(value + ""));
        if(async == null){
            async = methodAsyncMap.getOrDefault("/".concat(context).concat("/").concat(key).concat("/*"),false);
        }
        return async;
    }

    /**
     * getKey has already rejected contexts missing from keyMap, and init fills interfaceMap with
     * the same keys, so this unboxing finds a value. Method contexts share one instance per class.
     */
    private static Object getInstance(String context, String key, Object value) {
        Object instance = null;
        if(interfaceMap.get("/".concat(context))){
            instance = instanceMap.get("/".concat(context).concat("/").concat(key).concat("/").concat(value + ""));
            if(instance == null){
                instance = instanceMap.get("/".concat(context).concat("/").concat(key).concat("/*"));
            }
        }else{
            instance = instanceMap.get("/".concat(context));
        }
        return instance;
    }

    /**
     * The handler always runs on the given executor, whatever its async flag, and null is always
     * returned; the callback still goes to RoutePool.
     */
    public static <R> R dispatchAsync(Executor executor, String context, Object param, RouteCallback callback) {

        if(!isInit()){
            throw new NotInitRouteException();
        }

        RouteResult routeResult = new RouteResult<>();
        routeResult.setParam(param);
        routeResult.setStartTime(LocalDateTime.now());
        routeResult.setFiltered(false);

        String key = getKey(context);
        Object keyValue = getValue(key,param);
        Method method = getMethod(context,key,keyValue);
        Object instance = getInstance(context,key,keyValue);

        executor.execute(() -> {
            R result = getResult(instance, method, param);
            if (callback != null) {
                RoutePool.getPool().execute(() -> {
                    routeResult.setResult(result);
                    routeResult.setEndTime(LocalDateTime.now());
                    callback.callback(routeResult);
                });
            }
        });
        return null;
    }
}
