/*
 * Adapts a Java array to CollectionWrapper. An array cannot grow in place, so every add replaces
 * it with a new array one longer. The optional ValueAssigner then pushes that new array back to
 * where the original came from, such as a bean field.
 */
package com.calbeto.data.api.marshalling.extension.binding.collection;

import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.util.ArrayUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayCollection implements CollectionWrapper {

    private Object[] array;
    private ValueAssigner valueAssigner;

    public ArrayCollection(Object[] array, ValueAssigner valueAssigner) {
        this.array = array;
        this.valueAssigner = valueAssigner;
    }

    public void add(Object value) throws MarshallingException {
        // The replacement array is kept in this field so that later adds and iterators see it.
        array = ArrayUtils.addToArray(array, array.length, value);
        assignValue();
    }

    public boolean isEmpty() {
        return array.length == 0;
    }

    public boolean containsSingleNull() {
        // Only a one-element array whose element is null qualifies; an empty array returns false.
        return(array.length == 1) ? (array[0] == null) : false;
    }

    public Iterator iterator() {
        return new ArrayIterator(array);
    }

    private void assignValue() throws MarshallingException {

        // Without an assigner the grown array lives only inside this wrapper, and its owner still
        // holds the old, shorter array.
        if (valueAssigner != null) {
            try {
                valueAssigner.assignValue(array);
            } catch (AssignmentException e) {
                throw new MarshallingException("Error replacing value with expanded array", e);
            }
        }
    }

    /**
     * Holds the array reference current when iterator() was called, so elements added afterwards
     * go into a new array this iterator never sees.
     */
    private class ArrayIterator implements Iterator {

        private Object[] array;
        private int currentIndex = 0;

        private ArrayIterator(Object[] array) {
            this.array = array;
        }

        public boolean hasNext() {
            return currentIndex < array.length;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            return array[currentIndex++];
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
