/*
 * Tells Castor how to map MemoryResident to the memory-resident element, which carries all five
 * settings as attributes and has no child elements. The constructor builds one field descriptor
 * per attribute. Each has an anonymous handler that calls the matching getter and setter on
 * MemoryResident. The four primitive attributes check the target's has-flag in getValue, so unset
 * values are left out of the output. The profile goes through an enum handler that converts
 * between attribute text and ReadWrite. The methods at the end supply the element name, namespace
 * and validator that Castor asks for.
 */
package com.drabenix.server.dataobjects.tlx;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps MemoryResident to the "memory-resident" element in the tig
 * namespace.
 */
public class MemoryResidentDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public MemoryResidentDescriptor() {
        super();
        // The element is matched in the tig namespace; nsPrefix stays null because nothing here
        // assigns it.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "memory-resident";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _absoluteMinMemory
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_absoluteMinMemory", "absolute-min-memory", NodeType.Attribute);
        // The descriptor is declared with Integer.TYPE, so Castor passes the parsed attribute as
        // an Integer and setValue unboxes it.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                MemoryResident target = (MemoryResident) object;
                // Null here makes Castor skip the attribute: if absolute-min-memory was never set,
                // nothing is written, while after setAbsoluteMinMemory(0) the output has
                // absolute-min-memory="0".
                if (!target.hasAbsoluteMinMemory()) return null;
                return Integer.valueOf(target.getAbsoluteMinMemory());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    MemoryResident target = (MemoryResident) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // Returning here leaves the target's value and its has-flag untouched.
                        return;
                    }
                    // A value that is not an Integer throws ClassCastException, which the catch
                    // turns into an IllegalStateException holding only its text.
                    target.setAbsoluteMinMemory(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Attribute values are plain data, so no object needs to be created.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _absoluteMaxMemory
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_absoluteMaxMemory", "absolute-max-memory", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                MemoryResident target = (MemoryResident) object;
                // This uses the same has-flag check as the minimum; the two bounds are written
                // independently, so either one may appear alone.
                if (!target.hasAbsoluteMaxMemory()) return null;
                return Integer.valueOf(target.getAbsoluteMaxMemory());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    MemoryResident target = (MemoryResident) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    target.setAbsoluteMaxMemory(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _cacheOnStartup
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_cacheOnStartup", "cache-on-startup", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                MemoryResident target = (MemoryResident) object;
                // cache-on-startup is written only when hasCacheOnStartup is true, so an explicit
                // false still appears as cache-on-startup="false".
                if (!target.hasCacheOnStartup()) return null;
                return Boolean.valueOf(target.getCacheOnStartup());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    MemoryResident target = (MemoryResident) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    target.setCacheOnStartup(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _isMemoryRequired
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_isMemoryRequired", "is-memory-required", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                MemoryResident target = (MemoryResident) object;
                if (!target.hasIsMemoryRequired()) return null;
                return Boolean.valueOf(target.getIsMemoryRequired());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    MemoryResident target = (MemoryResident) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // The primitive setter also sets the has-flag, so an attribute that was read
                    // in is written again on a later marshal.
                    target.setIsMemoryRequired(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _profile
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.types.ReadWrite.class, "_profile", "profile", NodeType.Attribute);
        // Immutable means the ReadWrite value is swapped as a whole through setValue and never
        // changed in place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                MemoryResident target = (MemoryResident) object;
                // The profile has no has-flag; a null profile gives null here, and no attribute is
                // written.
                return target.getProfile();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    MemoryResident target = (MemoryResident) object;
                    target.setProfile((com.drabenix.server.dataobjects.tlx.types.ReadWrite) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The enum handler wraps the inner one, converting the profile attribute's text to a
        // ReadWrite for setValue and back to text after getValue.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.tlx.types.ReadWrite.class, handler));
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.tlx.MemoryResidentDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // There is no parent descriptor, so only the five attributes added in the constructor are
        // mapped.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // identity is never assigned in this class, so this returns null and the element has no
        // identity field.
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.tlx.MemoryResident.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // Returning itself makes Castor validate through the field descriptors added above.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
