/*
 * Loads code modules shipped as APK-format packages into the running app, each through its own dex
 * class loader, and runs classes inside them by name. A single static registry, shared by every
 * ModuleManager, holds per-module loaders and the active version, along with shared-class lists
 * and listeners; each module also has an index file on disk. Construction initializes that
 * registry once by scanning the app's private modules directory for versions installed earlier;
 * until that succeeds, the public calls do nothing and return null or false. installModule checks
 * the package's signatures, unpacks dex and native libraries into a version directory, records the
 * index and runs an optional initializer class. ModuleContext wraps the host Context so module
 * code sees its own resources, assets, theme and class loader.
 */
package com.zendalia.ssp.base.module;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.sdk.inf.AdInfFactory;

import dalvik.system.BaseDexClassLoader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each instance only records whether the shared registry was initialized and forwards calls to it;
 * all module state lives in the static registry.
 */
public class ModuleManager {
    /**
     * One registry per loaded ModuleManager class, read by every instance and every ModuleContext;
     * the constructor synchronizes on it so that only one caller performs initialization.
     */
    private static final ModuleRegistry registry = new ModuleRegistry();
    /**
     * 应用的上下文,用于获取应用目录
     */
    private Context context;
    /**
     * Snapshot taken in the constructor; when it is false, every forwarding method below returns
     * early instead of touching the registry.
     */
    private boolean initialized;


    /**
     * 创建ModuleManager并初始化.
     *
     * @param appContext 应用的上下文,用于获取应用目录.
     */
    public ModuleManager(Context appContext) {
        context = appContext;
        // A null context leaves initialized false, so this instance stays inert even if another
        // instance initializes the registry later.
        if (appContext != null) {
            synchronized (registry) {
                initialized = registry.isBaseDirSet();
                if (!initialized) {
                    registry.initModules(appContext, false, null, null);
                    // Read again because initModules can return without assigning a directory, for
                    // example when getDir yields null. A preference switch that stops scanning
                    // still counts as initialized, because the directory is assigned before the
                    // switch is read.
                    initialized = registry.isBaseDirSet();
                }
            }
        }
    }

    /**
     * 创建某个模块里某个接口的实现类实例.
     * <p>
     * 实现类名为接口类名加"Impl",如《com.example.test.TestModule》对应
     * 《com.example.test.TestModuleImpl》.
     *
     * @param moduleName        模块名.
     * @param interfaceClass    《模块》的接口类.如《com.example.test.TestModule》.
     * @param creatorName       实现类的静态创建方法,为空时调用构造方法.
     * @param creatorParamTypes 创建方法的参数类型.
     * @param creatorArgs       创建参数.
     */
    public <T> T createImpl(String moduleName, final Class<T> interfaceClass,
                            String creatorName,
                            Class<?>[] creatorParamTypes, Object[] creatorArgs) {
        // Returns null without any lookup when the manager is uninitialized or either argument is
        // missing. Otherwise the derived class name goes through invokeModule, so a non-empty
        // creatorName selects a public static factory and a null one selects a constructor
        // matching creatorParamTypes.
        String implClass = interfaceClass != null ? interfaceClass.getName() + "Impl" : null;
        return initialized && moduleName != null && interfaceClass != null ?
                invokeModule(moduleName,
                	implClass, creatorName, creatorParamTypes, creatorArgs) : null;
    }

    /**
     * 执行某个模块里某个类的静态方法,方法名为空时创建该类的实例.
     * <p>
     * 如执行《com.example.test.TestModuleImpl》中《init(Context)》静态方法.
     *
     * @param implClass        接口类实现类.如《com.example.test.TestModuleImpl》.
     * @param methodName       接口类实现类的某个静态方法.如"init".
     * @param methodParamTypes 静态方法的参数类型.如"{Context}".
     * @param methodArgs       静态方法执行的参数.
     */
    public <T> T invokeModule(String moduleName, String implClass,
                              String methodName, Class<?>[] methodParamTypes,
                              Object[] methodArgs) {
        // The registry falls back to the class loader of ModuleManager itself when the module has
        // no loader, so a class bundled with the host can still be created or called.
        return initialized ? registry.invokeModule(
                moduleName, implClass, methodName, methodParamTypes, methodArgs) : null;
    }

    /**
     * 更新模块包(moduleZip).
     *
     * @param moduleName  模块包名.
     * @param version     模块版本.
     * @param moduleZip   模块本地路径.
     * @param initializer 模块加载后实例化的初始化类,如com.example.test.TestModuleImpl.
     *                    {@link #createImpl(String, Class, String, Class[], Object[])}
     * @param sync        为true时在处理后删除源文件.
     */
    public boolean installModule(final String moduleName, final String version,
                                 String moduleZip, final String initializer,
                                 boolean sync) {
        // The context captured at construction is used for the package manager lookup and is
        // passed to any processor; an uninitialized manager reports false without touching the
        // file.
        if (initialized) {
            return registry.installModule(context, moduleName, version, moduleZip,
                    initializer, sync);
        }
        return false;
    }

    /**
     * 设置共享类,这些类由父类加载器加载.
     *
     * @param moduleName 模块名.
     * @param clsNames   共享类名.
     */
    public void setSharedClasses(String moduleName, /*nullable*/String[] clsNames) {
        // Stored even when the module is not loaded yet, so a later install or scan applies the
        // list to the new loader.
        if (initialized) {
            registry.setSharedClasses(moduleName, clsNames);
        }
    }

    /**
     * Snapshot of one registry entry built by getModuleInfo or listModules; its fields are filled
     * under the modules lock, so a later install doesn't change an instance already returned.
     */
    public static final class ModuleInfo {
        /**
         * 模块包名.
         */
        public String moduleName;
        /**
         * 模块版本.
         */
        public String version;
        /**
         * 模块包Context.
         */
        public Context context;
        /**
         * 模块类加载器.
         */
        private ClassLoader loader;
    }

    /**
     * Optional hook run by installModule before the signature check; it may return a different
     * file to install, and returning null or a file that doesn't exist rejects the package.
     */
    public interface PackageProcessor {
        File process(String moduleName, String version,
                     Context appContext, File moduleFile);
    }

    /**
     * Listener for module changes: a null newVersion with a non-null oldVersion reports a removal,
     * and notifyLoaded ends an initial scan with a call whose three arguments are all null. The
     * dispatcher ignores the boolean result.
     */
    public interface ModuleCallback {
        boolean onModuleLoaded(String moduleName, String version, String oldVersion);
    }


    /**
     * Looks up fields by name across a class hierarchy, makes them accessible, and can cache the
     * results in a plain HashMap.
     */
    public static class ReflectHelper {

        /**
         * Keyed by buildKey's output; entries are never evicted, so the map grows with each
         * distinct starting class and field name looked up.
         */
        private HashMap<String, Field> fieldCache = new HashMap<String, Field>();

        private boolean cacheEnabled;

        /**
         * When true, keys are just the field name, so the same name in two classes shares one
         * cache slot and the first Field found is returned for both.
         */
        private boolean plainKeys;


        public ReflectHelper(boolean useCache, boolean plainKeys) {
            cacheEnabled = useCache;
            this.plainKeys = plainKeys;
        }


        public ReflectHelper() {
            // Default setup: caching on, with keys qualified by class name.
            this(true, false);
        }


        /**
         * Example: clazz android.content.ContextWrapper and name mBase with no payload give
         * android.content.ContextWrapper/mBase/. Null payload entries are skipped, and a null
         * class or name yields an empty key.
         */
        private String buildKey(Class<?> clazz, String name, Class<?>... payload) {
            if (plainKeys) {
                return name;
            }
            StringBuilder buffer = new StringBuilder();
            if (clazz != null && name != null) {
                buffer.append(clazz.getName()).append('/').append(name).append('/');
                if (payload != null) {
                    for (Class<?> cls : payload) {
                        if (cls != null) {
                            buffer.append(cls.getName()).append('/');
                        }
                    }
                }
            }
            return buffer.toString();
        }

