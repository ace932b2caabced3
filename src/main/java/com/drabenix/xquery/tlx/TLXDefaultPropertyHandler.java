/*
 * Answers property requests on the document node by reading creation time, last update time,
 * validating version and document size from m_jxQuery, and caching each value in a typed field.
 * getProperty picks a branch by property name and calls the matching getter. That getter fills its
 * cache only while the cache is empty. getProperty then hands the value to the caller's result,
 * either by attaching it directly when the result type matches or through castFrom. refresh
 * empties every cache, so the next request reads from m_jxQuery again. m_jxQuery must be set
 * before any call, which the assertions check.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.compile.AnalysisTools;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.util.Iterator;

public class TLXDefaultPropertyHandler extends TLXAbstractPropertyHandler {
    /**
     * Created together with m_byteBuffer in ensureDocumentMetaData, so a non-null buffer means
     * this field is non-null too.
     */
    protected XSInteger  m_validatingVersion;
    protected XSInteger  m_documentSize;
    protected XSDateTime m_creationTime;
    protected XSDateTime m_lastUpdateTime;
    /**
     * Scratch buffer of MAX_PROPERTY_BUFFER_SIZE bytes that receives the document level meta data
     * field; it is allocated on first use and then reused.
     */
    protected byte[]     m_byteBuffer;
    
    protected static final int MAX_PROPERTY_BUFFER_SIZE = 1024;

    /**
     * Lists three properties; DOCUMENT_SIZE is answered by getProperty but does not appear here.
     */
    private static final PropertyDefinition[] PROPERTY_DEFINITIONS =
        new PropertyDefinition[] {
            InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.CREATION_TIME),
            InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.LAST_UPDATE_TIME),
            InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.VALIDATION_VERSION),
        };
    
    /** for sequence node only.
     * 
     */
    public void refresh() {
        assert m_jxQuery != null :
            "TLXDefaultPropertyHandler::refresh(): jxQuery is null.";

        // A cache stays null until its property is first requested, hence the checks; emptying
        // keeps the object for reuse, and the getters refill it when next asked.
        if (m_creationTime != null) {
            m_creationTime.makeEmpty();
        }
        
        if (m_lastUpdateTime != null) {
            m_lastUpdateTime.makeEmpty();
        }
            
        if (m_validatingVersion != null) {
            m_validatingVersion.makeEmpty();
        }
        
        if (m_documentSize != null) {
            m_documentSize.makeEmpty();
        }
    }
    
    public Iterator<PropertyDefinition> getProperties() {
        return new ArrayIterator(PROPERTY_DEFINITIONS);
    }

    public boolean getProperty(Node refNode, TypedValue resultValue, QName propertyName) throws TLException {
        assert m_jxQuery != null;
        assert resultValue != null;
        assert propertyName != null;
        
        boolean handled = true;
        int resultingValueTypeID = resultValue.getTypeId();
        
        // properties are only provided for the sequence node (the document node)
        if (refNode.getNodeType() == NodeTypes.DOCUMENT) {
            // Names are compared by reference, so an equal but distinct QName instance falls
            // through to handled = false.
            if (propertyName == TLXSequenceProperties.CREATION_TIME) {
                XSDateTime creationTime = getCreationTime();
                // A result of type xs:dateTime is cast to XSDateTime and receives the value by
                // attach; any other type is converted through castFrom.
                if (resultingValueTypeID == DataTypes.DATE_TIME) {
                    ((XSDateTime)resultValue).attach(creationTime.getDateTime());
                } else {
                    resultValue.castFrom(creationTime);
                }
            } else if (propertyName == TLXSequenceProperties.LAST_UPDATE_TIME) {
                XSDateTime lastUpdateTime = getLastUpdateTime();
                if (resultingValueTypeID == DataTypes.DATE_TIME) {
                    ((XSDateTime)resultValue).attach(lastUpdateTime.getDateTime());
                } else {
                    resultValue.castFrom(lastUpdateTime);
                }
            } else if (propertyName == TLXSequenceProperties.VALIDATION_VERSION) {
                // Fills m_validatingVersion from the meta data field if it is empty, allocating it
                // on first use.
                ensureDocumentMetaData();
                // xs:integer or a subtype of it is cast to XSInteger and attached; other types are
                // converted through castFrom.
                if (resultingValueTypeID == DataTypes.INTEGER || AnalysisTools.subClassOf(resultingValueTypeID, DataTypes.INTEGER, DefaultSystemContext.getInstance())) {
                    ((XSInteger)resultValue).attachInteger(m_validatingVersion.getIntegerValue());
                } else {
                    resultValue.castFrom(m_validatingVersion);
                }
            } else if (propertyName == TLXSequenceProperties.DOCUMENT_SIZE) {
                // Called only for its side effect of filling m_documentSize.
                getDocumentSize();
                if (resultingValueTypeID == DataTypes.INTEGER || AnalysisTools.subClassOf(resultingValueTypeID, DataTypes.INTEGER, DefaultSystemContext.getInstance())) {
                    ((XSInteger)resultValue).attachInteger(m_documentSize.getIntegerValue());
                } else {
                    resultValue.castFrom(m_documentSize);
                }
            } else {
                // Returning false tells the caller this handler did not supply the property, and
                // resultValue is left unchanged.
                handled = false;
            }
        } else {
            handled = false;
        }
        
        return handled;
    }
    
    protected XSDateTime getCreationTime() throws TLException {
        if (m_creationTime == null) {
            m_creationTime = new XSDateTime();
        }
        
        // The value is fetched from m_jxQuery only while the cache is empty, so repeated calls
        // reuse it until refresh empties it.
        if (m_creationTime.isEmpty()) {
            m_creationTime.attach(m_jxQuery.getCreationTime());
        }
        
        return m_creationTime;
    }
    
    protected XSDateTime getLastUpdateTime() throws TLException {
        if (m_lastUpdateTime == null) {
            m_lastUpdateTime = new XSDateTime();
        }
        
        if (m_lastUpdateTime.isEmpty()) {
            m_lastUpdateTime.attach(m_jxQuery.getLastUpdateTime());
        }
        
        return m_lastUpdateTime;
    }
    
    protected void getDocumentSize() throws TLException {
        if (m_documentSize == null) {
            m_documentSize = new XSInteger();
        }
        
        // Same lazy pattern as the time getters: one m_jxQuery call per refresh cycle.
        if (m_documentSize.isEmpty()) {
            m_documentSize.attachInteger(m_jxQuery.getDocumentSize());
        }
    }

    protected void ensureDocumentMetaData() throws TLException {
        if (m_byteBuffer == null) {
            // Buffer and value object are created together, so the isEmpty check below never meets
            // a null m_validatingVersion.
            m_byteBuffer = new byte[MAX_PROPERTY_BUFFER_SIZE];
            m_validatingVersion = new XSInteger();
        }
        
        if (m_validatingVersion.isEmpty()) {
            // Reads up to 1024 bytes of field 1 into m_byteBuffer; the returned size is checked
            // only by the assertion, which runs only when assertions are enabled.
            long fieldDataSize = m_jxQuery.readDataByFieldNumber(TLXConstants.DOCUMENT_LEVEL_META_DATA_FIELD_NUMBER, 0, m_byteBuffer.length, 0, m_byteBuffer);
            assert fieldDataSize >= 4 : "TLXDefaultPropertyHandler::readDocumentMetaData(): unexpected field size.";
            // The validating version is the short at byte offset 0 of the field, decoded by
            // NativeReader and stored as an integer.
            m_validatingVersion.attachInteger(NativeReader.readShort(m_byteBuffer, 0));
        }
    }
}
