package com.calbeto.data.api.bean;

import com.calbeto.data.api.objects.DataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Makes deep copies of beans through Java serialization, so the bean and everything it holds must
 * be Serializable. The copy shares no mutable state with the source, except that
 * DataObject.UndefinedValue stays the same instance. Holds no state, so one instance may be shared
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
            ObjectOutputStream out = new UndefinedValueOutputStream(bos);
            out.writeObject(source);
            out.close();

            ObjectInputStream in = new UndefinedValueInputStream(new ByteArrayInputStream(bos.toByteArray()));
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

    /**
     * Written in place of DataObject.UndefinedValue and read back as that same instance.
     */
    private static final class UndefinedValueMarker implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    private static class UndefinedValueOutputStream extends ObjectOutputStream {

        UndefinedValueOutputStream(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) throws IOException {
            return obj == DataObject.UndefinedValue ? new UndefinedValueMarker() : obj;
        }
    }

    private static class UndefinedValueInputStream extends ObjectInputStream {

        UndefinedValueInputStream(InputStream in) throws IOException {
            super(in);
            enableResolveObject(true);
        }

        @Override
        protected Object resolveObject(Object obj) throws IOException {
            return obj instanceof UndefinedValueMarker ? DataObject.UndefinedValue : obj;
        }
    }
}
