/*
 * Sets and reads JavaBean properties named by dotted paths such as "address.lines[1].text", taking
 * the new values as strings. setProperty splits the path and passes all but the last segment to
 * getTarget, which creates missing intermediate beans, collections and list or array slots on the
 * way. It then converts the strings through the ConverterRegistry default instance, to the
 * property's type or to its element type when the last segment is indexed, and writes through a
 * cglib BeanMap. Two static caches keyed by class, one of BeanMaps and one of introspected
 * property descriptors, are shared by every call and thread. The type helpers resolve element and
 * map-value classes from the read method's generic return type, and fall back to Object when no
 * type argument is declared.
 */
package com.calbeto.data.api.marshalling.extension.util;

import com.calbeto.data.api.marshalling.convert.ConverterRegistry;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.cglib.beans.BeanMap;

import org.apache.log4j.Logger;

/**
 * Utility class for working with bean properties.
 *
 */
public class BeanPropertyUtils {
    /**
     * Matches a name ending in digits between brackets, such as "items[3]" or "items[12]".
     */
    protected static final String INDEX_PATTERN = ".*\\[\\d+\\]$";
    /**
     * The first "[" in a segment ends the property name, and the index starts after it.
     */
    private static final String INDEXED_DELIM = "[";
    private static final String INDEXED_CLOSE_DELIM = "]";
    private static Logger logger = Logger.getLogger(BeanPropertyUtils.class);
    /**
     * Holds one BeanMap per class, reused for every bean of that exact class by passing the bean
     * to get and put.
     */
    private static ConcurrentMap<Class, BeanMap> beanMaps = new ConcurrentHashMap<Class, BeanMap>();

    //Class to map of property name to property descriptor.
    private static ConcurrentMap<Class, Map<String, PropertyDescriptor>> descriptors
            = new ConcurrentHashMap<Class, Map<String, PropertyDescriptor>>();


    /**
     * Checks a dotted path against types alone, so no instance is needed. Each segment's
     * descriptor gives the class for the next segment. Array and List properties step into their
     * element type whether or not the segment is indexed. For example, "items[3].name" on a class
     * with a List<Item> items property finds "items", moves on to Item, and then looks up "name"
     * there.
     */
    public static boolean propertyExists(Class clazz, String propertyName) {
        Class currentClass = clazz;
        List<String> propertyList = Arrays.asList(propertyName.split("\\."));
        for (String property : propertyList) {
            Map<String, PropertyDescriptor> descriptors = getPropertyDescriptors(currentClass);
            if (descriptors == null) {
                return false;
            }

            boolean isIndexedProperty = property.matches(INDEX_PATTERN);
            if (isIndexedProperty) {
                // Drops the "[n]" suffix, so "items[3]" is looked up as "items".
                int i = property.indexOf(INDEXED_DELIM);
                property = property.substring(0, i);
            }

            PropertyDescriptor descriptor = descriptors.get(property);
            if (descriptor == null) {
                return false;
            } else {
                currentClass = descriptor.getPropertyType();
                if (currentClass.isArray()) {
                    currentClass = currentClass.getComponentType();
                } else if (List.class.isAssignableFrom(currentClass)) {
                    // The element class comes from the getter's generic return type, so a raw List
                    // moves the walk on to Object.
                    currentClass = getComponentType(descriptor);
                } else if (isIndexedProperty) {
                    // An index on a property that is neither an array nor a List cannot resolve.
                    return false;
                }
            }
        }

        return true;
    }

    public static void setProperty(Object bean, String propertyName, String value) throws InstantiationException, IllegalAccessException {
        // Wraps the single value so that it goes through the same conversion path as multi-valued
        // input.
        setProperty(bean, propertyName, new String[]{value});
    }

