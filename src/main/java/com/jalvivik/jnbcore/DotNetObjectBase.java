/*
 * Keeps Java proxies bound to objects on the .NET side by numeric ID. A per-class-loader table of
 * weak references maps each ID to its live proxy, so convertObjToJava can reuse the proxy for an
 * ID or build a new one by reflection through createInstance. convertArgFromJava works the other
 * way: it turns proxies, delegates, arrays and boxed values into the ID, callback, wrapper and
 * value forms that are sent to the .NET side. The static initializer has to run first, because it
 * reads the cleanup delay, starts the daemon that prunes cleared references, fetches the default
 * proxy and fills the lookup sets and tables. Each instance makes calls such as Equals and
 * GetHashCode through its own proxy and is released once, through dotNetDispose or finalization.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Base class for all .NET wrapper classes.  Provides support for interaction with .NET Interop objects
 */

public abstract class DotNetObjectBase extends java.lang.RuntimeException implements MessageKeys, DebugConstants {

    /**
     * Shared proxy fetched under the name "default" in the static initializer and registered as
     * the default server; instance calls go through myDotNetSideProxy instead.
     */
    protected static IDotNetSideProxy dotNetSideProxy;

    /**
     * Proxy through which this instance sends its calls and its release. Each constructor takes it
     * from the current thread, and setMyDotNetSideProxy can replace it afterwards.
     */
    protected IDotNetSideProxy myDotNetSideProxy;
    /**
     * Two-level map from context class loader to a Hashtable that maps a Long object ID to a
     * WeakReference to its proxy. Weak references let unused proxies be collected, and
     * objMap_cleanup later drops the entries whose referent is gone. The synchronized helpers
     * below read and write it, and it is also passed to ExceptionFactory.
     */
    protected static Hashtable objMap = new Hashtable();

    /**
     * Set after the first check, so later constructions skip the class lookup and the notice.
     */
    private static boolean determinedEvalLicense = false;

    /**
     * Milliseconds that the cleanup thread sleeps between passes. Zero means the thread is created
     * but never started.
     */
    static long cleanupDelay;

    private static CleanupThread cleanup;

    /**
     * Single token passed to the protected constructors; createInstance passes the same value when
     * it invokes a proxy constructor by reflection.
     */
    protected static final InternalConstructorMarker marker;

    /**
     * -1 means no .NET side object is bound. checkReference and dotNetDispose both test for this
     * value.
     */
    protected long theObjID = -1;
    /**
     * Boxed copy of theObjID, used as the objMap key so that removal looks up the same Long value
     * that registration stored.
     */
    protected Long wrappedObjID;
    /**
     * .NET class name given at registration; convertArgFromJava sends it along with the ID inside
     * a JNBDotNetObjID.
     */
    protected String theClassName;
    public String dotNetExceptionStackTrace = null;
    /**
     * Set once dotNetDispose has tried the release, so any later call does nothing.
     */
    private boolean disposed = false;

    /**
     * Interface names under which a requested Java type accepts a .NET array, string or enum.
     * convertObjToJava compares Class.getName() of the requested type against these sets and wraps
     * the value when the name matches.
     */
    private static HashSet dotNetArrayInterfaces;
    private static HashSet dotNetStringInterfaces;
    private static HashSet dotNetEnumInterfaces;
    /**
     * Both are found by reflection in the static initializer. Both are null when System.BoxedValue
     * cannot be loaded; only unboxToJava is null when the class exists but has no such method.
     */
    private static Class boxedValueClass;
    private static Method unboxToJava;
    private static HashSet unsignedTypes;  // need to know which arrays need to be converted back to unsigned primitives
    private static Hashtable unwrapConversionTable;  // what to convert to when unwrapping a boxed value

    /**
     * Classes that convertArgFromJava passes through unchanged. The Boolean values only mark
     * presence: the lookups test for null and never read the flag.
     */
    private static Hashtable passThroughTable;

    /**
     * Parameter types of the constructor that createInstance looks up on each proxy class: marker,
     * class name, long ID.
     */
    private static Class[] paramClassArray;


