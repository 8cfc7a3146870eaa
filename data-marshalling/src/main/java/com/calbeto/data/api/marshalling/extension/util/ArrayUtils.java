package com.calbeto.data.api.marshalling.extension.util;

import java.lang.reflect.Array;

public abstract class ArrayUtils {

    /**
     * Arrays cannot grow, so this returns a new array one element longer, of the same component
     * type, with value inserted at index and the later elements moved up by one. For example,
     * adding "c" at index 2 of [a, b] gives [a, b, c].
     */
    public static Object[] addToArray(Object[] array, int index, Object value) {
        Object[] newArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = value;
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }
}