    public static void setProperty(Object bean, String propertyName, String values[]) throws InstantiationException, IllegalAccessException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Setting property: %s with value: %s on object of class: %s",
                    propertyName, Arrays.asList(values), bean.getClass().getName()));
        }

        Object target = bean;

        // Split the property name into nesting levels, if necessary
        List<String> propertyList = Arrays.asList(propertyName.split("\\."));
        // For example, "address.lines[1]" gives the parent path ["address"] and the last name
        // "lines[1]"; getTarget creates address if it is null.
        if (propertyList.size() > 1) {
            target = getTarget(target, propertyList.subList(0, propertyList.size() - 1));
            propertyName = propertyList.get(propertyList.size() - 1);
            // A null target means some segment could not be resolved or created, so nothing is set
            // and the caller gets a warning, not an exception.
            if (target == null) {
                logger.warn(String.format("Unknown nested property '%s'", propertyList));
                return;
            }
        }

        // An indexed name such as "items[3]" is described by its property, "items".
        boolean indexed = propertyName.matches(INDEX_PATTERN);
        // The descriptor is looked up on the resolved target's class, not on the original bean's.
        PropertyDescriptor descriptor = getPropertyDescriptor(target,
                indexed ? propertyName.substring(0, propertyName.indexOf(INDEXED_DELIM)) : propertyName);
        if (descriptor == null) {
            logger.info(String.format("Unknown property '%s'", propertyName));
            return;
        }

        // Convert the string values to the property's type, or to its element type when indexed
        Object converted = indexed
                ? ConverterRegistry.getDefaultInstance().convertFromString(getCollectionElementType(target, descriptor.getName()), values[0])
                : convert(descriptor, values);

        // An indexed write uses only values[0] and replaces an existing slot. It does not grow the
        // array or list, so an index past the end throws from Array.set or List.set.
        if (indexed) {
            setIndexedProperty(target, propertyName, converted);
        } else {
            setSimpleProperty(target, propertyName, converted);
        }
    }

    /**
     * The value must already match the property's type. The shared BeanMap writes to this bean
     * because the bean is passed to put.
     */
    public static void setSimpleProperty(Object bean, String propertyName, Object value) throws InstantiationException, IllegalAccessException {
        BeanMap beanMap = getBeanMap(bean.getClass());
        if (!beanMap.containsKey(propertyName)) {
            throw new IllegalArgumentException(String.format("No property %s on bean of type %s", propertyName, bean.getClass().getName()));
        }
        beanMap.put(bean, propertyName, value);
    }

    public static Object getSimpleProperty(Object bean, String propertyName) throws InstantiationException, IllegalAccessException {
        BeanMap beanMap = getBeanMap(bean.getClass());
        if (!beanMap.containsKey(propertyName)) {
            throw new IllegalArgumentException(String.format("No property %s on bean of type %s", propertyName, bean.getClass().getName()));
        }
        return beanMap.get(bean, propertyName);
    }

    /**
     * Returns an existing non-null value untouched. Otherwise it builds one of the declared
     * property type, or of typeToCreate when that is given, stores it on the bean and returns it.
     */
    public static Object getOrCreateSimpleProperty(Object bean, String propertyName, Class typeToCreate) throws InstantiationException, IllegalAccessException {
        BeanMap beanMap = getBeanMap(bean.getClass());
        Object propertyValue = beanMap.get(bean, propertyName);
        if (propertyValue == null) {
            Class actualPropertyType = beanMap.getPropertyType(propertyName);
            // An unknown property has no type, and null tells the caller so.
            if (actualPropertyType == null) {
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Creating new object for type: %s in bean type: %s, property: %s",
                        actualPropertyType.getName(), bean.getClass().getName(), propertyName));
            }
            // For example, a property declared as List with no requested type gets a new
            // ArrayList, and one declared as Map gets a LinkedHashMap.
            propertyValue = createValueOfType(actualPropertyType, typeToCreate);
            beanMap.put(bean, propertyName, propertyValue);
        }
        return propertyValue;
    }

    public static Class getPropertyType(Object bean, String propertyName) {
        return getPropertyType(bean.getClass(), propertyName);
    }

    /**
     * An unknown name throws here, whereas setProperty only logs and returns.
     */
    public static Class getPropertyType(Class beanType, String propertyName) {
        PropertyDescriptor descriptor = getPropertyDescriptor(beanType, propertyName);
        if (descriptor == null) {
            throw new IllegalArgumentException(String.format("No property %s found on given type %s", propertyName, beanType.getName()));
        }
        return descriptor.getPropertyType();
    }


    /**
     * Returns the full generic type, such as a ParameterizedType for List<String>. This needs the
     * property to have a read method.
     */
    public static Type getGenericPropertyType(Class beanType, String propertyName) {
        PropertyDescriptor descriptor = getPropertyDescriptor(beanType, propertyName);
        if (descriptor == null) {
            throw new IllegalArgumentException(String.format("No property %s found on given type %s", propertyName, beanType.getName()));
        }
        return descriptor.getReadMethod().getGenericReturnType();
    }

    public static Class getCollectionElementType(Object bean, String collectionPropertyName) {
        return getCollectionElementType(bean.getClass(), collectionPropertyName);
    }

    /**
     * For example, String[] gives String, List<? extends Number> gives Number through
     * resolveTypeToClass, and a raw List gives Object.
     */
    public static Class getCollectionElementType(Class beanType, String collectionPropertyName) {
        PropertyDescriptor descriptor = getPropertyDescriptor(beanType, collectionPropertyName);
        if (descriptor == null) {
            throw new IllegalArgumentException(String.format("No property %s found on given bean of type %s", collectionPropertyName, beanType.getName()));
        }

        Class propertyType = descriptor.getPropertyType();
        if (propertyType.isArray()) {
            return propertyType.getComponentType();
        } else if (Collection.class.isAssignableFrom(propertyType)) {
            return getComponentType(descriptor);
        }

        throw new IllegalArgumentException(String.format("Property %s on bean of type %s is not an array or collection type", collectionPropertyName, beanType.getName()));
    }

    public static Class getMapValueType(Object bean, String mapPropertyName) {
        return getMapValueType(bean.getClass(), mapPropertyName);
    }

    /**
     * Reads type argument 1 of the getter's return type, so Map<String, Integer> gives Integer.
     */
    public static Class getMapValueType(Class beanType, String mapPropertyName) {
        PropertyDescriptor descriptor = getPropertyDescriptor(beanType, mapPropertyName);
        if (descriptor == null) {
            throw new IllegalArgumentException(String.format("No property %s found on given bean of type %s", mapPropertyName, beanType.getName()));
        }

        Class propertyType = descriptor.getPropertyType();
        if (Map.class.isAssignableFrom(propertyType)) {
            return getMapValueType(descriptor);
        }

        throw new IllegalArgumentException(String.format("Property %s on bean of type %s is not a map type", mapPropertyName, beanType.getName()));
    }

    /**
     * A wildcard resolves to its first upper bound when that bound is a Class; an unbounded "?"
     * has Object as that bound. Type variables, generic arrays and wildcards bounded by a
     * parameterized type all end at Object.
     */
    public static Class resolveTypeToClass(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        } else if (type instanceof WildcardType) {
            WildcardType wildcardType = (WildcardType) type;
            if (wildcardType.getUpperBounds()[0] instanceof Class) {
                return (Class) wildcardType.getUpperBounds()[0];
            }
        } else if (type instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) type;
            return (Class) ptype.getRawType();
        }

        return Object.class;
    }

    /**
     * An index past the declared arguments throws ArrayIndexOutOfBoundsException. A type with no
     * parameters gives Object.
     */
    public static Type getTypeParameter(Type type, int parameterIndex) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            return parameterizedType.getActualTypeArguments()[parameterIndex];
        }

        return Object.class;
    }

    private static Object getOrCreateProperty(Object bean, String name) throws InstantiationException, IllegalAccessException {
        return getOrCreateSimpleProperty(bean, name, null);
    }

    public static Object createValueOfType(Class type) throws IllegalAccessException, InstantiationException {
        return createValueOfType(type, null);
    }

    /**
     * requestedType must be the property type or a subtype of it. Interfaces map to default Map or
     * Collection implementations, and arrays start empty with length 0. Any other class is built
     * through its no-arg constructor, so an abstract class throws InstantiationException.
     */
    private static Object createValueOfType(Class actualPropertyType, Class requestedType) throws IllegalAccessException, InstantiationException {
        Object value;
        Class typeToCreate = actualPropertyType;
        if (requestedType != null) {
            if (!actualPropertyType.isAssignableFrom(requestedType)) {
                throw new IllegalArgumentException(String.format("requested type is %s, not compatible with property type %s", requestedType, actualPropertyType));
            } else {
                typeToCreate = requestedType;
            }
        }

        if (typeToCreate.isInterface()) {
            if (Map.class.isAssignableFrom(typeToCreate)) {
                value = createMap(typeToCreate);
            } else if (Collection.class.isAssignableFrom(typeToCreate)) {
                value = createCollection(typeToCreate);
            } else {
                throw new IllegalArgumentException(String.format("Cannot create value for property of interface type %s", typeToCreate.getName()));
            }
        } else if (typeToCreate.isArray()) {
            value = Array.newInstance(typeToCreate.getComponentType(), 0);
        } else {
            value = typeToCreate.newInstance();
        }

        return value;
    }

    private static PropertyDescriptor getPropertyDescriptor(Object bean, String name) {
        return getPropertyDescriptor(bean.getClass(), name);
    }

    private static PropertyDescriptor getPropertyDescriptor(Class beanType, String name) {
        PropertyDescriptor descriptor = null;
        Map<String, PropertyDescriptor> descriptors = getPropertyDescriptors(beanType);
        if (descriptors != null) {
            descriptor = descriptors.get(name);
        }

        return descriptor;
    }

    /**
     * The index is the text between the first "[" and the first "]". If it is not a number, the
     * call returns silently without setting anything.
     */
    private static void setIndexedProperty(Object bean, String name, Object value) throws InstantiationException, IllegalAccessException {
        // Get the proposed property name
        String propName = name;

        // Get the index with error checks
        int index = -1;
        int i = propName.indexOf(INDEXED_DELIM);
        if (i >= 0) {
            int k = propName.indexOf(INDEXED_CLOSE_DELIM);
            try {
                index = Integer.parseInt(propName.substring(i + 1, k));
            } catch (NumberFormatException e) {
                return;
            }
            propName = propName.substring(0, i);
        }

        // Check property exists
        BeanMap beanMap = getBeanMap(bean.getClass());
        Class propertyType = beanMap.getPropertyType(propName);
        if (propertyType == null) {
            logger.info(String.format("Unknown property '%s'", propName));
            return;
        }

        // Set the property value
        Object array = beanMap.get(bean, propName);
        // The current value is updated in place, so the setter is not called again.
        if (array.getClass().isArray()) {
            Array.set(array, index, value);
        } else if (array instanceof List) {
            ((List) array).set(index, value);
        } else {
            throw new IllegalArgumentException(String.format("Property '%s' is not indexed", name));
        }
    }

    /**
     * Resolves an indexed path segment and grows the collection so that the index exists. New
     * slots are filled with new instances of the element type. For example, "lines[2]" on an empty
     * list appends 2 - 0 + 1 = 3 new elements and returns the third.
     */
    private static Object getOrCreateIndexedProperty(Object bean, String name) throws InstantiationException, IllegalAccessException {
        // Get the proposed property name
        String propName = name;

        // Get the index with error checks
        int index = -1;
        int i = propName.indexOf(INDEXED_DELIM);
        if (i >= 0) {
            int k = propName.indexOf(INDEXED_CLOSE_DELIM);
            try {
                index = Integer.parseInt(propName.substring(i + 1, k));
            } catch (NumberFormatException e) {
                return null;
            }
            propName = propName.substring(0, i);
        }

        // Lookup the property value
        Object value = getOrCreateProperty(bean, propName);
        if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            if (array.length < index + 1) {
                Class componentType = array.getClass().getComponentType();
                // Each missing slot gets a new element of the array's component type, and
                // addToArray's result replaces the local array.
                for (int ct = array.length; ct < (index + 1); ct++) {
                    array = ArrayUtils.addToArray(array, ct, componentType.newInstance());
                }

                // The grown array is a different object from the bean's current array, so it is
                // written back to the bean.
                setSimpleProperty(bean, propName, array);
            }

            return Array.get(array, index);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            if (list.size() < index + 1) {
                PropertyDescriptor descriptor = getPropertyDescriptor(bean, propName);
                Class componentType = getComponentType(descriptor);
                Object[] newElements = createObjectArray(componentType, index - list.size() + 1);
                // A list grows in place, so unlike the array branch it needs no write-back.
                list.addAll(Arrays.asList(newElements));
            }

            return list.get(index);
        } else {
            throw new IllegalArgumentException(String.format("Property '%s' is not indexed", name));
        }
    }

    private static Class getComponentType(PropertyDescriptor descriptor) {
        return getComponentType(descriptor.getReadMethod().getGenericReturnType(), 0);
    }

    private static Class getMapValueType(PropertyDescriptor descriptor) {
        return getComponentType(descriptor.getReadMethod().getGenericReturnType(), 1);
    }

    /**
     * Index 0 is a collection's element type and index 1 is a map's value type. A
     * non-parameterized type yields Object.
     */
    private static Class getComponentType(Type type, int index) {
        Class paramClass = Object.class;
        if (type instanceof ParameterizedType) {
            ParameterizedType paramType = (ParameterizedType) type;
            Type actualType = paramType.getActualTypeArguments()[index];
            paramClass = resolveTypeToClass(actualType);
        }

        return paramClass;
    }

    private static Map<Object, Object> createMap(Class type) {
        // isAssignableFrom is true when type is Map itself or a supertype of it, so plain Map is
        // tested first and gets an insertion-ordered LinkedHashMap.
        if (type.isAssignableFrom(Map.class)) {
            return new LinkedHashMap<Object, Object>();
        } else if (type.isAssignableFrom(SortedMap.class)) {
            return new TreeMap<Object, Object>();
        } else {
            return new LinkedHashMap<Object, Object>();
        }
    }

    private static Collection<Object> createCollection(Class type) {
        // The tests run in order, so the Collection interface itself passes the List test and gets
        // an ArrayList. Set gets a HashSet, and SortedSet reaches the TreeSet branch because it is
        // not assignable from List, Queue or Set.
        if (type.isAssignableFrom(List.class)) {
            return new ArrayList<Object>();
        } else if (type.isAssignableFrom(Queue.class)) {
            return new LinkedList<Object>();
        } else if (type.isAssignableFrom(Set.class)) {
            return new HashSet<Object>();
        } else if (type.isAssignableFrom(SortedSet.class)) {
            return new TreeSet<Object>();
        }
        return new ArrayList<Object>();
    }

    /**
     * Each element is a separate new instance built through clazz's no-arg constructor.
     */
    private static Object[] createObjectArray(Class clazz, int size) throws InstantiationException, IllegalAccessException {
        Object[] array = new Object[size];
        for (int ct = 0; ct < size; ct++) {
            array[ct] = clazz.newInstance();
        }

        return array;
    }

    /**
     * Each segment is resolved on the previous segment's result, and the first null ends the walk.
     */
    private static Object getTarget(Object bean, List<String> propertyNameList) throws InstantiationException, IllegalAccessException {
        Object target = bean;
        for (String propertyName : propertyNameList) {
            if (propertyName.matches(INDEX_PATTERN)) {
                target = getOrCreateIndexedProperty(target, propertyName);
            } else {
                target = getOrCreateProperty(target, propertyName);
            }

            if (target == null) {
                return null;
            }
        }

        return target;
    }

    @SuppressWarnings({"unchecked"})
    private static Object convert(PropertyDescriptor descriptor, String[] values) throws InstantiationException, IllegalAccessException {
        Class propertyType = descriptor.getPropertyType();
        Object newValue = null;
        if (propertyType.isArray() || Collection.class.isAssignableFrom(propertyType)) {
            if (Collection.class.isAssignableFrom(propertyType)) {
                Class clazz = getComponentType(descriptor);
                newValue = ConverterRegistry.getDefaultInstance().convertFromString(clazz, values);
                // The converter yields an array for collection element types. It is copied into a
                // new collection of the declared class, or one that suits the declared interface,
                // and that collection replaces any existing one on set.
                if (newValue != null && newValue.getClass().isArray()) {
                    Collection<Object> c = (Collection<Object>) createValueOfType(propertyType);
                    if (c != null) {
                        Collections.addAll(c, (Object[]) newValue);
                        newValue = c;
                    }
                }
            } else {
                newValue = ConverterRegistry.getDefaultInstance().convertFromString(propertyType, values);
            }
        } else {
            newValue = ConverterRegistry.getDefaultInstance().convertFromString(propertyType, values[0]);
        }

        return newValue;
    }

    /**
     * Two threads making a first call at the same time may each build a BeanMap. The later put
     * replaces the earlier one, and either serves the class.
     */
    private static BeanMap getBeanMap(Class clazz) throws InstantiationException, IllegalAccessException {
        BeanMap beanMap = beanMaps.get(clazz);
        if (beanMap == null) {
            // BeanMap.create needs an instance, so every class handled here needs an accessible
            // no-arg constructor.
            beanMap = BeanMap.create(clazz.newInstance());
            beanMaps.put(clazz, beanMap);
        }

        return beanMap;
    }

    /**
     * Descriptors are keyed by property name and include inherited properties. The
     * IntrospectionException result is not cached, so introspection is tried again on the next
     * call.
     */
    private static Map<String, PropertyDescriptor> getPropertyDescriptors(Class clazz) {
        Map<String, PropertyDescriptor> beanDescriptors = descriptors.get(clazz);
        if (beanDescriptors == null) {
            BeanInfo beanInfo;
            try {
                beanInfo = Introspector.getBeanInfo(clazz);
            } catch (IntrospectionException e) {
                return Collections.emptyMap();
            }
            PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
            if (props == null) {
                beanDescriptors = Collections.emptyMap();
            } else {
                beanDescriptors = new HashMap<String, PropertyDescriptor>();
                for (PropertyDescriptor prop : props) {
                    beanDescriptors.put(prop.getName(), prop);
                }
            }
            // The cache holds a read-only view of the map, so later callers cannot change the
            // shared descriptors.
            descriptors.put(clazz, Collections.unmodifiableMap(beanDescriptors));
        }
        return beanDescriptors;
    }
}