        /**
         * subClassInstance may be a Class or an ordinary object. When superClass is set, the
         * search first climbs to that exact class and starts there, and yields null if it is not
         * an ancestor. Example: superClass ContextWrapper with an Application instance starts at
         * ContextWrapper, where mBase is found.
         */
        public Field findField(Class<?> superClass, Object subClassInstance,
                               String name) {
            Field field = null;
            if (subClassInstance != null && name != null) {
                // find out class hierarchy if superClass is specified
                Class<?> subClass = subClassInstance instanceof Class ?
                        (Class<?>) subClassInstance : subClassInstance.getClass();
                if (superClass != null) {
                    while (subClass != null && !superClass.equals(subClass)) {
                        subClass = subClass.getSuperclass();
                    }
                }
                if (subClass != null) {
                    // The key uses the starting class, so searches that start at a subclass and at
                    // its parent are cached separately even when both resolve to the same Field.
                    String key = cacheEnabled ?
                            buildKey(subClass, name /*, empty parameter list */) : null;
                    field = cacheEnabled ? fieldCache.get(key) : null;
                    if (field != null) {
                        return field;
                    }
                    // getDeclaredField sees only the current class, private members included, so
                    // the loop walks up the superclasses until it finds a match or runs out of
                    // classes.
                    while (subClass != null) {
                        try {
                            field = subClass.getDeclaredField(name); // includes private
                        } catch (Exception e) {
                            field = null; // continue
                        }
                        if (field != null) {
                            // Access is enabled here and left on, which readField and writeField
                            // rely on when the field is private.
                            field.setAccessible(true);
                            if (cacheEnabled) {
                                fieldCache.put(key, field);
                            }
                            return field;
                        }
                        subClass = subClass.getSuperclass();
                    }
                }
            }
            return field;
        }

