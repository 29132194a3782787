/*
 * Binds an element with one namespaced val attribute to Java, exposing it either as an enum
 * constant (getVal/setVal) or as the typed simple value (xgetVal/xsetVal). Every accessor locks
 * the shared store monitor, checks that the object is still attached, and looks up the attribute
 * by VAL_QNAME. The setters add the attribute first when it is absent.
 */
package org.openxmlformats.schemas.wordprocessingml.x2006.main.impl;

import javax.xml.namespace.QName;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCharacterSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STCharacterSpacing;

/**
 * An XML CTCharacterSpacing(@http://schemas.openxmlformats.org/wordprocessingml/2006/main).
 *
 * This is a complex type.
 */
public class CTCharacterSpacingImpl extends XmlComplexContentImpl implements CTCharacterSpacing {
    /**
     * Qualified name of the val attribute, shared by all four accessors.
     */
    private static final QName VAL_QNAME =
        new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val");

    public CTCharacterSpacingImpl(SchemaType sType) {
        super(sType);
    }

    @Override
    public STCharacterSpacing.Enum getVal() {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = (SimpleValue) get_store().find_attribute_user(VAL_QNAME);
            // An absent attribute reads as null, not as a default value.
            if (target == null) {
                return null;
            }
            return (STCharacterSpacing.Enum) target.getEnumValue();
        }
    }

    @Override
    public void setVal(STCharacterSpacing.Enum val) {
        synchronized (monitor()) {
            check_orphaned();
            SimpleValue target = (SimpleValue) get_store().find_attribute_user(VAL_QNAME);
            // Creating the attribute on demand lets a set on an element without val add it instead
            // of failing.
            if (target == null) {
                target = (SimpleValue) get_store().add_attribute_user(VAL_QNAME);
            }
            target.setEnumValue(val);
        }
    }

    @Override
    public STCharacterSpacing xgetVal() {
        synchronized (monitor()) {
            check_orphaned();
            // Returns null when the attribute is absent, because this read never creates it.
            return (STCharacterSpacing) get_store().find_attribute_user(VAL_QNAME);
        }
    }

    @Override
    public void xsetVal(STCharacterSpacing val) {
        synchronized (monitor()) {
            check_orphaned();
            STCharacterSpacing target = (STCharacterSpacing) get_store().find_attribute_user(VAL_QNAME);
            if (target == null) {
                target = (STCharacterSpacing) get_store().add_attribute_user(VAL_QNAME);
            }
            target.set(val);
        }
    }
}
