/*
 * Serializable bean holding the properties that every feed item shares. Each getter returns
 * exactly the reference its setter last stored, with no copying or validation. toString shows only
 * the class name, id and title.
 */
package com.calbeto.data.api.objects;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

/**
 * The common properties of every item in a feed. Each property is a reference type, so any setter
 * accepts null.
 */
public class Entry implements Serializable {
    /**
     * Fixed so that serialized instances stay readable while the field layout stays compatible.
     * Changing it makes previously serialized Entry objects fail to deserialize.
     */
    private static final long serialVersionUID = -4716582306713354470L;

    private URI id;
    private String guid;
    private Date updated;
    private String title;
    private String author;
    private String description;

    public Entry() {
    }

    public URI getId() {
        return id;
    }

    public void setId(URI id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // getSimpleName is taken from the runtime class, so a subclass instance prints under its
        // own name rather than Entry.
        return getClass().getSimpleName() + "[id=" + id + ", title=" + title + "]";
    }
}