        /**
         * Copies non-final declared field values from source to destination, walking superclasses
         * up to but not including Object; thisClassOnly stops the walk after the first class. When
         * superClass is given, it must be an ancestor of both objects, otherwise nothing is
         * copied, and the walk then starts at the class found in the destination's hierarchy.
         */
        public void copyFields(Class<?> superClass, Object subClassInstanceSrc,
                               Object subClassInstanceDest,
                               /*nullable*/List<String> includeFilter,
                               /*nullable*/List<String> excludeFilter,
                               boolean thisClassOnly) {
            if (subClassInstanceSrc == null || subClassInstanceDest == null) {
                return;
            }
            // find out class hierarchy if superClass is specified
            Class<?> subClassSrc = subClassInstanceSrc.getClass();
            Class<?> subClassDest = subClassInstanceDest.getClass();
            if (superClass != null) {
                while (subClassSrc != null && !superClass.equals(subClassSrc)) {
                    subClassSrc = subClassSrc.getSuperclass();
                }
                if (subClassSrc != null) {
                    while (subClassDest != null && !superClass.equals(subClassDest)) {
                        subClassDest = subClassDest.getSuperclass();
                    }
                    // copying starts from the class found in the destination hierarchy
                    subClassSrc = subClassDest;
                }
            }
            // Static fields are not filtered out: a non-final static field is read and written
            // back just like an instance field.
            while (subClassSrc != null && !subClassSrc.equals(Object.class)) {
                try {
                    Field[] fields = subClassSrc.getDeclaredFields();
                    if (fields != null) {
                        for (Field field : fields) {
                            // A non-null exclude list takes precedence and the include list is
                            // then ignored. With only an include list, names outside it are
                            // skipped; with neither list, every field qualifies.
                            if (field == null ||
                                    (excludeFilter != null ?
                                            excludeFilter.contains(field.getName()) :
                                            includeFilter != null &&
                                                    !includeFilter.contains(field.getName()))) {
                                continue;
                            }
                            // Final fields are skipped. A failure to read or write one field is
                            // swallowed so that the remaining fields are still copied.
                            if (!Modifier.isFinal(field.getModifiers())) {
                                try {
                                    field.setAccessible(true);
                                    Object value = field.get(subClassInstanceSrc);
                                    field.set(subClassInstanceDest, value);
                                    field.setAccessible(false);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                // Checked after the copy, so the starting class is always processed.
                if (thisClassOnly) { // this class only
                    break;
                }
                subClassSrc = subClassSrc.getSuperclass(); // continue
            }
        }


        /**
         * The cast is unchecked, so a value of the wrong type only fails where the caller uses it.
         * A missing field and an access error both yield null, so null does not tell an absent
         * field from a null value.
         */
        @SuppressWarnings("unchecked")
        public <T> T readField(Class<?> superClass, Object subClassInstance,
                               String name) {
            T result = null;
            if (subClassInstance != null && name != null) {
                Field field = findField(superClass, subClassInstance, name);
                if (field != null) {
                    try {
                        result = (T) field.get(subClassInstance);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            return result;
        }


        /**
         * Searches upward from the instance's own class, with no required starting ancestor.
         */
        public <T> T readField(Object subClassInstance, String name) {
            return readField(null, subClassInstance, name);
        }


        /**
         * Does nothing when the field cannot be found or the set throws, for example on a type
         * mismatch.
         */
        public void writeField(Class<?> superClass, Object subClassInstance,
                               String name, Object value) {
            if (subClassInstance != null && name != null) {
                Field field = findField(superClass, subClassInstance, name);
                if (field != null) {
                    try {
                        field.set(subClassInstance, value);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }


    /**
     * 模块注册表.
     * <p>
     * 用于管理模块运行的所需要的环境或变量，注册模块信息等.
     */
    private static class ModuleRegistry {

        /**
         * Shared by all loaders: while false, createLoader passes a per-version mopt directory as
         * the optimized-dex directory; once true it passes null.
         */
        private static final AtomicBoolean optimizeDone = new AtomicBoolean(false);

        /**
         * Holds the background scan thread that initModules starts in update mode.
         */
        private Thread updateThread;

        /**
         * 用于保存模块信息.
         */
        private final HashMap<String, ModuleEntry> modules
                = new HashMap<String, ModuleEntry>();

        /**
         * 模块存放目录.
         * <p>
         * 初始化后为应用的modules目录,未初始化时为"/tmp".
         */
        private String baseDir = "/tmp";

        /**
         * Filled once by collectAbiDirs in order of preference, for example lib/armeabi-v7a before
         * lib/armeabi, and read under the modules lock to build native library search paths.
         */
        private final ArrayList<String> abiDirs = new ArrayList<String>();

        /**
         * Per-module class names that ModuleClassLoader must take from its parent; guarded by the
         * modules lock, and setSharedClasses stores a copy of the caller's array.
         */
        private final HashMap<String, String[]> sharedClasses
                = new HashMap<String, String[]>();

        /**
         * Read under the modules lock by installModule; null means packages are installed as
         * given.
         */
        private PackageProcessor processor;

        /**
         * The set that a package's signatures must fall within; signaturesMatch rejects every
         * package while this is null.
         */
        private Signature[] expectedSignatures;

        /**
         * Serializes reading, writing and deleting the per-module index files, separately from the
         * modules lock.
         */
        private final Object indexLock = new Object();

        /**
         * Serializes installModule's compare, unpack and register steps, so two installs of the
         * same module can't unpack into the same version directory at once.
         */
        private final Object loadLock = new Object();

        /**
         * Listeners per module name; notifyCallbacks reads this map under the map's own lock.
         */
        private final HashMap<String, List<CallbackEntry>> callbacks
                = new HashMap<String, List<CallbackEntry>>();

        /**
         * Pairs a listener with the Handler it should run on; a null handler means it runs on the
         * notifying thread.
         */
        private static class CallbackEntry {
            Handler handler;
            ModuleCallback callback;
        }

        /**
         * Compares by identity against the initial literal, which initModules replaces with the
         * path of the app's modules directory.
         */
        private boolean isBaseDirSet() {
            synchronized (modules) {
                return baseDir != "/tmp";
            }
        }

        /**
         * Does real work only while baseDir still holds the initial literal, so repeated calls
         * change nothing. It resolves the app's private modules directory and records the native
         * ABI directories. It then scans installed modules and notifies listeners, either on a
         * background thread when isUpdate is set or on the calling thread. A preference switch
         * that defaults to on can stop the scan; in update mode it also removes the index of the
         * module named by AdInfFactory.moduleName.
         */
        private void initModules(final Context context, final boolean isUpdate,
                                 final ModuleCallback callback, final Handler handler) {
            Logger.debug( "modules init isUpdate:");
            String toScanBaseDir = null;
            synchronized (modules) {
                if (baseDir == "/tmp") {
                    Logger.debug( "modules init isUpdate mModuleBaseDir:" + baseDir);
                    if (context != null) {
                        // getDir creates the directory if needed and returns a path private to the
                        // app, named with an app_ prefix under its data directory.
                        final File moduleDir = context.getDir("modules", Context.MODE_PRIVATE);
                        Logger.debug( "modules init isUpdate moduleDir:" + moduleDir);
                        if (moduleDir != null) {
                            String basePath = moduleDir.getPath();
                            if (basePath != null) {
                                Logger.debug( "moduleDir :" + moduleDir.getPath());
                                // Assigned before the switch is read, so isBaseDirSet reports true
                                // even when the switch then stops the scan.
                                baseDir = basePath;
                                collectAbiDirs(context);
                                if (isUpdate) {
                                    updateThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Both the process-level priority and the Java thread
                                            // priority are lowered so that the scan gives way to
                                            // foreground work.
                                            android.os.Process.setThreadPriority(
                                                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                            try {
                                                boolean switcherOn = context
                                                        .getSharedPreferences(
                                                                "nubia_ad_info",
                                                                Context.MODE_PRIVATE)
                                                        .getBoolean(
                                                                "dex_update_switch",
                                                                true);
                                                Logger.debug( "modules init isUpdate:"
                                                        + switcherOn);
                                                // With the switch off, the module's index file is
                                                // deleted, so the next scan finds no valid version
                                                // and deletes the module's directory.
                                                if (!switcherOn) {
                                                    Logger.debug( "本地升级开关 关闭,删除本地moudule");
                                                    removeModule(AdInfFactory.moduleName);
                                                    return;
                                                }
                                                scanModules(baseDir);
                                                notifyLoaded(callback, handler);
                                            } catch (Exception e) {
                                                // ignore
                                            }
                                        }
                                    });
                                    updateThread.setPriority(Thread.NORM_PRIORITY - 1);
                                    updateThread.start();
                                } else {
                                    boolean switcherOn = context
                                            .getSharedPreferences(
                                                    "nubia_ad_info",
                                                    Context.MODE_PRIVATE)
                                            .getBoolean(
                                                    "dex_update_switch",
                                                    true);
                                    Logger.debug( "modules init isUpdate:"
                                            + switcherOn);
                                    // In this path the switch only skips the scan; installed files
                                    // and index files are left in place.
                                    if (!switcherOn) {
                                        Logger.debug( "本地升级开关 关闭,删除本地moudule");
                                        return;
                                    }
                                    // Recorded so that scanning runs after the modules lock is
                                    // released; holding that lock during disk and dex work would
                                    // block every other registry call for the whole scan.
                                    toScanBaseDir = baseDir;
                                }
                            }
                        }
                    }
                }
            }
            if (toScanBaseDir != null) {
                scanModules(toScanBaseDir);
                notifyLoaded(callback, handler);
            }
        }

        /**
         * Copies the listener list under its lock and then dispatches outside it, so a listener
         * that touches the callbacks map neither blocks on it nor changes the list being iterated.
         * A null oldVersion means a fresh load and a null newVersion means a removal.
         */
        private void notifyCallbacks(String moduleName, String newVersion,
                                     String oldVersion) {
            if (moduleName == null) {
                return;
            }
            final List<CallbackEntry> reference = new ArrayList<CallbackEntry>();
            synchronized (callbacks) {
                List<CallbackEntry> entries = callbacks.get(moduleName);
                if (entries != null) {
                    for (CallbackEntry entry : entries) {
                        if (entry != null && entry.callback != null) {
                            CallbackEntry copy = new CallbackEntry();
                            copy.callback = entry.callback;
                            copy.handler = entry.handler;
                            reference.add(copy);
                        }
                    }
                }
            }
            for (CallbackEntry entry : reference) {
                if (entry != null) {
                    dispatchCallback(moduleName, newVersion, oldVersion,
                            entry.callback, entry.handler);
                }
            }
        }

        /**
         * With a handler, the call is posted and runs later on the handler's thread, so the caller
         * doesn't wait for it; without one, it runs inline on the caller's thread.
         */
        private void dispatchCallback(final String moduleName,
                                      final String newVersion, final String oldVersion,
                                      final ModuleCallback callback, final Handler handler) {
            if (callback != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onModuleLoaded(moduleName, newVersion, oldVersion);
                        }
                    });
                } else {
                    callback.onModuleLoaded(moduleName, newVersion, oldVersion);
                }
            }
        }

        /**
         * Reports every registered module first to the given callback and then to that module's
         * registered listeners, each time with oldVersion null. It ends with a call to the given
         * callback whose arguments are all null, marking completion. Modules whose version was
         * cleared by removeModule are still listed, with a null version.
         */
        private void notifyLoaded(final ModuleCallback callback,
                                  final Handler handler) {
            List<ModuleInfo> list = listModules(false, null, -1);
            if (list != null) {
                for (ModuleInfo info : list) {
                    if (info != null) {
                        dispatchCallback(info.moduleName, info.version, null,
                                callback, handler);
                    }
                }
                for (ModuleInfo info : list) {
                    if (info != null) {
                        notifyCallbacks(info.moduleName, info.version, (String) null);
                    }
                }
            }
            dispatchCallback(null, null, null, callback, handler);
        }

        /**
         * A null or empty array is stored as null, which clears the loader's shared list. Copying
         * the array keeps later changes to the caller's array out of the registry, and the current
         * loader of a module that is already loaded is updated at once.
         */
        private void setSharedClasses(String moduleName, String[] clsNames) {
            String[] classNames = null;
            if (clsNames != null && clsNames.length > 0) {
                classNames = new String[clsNames.length];
                System.arraycopy(clsNames, 0, classNames, 0, clsNames.length);
            }
            synchronized (modules) {
                sharedClasses.put(moduleName, classNames);
            }
            ModuleInfo info = getModuleInfo(moduleName, true, false, null);
            if (info != null) {
                applySharedClasses(info.loader, classNames);
            }
        }

        private String[] getSharedClasses(String moduleName) {
            synchronized (modules) {
                return sharedClasses.get(moduleName);
            }
        }


        /**
         * Only module loaders honor the list; a host loader returned as a fallback is left as it
         * is.
         */
        private void applySharedClasses(ClassLoader loader, String[] clsNames) {
            if (loader instanceof ModuleClassLoader) {
                ((ModuleClassLoader) loader).setSharedClasses(clsNames);
            }
        }

        /**
         * The steps run in order: check the file, run the optional processor, read the archive's
         * signatures and metadata, and fill in a missing name, version or initializer from them.
         * Then, under loadLock, the code decides between a duplicate, reusing an existing loader,
         * and unpacking. Returns true only when the unpack branch was entered; a duplicate or a
         * reused loader returns false.
         */
        private boolean installModule(Context context, String moduleName,
                                      String version, String moduleZip, String initializer,
                                      boolean sync) {
            if (TextUtils.isEmpty(moduleZip)) {
                Logger.warn( "Valid module package expected !");
                return false;
            }
            File packageFile = new File(moduleZip);
            if (!packageFile.exists()) {
                Logger.warn( "Valid module package expected !");
                return false;
            }
            PackageProcessor processor = null;
            Signature[] signatures = null;
            String currBaseDir = null;
            // The base directory, processor and expected signatures are copied under the modules
            // lock in one step, so the rest of the method runs without holding it.
            synchronized (modules) {
                currBaseDir = baseDir;
                processor = this.processor;
                signatures = expectedSignatures;
            }
            if (processor != null) {
                packageFile = processor.process(moduleName, version,
                        context, packageFile);
                if (packageFile == null || !packageFile.exists()) {
                    Logger.warn( "The processor rejected the module package !");
                    return false;
                }
            }
            PackageInfo packageInfo = null;
            try {
                final PackageManager pm = context != null ?
                        context.getPackageManager() : null;
                // GET_SIGNATURES fills packageInfo.signatures for signaturesMatch, and
                // GET_META_DATA exposes the application meta-data read for the initializer. Any
                // exception leaves packageInfo null, which rejects the package.
                packageInfo = pm != null ?
                        pm.getPackageArchiveInfo(packageFile.getPath(), PackageManager.GET_SIGNATURES |
                                PackageManager.GET_META_DATA) : null;
            } catch (Exception e) {
                // ignore
            }
            if (packageInfo != null) {
                if (!signaturesMatch(packageInfo.signatures, signatures)) {
                    Logger.warn( "Module signature doesn't match expected !");
                    return false;
                }
                // Example: a null moduleName with a package whose versionCode is 7 installs under
                // the archive's package name with version "7".
                if (moduleName == null) {
                    moduleName = packageInfo.packageName;
                }
                if (version == null) {
                    version = String.valueOf(packageInfo.versionCode);
                }
                // An initializer passed by the caller wins; the meta-data key is read only when
                // none was given.
                if (packageInfo.applicationInfo != null &&
                        packageInfo.applicationInfo.metaData != null &&
                        initializer == null) {
                    initializer = packageInfo.applicationInfo.metaData.getString(
                            "dynamic.modules.preload_interface");
                }
            } else {
                Logger.warn( "Module signature can't be read !");
                return false;
            }
            if (TextUtils.isEmpty(moduleName) ||
                    TextUtils.isEmpty(version)) {
                Logger.warn( "moduleName or version can't be empty !");
                return false;
            }
            boolean doInflate = false;
            synchronized (loadLock) {
                // Compared against the active version only; a version whose loader is still in the
                // entry's map but isn't active goes to the reuse branch below.
                ModuleInfo info = getModuleInfo(moduleName, false, false, null);
                if (info != null && !TextUtils.isEmpty(info.version)) {
                    if (!version.equals(info.version)) {
                        Logger.debug( "Provide a different version, previous " + info.version);
                        doInflate = true;
                    } else {
                        Logger.warn( "Unnecessary duplicate module " +
                                moduleName + ", version " + version);
                    }
                } else {
                    Logger.debug( "Provide a new module");
                    doInflate = true;
                }
                ClassLoader loader = null;
                if (doInflate) {
                    // A loader already created for this exact version, such as one that was active
                    // before another install, is made active again without unpacking; this branch
                    // does not run the initializer again.
                    loader = getLoader(moduleName, version);
                    if (loader != null) { // reuse
                        Logger.debug( "Reuse existing version loader");
                        applySharedClasses(loader, getSharedClasses(moduleName));
                        doInflate = false;
                        putLoader(moduleName, version, loader);
                        VersionInfo index = new VersionInfo();
                        index.version = version;
                        index.preloadInterface = initializer;
                        writeIndex(currBaseDir, moduleName, index);
                        // notify callbacks
                        notifyCallbacks(moduleName, version, info != null ? info.version : null);
                    }
                }
                // try to inflate module package
                if (doInflate) {
                    // Example: base directory B, module m and version 3 unpack to B/m/3. unzip
                    // deletes that directory first, then extracts only entries whose whole name
                    // matches lib/ or classes*.dex, such as classes2.dex or lib/arm64-v8a/x.so.
                    String modulePath = modulePath(currBaseDir, moduleName, version);
                    boolean ok = unzip(packageFile, new File(modulePath),
                            new String[] {
                                    "lib/.*", "classes.*\\.dex" }, null);
                    // The whole package is also kept as base.apk; createLoader uses it when
                    // classes.dex is absent, and ModuleContext uses it for resources.
                    ok = ok && copyFile(packageFile,
                            new File(modulePath, "base.apk"));
                    if (ok) {
                        loader = createLoader(modulePath);
                    }
                    if (loader != null) {
                        applySharedClasses(loader, getSharedClasses(moduleName));
                        // putLoader also makes this the active version before the initializer
                        // runs, so the initializer's invokeModule lookup resolves through the new
                        // loader.
                        putLoader(moduleName, version, loader);
                        VersionInfo index = new VersionInfo();
                        index.version = version;
                        index.preloadInterface = initializer;
                        // The index records the version that scanModules will load on the next
                        // initialization.
                        writeIndex(currBaseDir, moduleName, index);
                        if (!TextUtils.isEmpty(initializer)) {
                            // With no method name, the initializer is built through its no-arg
                            // constructor and the instance is dropped, so only the side effects of
                            // construction matter.
                            invokeModule(moduleName, initializer, null, (Class<?>[]) null, (Object[]) null);
                        }
                        notifyCallbacks(moduleName, version,
                                info != null ? info.version : null);
                    } else {
                        Logger.warn( "Failed to create module loader");
                    }
                }
            }
            // Deletes packageFile, which is the processor's output when a processor replaced it,
            // and then not necessarily the caller's moduleZip.
            if (sync && !packageFile.delete()) {
                Logger.warn( "Failed to delete source module package file");
            }
            return doInflate;
        }


        /**
         * Deletes only the module's index file and clears the active version; the loader map and
         * the version directories stay, and the next scanModules deletes the directory because no
         * version is recorded. Returns false when no version was active, or when the index file
         * was missing or could not be deleted.
         */
        private boolean removeModule(String moduleName) {
            if (moduleName == null) {
                return false;
            }
            String baseDir = null;
            String version = null;
            synchronized (modules) {
                baseDir = this.baseDir;
                ModuleEntry entry = modules.get(moduleName);
                version = entry != null ? entry.version : null;
            }
            // A module not loaded in this process is not removed, even when an index for it exists
            // on disk.
            if (TextUtils.isEmpty(version)) {
                return false;
            }
            boolean ok = false;
            synchronized (indexLock) {
                File file = new File(indexPath(baseDir, moduleName));
                if (file.exists()) {
                    if (file.delete()) {
                        ok = true;
                    } else {
                        Logger.warn( "Failed to delete index for module " + moduleName);
                    }
                }
            }
            if (ok) {
                synchronized (modules) {
                    ModuleEntry entry = modules.get(moduleName);
                    if (entry != null) {
                        entry.version = null;
                    }
                }
                // Reported as a removal: newVersion is null and oldVersion is the version just
                // cleared.
                notifyCallbacks(moduleName, null, version);
            }
            return ok;
        }


        /**
         * Every non-null signature in the archive must appear in the expected set. A null entry is
         * not counted as a match but still counts toward the length, so any null entry fails.
         * Example: an archive with [A, B] against an expected [A, B, C] matches, while [A, D]
         * fails at D. An empty archive list, or either array being null, fails.
         */
        private boolean signaturesMatch(Signature[] infoSignatures,
                                        Signature[] expectedSignatures) {
            if (infoSignatures == null || expectedSignatures == null) {
                return false;
            }
            int matches = 0;
            for (Signature signature : infoSignatures) {
                if (signature != null) {
                    boolean matched = false;
                    for (Signature signature2 : expectedSignatures) {
                        if (signature.equals(signature2)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        Logger.warn( "Module signature is not in expected !");
                        break;
                    }
                    ++matches;
                }
            }
            return infoSignatures.length > 0 && matches == infoSignatures.length;
        }

        /**
         * Uses the module's active loader; when the module is unknown or has no loader, the class
         * is loaded from ModuleManager's own class loader instead, so a copy bundled with the host
         * is used.
         */
        @SuppressWarnings("unchecked")
        private <T> T invokeModule(String moduleName, String initializer,
                                   String methodName, Class<?>[] methodParamTypes, Object... methodArgs) {
            final T result =(T) null;
            if (moduleName == null || initializer == null) {
                return result;
            }
            final ModuleInfo info = getModuleInfo(moduleName, true, false, null);
            if (info != null) {
                if (info.loader != null) {
                    return invokeFromLoader(
                            info.loader, initializer, methodName, methodParamTypes,methodArgs);
                } else {
                    Logger.warn( "No loader for " + moduleName + ":" + info.version + ", try preloaded");
                }
            } else {
                Logger.warn( "No such module " + moduleName + ", try preloaded");
            }
            return invokeFromLoader(ModuleManager.class.getClassLoader(), initializer, methodName, methodParamTypes, methodArgs);
        }


        /**
         * With a method name, calls a public static method, which getMethod also finds when it is
         * inherited, and returns its result; a non-static match yields null. Without a name, it
         * calls the public constructor matching methodParamTypes, where null types mean the no-arg
         * one, and falls back to newInstance when that fails. Any error while loading or creating
         * is logged and yields null.
         */
        @SuppressWarnings("unchecked")
        private static <T> T invokeFromLoader(ClassLoader loader, String clsName, String methodName,
        		Class<?>[] methodParamTypes, Object... methodArgs) {
            Object result = null;
            if (loader != null && clsName != null) {
                try {
                    Class<?> impl = loader.loadClass(clsName);
                    if (impl != null) {
                        if (!TextUtils.isEmpty(methodName)) {
                            try {
                                Method method = impl.getMethod(methodName, methodParamTypes);
                                if (method != null && Modifier.isStatic(method.getModifiers())) {
                                    result = method.invoke(impl, methodArgs);
                                }
                            } catch (Exception e) {
                                Logger.warn( "Failed to invoke static method " + e.getMessage());
                            }
                        } else {
                            try {
                                Constructor<?> constructor = impl.getConstructor(methodParamTypes);
                                result = constructor != null ? constructor.newInstance(methodArgs) : null;
                            } catch (Exception e) {
                                Logger.info( "Failed to create instance, try default " + e.getMessage());
                            }
                            if (result == null) {
                                // Also reached when the typed constructor threw; newInstance needs
                                // an accessible no-arg constructor, and its failure is caught by
                                // the outer handler.
                                result = impl.newInstance(); // default constructor
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.warn( "Failed to get interface instance " + e.getMessage());
                }
            }
            return (T) result;
        }


        /**
         * Treats each child of the base directory as a module name, reads its index, and loads the
         * recorded version when it parses as an integer above 1, then deletes every other version
         * directory of that module. Example: an index with version 5 and directories 3 and 5 loads
         * B/m/5 and deletes B/m/3. A version of 1 is not loaded, but its directory is kept. A
         * child with no index, plain files included, is deleted entirely.
         */
        private void scanModules(String moduleBaseDir) {
            if (moduleBaseDir == null) {
                return;
            }
            Logger.info( "moduleBaseDir :" + moduleBaseDir);
            File basePathFile = new File(moduleBaseDir);
            File[] childDirFiles = basePathFile != null && basePathFile.exists() &&
                    basePathFile.isDirectory() ? basePathFile.listFiles() : null;
            if (childDirFiles != null) {
                for (File moduleFile : childDirFiles) {
                    if (moduleFile != null) {
                        String moduleName = moduleFile.getName();
                        if (moduleName != null) {
                            Logger.info( "Try to load found module: " + moduleName);
                            VersionInfo versionInfo = readIndex(moduleBaseDir, moduleName);
                            String exitsVer = versionInfo.version;
                            String initClass = versionInfo.preloadInterface;
                            Logger.info( "Try to load found module version: " + exitsVer +",preloadInterface" +
                                    ":" + initClass
                                    +",SDKInfo.VER_CODE :1");
                            // The recorded version must be a decimal integer; parseInt throws
                            // NumberFormatException for any other text.
                            int nCurVercod = (exitsVer == null ? -1 : Integer.parseInt(exitsVer));
                            if (1 < nCurVercod) {
                                // A loader already registered for this version, such as one
                                // created by installModule earlier in the process, is left as it
                                // is, and the initializer is not run again.
                                ClassLoader loader = getLoader(moduleName, exitsVer);
                                if (loader == null) {
                                    String modulePath = modulePath(
                                            moduleBaseDir, moduleName, exitsVer);
                                    Logger.info( "modulePath: " + modulePath);
                                    loader = createLoader(modulePath);
                                    if (loader != null) {
                                        applySharedClasses(loader, getSharedClasses(moduleName));
                                        putLoader(moduleName, exitsVer, loader);
                                        if (!TextUtils.isEmpty(initClass)) {
                                            invokeModule(moduleName, initClass,
                                                    null, (Class<?>[]) null, (Object[]) null);
                                        }
                                    } else {
                                        Logger.warn( "Failed to create module loader");
                                    }
                                } else {
                                    Logger.warn( "Unexpected duplicate module "+moduleName +", version " + exitsVer);
                                }
                            } else {
                                Logger.info( "No valid version found for module "+moduleName+",curVercod:1,Exit ver:"+exitsVer);
                            }
                            // Runs whether or not loading succeeded.
                            cleanOutdated(moduleBaseDir, moduleName, exitsVer);
                        }
                    }
                }
            }
        }

        /**
         * The active loader decides whether a ModuleContext is built, but is copied into info only
         * when ldr is true. A context is built, with the active version's base.apk as its resource
         * path, only when a host Context is passed and the module has an active version with a
         * loader.
         */
        private void fillModuleInfo(String moduleName, ModuleEntry entry,
                                    ModuleInfo info, boolean ldr, boolean ctx, Context context,
                                    String baseDir) {
            if (moduleName == null || entry == null || info == null) {
                return;
            }
            info.moduleName = moduleName;
            info.version = entry.version;
            ClassLoader loader = entry.loaders.get(entry.version);
            if (context != null && baseDir != null &&
                    entry.version != null && loader != null) {
                info.context = new ModuleContext(moduleName, context, loader,
                        apkPath(baseDir, moduleName, entry.version));
            }
            if (ldr) {
                info.loader = loader;
            }
        }


        /**
         * Visits entries while holding the modules lock, and a visitor returning true stops the
         * walk; the order is HashMap order, not install order.
         */
        private void forEachModule(ModuleVisitor visitor) {
            if (visitor == null) {
                return;
            }
            synchronized (modules) {
                for (Map.Entry<String, ModuleEntry> entry : modules.entrySet()) {
                    if (entry != null && visitor.visit(entry.getKey(), entry.getValue())) {
                        break;
                    }
                }
            }
        }


        /**
         * Returns null for an unknown name; a module cleared by removeModule still returns an info
         * with a null version. Passing a Context builds a fresh ModuleContext on each call.
         */
        private ModuleInfo getModuleInfo(String mdulName, boolean withLoader,
                                         boolean withContext, Context context) {
            ModuleInfo info = null;
            if (mdulName != null) {
                synchronized (modules) {
                    ModuleEntry entry = modules.get(mdulName);
                    if (entry != null) {
                        info = new ModuleInfo();
                        fillModuleInfo(mdulName, entry, info, withLoader, withContext,
                                context, baseDir);
                    }
                }
            }
            return info;
        }


        /**
         * A limit of zero or less means no limit. Example: a limit of 2 collects two entries, and
         * the third visit returns true to stop.
         */
        private List<ModuleInfo> listModules(final boolean withContext,
                                             final Context context, final int limit) {
            final List<ModuleInfo> result = new ArrayList<ModuleInfo>();
            forEachModule(new ModuleVisitor() {

                @Override
                public boolean visit(String key, ModuleEntry value) {
                    boolean stop = false;
                    if (key != null && value != null) {
                        if (limit > 0 && result.size() >= limit) {
                            stop = true;
                        } else {
                            ModuleInfo info = new ModuleInfo();
                            fillModuleInfo(key, value, info, false, withContext,
                                    context, baseDir);
                            result.add(info);
                        }
                    }
                    return stop;
                }
            });
            return result;
        }


        /**
         * Finds the loader of any version stored in the entry, not just the active one.
         */
        private ClassLoader getLoader(String moduleName, String version) {
            ClassLoader loader = null;
            if (moduleName != null && version != null) {
                synchronized (modules) {
                    ModuleEntry entry = modules.get(moduleName);
                    loader = entry != null ? entry.loaders.get(version) : null;
                }
            }
            return loader;
        }


        /**
         * Creates the entry on first use and makes exitsVer the active version; loaders of older
         * versions stay in the map.
         */
        private void putLoader(String moduleName, String exitsVer,
                               ClassLoader loader) {
            if (moduleName != null && exitsVer != null && loader != null) {
                synchronized (modules) {
                    ModuleEntry entry = modules.get(moduleName);
                    if (entry == null) {
                        entry = new ModuleEntry();
                        modules.put(moduleName, entry);
                    }
                    entry.loaders.put(exitsVer, loader);
                    entry.version = exitsVer;
                }
            }
        }


        /**
         * Example: base /data/x/app_modules with module m and version 3 gives
         * /data/x/app_modules/m/3; an empty version gives /data/x/app_modules/m. An empty base
         * falls back to the initial literal directory.
         */
        private String modulePath(String safeBaseDir, String moduleName,
                                  String ver) {
            String modulePath = !TextUtils.isEmpty(safeBaseDir) ?
                    safeBaseDir : "/tmp";
            if (moduleName != null) {
                modulePath += (!TextUtils.isEmpty(ver) ?
                        File.separator + moduleName + File.separator + ver :
                        File.separator + moduleName);
            }
            return modulePath;
        }


        private String baseApkName() {
            return File.separator + "base.apk";
        }


        /**
         * For example .../m/3/base.apk, the copy that installModule makes of the whole package.
         */
        private String apkPath(String safeBaseDir, String moduleName,
                               String ver) {
            return modulePath(safeBaseDir, moduleName, ver) + baseApkName();
        }


        /**
         * The index lives beside the version directories, for example at .../m/index, so
         * cleanOutdated, which deletes only other directories, keeps it.
         */
        private String indexPath(String safeBaseDir, String moduleName) {
            return modulePath(safeBaseDir, moduleName, null) +
                    File.separator + "index";
        }


        /**
         * The first line is the version and the second the initializer class; missing or empty
         * lines become null. A missing or unreadable file yields both fields null.
         */
        private VersionInfo readIndex(String safeBaseDir, String moduleName) {
            VersionInfo index = new VersionInfo();
            if (moduleName != null) {
                synchronized (indexLock) {
                    File file = new File(indexPath(safeBaseDir, moduleName));
                    if (file.exists()) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(file));
                            index.version = reader.readLine();
                            index.preloadInterface = reader.readLine();
                            if (TextUtils.isEmpty(index.version)) {
                                index.version = null;
                            }
                            if (TextUtils.isEmpty(index.preloadInterface)) {
                                index.preloadInterface = null;
                            }
                        } catch (Exception e) {
                            Logger.warn( "Failed to read index file " + e.getMessage());
                        } finally {
                            closeQuietly(reader);
                        }
                    }
                }
            }
            return index;
        }


        /**
         * Overwrites the file with two lines; a null initializer is written as an empty line,
         * which readIndex turns back into null. Nothing is written when the version is empty.
         */
        private void writeIndex(String safeBaseDir, String moduleName,
                                VersionInfo index) {
            if (moduleName != null && index != null &&
                    !TextUtils.isEmpty(index.version)) {
                synchronized (indexLock) {
                    File file = new File(modulePath(safeBaseDir, moduleName, null) +
                            File.separator + "index");
                    // Creates the module directory itself, since the index can be written before
                    // any version directory exists.
                    ensureDir(file, true);
                    PrintWriter writer = null;
                    try {
                        writer = new PrintWriter(file);
                        writer.println(index.version);
                        writer.println(index.preloadInterface != null ? index.preloadInterface : "");
                    } catch (Exception e) {
                        Logger.warn( "Failed to write to index file " + e.getMessage());
                    } finally {
                        closeQuietly(writer);
                    }
                }
            }
        }


        /**
         * With a version, deletes each sibling directory not named after it and leaves plain files
         * such as the index; without one, deletes the module's whole directory, the index
         * included.
         */
        private void cleanOutdated(String safeBaseDir, String moduleName,
                                   String currVersion) {
            if (moduleName == null) {
                return;
            }
            File file = new File(modulePath(safeBaseDir, moduleName, null));
            if (!TextUtils.isEmpty(currVersion)) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (child != null &&
                                child.isDirectory() &&
                                !currVersion.equals(child.getName())) {
                            Logger.info( "Delete outdated module "+
                                    moduleName + " version/directory " + child.getName());
                            long begin = System.nanoTime();
                            deleteRecursive(child);
                            long end = System.nanoTime();
                            Log.i("ModuleManager",
                                    new StringBuffer("Cost ")
                                            .append((end - begin) / 1000)
                                            .append(" microseconds(us) to delete directory ")
                                            .append(child.getPath()).toString());
                        }
                    }
                }
            } else {
                Logger.info( "No valid version, delete outdated module " + moduleName);
                long begin = System.nanoTime();
                deleteRecursive(file);
                long end = System.nanoTime();
                Logger.info( new StringBuffer("Cost ")
                        .append((end - begin) / 1000)
                        .append(" microseconds(us) to delete directory ")
                        .append(file.getPath()).toString());
            }
        }


        /**
         * Works depth first, so children are removed before their parent, because File.delete
         * removes only empty directories. Failures to delete are ignored, and a plain file is
         * deleted directly because listFiles returns null for it.
         */
        private void deleteRecursive(File file) {
            if (file == null) {
                return;
            }
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child != null) {
                        if (child.isDirectory()) {
                            deleteRecursive(child);
                        }
                        child.delete();
                    }
                }
            }
            file.delete();
        }


        /**
         * Prefers an extracted classes.dex and falls back to base.apk. Native libraries are
         * searched in the ABI subdirectories in abiDirs order, joined with the path separator, for
         * example P/lib/armeabi-v7a:P/lib/armeabi; with no ABI known, the version directory itself
         * is searched. When the files are missing or construction throws, it returns
         * ModuleManager's own class loader instead of null; that loader is also the new loader's
         * parent.
         */
        private ClassLoader createLoader(String modulePath) {
            ClassLoader loader = ModuleManager.class.getClassLoader();
            try {
                if (modulePath != null) {
                    File pathFile = new File(modulePath);
                    ensureDir(pathFile, false);
                    File packageFile = new File(modulePath, "classes.dex");
                    if (!packageFile.exists()) {
                        packageFile = new File(modulePath, "base.apk");
                    }
                    if (!packageFile.exists()) {
                        Logger.warn( "Corrupted ! Can't find classes.dex or base.apk !");
                        return loader;
                    }
                    File outputDir = optimizeDone.get() ? null :
                            new File(modulePath, "mopt");
                    ensureDir(outputDir, false);
                    String libraryPath = null;
                    synchronized (modules) {
                        for (String directory : abiDirs) {
                            if (!TextUtils.isEmpty(directory)) {
                                libraryPath = libraryPath == null ? modulePath + File.separator + directory :
                                        (libraryPath + File.pathSeparator +
                                                modulePath + File.separator + directory);
                            }
                        }
                        if (libraryPath == null) { // no abis available ? try root
                            libraryPath = modulePath;
                        }
                    }
                    long begin = System.nanoTime();
                    loader = new ModuleClassLoader(packageFile.getPath(),
                            outputDir, libraryPath, loader);
                    long end = System.nanoTime();
                    Logger.debug( new StringBuffer("Cost ").append((end - begin) / 1000)
                            .append(" microseconds(us) to create module classloader")
                            .toString());
                }
            } catch (Exception e) {
                Logger.warn( "Failed to create module loader ! " + e);
            }
            return loader;
        }


        /**
         * Takes the ABI from the text after the first /lib/ in nativeLibraryDir. Example:
         * .../lib/arm64 adds lib/arm64-v8a, and .../lib/arm adds lib/armeabi-v7a and then
         * lib/armeabi. The longer names are tested first because arm64 contains arm and x86_64
         * contains x86. With no /lib/ segment or an ABI not listed, nothing is added.
         */
        private void collectAbiDirs(Context context) {
            final String PREFIX = "/lib/";
            ApplicationInfo appInfo = context != null ?
                    context.getApplicationInfo() : null;
            String nativeLibDir = appInfo != null ?
                    appInfo.nativeLibraryDir : null;
            int index = nativeLibDir != null ?
                    nativeLibDir.indexOf(PREFIX) : -1;
            String type = index >= 0 ? nativeLibDir.substring(
                    index + PREFIX.length()) : null;
            if (type != null) {
                if (type.contains("arm64")) {
                    abiDirs.add("lib/arm64-v8a");
                } else if (type.contains("arm")) {
                    abiDirs.add("lib/armeabi-v7a");
                    abiDirs.add("lib/armeabi");
                } else if (type.contains("mips64")) {
                    abiDirs.add("lib/mips64");
                } else if (type.contains("mips")) {
                    abiDirs.add("lib/mips");
                } else if (type.contains("x86_64")
                        || type.contains("x64")) {
                    abiDirs.add("lib/x86_64");
                } else if (type.contains("x86")) {
                    abiDirs.add("lib/x86");
                }
            }
        }


        /**
         * Deletes outDir first so files from an earlier attempt at the same version can't mix in.
         * includes and excludes are regexes matched against the whole entry name with
         * String.matches; a null or empty include list admits every entry, and excludes are
         * checked after includes. Returns false when opening or iterating the archive throws.
         */
        private boolean unzip(File fZip, File outDir, String[] includes,
                              String[] excludes) {
            boolean success = true;
            if (fZip == null || outDir == null) {
                success = false;
                return success;
            }
            Logger.warn("outDir path " + outDir.getPath() + ",fZip path:" + fZip.getPath());
            if (outDir.exists()) { // delete it first
                long begin = System.nanoTime();
                deleteRecursive(outDir);
                long end = System.nanoTime();
                Logger.info(new StringBuffer("Cost ")
                        .append((end - begin) / 1000)
                        .append(" microseconds(us) to delete directory ")
                        .append(outDir.getPath()).toString());

            }
            long begin = System.nanoTime();
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(fZip);
                Enumeration<?> iterator = zipFile.entries();
                ZipEntry entry = null;
                if (iterator != null) {
                    while (iterator.hasMoreElements()) {
                        entry = (ZipEntry) iterator.nextElement();
                        if (entry != null && !entry.isDirectory()) {
                            String name = entry.getName();
                            Logger.warn( " zip name :" + name);
                            if (name != null) {
                                if (includes != null && includes.length > 0 &&
                                        !matchesAny(name, includes)) {
                                    Logger.warn( " not include");
                                    continue; // skip it directly
                                }
                                if (matchesAny(name, excludes)) {
                                    Logger.warn("excludes true");
                                    continue;
                                }
                                Logger.warn("outDir path 1 " + outDir.getPath() + ",name:" + name);
                                // Entry names are used as relative paths under outDir, and
                                // ensureDir creates the directories in between, such as
                                // lib/arm64-v8a.
                                File file = new File(outDir, name);
                                ensureDir(file, true);
                                InputStream is = zipFile.getInputStream(entry);
                                copyStream(is, file);
                            }
                        } else {
                            Logger.warn( " zip entry null");
                        }
                    }
                }
            } catch (Exception e) {
                success = false;
                Logger.warn( "Failed to inflate package file " + e.getMessage());
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e2) {
                        // ignore
                    }
                }
            }
            long end = System.nanoTime();
            Logger.info(new StringBuffer("Cost ")
                    .append((end - begin) / 1000)
                    .append(" microseconds(us) to unzip module package ")
                    .append(fZip.getName()).toString());
            return success;
        }


        /**
         * Matches the whole string: lib/.* matches lib/x86/a.so but not assets/lib/a.so. A null
         * list matches nothing.
         */
        private boolean matchesAny(String source, String[] regexes) {
            boolean found = false;
            if (regexes != null && source != null) {
                for (String regex : regexes) {
                    if (regex != null && source.matches(regex)) {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        }


        /**
         * With isFile true, creates the parent of the given path; otherwise it creates the path
         * itself. A null path does nothing.
         */
        private void ensureDir(File file, boolean isFile) {
            File dir = isFile && file != null ? file.getParentFile() : file;
            if (dir != null && !dir.exists()) {
                if (!dir.mkdirs()) {
                    Logger.warn( "Failed to create directory");
                }
            }
        }


        /**
         * The result reflects only whether the source exists and can be opened; copyStream handles
         * and logs its own errors.
         */
        private boolean copyFile(File fSrc, File fDest) {
            boolean success = true;
            if (fSrc == null || !fSrc.exists() || fDest == null) {
                success = false;
                return success;
            }
            long begin = System.nanoTime();
            FileInputStream is = null;
            try {
                is = new FileInputStream(fSrc);
                copyStream(is, fDest);
            } catch (Exception e) {
                success = false;
                Logger.warn( "Failed to do copy " + e.getMessage());
            } finally {
                closeQuietly(is);
            }
            long end = System.nanoTime();
            Logger.info( new StringBuffer("Cost ")
                    .append((end - begin) / 1000)
                    .append(" microseconds" + "(us) to copy file ")
                    .append(fSrc.getName()).append(" to ")
                    .append(fDest.getName()).toString());
            return success;
        }


        /**
         * Copies in 4096-byte chunks and closes both streams in every case, the caller's input
         * stream included.
         */
        private boolean copyStream(InputStream is, File fDest) {
            boolean succ = true;
            if (is == null || fDest == null) {
                return false;
            }
            FileOutputStream fos = null;
            try {
                int len = -1;
                byte[] buff = new byte[4096];
                fos = new FileOutputStream(fDest);
                while (true) {
                    len = is.read(buff, 0, buff.length);
                    if (len == -1) {
                        break;
                    }
                    fos.write(buff, 0, len);
                }
                fos.flush();
            } catch (Exception e) {
                succ = false;
                Logger.warn( "Failed to do copy " + e.getMessage());
            } finally {
                closeQuietly(fos);
                closeQuietly(is);
            }
            return succ;
        }

        /**
         * Errors while closing are swallowed, so cleanup in finally blocks can't replace the
         * outcome already reached.
         */
        private static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        
        /**
         * Wraps the host context and substitutes the module's package name, class loader, apk
         * path, assets, resources and theme; each override falls back to the host when the
         * constructor left its field null.
         */
        private static class ModuleContext extends ContextWrapper {

            /**
             * Static, so all module contexts share one synthesized Application per package name,
             * created by the first getApplicationContext call for that name.
             */
            private static HashMap<String, Application> applicationCache
                    = new HashMap<String, Application>();

            private ReflectHelper reflector = new ReflectHelper();

            /**
             * Created lazily by getSystemService as a clone bound to this context.
             */
            private LayoutInflater inflater;

            private String packageName;

            private ClassLoader classLoader;

            private String apkPath;

            private PackageInfo packageInfo;

            private AssetManager assets;

            private Resources resources;

            private Resources.Theme theme;


            public ModuleContext(String packageName, Context hostContext,
                                 ClassLoader classLoader, String apkPath) {
                super(hostContext);

                // An invalid argument or a missing apk leaves every module field null, so this
                // context then behaves like the host.
                if (packageName == null || hostContext == null ||
                        classLoader == null || apkPath == null || !new File(apkPath).exists()) {
                    Logger.warn( "Invalid module context due to invalid parameters");
                    return;
                }
                this.packageName = packageName;
                this.classLoader = classLoader;
                this.apkPath = apkPath;


                final PackageManager pm = hostContext.getPackageManager();
                // Read from the archive file rather than from an installed package, so
                // applicationInfo here describes the module's own manifest.
                packageInfo = pm != null ? pm.getPackageArchiveInfo(apkPath,
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS |
                                PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS |
                                PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA |
                                PackageManager.GET_CONFIGURATIONS) : null;

                // Must run before the theme is built, because the theme comes from the module's
                // Resources.
                loadResources();
                if (resources != null) {
                    theme = resources.newTheme();
                    // A manifest theme of 0 means none was declared, so the platform's default
                    // theme is applied.
                    if (packageInfo != null && packageInfo.applicationInfo != null &&
                            packageInfo.applicationInfo.theme != 0) {
                        theme.applyStyle(packageInfo.applicationInfo.theme,
                                true);
                    } else {
                        theme.applyStyle(android.R.style.Theme, true);
                    }
                }
            }

            /**
             * Only the layout inflater is replaced: cloning it with this context makes inflated
             * views receive the module context and so resolve module resources and classes.
             */
            @Override
            public Object getSystemService(String name) {
                Object service = null;
                if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {

                    if (inflater != null) {
                        // The constructor cache is stripped on every request because it is static
                        // and shared, and other inflaters may have added entries since the last
                        // request.
                        stripInflaterCache(inflater);
                        return inflater;
                    }

                    service = super.getSystemService(name);
                    if (service != null) {
                        inflater = ((LayoutInflater) service).cloneInContext(this);
                        service = inflater;
                    }
                    stripInflaterCache(inflater);
                } else {
                    service = super.getSystemService(name);
                }
                return service;
            }

            @Override
            public String getPackageName() {
                return packageName != null ? packageName : super.getPackageName();
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return packageInfo != null ?
                        packageInfo.applicationInfo : super.getApplicationInfo();
            }

            /**
             * The first call for a package builds a new Application, copies every non-final field
             * of the host Application's hierarchy into it, and points its base context at this
             * ModuleContext; later calls return the cached one. When the host is not an
             * Application, or the package name is null, the host's application context is returned
             * without caching.
             */
            @Override
            public Context getApplicationContext() {
                Context context = applicationCache.get(packageName);
                if (context == null) {
                    context = super.getApplicationContext();
                    if (context instanceof Application && packageName != null) {
                        Application app = new Application();
                        applicationCache.put(packageName, app);
                        reflector.copyFields(Application.class, context, app,
                                null, null, false); // copy all fields
                        // mBase is the field ContextWrapper delegates to, so calls on the new
                        // Application reach this module context.
                        reflector.writeField(ContextWrapper.class, app,
                                "mBase", this); // base context
                        context = app;
                    }
                }
                return context;
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader != null ?
                        classLoader : super.getClassLoader();
            }

            @Override
            public Resources getResources() {
                return resources != null ? resources : super.getResources();
            }

            /**
             * Derived contexts are wrapped again with the same module parameters so they keep
             * module resources and the class loader; the new wrapper builds its resources from the
             * derived host's configuration.
             */
            @Override
            public Context createConfigurationContext(Configuration overrideConfiguration) {
                Context host = super.createConfigurationContext(overrideConfiguration);
                return host != null ? new ModuleContext(packageName, host, classLoader, apkPath) : host;
            }

            /**
             * A name known to the registry gets a freshly built module context on top of the host
             * base context; any other name goes to the platform.
             */
            @Override
            public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
                ModuleInfo info = registry.getModuleInfo(
                        packageName, true, false, getBaseContext());
                return info != null && info.context != null ?
                        info.context : super.createPackageContext(packageName, flags);
            }

            @Override
            public Context createDisplayContext(Display display) {
                Context host = super.createDisplayContext(display);
                return host != null ?
                        new ModuleContext(packageName, host, classLoader, apkPath) : host;
            }

            /**
             * Wrapped like the other derived contexts so that storage-scoped code still sees the
             * module's classes and resources.
             */
            @Override
            public Context createDeviceProtectedStorageContext() {
                Context host = super.createDeviceProtectedStorageContext();
                return host != null ? new ModuleContext(packageName, host, classLoader, apkPath) : host;
            }

            @Override
            public AssetManager getAssets() {
                return assets != null ? assets : super.getAssets();
            }

            @Override
            public Resources.Theme getTheme() {
                return theme != null ? theme : super.getTheme();
            }

            /**
             * Module code shares the host's files directory.
             */
            @Override
            public File getFilesDir() {
                return super.getFilesDir();
            }

            @Override
            public String getPackageResourcePath() {
                return apkPath != null ? apkPath : super.getPackageResourcePath();
            }

            @Override
            public String getPackageCodePath() {
                return apkPath != null ? apkPath : super.getPackageCodePath();
            }

            /**
             * Reads LayoutInflater's static sConstructorMap and drops every fully qualified class
             * name outside the android.widget, webkit, app and view packages. Example:
             * com.example.ChartView is removed, while android.widget.TextView and the short name
             * TextView are kept, so a custom view's constructor is looked up again through the
             * current context's class loader.
             */
            private void stripInflaterCache(LayoutInflater inflater) {
                if (inflater != null) {
                    // keep cached constructors of system package classes, drop the others
                    String[] prefixes = new String[] {
                            "android.widget.", "android.webkit.", "android.app.", "android.view." };
                    Object cache = reflector.readField(inflater, "sConstructorMap");
                    if (cache instanceof HashMap) {
                        ArrayList<String> keys = new ArrayList<String>();
                        for (Object key : ((HashMap<?, ?>) cache).keySet()) {
                            if (key instanceof String) {
                                String clazz = (String) key;
                                if (clazz.indexOf('.') >= 0) {
                                    boolean isSystem = false;
                                    for (String prefix : prefixes) {
                                        if (clazz.startsWith(prefix)) {
                                            isSystem = true;
                                            break;
                                        }
                                    }
                                    if (!isSystem) {
                                        keys.add(clazz);
                                    }
                                }
                            }
                        }
                        for (String key : keys) {
                            ((HashMap<?, ?>) cache).remove(key);
                        }
                    }
                }
            }


            /**
             * Builds an AssetManager through reflection and adds the apk with addAssetPath; the
             * cookie it returns is written to cookie[0], and a cookie of 0 means the path was not
             * added. Exceptions are logged and can leave a manager without the path.
             */
            private static AssetManager createAssetManager(String path, int[] cookie) {
                AssetManager manager = null;
                if (!TextUtils.isEmpty(path)) {
                    try {
                        manager = AssetManager.class.newInstance();
                        Method method = AssetManager.class.getMethod("addAssetPath", String.class);
                        method.setAccessible(true);
                        Integer result = (Integer) method.invoke(manager, (Object) path);
                        int cookieValue = result != null ? result.intValue() : 0;
                        if (cookieValue != 0 && cookie != null && cookie.length > 0) {
                            cookie[0] = cookieValue;
                        }
                    } catch (Exception e) {
                        Logger.warn( "Failed to create AssetManager for " + path+",e:"+e.getMessage());
                    }
                }
                return manager;
            }

            private void loadResources() {
                try {
                    int[] cookie = { 0 };
                    assets = createAssetManager(apkPath, cookie);
                    // On failure the partly built manager is closed, so getAssets falls back to
                    // the host.
                    if (cookie[0] != 0) { // assets add asset ok
                        createResources();
                    } else {
                        Logger.warn( "Failed to create resource for " + apkPath);
                        if (assets != null) {
                            assets.close();
                            assets = null;
                        }
                    }
                } catch (Exception e) {
                    Logger.warn( "Failed to create resource for " + apkPath+",e:"+e.getMessage());
                }
            }

            /**
             * Uses the host's display metrics and configuration, so module resources match the
             * current screen and locale.
             */
            private void createResources() {
                Resources deviceRes = super.getResources();
                if (deviceRes != null) {
                    resources = new Resources(assets, deviceRes.getDisplayMetrics(),
                            deviceRes.getConfiguration());
                }
            }
        }

        /**
         * Child-first loader: classes are looked up in the module's dex before the parent, except
         * names in the shared list, which always come from the parent so that host and module
         * agree on those types.
         */
        private static class ModuleClassLoader extends BaseDexClassLoader {

            private Map<String, String> sharedClassNames
                    = new ConcurrentHashMap<String, String>();

            private ModuleClassLoader(String dexPath, File optimizedDirectory,
                                      String librarySearchPath, ClassLoader parent) {
                super(dexPath, optimizedDirectory, librarySearchPath, parent);
            }

            /**
             * Replaces the whole list, and null or empty clears it; the ConcurrentHashMap lets
             * this run while other threads are loading classes.
             */
            private void setSharedClasses(String[] clsNames) {
                sharedClassNames.clear();
                if (clsNames != null && clsNames.length > 0) {
                    for (String clsName : clsNames) {
                        if (clsName != null) {
                            sharedClassNames.put(clsName, clsName);
                        }
                    }
                }
            }

            /**
             * Only the one-argument overload is overridden. Classes not found in the module, and
             * shared ones, go to the parent, whose ClassNotFoundException reaches the caller.
             */
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                Class<?> clazz = findLoadedClass(name);
                if (clazz == null) {
                    if (!sharedClassNames.containsKey(name)) {
                        try {
                            clazz = findClass(name);
                        } catch (Exception e) {
                            clazz = null; // continue
                        }
                    }
                    if (clazz == null) {
                        clazz = getParent().loadClass(name);
                    }
                }
                return clazz;
            }
        }

        /**
         * In-memory form of a module's two-line index file.
         */
        private static class VersionInfo {
            String version;
            String preloadInterface;
        }

        /**
         * Maps version strings to loaders; version is the active one and is null after
         * removeModule.
         */
        private static class ModuleEntry {
            String version;
            final HashMap<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();
        }

        /**
         * Returning true from visit stops forEachModule.
         */
        private interface ModuleVisitor {
            boolean visit(String key, ModuleEntry value);
        }
    }

}
