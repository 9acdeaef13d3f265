/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Finds the {@link EventHandler} methods of a listener by reflection and calls them by their parameter type. */
public final class SimplePluginManager implements PluginManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private record Handler(Class<?> type, Listener listener, Plugin plugin, Method method) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (method.isAnnotationPresent(EventHandler.class) && !method.isBridge() && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(method.getParameterTypes()[0], listener, plugin, method));
            }
        }
    }

    /** Exceptions of a handler are logged, not thrown, as on Paper. */
    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order, ignoring EventHandler priority and ignoreCancelled;
        // Bukkit sorts them by priority and skips cancelled events for ignoreCancelled handlers.
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                LOGGER.error("Could not pass event {} to {}", event.getEventName(), handler.plugin().getName(),
                        e instanceof InvocationTargetException thrown ? thrown.getCause() : e);
            }
        }
    }
}
