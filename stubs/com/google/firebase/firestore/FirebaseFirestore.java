// Stand-in for FirebaseFirestore of Cloud Firestore: an in-process document store (not the cloud service).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Documents live in this process only, keyed by their path ("collection/id/collection/id..."),
 * and are lost when it ends. Objects are stored as maps of their public fields and getters.
 * Snapshot listeners are told of every change on the main thread.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path to its fields, in the order the documents were written. */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * The in-process store writes no log, so there is nothing to switch.
     */
    public static void setLoggingEnabled(boolean enabled) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, trimSlashes(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, trimSlashes(documentPath));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    private static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    // ---- the store

    /** @return a copy of the document's fields, or null when it does not exist */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copyMap(data);
    }

    synchronized boolean exists(String path) {
        return documents.containsKey(path);
    }

    /** @return the id and a copy of the fields of each document directly in the collection */
    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                result.put(path.substring(prefix.length()), copyMap(entry.getValue()));
            }
        }
        return result;
    }

    /** Stores whole documents, replacing what stood under their paths. */
    void put(String path, Map<String, Object> data) {
        synchronized (this) {
            documents.put(path, data);
        }
        changed();
    }

    /**
     * Sets fields of existing documents, all or none: field paths with dots reach into nested
     * maps, which are made where missing.
     *
     * @return false, and nothing is written, when one of the documents does not exist
     */
    boolean update(Map<String, Map<String, Object>> fieldsByPath) {
        synchronized (this) {
            for (String path : fieldsByPath.keySet()) {
                if (!documents.containsKey(path)) {
                    return false;
                }
            }
            for (Map.Entry<String, Map<String, Object>> entry : fieldsByPath.entrySet()) {
                Map<String, Object> data = documents.get(entry.getKey());
                for (Map.Entry<String, Object> field : entry.getValue().entrySet()) {
                    setField(data, field.getKey(), toStored(field.getValue()));
                }
            }
        }
        changed();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void setField(Map<String, Object> data, String fieldPath, Object value) {
        String[] names = fieldPath.split("\\.");
        Map<String, Object> map = data;
        for (int i = 0; i < names.length - 1; i++) {
            Object inner = map.get(names[i]);
            if (!(inner instanceof Map)) {
                inner = new LinkedHashMap<String, Object>();
                map.put(names[i], inner);
            }
            map = (Map<String, Object>) inner;
        }
        map.put(names[names.length - 1], value);
    }

    // ---- snapshot listeners

    /** A registered snapshot listener; it keeps what it last delivered. */
    abstract class Watch implements ListenerRegistration {
        boolean removed;

        /** Delivers the current state when it differs from the last one delivered. */
        abstract void refresh();

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                removed = true;
                watches.remove(this);
            }
        }
    }

    ListenerRegistration addWatch(final Watch watch) {
        synchronized (this) {
            watches.add(watch);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!watch.removed) {
                    watch.refresh();
                }
            }
        });
        return watch;
    }

    private void changed() {
        final List<Watch> current;
        synchronized (this) {
            current = new ArrayList<>(watches);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Watch watch : current) {
                    if (!watch.removed) {
                        watch.refresh();
                    }
                }
            }
        });
    }

    // ---- conversion between objects and stored values

    /**
     * Stored values are null, Boolean, Long, Double, String, Date, List and Map (String keys);
     * other numbers are widened, enums stored by name, and other objects (not arrays) as maps of
     * their public fields and getters. A null Date marked ServerTimestamp is stored as the time of
     * the write.
     */
    @SuppressWarnings("unchecked")
    static Object toStored(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Long
                || value instanceof Double) {
            return value;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<Object>) value) {
                list.add(toStored(element));
            }
            return list;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Arrays cannot be stored; use a List");
        }
        return beanToMap(value);
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method method : bean.getClass().getMethods()) {
                String name = propertyOfGetter(method);
                if (name != null) {
                    map.put(name, stamped(method.invoke(bean), method.isAnnotationPresent(ServerTimestamp.class)));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    map.put(field.getName(), stamped(field.get(bean), field.isAnnotationPresent(ServerTimestamp.class)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not read " + bean.getClass().getName(), e);
        }
        return map;
    }

    private static Object stamped(Object value, boolean serverTimestamp) {
        return value == null && serverTimestamp ? new Date() : toStored(value);
    }

    /** getX() and isX() with no parameters name property "x"; getClass() does not. */
    private static String propertyOfGetter(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
        if (prefix == 0 || name.length() == prefix) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    /**
     * Makes an object of the class from stored fields, through its no-argument constructor and
     * its public fields or setters. Fields the class lacks are skipped.
     */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String name = entry.getKey();
                Field field = publicField(type, name);
                if (field != null) {
                    field.set(object, convert(entry.getValue(), field.getType()));
                    continue;
                }
                Method setter = setter(type, name);
                if (setter != null) {
                    setter.invoke(object, convert(entry.getValue(), setter.getParameterTypes()[0]));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not make a " + type.getName(), e);
        }
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            return Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Method setter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert(0L, type)) : null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        if (type.isEnum() && value instanceof String) {
            return Enum.valueOf((Class<Enum>) type, (String) value);
        }
        if (value instanceof Map && !Map.class.isAssignableFrom(type) && type != Object.class) {
            return toObject((Map<String, Object>) value, type);
        }
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("A " + value.getClass().getName() + " cannot be read as " + type.getName());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) toStored(map);
    }
}
