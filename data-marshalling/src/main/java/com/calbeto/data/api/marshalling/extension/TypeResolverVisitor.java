/*
 * Fills in each value's field type by walking the extension's values while a stack of state
 * objects records which kind of parent the current value sits in. The outer visitor only forwards
 * value visits to the state on top of the stack. That state works out the declared type for its
 * kind of parent and checks or sets it through updateType. When a structure, collection or map is
 * met, a state for it is pushed, its children or element value are visited through the outer
 * visitor, and the state is popped, so the stack follows the current nesting depth.
 */
package com.calbeto.data.api.marshalling.extension;

import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

import java.lang.reflect.Type;
import java.util.Stack;

/**
 * This visitor resolves the types of the fields on the Extension needed for marshalling. During marshalling the field
 * type for any extended element must be found in order to find the converter to serialize and the extractor to deserialize
 * with. The type can be specified in the extension using the 'type' field. However, in many cases it will be translated
 * from the extended class itself. This visitor performs that translation.
 * Stack is used to track the containment and relationships between fields. Each value in the extension is visited in order so
 * we can map the field back to the field on the extended class.
 */
public class TypeResolverVisitor implements ExtensionVisitor {

    /**
     * The bottom state is the bean class given to the constructor, and the top is the innermost
     * parent being walked.
     */
    private Stack<ExtensionVisitor> stateStack = new Stack<ExtensionVisitor>();

    public TypeResolverVisitor(Class parentClass) {
        stateStack.push(new SimpleParentState(parentClass));
    }

    /**
     * Extension, form and group visits are ignored here, so types are resolved only when values
     * are visited directly.
     */
    public void visit(Extension extension) throws ExtensionDefinitionException {
    }

    public void visit(Form form) throws ExtensionDefinitionException {
    }

    public void visit(ValueGroup valueGroup) throws ExtensionDefinitionException {
    }

    public void visit(CollectionValue collectionValue) throws ExtensionDefinitionException {
        stateStack.lastElement().visit(collectionValue);
    }

    public void visit(EnumValue enumValue) throws ExtensionDefinitionException {
        stateStack.lastElement().visit(enumValue);
    }

    public void visit(MapValue mapValue) throws ExtensionDefinitionException {
        stateStack.lastElement().visit(mapValue);
    }

    public void visit(SimpleValue simpleValue) throws ExtensionDefinitionException {
        stateStack.lastElement().visit(simpleValue);
    }

    public void visit(StructureValue structureValue) throws ExtensionDefinitionException {
        stateStack.lastElement().visit(structureValue);
    }

    /**
     * Sets the type when none was defined. Otherwise the defined type must be the declared type or
     * a subtype of it: a property declared as Number accepts a defined Integer, but a defined
     * String throws ExtensionDefinitionException.
     */
    private void updateType(Class declaredType, Value value) throws ExtensionDefinitionException {
        Class definedType = value.getFieldType();
        if (definedType == null) {
            value.setFieldType(declaredType);
        } else if (!declaredType.isAssignableFrom(definedType)) {
            throw new ExtensionDefinitionException(String.format("Type defined for field %s, %s,  is not assignable to delcared type, %s",
                    value.getField(), definedType, declaredType));
        }
    }

    /**
     * Shared base for the parent states: extensions, groups and forms carry no field of their own,
     * so these visits do nothing.
     */
    private abstract class AbstractParentState implements ExtensionVisitor {
        public void visit(Extension extension) throws ExtensionDefinitionException {
        }

        public void visit(ValueGroup valueGroup) throws ExtensionDefinitionException {
        }

        public void visit(Form form) throws ExtensionDefinitionException {
        }
    }

    /**
     * State for the single element value of a collection or array property, holding the property's
     * generic type and any element type named in the extension.
     */
    private class CollectionParentState extends AbstractParentState {
        private static final int COLLECTION_ELEMENT_INDEX = 0;
        private Type collectionPropertyType;
        private String definedElementType;

        private CollectionParentState(Type collectionPropertyType, String definedElementType) {
            this.collectionPropertyType = collectionPropertyType;
            this.definedElementType = definedElementType;
        }

        public void visit(SimpleValue simpleValue) throws ExtensionDefinitionException {
            updateType(getElementType(), simpleValue);
        }

        public void visit(EnumValue enumValue) throws ExtensionDefinitionException {
            updateType(getElementType(), enumValue);
        }

        public void visit(StructureValue structureValue) throws ExtensionDefinitionException {
            // updateType must run before the push, because the new state's parent class is the
            // field type it sets. The pop after the children lets later siblings resolve against
            // this collection again.
            updateType(getElementType(), structureValue);
            stateStack.push(new SimpleParentState(structureValue.getFieldType()));
            for (Value child : structureValue.getChildValues()) {
                child.accept(TypeResolverVisitor.this);
            }
            stateStack.pop();
        }

        public void visit(CollectionValue collectionValue) throws ExtensionDefinitionException {
            // Nested collections and maps are rejected with an unchecked exception, not
            // ExtensionDefinitionException.
            throw new IllegalStateException("Collections are not allowed as values in collections.");
        }

        public void visit(MapValue mapValue) throws ExtensionDefinitionException {
            throw new IllegalStateException("Maps are not allowed as values in collections.");
        }

