/*
 * Streams JSON straight to an output stream as the caller issues start, end and value calls, with
 * no document tree held in memory. A single addComma flag decides whether the next item needs a
 * separating comma: starting an object or array clears it, while writing a value or closing a
 * container sets it. Namespace declarations are written as a leading "$xmlns" object and kept on a
 * stack with one slot per open object. The flattened namespaces map built from that stack turns a
 * namespace URI into the "prefix$" placed before a name. Calls must nest correctly, since the
 * writer does not check that brackets balance.
 */
package com.calbeto.data.api.marshalling.json.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

public class JsonStreamWriterImpl implements JsonStreamWriter {

    private final OutputStream output;
    private final String encoding;
    /**
     * Set while the "$xmlns" object itself is written, so its own start and end neither push nor
     * pop a stack slot.
     */
    private boolean writingNamespaces = false;
    /**
     * Flattened view of every namespace set on the stack, rebuilt by recalculateNamespaces;
     * writeName looks prefixes up here.
     */
    private Map<String, String> namespaces = new HashMap<String, String>(); // namespace URI -> prefix
    /**
     * One slot per open object, holding that object's namespace map or null when it declares none.
     */
    private Stack<Map<String, String>> namespaceStack = new Stack<Map<String, String>>();
    /**
     * When false, writeString rejects control characters other than newline, carriage return and
     * tab instead of escaping them.
     */
    private boolean allowControlCharacters = true;
    /**
     * True once something has been written at the current level, so the next sibling is preceded
     * by a comma.
     */
    private boolean addComma;

    private static final byte[] NULL = "null".getBytes();

    public JsonStreamWriterImpl(OutputStream output, String encoding) {
        this.output = output;
        this.encoding = encoding;
        // Top-level slot, which writeNamespaces can claim if namespaces are written before any
        // object is started.
        namespaceStack.push(null);
    }

    public void setAllowControlCharacters(boolean allowControlCharacters) {
        this.allowControlCharacters = allowControlCharacters;
    }

    @Override
    public void writeNamespaces(Map<String, String> namespaces) throws IOException, JsonFormatException {
        // An empty map writes nothing and leaves the current slot null, so a later call for the
        // same object is still allowed.
        if(namespaces.size() == 0) {
            return;
        }

        // Namespaces in JSON are the 1st element of an object so at most 1 namespace set will appear for each object.
        // We can only check this in an automated manner when an object is popped from the namespace stack.
        if(namespaceStack.pop() != null) {
            throw new JsonFormatException("Only one '$xmlns' entry allow per structure.");
        }

        // The pop above removed the current object's null slot, and the namespaces map takes its
        // place below.
        writingNamespaces = true;
        startObject("$xmlns");
        for(String uri : new TreeSet<String>(namespaces.keySet())) {
            writeNameValue(namespaces.get(uri), uri); // prefix -> URI
        }
        endObject();
        writingNamespaces = false;

        // push the new namespace set on the stack
        namespaceStack.push(namespaces);
        // Rebuilding after the push makes these prefixes usable for the names that follow inside
        // this object.
        recalculateNamespaces();
    }

    @Override
    public void startObject(String namespace, String name) throws IOException {
        if(addComma) {
            output.write(',');
        }
        // A null name writes a bare object, as needed for array elements or the root.
        writeName(namespace, name);
        output.write('{');
        addComma = false;

        if(!writingNamespaces) {
            // Every object gets a slot, null until writeNamespaces fills it, so endObject can pop
            // exactly one entry per object.
            namespaceStack.push(null);
        }
    }

    @Override
    public void startObject(String name) throws IOException {
        startObject(null, name);
    }

    @Override
    public void startObject() throws IOException {
        startObject(null, null);
    }

    @Override
    public void endObject() throws IOException {
        output.write('}');
        addComma = true;

        // This could be the end of a structure that has namespaces. If there were, pop them off the namespace
        // stack and recalculate the full set of namespaces.
        if(!writingNamespaces && namespaceStack.pop() != null) {
            recalculateNamespaces();
        }
    }

    /**
     * Arrays push no namespace slot, so endArray pops nothing.
     */
    @Override
    public void startArray(String namespace, String name) throws IOException {
        if(addComma) {
            output.write(',');
        }
        writeName(namespace, name);
        output.write('[');
        addComma = false;
    }

    @Override
    public void startArray(String name) throws IOException {
        startArray(null, name);
    }

    @Override
    public void startArray() throws IOException {
        startArray(null, null);
    }

    @Override
    public void endArray() throws IOException {
        output.write(']');
        addComma = true;
    }

    @Override
    public void writeNameValue(String namespace, String name, String value) throws IOException {
        if(addComma) {
            output.write(',');
        }
        writeName(namespace, name);
        // A null string is written as the bare JSON literal null rather than as a quoted string.
        if(value == null) {
            writeNull();
        } else {
            writeString(value);
        }
        addComma = true;
    }

