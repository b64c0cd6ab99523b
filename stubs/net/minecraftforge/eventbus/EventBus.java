// Stand-in for Forge 1.20.1's event bus implementation behind IEventBus (host stand-in: only the members the mod calls).
package net.minecraftforge.eventbus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final Set<Throwable> REPORTED = Collections.newSetFromMap(new WeakHashMap<>());

    private final String name;
    private final List<Object> listeners = new ArrayList<>(); // Method-listener records or ConsumerListener
    private final Set<Object> registered = new HashSet<>();

    public EventBus(String name) {
        this.name = name;
    }

    private record MethodListener(Object target, Method method, Class<?> eventType) {
    }

    private static final class ConsumerListener {
        final Consumer<Object> consumer;
        final Map<Class<?>, Boolean> accepts = new HashMap<>();

        ConsumerListener(Consumer<Object> consumer) {
            this.consumer = consumer;
        }
    }

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (isStatic != isClass) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event parameter");
            }
            m.setAccessible(true);
            listeners.add(new MethodListener(isClass ? null : target, m, params[0]));
        }
    }

    /**
     * Forge reads the event type from the consumer's generic signature; this stub stores no type
     * and learns it in post by trying the call and catching a failed parameter cast.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new ConsumerListener((Consumer<Object>) (Consumer<?>) listener));
    }

    /**
     * Listeners run in registration order with no priorities, and every matching one runs even
     * after an earlier one cancels the event; Forge orders by priority and by default skips
     * listeners once the event is cancelled.
     */
    @Override
    public boolean post(Event event) {
        List<Object> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Object l : snapshot) {
            if (l instanceof MethodListener ml) {
                if (!ml.eventType().isInstance(event)) {
                    continue;
                }
                try {
                    ml.method().invoke(ml.target(), event);
                } catch (InvocationTargetException e) {
                    throw report(event, ml.method().getDeclaringClass().getName() + "." + ml.method().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw report(event, ml.method().toString(), e);
                }
            } else {
                ConsumerListener cl = (ConsumerListener) l;
                Class<?> ec = event.getClass();
                if (Boolean.FALSE.equals(cl.accepts.get(ec))) {
                    continue;
                }
                try {
                    callConsumer(cl.consumer, event);
                    cl.accepts.put(ec, Boolean.TRUE);
                } catch (ClassCastException e) {
                    if (!cl.accepts.containsKey(ec) && isEntryCast(e, cl.consumer)) {
                        cl.accepts.put(ec, Boolean.FALSE); // the listener takes another event type
                        continue;
                    }
                    throw report(event, cl.consumer.getClass().getName(), e);
                } catch (RuntimeException | Error e) {
                    cl.accepts.put(ec, Boolean.TRUE);
                    throw report(event, cl.consumer.getClass().getName(), e);
                }
            }
        }
        return event.isCanceled();
    }

    /** The only frame between post and the listener's parameter cast; a cast failing there means "wrong event type". */
    private static void callConsumer(Consumer<Object> consumer, Event event) {
        consumer.accept(event);
    }

    /** True when the ClassCastException came from the listener's own parameter cast, not from inside its body. */
    private static boolean isEntryCast(ClassCastException e, Consumer<Object> consumer) {
        StackTraceElement[] st = e.getStackTrace();
        if (st.length == 0) {
            return false;
        }
        if (isCallConsumer(st[0])) {
            return true; // lambda / method-reference frames are hidden: the cast shows at the call site
        }
        return st.length > 1 && st[0].getClassName().equals(consumer.getClass().getName()) && isCallConsumer(st[1]);
    }

    private static boolean isCallConsumer(StackTraceElement el) {
        return el.getClassName().equals(EventBus.class.getName()) && el.getMethodName().equals("callConsumer");
    }

    /** Prints the handler's exception with its full stack trace (once), then hands it back for rethrowing. */
    private RuntimeException report(Event event, String handler, Throwable t) {
        synchronized (REPORTED) {
            if (REPORTED.add(t)) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                host.Host.print("[event-error] " + name + " bus: " + handler + " failed on "
                        + event.getClass().getName() + ": " + sw.toString().stripTrailing());
            }
        }
        if (t instanceof RuntimeException re) {
            return re;
        }
        if (t instanceof Error err) {
            throw err;
        }
        return new RuntimeException(t);
    }
}
