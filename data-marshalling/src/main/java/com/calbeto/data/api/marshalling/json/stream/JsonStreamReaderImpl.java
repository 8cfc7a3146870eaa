/*
 * Pulls JSON elements one at a time from a byte stream: nextElement loads the next significant
 * byte through read and scanToNext, dispatches on it to the string, structure or literal and
 * number handlers, and returns an element whose value getValue then supplies. A stack of open
 * brackets and pending colons or commas, with a '\0' at its bottom, checks nesting and separators,
 * and running out of input with anything open is a format error. Names written prefix$name are
 * split, and '$xmlns' and '$types' members are consumed internally to build per-object prefix and
 * type maps for getNamespace and getType. Line, block and '#' comments are skipped.
 */
package com.calbeto.data.api.marshalling.json.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

/**
 * Callers loop on nextElement until it returns null, reading getValue after each value element;
 * the two option flags are consulted as bytes are parsed, so a change applies to input not yet
 * consumed.
 */
public class JsonStreamReaderImpl implements JsonStreamReader {

    /**
     * Number of bytes requested from the input stream on each refill of inputBuffer.
     */
    private final static int MAX_BUFFER_SIZE = 2048;

    private final InputStream input;
    private final String encoding;
    /**
     * Defaults: control-character escapes are accepted and name prefixes must be declared.
     */
    private boolean allowControlCharacters = true;
    private boolean validatePrefixes = true;
    private byte[] inputBuffer = new byte[MAX_BUFFER_SIZE];
    /**
     * How many bytes the last stream read returned, i.e. the valid length of inputBuffer.
     */
    private int bufferSize = MAX_BUFFER_SIZE;
    /**
     * Starting equal to bufferSize makes the first nextByte call refill from the stream.
     */
    private int index = MAX_BUFFER_SIZE;
    /**
     * Collects the bytes of the token in progress; 1024 is only a starting capacity since
     * ByteBuffer doubles when full. scanToNext appends every significant character, and the
     * handlers remove structural ones again, so only string or number text remains when readBuffer
     * decodes it.
     */
    private ByteBuffer buffer = new ByteBuffer(1024);
    /**
     * Most recently read byte; after scanToNext it is the next non-whitespace character and also
     * the last byte of buffer.
     */
    private byte current;
    /**
     * Value of the latest element as returned by getValue: a String, Boolean, Number or null.
     */
    private Object currentValue;
    private JsonElement currentElement;
    private boolean initialized;
    /**
     * Set by nextByte when a stream read yields zero or fewer bytes; from then on nextElement
     * returns null or fails.
     */
    private boolean done = false;

    // Keeps track of line and position for error reporting.
    private long line = 1;
    private long position = 0;

    /**
     * Holds open '{' and '[' plus pending ':' and ',' separators above a '\0' pushed by
     * initialize, so a size above one means something is still unclosed or awaiting a value.
     */
    private Stack<Character> unsatisfiedControls = new Stack<Character>();
    /**
     * Set when '{' is returned so that the next nextElement call opens a namespace and types scope
     * for that object.
     */
    private boolean openingObject = false;

    // Namespace stack.
    private Map<String, String> namespaces = new HashMap<String, String>();
    /**
     * One entry per open object, null until that object declares '$xmlns'; namespaces is the
     * merged view of every entry.
     */
    private Stack<Map<String, String>> namespaceStack = new Stack<Map<String, String>>();
    /**
     * True while readNamespaces consumes the '$xmlns' object, so that object neither pushes nor
     * pops a namespace scope of its own.
     */
    private boolean readingNamespaces = false;
    
    // Types stack.
    private Stack<Map<QName, String>> typesStack = new Stack<Map<QName, String>>();
    /**
     * True while readTypes consumes the '$types' object, so that object leaves typesStack alone.
     */
    private boolean readingTypes = false;

    /**
     * Creates a stream reader for a given input stream and encoding.
     * @param input The input stream.
     * @param encoding Encoding of the input.
     */
    public JsonStreamReaderImpl(InputStream input, String encoding) {
        this.input = input;
        this.encoding = encoding;
    }