    @Override
    public void writeNameValue(String name, String value) throws IOException {
        writeNameValue(null, name, value);
    }

    /**
     * Number and Boolean values share writeObjectValue, which writes their toString form unquoted.
     */
    @Override
    public void writeNameValue(String namespace, String name, Number value) throws IOException {
        writeObjectValue(namespace, name, value);
    }

    @Override
    public void writeNameValue(String name, Number value) throws IOException {
        writeObjectValue(null, name, value);
    }

    @Override
    public void writeNameValue(String namespace, String name, Boolean value) throws IOException {
        writeObjectValue(namespace, name, value);
    }

    @Override
    public void writeNameValue(String name, Boolean value) throws IOException {
        writeObjectValue(null, name, value);
    }

    /**
     * The bare writeValue forms pass a null name, so writeName emits nothing and only the value is
     * written, as array elements need.
     */
    @Override
    public void writeValue(String value) throws IOException {
        writeNameValue(null, null, value);
    }

    @Override
    public void writeValue(Number value) throws IOException {
        writeNameValue(null, null, value);
    }

    @Override
    public void writeValue(Boolean value) throws IOException {
        writeNameValue(null, null, value);
    }

    @Override
    public void writeNull() throws IOException {
        // Sets addComma itself, so a direct call writes a correct array element; when reached from
        // writeNameValue the flag is simply set twice.
        output.write(NULL);
        addComma = true;
    }

    @Override
    public void reset() {
        // Only the comma state is cleared; the namespace stack and the flattened map keep their
        // contents.
        addComma = false;
    }

    /**
     * Escapes the string byte by byte after encoding it with the writer's charset. Bytes of 0x80
     * and above are negative as Java bytes, so parts of multi-byte characters fall to the default
     * branch and are copied unchanged.
     */
    private void writeString(String string) throws IOException {
        output.write('"');
        for(byte b : string.getBytes(encoding)) {
            switch(b) {
                case '"':
                case '\\':
                    output.write('\\');
                    output.write(b);
                    break;

                case '\b':
                    if(!allowControlCharacters) {
                        throw new IOException("Invalid character");
                    }
                    output.write('\\');
                    output.write('b');
                    break;

                case '\f':
                    if(!allowControlCharacters) {
                        throw new IOException("Invalid character");
                    }
                    output.write('\\');
                    output.write('f');
                    break;

                // Newline, carriage return and tab are escaped even when control characters are
                // disallowed.
                case '\n':
                    output.write('\\');
                    output.write('n');
                    break;

                case '\r':
                    output.write('\\');
                    output.write('r');
                    break;

                case '\t':
                    output.write('\\');
                    output.write('t');
                    break;

                default:
                    if(b >= 0 && b < 0x20) {
                        if(!allowControlCharacters) {
                            throw new IOException("Invalid character");
                        }
                        String hexDigits = Integer.toHexString(b);
                        output.write('\\');
                        output.write('u');
                        for(int j = 0; j < 4 - hexDigits.length(); j++) {
                            output.write('0');
                        }
                        output.write(hexDigits.getBytes(encoding));
                    } else {
                        output.write(b);
                    }
                    break;
            }
        }
        output.write('"');
    }

    /**
     * A registered namespace adds its prefix and a dollar sign, e.g. name "id" in a namespace
     * mapped to "pl" is written as "pl$id":. The name goes through writeString, so it is escaped
     * like any value.
     */
    private void writeName(String namespace, String name) throws IOException {
        // skip writing the name if it was not given
        if(name != null) {
            StringBuilder sb = new StringBuilder(128);
            if(namespace != null) {
                String prefix = namespaces.get(namespace);
                if(prefix == null) {
                    // Only URIs declared by writeNamespaces on an enclosing object are found; any
                    // other URI is rejected here.
                    throw new IllegalArgumentException(String.format("Namespace '%s' is not registered with the stream writer.", namespace));
                } else {
                    sb.append(prefix).append('$');
                }
            }
            sb.append(name);
            writeString(sb.toString());
            output.write(':');
        }
    }

    private void writeObjectValue(String namespace, String name, Object value) throws IOException {
        if(addComma) {
            output.write(',');
        }
        writeName(namespace, name);
        if(value == null) {
            writeNull();
        } else {
            // The toString output is written unquoted, so 42 or true appear as JSON number and
            // boolean literals.
            output.write(value.toString().getBytes(encoding));
        }
        addComma = true;
    }

    /**
     * Walks the stack from bottom to top; because later putAll calls overwrite earlier ones, an
     * inner object's prefix for a URI wins over an outer one's.
     */
    private void recalculateNamespaces() {
        namespaces.clear();

        Iterator<Map<String, String>> iter = namespaceStack.listIterator();
        while(iter.hasNext()) {
            Map<String, String> localNamespaces = iter.next();
            if(localNamespaces != null) {
                namespaces.putAll(localNamespaces);
            }
        }
    }
}
