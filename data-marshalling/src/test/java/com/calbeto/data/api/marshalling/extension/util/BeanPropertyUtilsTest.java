/*
 * Checks BeanPropertyUtils paths against a small bean. An index sets one list element and converts
 * the string to the element type. A String array fills a property declared as a concrete
 * collection type. An unknown path step changes nothing. An index is accepted only on list or
 * array properties, judged by declared type whether or not the property holds a value.
 */
package com.calbeto.data.api.marshalling.extension.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class BeanPropertyUtilsTest {

    public static class Shelf {
        /**
         * Starts with two elements so that index 1 exists when counts[1] is set.
         */
        private List<Integer> counts = new ArrayList<Integer>(Arrays.asList(0, 0));
        private ArrayList<String> names;
        private HashSet<String> labels;
        /**
         * Declared as Object, so no index can apply to it.
         */
        private Object anything;

        public List<Integer> getCounts() {
            return counts;
        }

        public void setCounts(List<Integer> counts) {
            this.counts = counts;
        }

        public ArrayList<String> getNames() {
            return names;
        }

        public void setNames(ArrayList<String> names) {
            this.names = names;
        }

        public HashSet<String> getLabels() {
            return labels;
        }

        public void setLabels(HashSet<String> labels) {
            this.labels = labels;
        }

        public Object getAnything() {
            return anything;
        }

        public void setAnything(Object anything) {
            this.anything = anything;
        }
    }

    @Test
    public void indexedAndCollectionPropertiesAreSetByPath() throws Exception {
        Shelf shelf = new Shelf();
        // The string "7" is converted to Integer because the list holds Integer values.
        BeanPropertyUtils.setProperty(shelf, "counts[1]", "7");
        assertEquals(Arrays.asList(0, 7), shelf.getCounts());

        // The array is turned into the HashSet the setter expects.
        BeanPropertyUtils.setProperty(shelf, "labels", new String[] { "a", "b" });
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), shelf.getLabels());

        // An unknown step in a path leaves the bean as it was.
        BeanPropertyUtils.setProperty(shelf, "missing.counts", "1");
        // The unknown first step leaves counts unchanged rather than throwing.
        assertEquals(Arrays.asList(0, 7), shelf.getCounts());
    }

    @Test
    public void onlyListAndArrayPropertiesTakeAnIndex() {
        // names is still null here and index 12 is far past any element, so the check goes by the
        // declared type, ArrayList, not by the current value.
        assertTrue(BeanPropertyUtils.propertyExists(Shelf.class, "names[0]"));
        assertTrue(BeanPropertyUtils.propertyExists(Shelf.class, "names[12]"));
        assertFalse(BeanPropertyUtils.propertyExists(Shelf.class, "anything[0]"));
    }
}
