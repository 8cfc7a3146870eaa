package com.calbeto.data.api.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Makes deep copies of beans through Java serialization, so the bean and everything it holds must
 * be Serializable. The copy shares no mutable state with the source; DataObject.UndefinedValue
 * resolves to its own instance. Holds no state, so one instance may be shared
 * between threads.
 */
public class BeanCopier {

    /**
     * @param source Bean to copy; null gives null.
     * @return An independent deep copy of source.
     * @throws InvocationTargetException Wraps the failure when source cannot be copied.
     */
    public Object clone(Object source) throws InvocationTargetException {
        if (source == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(source);
            out.close();

            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new InvocationTargetException(e, "Unable to copy " + source.getClass().getName());
        } catch (ClassNotFoundException e) {
            throw new InvocationTargetException(e, "Unable to copy " + source.getClass().getName());
        }
    }
}
