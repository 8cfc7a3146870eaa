/*
 * Provides a test data object for the Sample extension group, with one property of each kind of
 * value the field bindings handle. Label is a simple value, status an enum, size a nested
 * structure, tags a list, scores a map of simple values and depots a map of structures. Every
 * property is a plain field with a getter and setter pair, which is how the bindings read and
 * write the values in the tests.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.type.Link;

import java.util.List;
import java.util.Map;

/**
 * A data object whose extension group comes from the test tree's META-INF/pl-marshal/extension.xml.
 * It has one property of each kind of value: simple, enum, structure, collection and map.
 */
public class ExtensionSample extends DataObject {

    /**
     * Enum values travel by constant name; the tests use RETIRED.
     */
    public enum Status { ACTIVE, RETIRED }

    /**
     * Nested structure bound field by field; its source is a Link, so a structure can contain a
     * further complex value.
     */
    public static class Dimensions {
        private Integer width;
        private Integer height;
        private Link source;

        public Dimensions() {
        }

        /**
         * Any argument may be null; the depot samples pass null for source.
         */
        public Dimensions(Integer width, Integer height, Link source) {
            this.width = width;
            this.height = height;
            this.source = source;
        }

        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        public Link getSource() {
            return source;
        }

        public void setSource(Link source) {
            this.source = source;
        }
    }

    private String label;
    private Status status;
    /**
     * Single nested structure; its Atom form puts width in an attribute and height in the element
     * text.
     */
    private Dimensions size;
    /**
     * List of simple values, compared in order after a round trip.
     */
    private List<String> tags;
    /**
     * Map of simple values; the tests fill it as a LinkedHashMap so x comes before y when written.
     */
    private Map<String, Integer> scores;
    /**
     * Map of structures; left null by createSample and set only by the depot samples.
     */
    private Map<String, Dimensions> depots;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Dimensions getSize() {
        return size;
    }

    public void setSize(Dimensions size) {
        this.size = size;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Map<String, Integer> getScores() {
        return scores;
    }

    public void setScores(Map<String, Integer> scores) {
        this.scores = scores;
    }

    public Map<String, Dimensions> getDepots() {
        return depots;
    }

    public void setDepots(Map<String, Dimensions> depots) {
        this.depots = depots;
    }
}