    /**
     * Initializes the reader with any starting state.
     *
     * @throws IOException
     * @throws JsonFormatException 
     */
    private void initialize() throws IOException, JsonFormatException {
        // Loads the first significant character into current and buffer, which the dispatch in
        // nextElement relies on.
        scanToNext();
        // Sentinels for the outermost level: null means nothing declared, and '\0' gives
        // valueFound something to peek at and makes a stray top-level '}' fail the match in
        // processCloseStructure.
        this.namespaceStack.push(null);
        this.typesStack.push(null);
        this.unsatisfiedControls.push('\0');
        initialized = true;
    }

    @Override
    public boolean allowControlCharacters() {
        return allowControlCharacters;
    }
    
    @Override
    public void setAllowControlCharacters(boolean allowControlCharacters) {
        this.allowControlCharacters = allowControlCharacters;
    }

    @Override
    public boolean validatePrefixes() {
        return validatePrefixes;
    }
    
    @Override
    public void setValidatePrefixes(boolean validatePrefixes) {
        this.validatePrefixes = validatePrefixes;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() {
        // Unchecked cast: the caller must request the type matching the element, e.g. Boolean
        // after BooleanValue, or the assignment throws ClassCastException.
        return (T)currentValue;
    }

    @Override
    public JsonElement nextElement() throws IOException, JsonFormatException {
        // Reading starts here rather than in the constructor, so no bytes are consumed until the
        // first element is requested.
        if (!initialized) {
            initialize();
        }

        if (done) {
            // Ending with an open bracket or pending separator is an error; otherwise null signals
            // the end on this and every later call.
            if (unsatisfiedControls.size() > 1) {
                throwFormatException();
            }
            currentValue = null;
            return null;
        }

        // The scope for a just-opened object is pushed one call after its '{' was returned, so
        // readNamespaces and readTypes can first pop the enclosing object's entry; inside '$xmlns'
        // or '$types' the matching stack is left untouched.
        if (this.openingObject) {
            if (!this.readingNamespaces) {
                this.namespaceStack.push(null);
            }
            if (!this.readingTypes) {
                this.typesStack.push(null);
            }
            this.openingObject = false;
        }

        // A colon left in current means the previous string was a member name and this call reads
        // its value; a comma means another item follows. Either separator is dropped from buffer
        // and the next significant character is loaded.
        boolean nameRecursion = (this.current == ':');
        if ((current == ',') || nameRecursion) {
            this.buffer.removeLast();
            scanToNext();
        }

        JsonElement element = null;
        // Only strings and brackets are handled here; literals, numbers and any invalid character
        // fall through to processValue, which raises the error for the last.
        switch (current) {
        case '{':
            element = processOpenStructure('{', JsonElement.Type.ObjectStart);
            break;

        case '}':
            element = processCloseStructure('{', JsonElement.Type.ObjectEnd);
            break;

        case '[':
            element = processOpenStructure('[', JsonElement.Type.ArrayStart);
            break;

        case ']':
            element = processCloseStructure('[', JsonElement.Type.ArrayEnd);
            break;

        case '"':
            element = processString(nameRecursion);
            break;
            
        default:
            break;
        }
        
        if (element == null) {
            element = processValue();
        }

        this.currentElement = element;

        // If we're just starting an object and we have no prefix, check if it's an xmlns object, types or a regular object.
        if (!nameRecursion && element.type == JsonElement.Type.ObjectStart && element.prefix == null) {
            if ("$xmlns".equals(element.name)) {
                readNamespaces();
                return nextElement();
            }
            if ("$types".equals(element.name)) {
                readTypes();
                return nextElement();
            }
        }
            
        return element;
    }
    
    @Override
    public JsonElement getElement() {
        return currentElement;
    }

    /**
     * Gets the namespace matching the provided prefix.
     * @param prefix The prefix for which to retrieve a namespace.
     * @return The matching namespace.
     */
    public String getNamespace(String prefix) {
        // Looks up the merged view, so a prefix declared in an inner object shadows the same
        // prefix from an outer one; an undeclared prefix gives null.
        return this.namespaces.get(prefix);
    }

    /**
     * Gets the proper type name.
     *
     * @param namespace The field namespace.
     * @param name The field name.
     * @return Returns the proper type name to use.
     */
    public String getType(String namespace, String name) {
        // Consults only the top of the types stack, the innermost open object's map, without
        // merging enclosing ones; array and structure entries are keyed with suffixes such as
        // 'items[0]' or 'point{1}' as built by readTypeArray and readTypeStructure.
        Map<QName, String> types = this.typesStack.peek();
        if (types == null) {
            return null;
        }
        return types.get(new QName(namespace, name));
    }

    private JsonElement processString(boolean nameRecursion) throws IOException, JsonFormatException {
        String string = nextString(nameRecursion);
        // A string followed by ':' is a member name: the recursive nextElement reads the value,
        // and the name is attached to that element's type. Example: "ns$id": 5 returns
        // NumericValue with prefix 'ns' and name 'id', while the recursion leaves 5 in
        // currentValue.
        if (current == ':') {
            if (done) {
                throwFormatException();
            }
            JsonElement element = nextElement();
            // A '$' at index 0, as in '$xmlns', does not split, and only the first '$' does; with
            // validatePrefixes off, 'ns$id' is kept whole as the name with no prefix.
            int idx = string.indexOf('$');
            if ((idx > 0) && this.validatePrefixes) {
                String prefix = string.substring(0, idx);
                if (!namespaces.keySet().contains(prefix)) {
                    throw new JsonFormatException(String.format("Undeclared namespace prefix '%s'.", prefix));
                }
                return new JsonElement(element.type, prefix, string.substring(idx + 1));
            }
            return new JsonElement(element.type, null, string);
        }
        // With no colon after it the string is a plain value, such as an array item or a member's
        // value.
        currentValue = string;
        return new JsonElement(JsonElement.Type.StringValue, null, null);
    }

    private JsonElement processOpenStructure(char openChar, JsonElement.Type type) throws IOException, JsonFormatException {
        // An opening bracket counts as the value for any pending ':' or ',' before it.
        valueFound();
        buffer.removeLast();
        scanToNext();
        unsatisfiedControls.push(openChar);
        currentValue = null;
        // Only objects open a namespace and types scope; arrays do not.
        this.openingObject = (openChar == '{');
        return new JsonElement(type, null, null);
    }

    private JsonElement processCloseStructure(char closeChar, JsonElement.Type type) throws IOException, JsonFormatException {
        // The top must be the matching opener; a pending ',' as in [1,], a pending ':' as in
        // {"a":}, or the '\0' sentinel for a stray closer all fail here.
        if (unsatisfiedControls.pop() != closeChar) {
            throwFormatException();
        }
        buffer.removeLast();
        // A closed structure is a finished value, so what follows must be ',', '}', ']' or end of
        // stream.
        validateCharacterAfterValue(true, false);
        currentValue = null;
        // Leaving an object drops its scope and rebuilds the merged prefix map so that object's
        // own '$xmlns' prefixes stop applying.
        if (closeChar == '{') {
            if (!this.readingNamespaces) {
                this.namespaceStack.pop();
            }
            if (!this.readingTypes) {
                this.typesStack.pop();
            }
            recalculateNamespaces();
        }
        return new JsonElement(type, null, null);
    }

    private JsonElement processValue() throws IOException, JsonFormatException {
        // Literals are matched ignoring case, so TRUE and Null are accepted; numbers may start
        // with a digit, '-' or '+'; anything else is a format error at the current line and
        // position.
        switch (Character.toLowerCase(current)) {
        case 't':
            validateNextCharacters('r', 'u', 'e');
            currentValue = true;
            return new JsonElement(JsonElement.Type.BooleanValue, null, null);

        case 'f':
            validateNextCharacters('a', 'l', 's', 'e');
            currentValue = false;
            return new JsonElement(JsonElement.Type.BooleanValue, null, null);

        case 'n':
            validateNextCharacters('u', 'l', 'l');
            currentValue = null;
            return new JsonElement(JsonElement.Type.NullValue, null, null);

        default:
            if (((current >= '0') && (current <= '9')) || (current == '-') || (current == '+')) {
                currentValue = nextNumber();
                return new JsonElement(JsonElement.Type.NumericValue, null, null);
            }
            break;
        }
        throwFormatException();
        return null;
    }

    private String nextString(boolean nameRecursion) throws IOException, JsonFormatException {
        // Strip out opening quote.
        buffer.removeLast();
        // Each byte is recorded raw in buffer and the whole run is decoded once with the reader's
        // encoding at the closing quote.
        do {
            read(true);
            if (current == '\\') {
                // Strip escape from string.
                buffer.removeLast();
                read(false);
                switch (current) {
                case '\"':
                    buffer.append('"');
                    // Clearing current keeps an escaped quote from meeting the loop's end
                    // condition.
                    current = 0;
                    break;

                case '\\':
                    buffer.append('\\');
                    break;

                case '/':
                    buffer.append('/');
                    break;

                case 'b':
                    if (!allowControlCharacters) {
                        throwFormatException();
                    }
                    buffer.append('\b');
                    break;

                case 'f':
                    if (!allowControlCharacters) {
                        throwFormatException();
                    }
                    buffer.append('\f');
                    break;

                case 'n':
                    buffer.append('\n');
                    break;

                case 'r':
                    buffer.append('\r');
                    break;

                case 't':
                    buffer.append('\t');
                    break;

                case 'u':
                {
                    ByteBuffer b = new ByteBuffer(4);
                    read(false);
                    b.append(current);
                    read(false);
                    b.append(current);
                    read(false);
                    b.append(current);
                    read(false);
                    b.append(current);
                    char c = (char)Integer.parseInt(b.toString(), 16);
                    // With control characters disallowed, escaped values below 0x20 are rejected
                    // except CR, LF and tab, matching the \n, \r and \t escapes that are accepted
                    // regardless.
                    if (!allowControlCharacters && (c < 0x20) && (c != '\r') && (c != '\n') && (c != '\t')) {
                        throwFormatException();
                    }
                    // The char is stored as its bytes in the reader's encoding, which the buffer is
                    // decoded with at the closing quote.
                    for (byte encoded : String.valueOf(c).getBytes(encoding)) {
                        buffer.append(encoded);
                    }
                    break;
                }

                case 'x':
                {
                    ByteBuffer b = new ByteBuffer(2);
                    read(false);
                    b.append(current);
                    read(false);
                    b.append(current);
                    // \x takes two hex digits and appends the result as a single byte, e.g. \x41
                    // appends 0x41.
                    char c = (char)Integer.parseInt(b.toString(), 16);
                    if (!allowControlCharacters && (c < 0x20) && (c != '\r') && (c != '\n') && (c != '\t')) {
                        throwFormatException();
                    }
                    buffer.append(c);
                    break;
                }
                // Any other escaped character is dropped together with its backslash, e.g. \q adds
                // nothing.
                default:
                    break;
                }
            }
        } while ((current != '"') && !done);
        // Reaching end of stream before the closing quote means the string was never terminated.
        if (done) {
            throwFormatException();
        }
        
        // Strip out ending quote.
        buffer.removeLast();
        
        // Whitespace inside the quotes is kept: " a " stays " a ".
        String string = readBuffer();
        // The string satisfies any pending separator; a colon may follow only when it is not
        // itself a member's value, so "a":"b":1 is rejected.
        valueFound();
        validateCharacterAfterValue(true, !nameRecursion);
        return string;
    }

    private Number nextNumber() throws IOException, JsonFormatException {
        // Completes any pending ':' or ',' before the digits are consumed.
        valueFound();
        // A sign must be followed by a digit, '.', 'x' or 'X'; the sign itself stays in buffer as
        // part of the text.
        if ((current == '-') || (current == '+')) {
            read(true);
            if (((current < '0') || (current > '9')) && (current != '.') && (current != 'x') && (current != 'X')) {
                throwFormatException();
            }
        }

        // last is the first character after any sign; the byte after it chooses between the hex
        // loop and the decimal digit loop.
        byte last = current;
        read(true);
        boolean hex = false;
        // Example: 0x1F reads '0', then 'x', then hex digits until a non-hex byte, leaving the
        // text '0x1F' that getNumber turns into 31.
        if ((last == '0') && ((current == 'x') || (current == 'X'))) {
            hex = true;
            do {
                read(true);
            } while ((((current >= '0') && (current <= '9')) || ((current >= 'a') && (current <= 'f')) || ((current >= 'A') && (current <= 'F'))) && !done);
        }
        else if ((current >= '0') && (current <= '9')) {
            do {
                read(true);
            } while (((current >= '0') && (current <= '9')) && !done);
        }

        // Fraction and exponent apply only to decimal text, and the exponent must begin with a
        // sign or digit; 1.5e-3 is scanned as '1', '.', '5', 'e', '-', '3'.
        if (!hex && ((current == '.') || (Character.toLowerCase(current) == 'e'))) {
            if (current == '.') {
                do {
                    read(true);
                } while (((current >= '0') && (current <= '9')) && !done);
            }
            if (Character.toLowerCase(current) == 'e') {
                read(true);
                if ((current != '+') && (current != '-') && ((current < '0') || (current > '9'))) {
                    throwFormatException();
                }
                do {
                    read(true);
                } while (((current >= '0') && (current <= '9')) && !done);
            }
        }
      
        // Strip off character that stopped the loop.
        buffer.removeLast();
        // Every recorded byte but the terminator is the number's text, e.g. '-12' from '-12,'.
        Number number = getNumber(readBuffer());
        // The terminator is already in current, so it is checked without reading another byte;
        // scanToNext(false) appends it to buffer again.
        validateCharacterAfterValue(false, false);
        return number;
    }

    /**
     * Reads each of the next characters and compares them to the given characters ignoring case.
     *
     * @param nextCharacters The characters that are expected. They should be passed in
     * as lowercase.
     * @throws IOException
     * @throws JsonFormatException 
     */
    private void validateNextCharacters(char... nextCharacters) throws IOException, JsonFormatException {
        // Drops the literal's first letter from buffer; the remaining letters are read without
        // recording, so no part of the literal stays in buffer.
        buffer.removeLast();
        for (char c: nextCharacters) {
            read(false);
            if (Character.toLowerCase(current) != c) {
                throwFormatException();
            }
        }
        valueFound();
        validateCharacterAfterValue(true, false);
    }

    /**
     * Returns the first type that parses, narrowest first: leading '0x' text as hex Integer, other
     * leading-zero text as octal Integer, then Integer, Long and BigDecimal, e.g. '012' gives 10,
     * '3000000000' a Long, '1e5' a BigDecimal. Leading-zero text that fails octal, such as '09' or
     * '0.5', falls through to the decimal attempts.
     */
    private Number getNumber(String value) throws JsonFormatException {
        char c = value.charAt(0);
        if (c == '0') {
            if ((value.length() > 2) && ((value.charAt(1) == 'x') || (value.charAt(1) == 'X'))) {
                try {
                    return Integer.parseInt(value.substring(2), 16);
                } catch (NumberFormatException ignore) {
                }
            }
            else {
                try {
                    return Integer.parseInt(value, 8);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        try {
            return new Integer(value);
        } catch (NumberFormatException ignore) {
        }
        try {
            return new Long(value);
        } catch (NumberFormatException ignore) {
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ignore) {
        }
        throwFormatException();
        return null;
    }

    /**
     * End of stream is accepted here and left to the open-control checks in nextElement and
     * nextByte; ':' where allowed, or ',', is pushed as a pending separator for the next value to
     * satisfy; '}' or ']' is left for processCloseStructure. readNext false reuses the byte
     * already in current.
     */
    private void validateCharacterAfterValue(boolean readNext, boolean allowColon) throws IOException, JsonFormatException {
        scanToNext(readNext);
        if (done) {
            return;
        }
        if (allowColon && (current == ':')) {
            unsatisfiedControls.push(':');
            return;
        }
        if (current == ',') {
            unsatisfiedControls.push(',');
            return;
        }
        if ((current != '}') && (current != ']') && !done) {
            throwFormatException();
        }
    }

    /**
     * Scans forward to the next non-white space character.
     *
     * @throws IOException
     * @throws JsonFormatException 
     */
    private void scanToNext() throws IOException, JsonFormatException {
        scanToNext(true);
    }

    /**
     * Scans forward to the next non-white space character.
     *
     * @param readFirst Whether to read the next character first.
     * @throws IOException
     * @throws JsonFormatException 
     */
    private void scanToNext(boolean readFirst) throws IOException, JsonFormatException {
        // Nothing is left to scan once the stream has ended.
        if (done) {
            return;
        }
        if (readFirst) {
            read(false);
        }

        // Find the next non white space character.
        byte previous = 0;
        while (!done) {
            
            // Check for a new line.
            // We start at the first character, so we should account for that.
            if ((previous == '\r') && (current == '\n')) {
                position = 0;
            }
            else if ((current == '\r') || (current == '\n')) {
                ++line;
                position = 0;
            }
            
            // Check for comments.
            if (current == '/') {
                // The character after '/' selects a line comment or a block comment.
                read(false);
                if (current == '/') {
                    goToEndOfLine();
                    // The line break that ends the comment is counted at the top of the loop.
                    continue;
                }
                else if (current == '*') {
                    // Scans until a run of '*' is followed by '/'; end of stream inside the
                    // comment is a format error.
                    while(true) {
                        read(false);
                        if (done) {
                            throwFormatException();
                        }
                        if (current == '*') {
                            read(false);
                            // A run of asterisks may end with the closing slash.
                            while ((current == '*') && !done) {
                                read(false);
                            }
                            if (current == '/') {
                                break;
                            }
                        }
                    }
                }
            }
            else if (current == '#') {
                // '#' starts a line comment handled like '//'.
                goToEndOfLine();                
                continue;
            }

            else if (current > 32 || done) {
                // Add 'current' to the buffer so we can use it later.
                buffer.append(current);
                // Bytes of 32 or below are skipped as whitespace; the character returned here is
                // both in current and at the end of buffer.
                return;
            }

            // Reached for whitespace and after a block comment's closing slash, moving on to the
            // next byte.
            previous = current;
            read(false);
        }
    }

    /**
     * Called to indicate that a value (value or structure close) has been found.
     */
    private void valueFound() {

        // Check if we're in a colon.
        char lastControl = unsatisfiedControls.peek();
        // Example: in {"a":1,"b":2} the ',' pushed after 1 is popped when the name "b" is read,
        // and the ':' pushed after "b" is popped when 2 is read, leaving '{' for the closing
        // brace.
        if (lastControl == ':') {
            unsatisfiedControls.pop();
            lastControl = unsatisfiedControls.peek();
        }

        // Check if we're in a comma.
        if (lastControl == ',') {
            unsatisfiedControls.pop();
        }
    }

    /**
     * Stops on the CR or LF, or at end of stream, so scanToNext's line counting still sees the
     * break.
     */
    private void goToEndOfLine() throws IOException, JsonFormatException {
        do {
            read(false);
        } while ((current != '\r') && (current != '\n') && !done);
    }

    /**
     * Reads the next character and optionally adds it to the current buffer.
     *
     * @throws IOException
     * @throws JsonFormatException 
     */
    private void read(boolean record) throws IOException, JsonFormatException {
        // Every byte read advances position, including bytes skipped as whitespace or comments.
        current = nextByte();
        ++position;
        if (record) {
            // Add 'current' to the buffer so we can use it later.
            buffer.append(current);
        }
    }

    private byte nextByte() throws IOException, JsonFormatException {
        // When the chunk is used up the stream is read again and its byte count becomes the new
        // limit.
        if (index >= bufferSize) {
            bufferSize = input.read(inputBuffer);
            index = 0;
        }
        // A read of zero or fewer bytes marks the end; an open bracket or pending separator at
        // that point is reported at once with what was expected.
        if (bufferSize <= 0) {
            done = true;
            if (unsatisfiedControls.size() > 1) {
                throwFormatException();
            }
        }
        return inputBuffer[index++];
    }

    /**
     * Decodes the collected bytes and empties buffer for the next token while keeping its
     * capacity.
     */
    private String readBuffer() {
        String value = buffer.toString();
        buffer.reset();
        return value;
    }

    private void readNamespaces() throws IOException, JsonFormatException {

        // The entry popped belongs to the enclosing object, since the '$xmlns' object has not
        // pushed its own, so a second '$xmlns' in the same object finds a map there and is
        // rejected.
        if (namespaceStack.pop() != null) {
            throw new JsonFormatException("Only one '$xmlns' entry allow per structure."); 
        }
        Map<String, String> localNamespaces = new HashMap<String, String>();

        this.readingNamespaces = true;
        // Each member must be an unprefixed string such as "p": "urn:x", binding prefix p to that
        // namespace; the '$xmlns' closing brace ends the loop.
        JsonElement element = nextElement(); 
        while (element != null) {
            if (element.type == JsonElement.Type.ObjectEnd) {
                break;
            }
            
            if (element.type != JsonElement.Type.StringValue) {
                throw new JsonFormatException("Invalid element type in '$xmlns' structure.");
            }
            
            if (element.prefix != null) {
                throw new JsonFormatException("Namespace definition has a prefix.");
            }
            
            if (element.name == null) {
                throw new JsonFormatException("Prefix value is missing the namespace.");
            }
            
            String value = getValue();
            if (value == null) {
                throw new JsonFormatException("Namespace key is missing the prefix.");
            }

            localNamespaces.put(element.name, value);
            element = nextElement(); 
        }
        this.readingNamespaces = false;

        // The map replaces the popped entry, and the merge is redone because the rebuild at the
        // '$xmlns' closing brace ran before this push.
        namespaceStack.push(localNamespaces);
        recalculateNamespaces();
    }

    /**
     * Stack iteration runs bottom to top, so putAll lets an inner object's prefix override an
     * outer one with the same name.
     */
    private void recalculateNamespaces() {
        this.namespaces.clear();
        Iterator<Map<String, String>> iter = this.namespaceStack.listIterator();
        while (iter.hasNext()) {
            Map<String, String> localNamespaces = iter.next();
            if (localNamespaces != null) {
                namespaces.putAll(localNamespaces);
            }
        }
    }
    
    
    private void readTypes() throws IOException, JsonFormatException {
        
        // As with '$xmlns', the popped entry is the enclosing object's, so a second '$types' in
        // one object is rejected.
        if (this.typesStack.pop() != null) {
            throw new JsonFormatException("Only one '$types' entry allow per structure."); 
        }
        Map<QName, String> types = new HashMap<QName, String>();

        this.readingTypes = true;
        JsonElement element = nextElement(); 
        while (element != null) {
            if (element.type == JsonElement.Type.ObjectEnd) {
                break;
            }

            if (element.name == null) {
                throw new JsonFormatException("Missing field name in '$types' structure.");
            }

            // The member's shape selects the storage: an array of type names, an object of type
            // names, or a single value.
            switch (element.type) {
            case ArrayStart:
                readTypeArray(types);
                break;
            
            case ObjectStart:
                readTypeStructure(types);
                break;
                
            default:
                unmarshalTypeValue(types, element);
            }
            
            element = nextElement(); 
        }
        
        this.readingTypes = false;
        // Replaces the popped entry; unlike namespaces, this map is not merged with enclosing
        // objects.
        this.typesStack.push(types);
    }
    
    private void readTypeArray(Map<QName, String> types) throws IOException, JsonFormatException {

        // currentElement is the named ArrayStart that readTypes has just received.
        JsonElement arrayElement = currentElement;
        String namespace = null;
        if (arrayElement.prefix != null) {
            namespace = this.getNamespace(arrayElement.prefix);
            if (namespace == null) {
                throw new JsonFormatException(String.format("Invalid prefix '%s'.", arrayElement.prefix));
            }
        }

        int i = 0;
        JsonElement element = nextElement(); 
        while ((element != null) && (element.type != JsonElement.Type.ArrayEnd)) {

            if ((element.type != JsonElement.Type.StringValue) && (element.type != JsonElement.Type.NullValue)) {
                throw new JsonFormatException("Invalid element type in '$types' structure.");
            }
            if (element.name != null) {
                throw new JsonFormatException("Invalid format of '$types' structure.");
            }

            String value = this.getValue();
            // Example: "ns$items": ["a", null] stores 'a' under items[0] and null under items[1],
            // in the namespace bound to ns.
            types.put(new QName(namespace, arrayElement.name + '[' + (i++) + ']'), value);

            element = nextElement(); 
        }
    }

    private void readTypeStructure(Map<QName, String> types) throws IOException, JsonFormatException {

        JsonElement structureElement = currentElement;
        String namespace = null;
        if (structureElement.prefix != null) {
            namespace = this.getNamespace(structureElement.prefix);
            if (namespace == null) {
                throw new JsonFormatException(String.format("Invalid prefix '%s'.", structureElement.prefix));
            }
        }

        int i = 0;
        JsonElement element = nextElement(); 
        while ((element != null) && (element.type != JsonElement.Type.ObjectEnd)) {
            if (element.type != JsonElement.Type.StringValue) {
                throw new JsonFormatException("Invalid element type in '$types' structure.");
            }
            if (element.name == null) {
                throw new JsonFormatException("Invalid format of '$types' structure.");
            }
            
            String value = this.getValue();
            if (value == null) {
                throw new JsonFormatException("Missing type value in type structure.");
            }
            // Members are keyed by position, not by their own names: "point": {"x": "int", "y":
            // "int"} gives point{0} and point{1}.
            types.put(new QName(namespace, structureElement.name + '{' + (i++) + '}'), value);
            
            element = nextElement(); 
        }
    }

    private void unmarshalTypeValue(Map<QName, String> types, JsonElement element) throws IOException, JsonFormatException {

        String namespace = null;
        if (element.prefix != null) {
            namespace = this.getNamespace(element.prefix);
            if (namespace == null) {
                throw new JsonFormatException(String.format("Invalid prefix '%s'.", element.prefix));
            }
        }

        String value = this.getValue();
        // Example: "ns$id": "long" maps the QName of ns's namespace and 'id' to 'long'.
        types.put(new QName(namespace, element.name), value);
    }

    private void throwFormatException() throws JsonFormatException {
        // At end of stream the innermost open control names what is missing, e.g. '[1, 2' reports
        // expecting ']' since the comma was already satisfied by 2.
        if (done) {

            String expecting = null;
            if (unsatisfiedControls.size() > 1) {
                char control = unsatisfiedControls.pop();
                switch (control) {
                case ':':
                case ',':
                    expecting = "value";
                    break;
                case '{':
                    expecting = "\'}\'";
                    break;
                case '[':
                    expecting = "\']\'";
                    break;
                }
            }
            if (expecting != null) {
                throw new JsonFormatException(String.format("Unexpected end of stream, expecting a %s.", expecting));
            }
            throw new JsonFormatException("Unexpected end of stream.");
        }
        // Otherwise the message gives the line and the byte position within it.
        throw new JsonFormatException(String.format("Invalid character at %s/%s.", line, position));
    }

    /**
     * A simple ByteBuffer specifically for use by the json parser. This class adds
     * functionality designed to improve the speed of the parse function for json.
     */
    private class ByteBuffer {

        /**
         * Current capacity, doubled by grow whenever an append finds the array full.
         */
        private int bufferSize;
        private byte[] buffer;
        private int index = 0;
        
        public ByteBuffer(int bufferSize) {
            this.bufferSize = bufferSize;
            this.buffer = new byte[bufferSize];
        }
        
        /**
         * Resets the buffer to empty.
         */
        public void reset() {
            index = 0;
        }
        
        /**
         * Removes the last element in the buffer. If the buffer is empty, it does nothing. 
         */
        public void removeLast() {
            if (index > 0) {
                --index;
            }
        }
        
        /**
         * Appends the given byte to the end of the buffer.
         * @param b The byte to append.
         */
        public void append(byte b) {
            if (index >= bufferSize) {
                grow();
            }
            buffer[index++] = b;
        }
        
        /**
         * Appends the given char to the end of the buffer.
         * @param c The char to append.
         */
        public void append(char c) {
            // Keeps only the low eight bits of the char.
            append((byte)c);
        }
        
        public String toString() {
            try {
                // Decodes only the first index bytes, using the enclosing reader's encoding.
                return new String(buffer, 0, index, encoding);
            } catch (UnsupportedEncodingException e) {
                // An unknown encoding name surfaces as an unchecked exception, since toString
                // cannot declare checked ones.
                throw new UnsupportedCharsetException(e.getMessage());
            }
        }

        private void grow() {
            // Example: a full 1024-byte array becomes 2048 bytes with the old contents copied to
            // the front.
            byte[] newBuffer = new byte[bufferSize * 2];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferSize);
            bufferSize *= 2;
            buffer = newBuffer;
        }
    }
}
