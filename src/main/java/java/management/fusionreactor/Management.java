/*
 * Process-wide static registry through which the agent hands its services (logger, agent handler,
 * transaction factory, span injector, trace lookup and others) to mixin code. Every field starts
 * null and is filled only by its setter, and every getter returns the field as is, except
 * getSpanInjector, which substitutes a no-op. Callers such as MixinUtils and VertxUtil read these
 * getters at use time, so they must cope with null until the matching setter has run.
 */
package java.management.fusionreactor;

import java.lang.reflect.InvocationHandler;

public class Management {

    private static InvocationHandler __fusionreactorAgent;

    private static ITransactionFactory transactionFactory;

    private static ISystemUtils systemUtils;

    private static ILuceeClassLoader luceeClassLoader;

    private static ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager;

    private static ILogTracker logTracker;

    private static IInterposerFactory iInterposerFactory;

    private static IJsonDataTracker iJsonDataTracker;

    private static ISpanInjector spanInjector;

    private static IFRLog logger;

     private static ITraceLookup traceLookup;

    /**
     * MixinUtils debug logging reads this value on each call and writes to System.err while it is
     * null.
     */
    public static void setLogger(final IFRLog logger) {
        Management.logger = logger;
    }

    public static IFRLog getLogger() {
        return logger;
    }

    public static InvocationHandler getFusionReactorAgent() {
        return __fusionreactorAgent;
    }

    public static void setFusionReactorAgent(final InvocationHandler agent) {
        __fusionreactorAgent = agent;
    }

    /**
     * Setters that take Object cast to the interface before assigning, so an argument of the wrong
     * type fails with ClassCastException and leaves the old value in place; null is accepted and
     * clears the field.
     */
    public static void setTransactionFactory(final Object factory) {
        transactionFactory = (ITransactionFactory)factory;
    }

    public static ITransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public static void setSystemUtils(final Object utils) {
        systemUtils = (ISystemUtils)utils;
    }

    public static ISystemUtils getSystemUtils() {
        return systemUtils;
    }

    public static void setLuceeClassLoader(final ILuceeClassLoader luceeClassLoader) {
        Management.luceeClassLoader = luceeClassLoader;
    }

    public static ILuceeClassLoader getLuceeClassLoader() {
        return luceeClassLoader;
    }

    public static ICatalinaClassLoaderLogManager getCatalinaClassLoaderLogManager() {
        return catalinaClassLoaderLogManager;
    }

    public static void setCatalinaClassLoaderLogManager(ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager) {
        Management.catalinaClassLoaderLogManager = catalinaClassLoaderLogManager;
    }

    public static IInterposerFactory getInterposerFactory() {
        return iInterposerFactory;
    }

    public static void setiInterposerFactory(Object iInterposerFactory) {
        Management.iInterposerFactory = (IInterposerFactory)iInterposerFactory;
    }

    public static ILogTracker getLogTracker() {
        return logTracker;
    }

    public static void setLogTracker(Object logTracker) {
        Management.logTracker = (ILogTracker)logTracker;
    }

    public static IJsonDataTracker getJsonDataTracker() {
        return iJsonDataTracker;
    }

    public static void setJsonDataTracker(Object jsonDataTracker) {
        Management.iJsonDataTracker = (IJsonDataTracker)jsonDataTracker;
    }

    public static ISpanInjector getSpanInjector() {
        // A fresh NoopSpanInjector is created on every call while none is registered, so callers
        // never get null and inject and extract simply do nothing.
        return spanInjector != null ? spanInjector : new ISpanInjector.NoopSpanInjector();
    }

    public static void setSpanInjector(Object spanInjector) {
        Management.spanInjector = (ISpanInjector)spanInjector;
    }

    public static ITraceLookup getTraceLookup() {
        return traceLookup;
    }

    public static void setTraceLookup(Object traceLookup) {
        Management.traceLookup = (ITraceLookup) traceLookup;
    }
}
