package com.pelteno.insider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The SDK's services. Registered ones are built on first use. The built-in ones (store, session
 * manager, in-app, push, config and network services) exist from the start.
 */
class ServiceRegistry {

    /**
     * Only singletons exist: one instance per registration.
     */
    enum ServiceScope { SINGLETON }

    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    private final Map<Class<?>, Supplier<?>> factories = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Object> store = new ConcurrentHashMap<>();
    private final InAppService inAppService = new InAppService();
    private final ConfigService configService = new ConfigService();
    private final SessionManager sessionManager = new SessionManager(inAppService, configService);
    private final PushService pushService = new PushService();
    private final NetworkService networkService = new NetworkService();

    static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * A new registration replaces the type's factory and drops the instance built by the old one.
     */
    synchronized <T> void register(Supplier<? extends T> factory, Class<T> type, ServiceScope scope) {
        factories.put(type, factory);
        services.remove(type);
    }

    EventTracker getEventTracker() {
        return get(EventTracker.class);
    }

    /**
     * Shared key-value store of the services.
     */
    Map<String, Object> getStore() {
        return store;
    }

    SessionManager getSessionManager() {
        return sessionManager;
    }

    InAppService getInAppService() {
        return inAppService;
    }

    PushService getPushService() {
        return pushService;
    }

    ConfigService getConfigService() {
        return configService;
    }

    NetworkService getNetworkService() {
        return networkService;
    }

    private synchronized <T> T get(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            service = factories.get(type).get();
            services.put(type, service);
        }
        return type.cast(service);
    }
}