    static {
        // The cleanup delay is resolved in this order: the properties file if one is set, then the
        // system property, then the default string. Any value that fails Long.parseLong, such as
        // "abc", falls back to the integer default.
        try {
            if (JavaSideProperties.isPropsFileSet()) {
                String value = JavaSideProperties.getInstance().getProperty(PropertiesConstants.JSIDE_CLEANUPDELAY);
                if (value == null) {
                    value = System.getProperty(PropertiesConstants.JSIDE_CLEANUPDELAY, PropertiesConstants.JSIDE_CLEANUPDELAY_DEFAULT);
                }
                try {
                    cleanupDelay = Long.parseLong(value);
                }
                catch (NumberFormatException e) {
                    cleanupDelay = PropertiesConstants.JSIDE_CLEANUPDELAY_DEFAULT_INT;
                }
            }
            else {
                String cleanupDelayStringValue = System.getProperty(PropertiesConstants.JSIDE_CLEANUPDELAY, PropertiesConstants.JSIDE_CLEANUPDELAY_DEFAULT);
                try {
                    cleanupDelay = Long.parseLong(cleanupDelayStringValue);
                }
                catch (NumberFormatException e) {
                    cleanupDelay = PropertiesConstants.JSIDE_CLEANUPDELAY_DEFAULT_INT;
                }
            }
        }
        catch (JavaSidePropertiesException jspe) {
            // A failure while reading the properties file takes the same path as having no file:
            // the system property or its default.
            String cleanupDelayStringValue = System.getProperty(PropertiesConstants.JSIDE_CLEANUPDELAY, PropertiesConstants.JSIDE_CLEANUPDELAY_DEFAULT);
            try {
                cleanupDelay = Long.parseLong(cleanupDelayStringValue);
            }
            catch (NumberFormatException e) {
                cleanupDelay = PropertiesConstants.JSIDE_CLEANUPDELAY_DEFAULT_INT;
            }
        }
        // The thread object always exists, but it starts only for a nonzero delay, so a delay of 0
        // turns off pruning of cleared references.
        cleanup = new CleanupThread(cleanupDelay);
        if (cleanupDelay != 0) {
            cleanup.start();
        }


        // Must be set before any createInstance call, which passes this marker as the first
        // constructor argument.
        marker = InternalConstructorMarker.getInstance();

        // The default proxy is fetched and registered during class initialization, before any
        // instance asks the current thread for its proxy.
        dotNetSideProxy = DotNetSide.getProxy("default");
        DotNetSide.addDefaultServer(dotNetSideProxy);

        dotNetArrayInterfaces = new HashSet();
        dotNetStringInterfaces = new HashSet();
        dotNetEnumInterfaces = new HashSet();
        // These names must match the proxy class names exactly, since convertObjToJava tests them
        // with contains() on the requested type's getName().
        dotNetStringInterfaces.add("System.IComparable");
        dotNetStringInterfaces.add("System.IComparable__1");
        dotNetStringInterfaces.add("System.ICloneable");
        dotNetStringInterfaces.add("System.IConvertible");
        dotNetStringInterfaces.add("System.Collections.IEnumerable");
        dotNetStringInterfaces.add("System.Collections.Generic.IEnumerable__1");
        dotNetStringInterfaces.add("System.IEquatable__1");
        dotNetEnumInterfaces.add("System.IComparable");
        dotNetEnumInterfaces.add("System.IFormattable");
        dotNetEnumInterfaces.add("System.IConvertible");
        dotNetArrayInterfaces.add("System.Collections.Generic.IList__1");
        dotNetArrayInterfaces.add("System.Collections.IList");
        dotNetArrayInterfaces.add("System.Collections.Generic.ICollection__1");
        dotNetArrayInterfaces.add("System.Collections.ICollection");
        dotNetArrayInterfaces.add("System.Collections.Generic.IEnumerable__1");
        dotNetArrayInterfaces.add("System.Collections.IEnumerable");
        dotNetArrayInterfaces.add("System.ICloneable");

        // If the boxed-value class or its method is missing, class loading still succeeds and the
        // fields stay null.
        try {
            boxedValueClass = ClassHelper.forName("System.BoxedValue");
            unboxToJava = boxedValueClass.getMethod("unboxToJava");
        }
        catch (java.lang.ClassNotFoundException cnfe) {
            boxedValueClass = null;
            unboxToJava = null;
        }
        catch (NoSuchMethodException nsme) {
            unboxToJava = null;
        }

        // isUnsignedArray checks the element name of a parameter signature against this set. On a
        // match, convertArgFromJava tags the array wrapper with that signature string instead of
        // the Java array class.
        unsignedTypes = new HashSet();
        unsignedTypes.add("System.Byte");
        unsignedTypes.add("System.UInt8");
        unsignedTypes.add("System.UInt16");
        unsignedTypes.add("System.UInt32");
        unsignedTypes.add("System.UInt64");

        // Keyed by the component class name of a boxed-value array. unwrapArray creates a
        // primitive array of the mapped type and stores unboxToJava results in it through
        // Array.set, which accepts only values that unwrap and widen to that primitive type.
        unwrapConversionTable = new Hashtable();
        unwrapConversionTable.put("System.BoxedBoolean", boolean.class);
        unwrapConversionTable.put("System.BoxedChar", char.class);
        unwrapConversionTable.put("System.BoxedDouble", double.class);
        unwrapConversionTable.put("System.BoxedFloat", float.class);
        unwrapConversionTable.put("System.BoxedInt", int.class);
        unwrapConversionTable.put("System.BoxedLong", long.class);
        unwrapConversionTable.put("System.BoxedSByte", byte.class);
        unwrapConversionTable.put("System.BoxedShort", short.class);
        unwrapConversionTable.put("System.BoxedUInt", long.class);
        unwrapConversionTable.put("System.BoxedUShort", int.class);
        unwrapConversionTable.put("System.BoxedULong", float.class);
        unwrapConversionTable.put("System.BoxedByte", short.class);


        // Exact classes only: Hashtable.get on obj.getClass() does not match subclasses.
        passThroughTable = new Hashtable();
        passThroughTable.put(Integer.class, new Boolean(true));
        passThroughTable.put(Short.class, new Boolean(true));
        passThroughTable.put(Long.class, new Boolean(true));
        passThroughTable.put(Float.class, new Boolean(true));
        passThroughTable.put(Double.class, new Boolean(true));
        passThroughTable.put(Byte.class, new Boolean(true));
        passThroughTable.put(Character.class, new Boolean(true));
        passThroughTable.put(Boolean.class, new Boolean(true));
        passThroughTable.put(String.class, new Boolean(true));

        // The order must match the argument array that createInstance builds: marker, class name,
        // and a Long that reflection unboxes to the long parameter.
        paramClassArray = new Class[3];
        paramClassArray[0] = InternalConstructorMarker.class;
        paramClassArray[1] = String.class;
        paramClassArray[2] = Long.TYPE;


    }

