/*
 * A process-wide registry of IModule instances, reached through get(). A module is created by
 * reflection on first request and kept in a LinkedHashMap keyed by class name. Iteration therefore
 * follows registration order until sortModulesMap rebuilds the map. Lookup, listing and sorting
 * all lock the one instance, while the public application field is set from outside with no
 * locking.
 */
package com.fenvabex.modules;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the app's game modules, one instance of each class, keyed by class name.
 */
public class ModuleProvider {
    private static final String TAG = "WJUtils#ModuleProvider";
    private static final ModuleProvider INSTANCE = new ModuleProvider();

    public Application application;
    /**
     * sortModulesMap replaces this map, so the current map must always be reached through the
     * field.
     */
    private Map<String, IModule> modules = new LinkedHashMap<>();

    public static ModuleProvider get() {
        return INSTANCE;
    }

    /**
     * Returns the registered module of this class, creating and registering it on first use.
     */
    public synchronized <T extends IModule> T getGameModule(Class<T> moduleClass) {
        IModule module = modules.get(moduleClass.getName());
        if (module == null) {
            try {
                // The class needs a no-argument constructor. If creation fails nothing is stored,
                // so the next call tries again.
                module = moduleClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create game module " + moduleClass.getName(), e);
            }
            // The key is getName, so a class named twice in meta-data still yields one shared
            // instance.
            modules.put(moduleClass.getName(), module);
        }
        return moduleClass.cast(module);
    }

    /**
     * The same for a class name from meta-data; a name that does not load, or is no IModule, is
     * logged and skipped.
     */
    public IModule getGameModule(String className) {
        try {
            // String.class loads but fails asSubclass with a ClassCastException. A class that
            // loads but cannot be created arrives as an IllegalArgumentException, which is not
            // caught here and passes on to the caller.
            return getGameModule(Class.forName(className).asSubclass(IModule.class));
        } catch (ClassNotFoundException | LinkageError | ClassCastException e) {
            Log.e(TAG, "Skipped game module " + className, e);
            return null;
        }
    }

    public synchronized List<IModule> getGameModules() {
        // A copy, so callers can iterate over it while modules are added.
        return new ArrayList<>(modules.values());
    }

    /**
     * Orders the modules by class name.
     */
    public synchronized void sortModulesMap() {
        // TreeMap orders the keys by case-sensitive String order. For example,
        // com.fenvabex.MyApplicationTest$ExtraModule comes before com.fenvabex.modules.MainModule,
        // because uppercase M sorts before lowercase m.
        modules = new LinkedHashMap<>(new TreeMap<>(modules));
    }
}