        /**
         * An element type named in the extension wins. Otherwise a String[] property gives String,
         * and a generic property gives its type argument at index 0, the element position in a
         * type like List<E>.
         */
        private Class getElementType() {
            if (definedElementType != null) {
                return SimpleTypes.getTypeForName(definedElementType);
            } else if (collectionPropertyType instanceof Class && ((Class) collectionPropertyType).isArray()) {
                return ((Class) collectionPropertyType).getComponentType();
            } else {
                return BeanPropertyUtils.resolveTypeToClass(BeanPropertyUtils.getTypeParameter(collectionPropertyType, COLLECTION_ELEMENT_INDEX));
            }
        }
    }

    /**
     * State for the value side of a map property; only the map's value is resolved here, never its
     * keys.
     */
    private class MapParentState extends AbstractParentState {
        /**
         * Index 1 is the value position in a type such as Map<K, V>.
         */
        private static final int MAP_VALUE_INDEX = 1;
        private Type mapPropertyType;
        private String definedValueType;


        private MapParentState(Type mapPropertyType, String definedValueType) {
            this.mapPropertyType = mapPropertyType;
            this.definedValueType = definedValueType;
        }

        public void visit(SimpleValue simpleValue) throws ExtensionDefinitionException {
            updateType(BeanPropertyUtils.resolveTypeToClass(getMapValueType()), simpleValue);
        }

        public void visit(EnumValue enumValue) throws ExtensionDefinitionException {
            updateType(BeanPropertyUtils.resolveTypeToClass(getMapValueType()), enumValue);
        }

        public void visit(StructureValue structureValue) throws ExtensionDefinitionException {
            updateType(BeanPropertyUtils.resolveTypeToClass(getMapValueType()), structureValue);
            stateStack.push(new SimpleParentState(structureValue.getFieldType()));
            for (Value child : structureValue.getChildValues()) {
                child.accept(TypeResolverVisitor.this);
            }
            stateStack.pop();
        }

        public void visit(CollectionValue collectionValue) throws ExtensionDefinitionException {
            // The full value type, not just its class, is passed to the collection state so the
            // collection's own type argument can still be read. For example, Map<String,
            // List<Integer>> gives element type Integer.
            Type collectionType = getMapValueType();
            updateType(BeanPropertyUtils.resolveTypeToClass(collectionType), collectionValue);
            stateStack.push(new CollectionParentState(collectionType, collectionValue.getElementType()));
            collectionValue.getElementValue().accept(TypeResolverVisitor.this);
            stateStack.pop();
        }

        public void visit(MapValue mapValue) throws ExtensionDefinitionException {
            throw new IllegalStateException("Maps are not allowed as values in maps.");
        }

        /**
         * A value type named in the extension takes precedence over the map's generic type
         * argument.
         */
        private Type getMapValueType() {
            if (definedValueType != null) {
                return SimpleTypes.getTypeForName(definedValueType);
            } else {
                return BeanPropertyUtils.getTypeParameter(mapPropertyType, MAP_VALUE_INDEX);
            }
        }
    }

    /**
     * State for values that are properties of a bean class, with each field looked up by name on
     * that class.
     */
    private class SimpleParentState extends AbstractParentState {
        private Class parentClass;

        private SimpleParentState(Class parentClass) {
            this.parentClass = parentClass;
        }

        public void visit(SimpleValue simpleValue) throws ExtensionDefinitionException {
            updateType(BeanPropertyUtils.getPropertyType(parentClass, simpleValue.getField()), simpleValue);
        }

        public void visit(EnumValue enumValue) throws ExtensionDefinitionException {
            updateType(BeanPropertyUtils.getPropertyType(parentClass, enumValue.getField()), enumValue);
        }

        public void visit(StructureValue structureValue) throws ExtensionDefinitionException {
            // A structure with no field name resolves to the parent class itself, so its children
            // are read as further properties of the same bean.
            updateType(structureValue.getField() != null ? BeanPropertyUtils.getPropertyType(parentClass, structureValue.getField()) : parentClass, structureValue);
            stateStack.push(new SimpleParentState(structureValue.getFieldType()));
            for (Value child : structureValue.getChildValues()) {
                child.accept(TypeResolverVisitor.this);
            }
            stateStack.pop();
        }

        public void visit(CollectionValue collectionValue) throws ExtensionDefinitionException {
            // The generic property type is used rather than the plain one so the element type
            // argument reaches the collection state.
            Type collectionType = BeanPropertyUtils.getGenericPropertyType(parentClass, collectionValue.getField());
            updateType(BeanPropertyUtils.resolveTypeToClass(collectionType), collectionValue);
            stateStack.push(new CollectionParentState(collectionType, collectionValue.getElementType()));
            collectionValue.getElementValue().accept(TypeResolverVisitor.this);
            stateStack.pop();
        }

        public void visit(MapValue mapValue) throws ExtensionDefinitionException {
            Type mapType = BeanPropertyUtils.getGenericPropertyType(parentClass, mapValue.getField());
            updateType(BeanPropertyUtils.resolveTypeToClass(mapType), mapValue);
            // Any value type named on the map value is passed along so it can override the generic
            // argument.
            stateStack.push(new MapParentState(mapType, mapValue.getValueType()));
            mapValue.getMapValue().accept(TypeResolverVisitor.this);
            stateStack.pop();
        }
    }
}