    /**
     * Looks up the entry under the current thread's context class loader, so a proxy registered
     * under one loader is not found from a thread that has another. Returns null when that loader
     * has no map or the map has no entry for the ID.
     */
    protected static synchronized WeakReference objMap_get(Long obj) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Hashtable classLoaderMap = (Hashtable) objMap.get(cl);
        if (classLoaderMap == null) {
            return null;
        }
        return (WeakReference) classLoaderMap.get(obj);
    }

    /**
     * Boxes the ID and delegates, so both overloads store under equal Long keys.
     */
    protected static synchronized void objMap_put(long obj, Object dotnetobj) {
        objMap_put(new Long(obj), dotnetobj);
    }

    /**
     * Creates the map for the current loader on first use. Putting an ID that is already present
     * replaces the earlier weak reference.
     */
    protected static synchronized void objMap_put(Long obj, Object dotnetObj) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Hashtable classLoaderMap = (Hashtable) objMap.get(cl);
        if (classLoaderMap == null) {
            classLoaderMap = new Hashtable();
            objMap.put(cl, classLoaderMap);
        }
        classLoaderMap.put(obj, new WeakReference(dotnetObj));

    }

    /**
     * A null context loader is replaced by this class's own loader before the lookup. A missing
     * map or a missing ID is silently ignored.
     */
    protected static synchronized void objMap_remove(Long obj) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = DotNetObjectBase.class.getClassLoader();
        }
        Hashtable classLoaderMap = (Hashtable) objMap.get(cl);
        if (classLoaderMap != null) {
            classLoaderMap.remove(obj);
        }
    }

    /**
     * Keys are copied into arrays first, so entries can be removed during the loop without a
     * ConcurrentModificationException. Entries with a null or cleared reference are dropped; the
     * per-loader maps themselves stay, even when they are empty.
     */
    private static synchronized void objMap_cleanup() {
        Object[] keys = objMap.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Hashtable t = (Hashtable) objMap.get(keys[i]);

            Object[] objs = t.keySet().toArray();
            for (int j = 0; j < objs.length; j++) {
                WeakReference ref = (WeakReference) t.get(objs[j]);
                if (ref == null) {
                    t.remove(objs[j]);
                }
                else {
                    if (ref.get() == null) {
                        t.remove(objs[j]);
                    }
                }
            }

        }
    }

    /**
     * Calls dotNetDispose on every proxy that is still reachable. dotNetDispose removes entries
     * through objMap_remove, which takes the same class lock again (Java locks are reentrant), so
     * the loops run over snapshot arrays rather than over live key sets.
     */
    static synchronized void disposeAll() {
        Object[] keys = objMap.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Hashtable t = (Hashtable) objMap.get(keys[i]);

            Object[] objs = t.keySet().toArray();
            for (int j = 0; j < objs.length; j++) {
                WeakReference ref = (WeakReference) t.get(objs[j]);
                if (ref != null) {
                    DotNetObjectBase dnob = (DotNetObjectBase) ref.get();
                    if (dnob != null) {
                        dnob.dotNetDispose();
                    }
                }
            }

        }
    }

    /**
     * Compares through .NET Equals(System.Object). A null argument or a non-proxy argument returns
     * false without a call.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DotNetObjectBase)) {
            return false;
        }

        String[] paramTypeNames = new String[1];
        paramTypeNames[0] = "System.Object";

        Object[] dotNetArgs = new Object[1];
        dotNetArgs[0] = obj;

        // convertArgFromJava turns the other proxy into a JNBDotNetObjID carrying its ID and class
        // name.
        dotNetArgs = convertArgsFromJava(paramTypeNames, dotNetArgs);

        try {
            // A JNBException goes to ExceptionFactory, which throws the matching Java exception;
            // Errors and RuntimeExceptions are rethrown as they are. The final return is reached
            // only if throwException returns without throwing.
            return myDotNetSideProxy.booleanVirtualCall(theObjID, "Equals", paramTypeNames, dotNetArgs);
        }
        catch (Throwable throwMe) {
            if (throwMe instanceof JNBException) {
                ExceptionFactory.throwException((JNBException) throwMe, objMap);
            }
            else if (throwMe instanceof Error) {
                throw (Error) throwMe;
            }
            else {
                throw (RuntimeException) throwMe;
            }
            return false;
        }

    }

    /**
     * Uses the .NET GetHashCode of the bound object, so the hash agrees with the .NET Equals used
     * by equals().
     */
    public int hashCode() {

        String[] paramTypeNames = new String[0];
        Object[] dotNetArgs = new Object[0];

        try {
            return myDotNetSideProxy.intVirtualCall(theObjID, "GetHashCode", paramTypeNames, dotNetArgs);
        }
        catch (Throwable throwMe) {
            if (throwMe instanceof JNBException) {
                ExceptionFactory.throwException((JNBException) throwMe, objMap);
            }
            else if (throwMe instanceof Error) {
                throw (Error) throwMe;
            }
            else {
                throw (RuntimeException) throwMe;
            }
            return 0;
        }
    }

    protected void checkReference() {
        // -1 means the object came from the constructor without an ID and has no .NET side object.
        if (theObjID == -1) {
            throw new NotImplementedException();
        }

    }

    /**
     * Does not register the object: theObjID stays -1, so dotNetDispose returns at once and
     * checkReference throws.
     */
    protected DotNetObjectBase(InternalConstructorMarker marker, String className) {
        setCurrentDotNetSideProxy();
        checkEvalLicense();
    }

    /**
     * Registers first, so the new proxy is in objMap under the current context loader before the
     * proxy field and the license check are set up.
     */
    protected DotNetObjectBase(InternalConstructorMarker marker, String className, long objID) {
        register(className, objID);
        setCurrentDotNetSideProxy();
        checkEvalLicense();
    }

    /**
     * The notice is printed only when the EvalLicenseIndicator class can be loaded; a
     * ClassNotFoundException just means no notice. Either way the flag is set, so the lookup
     * happens only on the first construction that sees it unset.
     */
    private void checkEvalLicense() {
        if (!determinedEvalLicense) {
            try {
                // If the class that indicates an eval is there, print a message
                Class stamp = Class.forName("com.jalvivik.jnbcore.EvalLicenseIndicator");
                System.out.println("NOTE:  This copy of JalviVikPro is for evaluation purposes only.  " +
                                   " JalviVikPro proxy components targeted for licensed runtime environments must be generated using a permanent JalviVikPro Developer license.  " +
                                   " For more information on licensing, please see: " +
                                   "http://www.licensing.example/licensing.htm");
            }
            catch (java.lang.ClassNotFoundException cnfe) {
            }

            determinedEvalLicense = true;
        }

    }

    private void setCurrentDotNetSideProxy() {
        // The proxy is taken from the thread that constructs the object, so proxies created on
        // different threads may talk to different servers.
        myDotNetSideProxy = DotNetSide.getCurrentDotNetSideProxy();
    }

    protected static IDotNetSideProxy getCurrentDotNetSideProxy() {
        return DotNetSide.getCurrentDotNetSideProxy();
    }

    public IDotNetSideProxy getMyDotNetSideProxy() {
        return myDotNetSideProxy;
    }

    /**
     * Ignores null and anything that is not a proxy. convertObjToJava calls it after
     * createInstance so that a new proxy talks to the same server that returned its ID.
     */
    protected static void setMyDotNetSideProxy(Object obj, IDotNetSideProxy proxy) {
        if (obj == null) {
            return;
        }
        if (obj instanceof DotNetObjectBase) {
            ((DotNetObjectBase) obj).myDotNetSideProxy = proxy;
        }

    }


    /**
     * Stores the ID and its boxed key, then records this object in objMap under the current
     * context loader; the class name is set last.
     */
    protected void register(String className, long objID) {
        theObjID = objID;
        wrappedObjID = new Long(theObjID);
        objMap_put(objID, this);
        theClassName = className;
    }

    /**
     * Takes the class name and ID from the handle sent by the .NET side and registers them.
     */
    protected void register(JNBDotNetObjID objID) {
        register(objID.getClassName(), objID.getObjID());
    }

    /**
     * Throws once dotNetDispose has run; isDisposed below reports the same flag without throwing.
     */
    protected final void checkDisposed() {
        if (disposed) {
            throw new DotNetObjectDisposedException();
        }
    }

    protected boolean isDisposed() {
        return disposed;
    }

    /**
     * If the underlying .NET object is still alive, dotNetDispose releases it on the .NET side, allowing .NET side resources to be freed up immediately rather than when the Java proxy object is garbage collected.
     * <p/>
     * <p/>
     * <br/><b>Example</b>
     * <br/>Assume that stuff is holding a file (a native resource) open:<br/>
     * <ul><code>
     * using (Stuff stuff = new Stuff())<br/>
     * {<br/>
     * &#160;&#160;// use stuff<br/>
     * &#160;&#160;// ...<br/><br/>
     * } // Dispose() called on stuff here, allowing disposal of any resources it was holding.
     * </code></ul><br/>
     * <p/>
     * <i>Java Equivalent:</i><br/>
     * <ul><code>
     * Stuff stuff = null;<br/>
     * try<br/>
     * {<br/>
     * &#160;&#160;stuff = new Stuff();<br/><br/>
     * &#160;&#160;// use stuff<br/>
     * &#160;&#160;// ...<br/><br/>
     * }<br/>
     * finally<br/>
     * {<br/>
     * &#160;&#160;if (stuff != null)<br/>
     * &#160;&#160;&#160;&#160;stuff.dotNetDispose(); // must call this explicitly.  No finalizer is guaranteed to be called automagically.<br/>
     * }
     * </code></ul><br/>
     */
    public void dotNetDispose() {

        // Any Throwable from release is ignored, and the object is still removed from objMap and
        // marked disposed, so a second call does nothing. Objects built without an ID return early
        // and are never marked disposed.
        if (!disposed) {
            if (theObjID == -1) { // this instance is a result of a constructor and has no reference to a DotNet side
                // object
                return;
            }
            try {
                myDotNetSideProxy.release(theObjID);
            }
            catch (Throwable ex) {
            } // ignore any throwable, as there is really nothing the user could do with it.
            objMap_remove(wrappedObjID);

            disposed = true;
        }
    }

    protected void finalize()
            throws Throwable {
        try {
            if (!disposed) { // may be called by someone deliberately, too
                dotNetDispose();
            }
        }
        finally {
            super.finalize();
        }
    }

    /**
     * The overloads without a proxy pass null, which tells the conversion to use the current
     * thread's proxy whenever it must fetch a value.
     */
    public static Object convertObjToJava(Object theObjIn, String dotNetTypeName) {
        return convertObjToJava(theObjIn, dotNetTypeName, null);
    }

    public static Object convertObjToJava(Object theObjIn, String dotNetTypeName, IDotNetSideProxy theProxy) {
        // The .NET type name goes through convertNested and is then resolved through
        // DotNetClassRegistry to the Java class to convert to.
        return convertObjToJava(theObjIn, DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(dotNetTypeName)), theProxy);
    }

    public static Object convertObjToJava(Object theObjIn, Class javaType) {
        return convertObjToJava(theObjIn, javaType, null);
    }

    /**
     * Checked in this order: null is returned as is; a JNBDotNetObjID becomes a proxy, or its
     * value is fetched for by-value and enum types; a JNBDotNetValueObject yields its payload; for
     * requested types that are neither primitive nor String, strings, enums, scalars and arrays
     * are adapted. Anything else passes through unchanged.
     */
    public static Object convertObjToJava(Object theObjIn, Class javaType, IDotNetSideProxy theProxy) {
        if (theObjIn == null) {
            return theObjIn;
        }

        if (theObjIn instanceof JNBDotNetObjID) {
            JNBDotNetObjID theID = (JNBDotNetObjID) theObjIn;
            long theLongID = theID.getObjID();
            String theClassName = theID.getClassName();
            Class theClass = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(theClassName));

            // When the requested type is by-value or an enum proxy, the real value is fetched from
            // the .NET side with getValue(id, false), and that result is converted again against
            // the same requested type. Any failure is wrapped in DotNetSideException.
            if (ByValueMarker.class.isAssignableFrom(javaType) || EnumProxyMarker.class.isAssignableFrom(javaType)) {
                try {
                    IDotNetSideProxy curProxy;
                    if (theProxy != null) {
                        curProxy = theProxy;
                    }
                    else {
                        curProxy = getCurrentDotNetSideProxy();
                    }
                    return convertObjToJava(curProxy.getValue(theID.getObjID(), false), javaType, theProxy);
                }
                catch (Throwable exc) {
                    throw new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTOBJTOJAVA"), exc);
                }
            }
            else if (theClass != null && (ByValueMarker.class.isAssignableFrom(theClass) || EnumProxyMarker.class.isAssignableFrom(theClass))) {
                // Same fetch, used when the requested type does not call for it but the registered
                // class for the ID's own class name is by-value or an enum proxy.
                try {
                    IDotNetSideProxy curProxy;
                    if (theProxy != null) {
                        curProxy = theProxy;
                    }
                    else {
                        curProxy = getCurrentDotNetSideProxy();
                    }
                    return convertObjToJava(curProxy.getValue(theID.getObjID(), false), javaType, theProxy);
                }
                catch (Throwable exc) {
                    throw new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTOBJTOJAVA"), exc);
                }
            }


            //Look up the object in the hash table.
            WeakReference ref = objMap_get(new Long(theLongID));
            // A live weak reference reuses the existing proxy, which keeps one proxy per ID per
            // loader. A missing or cleared reference makes createInstance build a new proxy, whose
            // constructor registers it. createInstance returns null for interface classes, and
            // setMyDotNetSideProxy skips that case.
            Object theObj = null;
            if (ref == null) {
                theObj = createInstance(DotNetArgTypeConverter.convertNested(theClassName), theLongID);
                // The proxy field is replaced only when a proxy was passed in explicitly;
                // otherwise the new object keeps the one its constructor took from the thread.
                if (theProxy != null) {
                    setMyDotNetSideProxy(theObj, theProxy);
                }
            }
            else {
                theObj = ref.get();
                if (theObj == null) {
                    theObj = createInstance(DotNetArgTypeConverter.convertNested(theClassName), theLongID);
                    if (theProxy != null) {
                        setMyDotNetSideProxy(theObj, theProxy);
                    }
                }
            }

            return theObj;
        }
        else if (theObjIn instanceof JNBDotNetValueObject) {
            // Value objects carry their Java payload directly, so no lookup is needed.
            return ((JNBDotNetValueObject) theObjIn).getObject();
        }
        else if (!javaType.isPrimitive() && javaType != String.class) {
            // A Java String requested as a proxy type, or as a type named in
            // dotNetStringInterfaces, is wrapped as a .NET string. The enum check below does the
            // same for enums.
            if (theObjIn instanceof String && (DotNetObjectBase.class.isAssignableFrom(javaType) || dotNetStringInterfaces.contains(javaType.getName()))) {
                return DotNetWrapperFactory.makeDotNetString((String) theObjIn);
            }

            if (EnumInfo.isEnum(theObjIn.getClass()) &&
                (DotNetObjectBase.class.isAssignableFrom(javaType) || dotNetEnumInterfaces.contains(javaType.getName()))) {
                return DotNetWrapperFactory.makeDotNetEnum(theObjIn);
            }

            // Scalar case. A wrapped primitive that is not an instance of the requested type is
            // boxed: an Integer requested as Object is returned as is, but an Integer requested as
            // a proxy type goes through BoxedValueFactory.box.
            if (!javaType.isArray() && !theObjIn.getClass().isArray() && !(theObjIn instanceof JNBArrayWrapper)) {
                // case 1:  arg is scalar object type.
                if (isWrappedPrimitive(theObjIn) && !javaType.isInstance(theObjIn)) {
                    // Object is scalar but is one of the normally unboxed java.lang types--make it a boxed type.
                    return BoxedValueFactory.box(theObjIn);
                }
                else {
                    // object is scalar of proxy type, so not proper to try to box it.  Or, it is a scalar
                    // object type already, so just return it.  Note that no boxing is currently supported
                    // for types that are not already defined as proxies.
                    return theObjIn;
                }
            }

            // null when the requested type is not an array; the branch at the next null check then
            // takes the type from the array itself.
            Class valueType = javaType.getComponentType();
            String valueTypeString = null;

            // case 2:  either the arg type is an array, or the object passed in is an array (or both)
            if (theObjIn instanceof JNBArrayWrapper) {
                // Unwraps the array and resolves the declared .NET array type through the
                // registry. Its component type replaces valueType unless usesMappedType finds a
                // String or enum at some nesting depth, in which case the requested component type
                // is kept.
                JNBArrayWrapper wrapper = (JNBArrayWrapper) theObjIn;
                theObjIn = wrapper.getArray();
                valueTypeString = wrapper.getArrayTypeStr();
                // We want to use the more specific type that was declared in the .NET side--this will be a
                // more specific type than the javaType that was requested, and will enable us to properly deal
                // with things like enum arrays and string arrays that are mapped to the wrong type in java (int[]
                // and char[]).
                Class valueTypeClass = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertToJavaType(valueTypeString));
                // If we are dealing with either string or enum array, use the mapped object type (String of Enum subclass)
                if (!usesMappedType(valueTypeClass)) {
                    valueType = valueTypeClass.getComponentType();
                }
            }

            // Now, theObjIn is a plain java array (i.e., not a JNBArrayWrapper), and valueType is the class
            // that will be stored in it.

            int baseLen = Array.getLength(theObjIn);

            // For primitive element types only two repairs are made: bytes read back as unsigned
            // shorts, and ints read back as chars. Every other primitive array is returned
            // unchanged.
            if (valueType != null && valueType.isPrimitive()) {
                // This code handles the two primitive types that are mapped to the wrong types.  If all is well,
                // no conversion will happen, and the array will be returned as is.  If there really are specific
                // array types that should be converted to the wrong array types, those cases will have to be
                // handled on the ObjectFactory side.
                Class componentTypeClass = theObjIn.getClass().getComponentType();
                // .NET Byte arrays are always converted to Java Byte arrays; check if they should really be
                // java byte arrays.
                if ((componentTypeClass == Byte.class || componentTypeClass == Byte.TYPE) && valueType == Short.TYPE) {
                    // convert byte array to short array
                    return convertByteArrayToShortArray((byte[]) theObjIn);
                }
                // .NET char arrays are always converted to Java int arrays; check if they should really be java
                // char arrays.
                else if (valueType == Character.TYPE && componentTypeClass == Integer.TYPE) {
                    // Chosen when the requested element type is char but the array holds ints.
                    return convertIntArrayToCharArray((int[]) theObjIn);
                }
                else {
                    // The arg is an array of primitives of the correct type, so just return it.
                    return theObjIn;
                }

            }

            // Without a known element type, the runtime component type is used, and names starting
            // with or containing Object, JNBDotNetObjID or JNBDotNetValueObject are rewritten to
            // System.Object forms.
            if (valueType == null) {

                valueType = theObjIn.getClass().getComponentType();

                // This array's type is System.Array.  If it is produced by an arrayutils call
                // (like Array.Copy), the static type of the array will be the weakest of all
                // the array's elements.  All we can do in this case is iterate through the elements
                // and determine the least upper bound for any elements that are themselves instances
                // of either JNBDotNetObjID or JNBDotNetValueObject.
                String className = valueType.getName();
                int javaObject = className.indexOf("java.lang.Object");
                int javaDotNetObjID = className.indexOf("com.jalvivik.jnbcore.JNBDotNetObjID");
                int javaDotNetValueObject = className.indexOf("com.jalvivik.jnbcore.JNBDotNetValueObject");

                if (javaObject == 0 || javaDotNetObjID == 0 || javaDotNetValueObject == 0) {
                    className = "System.Object";
                }
                else if (javaObject > 0) {
                    // Names are rewritten so the .NET registry can resolve them. For example,
                    // "[Ljava.lang.Object;" has "java.lang.Object" at index 2, so the name becomes
                    // "[L" + "System.Object;" = "[LSystem.Object;". A plain component name such as
                    // "java.lang.Object" (index 0) becomes "System.Object" in the first branch.
                    className = className.substring(0, javaObject) + "System.Object;";
                }
                else if (javaDotNetObjID > 0) {
                    className = className.substring(0, javaDotNetObjID) + "System.Object;";
                }
                else if (javaDotNetValueObject > 0) {
                    className = className.substring(0, javaDotNetValueObject) + "System.Object;";
                }

                // The class is reloaded only when one of the three names occurred. A failed load
                // keeps the runtime component type.
                if (javaObject != -1 || javaDotNetObjID != -1 || javaDotNetValueObject != -1) {

                    // we may be able to get something better here.
                    try {
                        valueType = ClassHelper.forName(className);
                    }
                    catch (java.lang.ClassNotFoundException cnfex) {
                        valueType = theObjIn.getClass().getComponentType();
                    }
                }

            }

            // Narrows a System.Object element type to the least upper bound of the elements'
            // registered classes. For example, elements of classes A and B, where B extends A,
            // give A. Null elements are skipped, and an array that is all null keeps
            // System.Object.
            if (valueType.getName().equals("System.Object")) {
                Class curleastType = null;
                for (int i = 0; i < baseLen; i++) {
                    Object curElt = Array.get(theObjIn, i);
                    Class curType = null;
                    if (curElt != null) {
                        if (curElt instanceof JNBDotNetObjID) {
                            // Object IDs are typed by their .NET class name, value objects by
                            // their payload's Java class name, and every other element counts as
                            // System.Object.
                            curType = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(((JNBDotNetObjID) curElt).getClassName()));
                        }
                        else if (curElt instanceof JNBDotNetValueObject) {
                            curType = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(((JNBDotNetValueObject) curElt).getObject().getClass().getName()));
                        }
                        else {
                            curType = DotNetClassRegistry.getClass("System.Object");
                        }
                        if (curleastType == null) {
                            curleastType = curType;
                        }
                        else {
                            curleastType = getLeastUpperBound(curleastType, curType);
                        }
                    }
                }

                if (curleastType != null) {
                    valueType = curleastType;
                }
            }

            // Each element is converted recursively against valueType. A result that is not an
            // instance of a non-primitive element type is boxed, so that Array.set accepts it.
            Object outObj = Array.newInstance(valueType, baseLen);

            for (int i = 0; i < baseLen; i++) {
                Object curObj = convertObjToJava(Array.get(theObjIn, i), valueType, theProxy);
                if (curObj != null && !valueType.isPrimitive() && !valueType.isInstance(curObj)) {
                    curObj = BoxedValueFactory.box(curObj);
                }
                Array.set(outObj, i, curObj);
            }

            // The built array is wrapped as a .NET array only when the requested type is a proxy
            // type or one of the array interfaces; a plain Java array type gets the array itself.
            if (DotNetObjectBase.class.isAssignableFrom(javaType) || dotNetArrayInterfaces.contains(javaType.getName())) {
                return DotNetWrapperFactory.makeDotNetArray(outObj);
            }
            return outObj;
        }
        else {
            return theObjIn;
        }
    }

    /**
     * Recurses through component types. For example, String[][] goes to String[] and then to
     * String, which gives true; int[] goes to int, whose component is null, which gives false.
     */
    private static boolean usesMappedType(Class cls) {
        if (cls == null) return false;

        if (cls == String.class || EnumInfo.isEnum(cls)) {
            return true;
        }

        Class componentTypeClass = cls.getComponentType();

        return usesMappedType(componentTypeClass);
    }

    /**
     * Walks up curleastType's superclass chain and returns the first ancestor that curType can be
     * assigned to; interfaces are not considered. If no ancestor is found, the registry's
     * System.Object class is returned.
     */
    private static Class getLeastUpperBound(Class curleastType, Class curType) {
        for (Class curClass = curleastType; curClass != null; curClass = curClass.getSuperclass()) {
            if (curClass.isAssignableFrom(curType)) {
                return curClass;
            }
        }
        return DotNetClassRegistry.getClass("System.Object");
    }

    private static short[] convertByteArrayToShortArray(byte[] arr) {
        int len = arr.length;
        short[] newArr = new short[len];

        for (int i = 0; i < len; i++) {
            // Masking reads each byte as unsigned: (byte)-1 & 0xFF is 255, so the short is 255 and
            // not -1.
            newArr[i] = (short) (arr[i] & 0xFF);
        }
        return newArr;
    }

    private static char[] convertIntArrayToCharArray(int[] arr) {
        int len = arr.length;
        char[] newArr = new char[len];

        for (int i = 0; i < len; i++) {
            // The narrowing cast keeps the low 16 bits, so 65 becomes 'A'.
            newArr[i] = (char) arr[i];
        }
        return newArr;
    }


    /**
     * The output array has the length of args, and each argument is converted with the parameter
     * type name at the same index.
     */
    protected static Object[] convertArgsFromJava(String[] paramTypeNames, Object[] args) {
        Object[] outArgs = new Object[args.length];

        for (int i = 0; i < paramTypeNames.length; i++) {
            outArgs[i] = convertArgFromJava(paramTypeNames[i], args[i]);
        }
        return outArgs;
    }

    /**
     * Strips one trailing by-reference marker: "System.Int32&" becomes "System.Int32", and a name
     * without "&" is returned unchanged.
     */
    private static String removeRef(String paramTypeName) {
        if (!paramTypeName.endsWith("&")) {
            return paramTypeName;
        }
        return paramTypeName.substring(0, paramTypeName.length() - 1);
    }


    /**
     * Checked in this order: null, NullValue, pass-through values, DotNetWrapper, enum proxy,
     * delegate, array, by-value object, boxed value, and finally a proxy handle. A NullValue is
     * rejected outright.
     */
    public static Object convertArgFromJava(String paramTypeName, Object outObj) {
        if (outObj == null) {
            return outObj;
        }
        else if (outObj instanceof NullValue) {
            throw new IllegalArgumentException("Improper use of NullValue object.  Please use null instead");
        }
        else if (isWrappedPrimitiveOrString(outObj)) {
            return outObj;
        }
        else if (outObj instanceof DotNetWrapper) {
            // A wrapper around an array is converted as that array with the by-reference marker
            // stripped. Any other wrapped value throws DotNetSideException.
            DotNetWrapper theObj = (DotNetWrapper) outObj;
            Object wrappedObj = theObj.getWrappedValue();
            if (wrappedObj.getClass().isArray()) {
                return convertArgFromJava(removeRef(paramTypeName), wrappedObj);
            }
            else {
                throw new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTARGFROMJAVA"));
            }
        }
        else if (outObj instanceof EnumProxyMarker) {
            return outObj;
        }
        else if (outObj instanceof DelegateMarker) {
            // The delegate is registered with the callback registry, and its ID travels in a
            // JNBDotNetCallback. AsyncCallback instances are marked as not task-managed.
            long callbackID = DotNetCallbackRegistry.getInstance().registerCallback(outObj);
            boolean isTaskManaged = !(outObj instanceof AsyncCallback);
            return new JNBDotNetCallback(isTaskManaged, callbackID, outObj);
        }
        else if (outObj.getClass().isArray()) {
            // Primitive and String arrays pass as they are, and arrays of boxed-value classes are
            // unwrapped to primitive arrays. Any other array becomes an Object[] of converted
            // elements inside a JNBArrayWrapper.
            Class valueType = outObj.getClass().getComponentType();
            if (valueType.isPrimitive() || valueType == String.class) {
                return outObj;
            }
            else if (boxedValueClass.isAssignableFrom(valueType)) {
                return unwrapArray(outObj);
            }

            int len = Array.getLength(outObj);
            Class arrayDeclaredType = Object.class;

            // For example, "Foo[]&" becomes "Foo[]", so each element is converted against "Foo"; a
            // signature without "[]" gives elements the type System.Object.
            String arrElementTypeName = removeRef(paramTypeName);
            String elementTypeName = getElementSignature(arrElementTypeName);

            Object newArr = Array.newInstance(arrayDeclaredType, len);
            for (int i = 0; i < len; i++) {
                Array.set(newArr, i, convertArgFromJava(elementTypeName, Array.get(outObj, i)));
            }

            JNBArrayWrapper arrayWrapper = null;
            // Unsigned element types carry the signature string in the wrapper, because the Java
            // array class cannot express that the values are unsigned.
            if (isUnsignedArray(arrElementTypeName)) {
                arrayWrapper = new JNBArrayWrapper(arrElementTypeName, newArr);
            }
            else {
                arrayWrapper = new JNBArrayWrapper(outObj.getClass(), newArr);
            }

            return arrayWrapper;

        }
        else if (isByValue(outObj)) {
            // A by-value object is sent as a value object holding it.
            return new JNBDotNetValueObject(outObj);
        }
        else if (BoxedValueFactory.isBoxedValue(outObj)) {
            // Special boxed values are sent as they are; all other boxed values are unboxed before
            // sending.
            if (BoxedValueFactory.isSpecialBoxedValue(outObj)) {
                return outObj;
            }
            return BoxedValueFactory.unbox(outObj);
        }

        // Anything still left must be a proxy; its ID and class name form the handle. Any other
        // type fails this cast with a ClassCastException.
        DotNetObjectBase outObjD = (DotNetObjectBase) outObj;

        return new JNBDotNetObjID(outObjD.theObjID, outObjD.theClassName);

    }

    /**
     * For example, "System.UInt16[]" is cut at "[" to "System.UInt16", which is in the set, so the
     * result is true. "LSystem.Byte;[]" has its L and ; stripped first. A name without "[" gives
     * false.
     */
    private static boolean isUnsignedArray(String arrElementTypeName) {
        int index = arrElementTypeName.indexOf("[");
        if (index == -1) {
            return false;
        }
        String elementTypeName = arrElementTypeName.substring(0, index);
        if (elementTypeName.startsWith("L") && elementTypeName.endsWith(";")) {
            elementTypeName = elementTypeName.substring(1, elementTypeName.length() - 1);
        }

        return unsignedTypes.contains(elementTypeName);
    }

    /**
     * Removes one trailing "[]", so "Foo[][]" gives "Foo[]". A name that does not end in "[]"
     * gives "System.Object".
     */
    private static String getElementSignature(String arrElementTypeName) {
        if (arrElementTypeName.endsWith("[]")) {
            return arrElementTypeName.substring(0, arrElementTypeName.length() - 2);
        }
        else {
            return "System.Object";
        }
    }


    private static boolean isByValue(Object obj) {
        return (obj instanceof ByValueMarker);
    }

    public static boolean isByValueClass(Class javaClass) {
        // true for ByValueMarker itself and for any class that implements it.
        if (ByValueMarker.class.isAssignableFrom(javaClass)) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isThreadTrue(String className) {
        // Resolves the name through the registry and tests the class for ThreadTrueMarker.
        Class javaClass = DotNetClassRegistry.getClass(className);

        return ThreadTrueMarker.class.isAssignableFrom(javaClass);
    }

    public static boolean isThreadTrue(Long retval) {
        // false when the ID is not registered under the current loader, or its proxy has been
        // collected.
        WeakReference ref = objMap_get(retval);
        if (ref == null) {
            return false;
        }
        Object obj = ref.get();
        if (obj == null) {
            return false;
        }

        return (obj instanceof ThreadTrueMarker);

    }

    /**
     * Returns "" when the ID is unknown or its proxy has been collected; otherwise the Java class
     * name of the proxy, not its .NET name.
     */
    public static String classNameForID(Long objID) {
        WeakReference ref = objMap_get(objID);

        // Not sure what to do if not found--likely error has already occurred and been reported.

        if (ref == null) {
            return "";
        }

        Object obj = ref.get();
        if (obj == null) {
            return "";
        }

        return obj.getClass().getName();
    }


    private static Object unwrapArray(Object outObj) {
        try {
            // The component class name selects the primitive target type in unwrapConversionTable.
            // Null elements are stored as null, and a reflective invocation or access failure
            // makes the whole result null.
            String valueTypeName = outObj.getClass().getComponentType().getName();
            Class outType = (Class) unwrapConversionTable.get(valueTypeName);

            int len = Array.getLength(outObj);

            Object newArr = Array.newInstance(outType, len);

            for (int i = 0; i < len; i++) {
                Object curObj = Array.get(outObj, i);
                if (curObj != null) {
                    curObj = unboxToJava.invoke(curObj, new Object[0]);
                }
                Array.set(newArr, i, curObj);
            }

            return newArr;
        }
        catch (java.lang.reflect.InvocationTargetException itex) {
            return null;
        }
        catch (java.lang.IllegalAccessException iex) {
            return null;
        }
    }

    /**
     * Counts the array depth and keeps primitive and String element types. Any other element type
     * becomes Object at the same depth: Foo gives Object, and Foo[][] has depth 2, so it gives
     * "[[Ljava.lang.Object;".
     */
    private static Class convertElementType(Class javaType) {

        int len = 0;
        Class curClass = javaType;
        while (curClass.isArray()) {
            len++;
            curClass = curClass.getComponentType();
        }

        Class return_class = null;

        if (curClass.isPrimitive() || curClass == String.class) {
            return_class = javaType;
        }
        else {
            if (len == 0) {
                return_class = Object.class;
            }
            else {

                String return_class_name = "Ljava.lang.Object;";
                for (int i = 0; i < len; i++) {
                    return_class_name = "[" + return_class_name;
                }
                try {
                    return_class = ClassHelper.forName(return_class_name);
                }
                catch (java.lang.ClassNotFoundException ex) {
                    throw new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTELEMENTTYPE"), ex);
                }

            }
        }

        return return_class;


    }

    /**
     * A DotNetWrapper counts only when it wraps a String or an enum. Any other object must have
     * its exact class in passThroughTable.
     */
    private static boolean isWrappedPrimitiveOrString(Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj instanceof DotNetWrapper) {
            DotNetWrapper dot = (DotNetWrapper) obj;
            Object wrappedObj = dot.getWrappedValue();
            if (wrappedObj instanceof String || EnumInfo.isEnum(wrappedObj.getClass())) {
                return true;
            }
            else {
                return false;
            }
        }

        Boolean val = (Boolean) passThroughTable.get(obj.getClass());

        if (val == null) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Same table as above, but String is excluded, so convertObjToJava never boxes a String.
     */
    private static boolean isWrappedPrimitive(Object obj) {

        if (obj == null) {
            return false;
        }

        Boolean val = (Boolean) passThroughTable.get(obj.getClass());

        if (val == null) {
            return false;
        }
        if (String.class.isInstance(obj)) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Resolves the class through the registry and returns null for interfaces. Otherwise it calls
     * the declared constructor with the parameters marker, String and long, made accessible even
     * when it is not public, and that constructor registers the new object. Reflection failures
     * are rethrown as ObjectFactoryException under the failing exception's name.
     */
    static DotNetObjectBase createInstance(String className, long objID) {
        try {
            className = DotNetArgTypeConverter.convertNested(className);
            Class classToInstantiate = DotNetClassRegistry.getClass(className);

            Constructor ct;

            if ( classToInstantiate.isInterface() ) {
                return null ;
            }

            ct = classToInstantiate.getDeclaredConstructor(DotNetObjectBase.paramClassArray);

            ct.setAccessible(true);

            return (DotNetObjectBase) ct.newInstance(new Object[]{DotNetObjectBase.marker, className, new Long(objID)});
        }
        catch (NoSuchMethodException exc1) {
            throw new ObjectFactoryException("java.lang.NoSuchMethodException", exc1);
        }
        catch (InvocationTargetException exc2) {
            throw new ObjectFactoryException("java.lang.reflect.InvocationTargetException", exc2);
        }
        catch (IllegalAccessException exc3) {
            throw new ObjectFactoryException("java.lang.IllegalAccessException", exc3);
        }
        catch (InstantiationException exc) {
            throw new ObjectFactoryException("java.lang.InstantiationException " + className, exc);
        }
    }

    /**
     * The argument that only this package's proxies can pass to the constructors that bind a
     * proxy to an object of the .NET side.
     */
    public static final class InternalConstructorMarker {

        /**
         * Eagerly created single instance; the private constructor stops any other instance from
         * being made.
         */
        private static final InternalConstructorMarker instance = new InternalConstructorMarker();

        private InternalConstructorMarker() {
        }

        public static InternalConstructorMarker getInstance() {
            return instance;
        }
    }

    /**
     * A daemon thread, so it never keeps the JVM alive; it runs at maximum priority and prunes
     * cleared objMap entries after each sleep.
     */
    private static class CleanupThread extends Thread {

        private long delay;

        public CleanupThread(long delay) {
            super("cleanup");
            this.delay = delay;
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {

            try {
                // Loops until the thread is interrupted; an interrupt during sleep ends the
                // thread.
                while (true) {
                    sleep(delay);
                    objMap_cleanup();
                }
            }
            catch (java.lang.InterruptedException e) {
                return;
            }

        }
    }


}
