/*
 * Keeps a per-document table from field number to SystemEntryValue, so a field's logical offset
 * and length can be turned into a physical offset, and stores that table as a small XML file. The
 * constructor either starts with an empty table or loads it from documentId + ".MTDA.xml". add
 * appends mappings, get resolves them (returning -1 when the field or offset is unknown), and save
 * writes the whole table back. A second, line-based format has its own private save and load pair
 * and writes to documentId + ".MTDA" without the XML suffix.
 */
package com.drabenix.server.dsa.tlx.stub;

import com.drabenix.server.dataobjects.Field;
import com.drabenix.server.dataobjects.MetaData;
import com.drabenix.server.dataobjects.Values;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class SystemFieldMetaData implements Serializable {

    /**
     * The suffix is constant, so load finds files saved by earlier JVM runs as well.
     */
    public static final String METADATA_PREFIX = 
        ".MTDA"; 
    /**
     * In the line-based format only, FIELD_DELIM separates the field number from its triples and
     * OFFSET_DELIM separates every number after it.
     */
    private final static String FIELD_DELIM = ":";
    private final static String OFFSET_DELIM = ",";
    /**
     * Keys are Integer field numbers and values are SystemEntryValue. The map is replaced by a new
     * HashMap whenever initialize runs, including at the start of every XML or flat load.
     */
    private Map m_metaMap;
    /**
     * Holds the name with the suffix already appended and serves as the base of both file names.
     */
    private String m_documentId;
    
    /** 
     * This constructor creates a SystemFieldMetaData object for 
     * the provided documentId.  A new object is created if indicated by the 
     * createNew param and a pre-existing is populated using the content 
     * of the metadata XML file by the documentId if the createNew param is 
     * is false. 
     */
    public SystemFieldMetaData(String documentId, boolean createNew) {
        // Example: "doc1" becomes "doc1.MTDA", and the XML is at "doc1.MTDA.xml".
        m_documentId = new StringBuffer(documentId).append(METADATA_PREFIX).toString();
        if (createNew) {
            initialize();
        } else {
            load();
        }
    }

    /**
     * The first mapping for a field creates its SystemEntryValue, and later mappings are appended
     * to it. A repeated logical offset is stored, but the earlier one keeps answering lookups.
     */
    public void add(
        int fieldNumber, int logicalOffset,
        int physicalOffset, int length)
    {
        SystemEntryValue entryValue =
             (SystemEntryValue)m_metaMap.get(new Integer(fieldNumber));
        if (entryValue != null) {
            entryValue.putPhysicalOffset(logicalOffset,  physicalOffset, length);
        } else {
            m_metaMap.put(
                new Integer(fieldNumber),
                new SystemEntryValue(logicalOffset,  physicalOffset, length));
        }
    }
    
    /**
     * Returns -1 both for an unknown field number and for an offset that no mapping covers.
     * Example: after add(3, 0, 100, 50), get(3, 10, 20) gives 110, get(3, 40, 20) gives -1 because
     * 60 exceeds 50, and get(4, 0, 1) gives -1.
     */
    public int get(int fieldNumber, int fieldOffset, int length) {
        int physicalOffset = -1;
        SystemEntryValue entryValue = (SystemEntryValue)m_metaMap.get(new Integer(fieldNumber));
        if (entryValue != null) {
            physicalOffset = entryValue.getPhysicalOffset(fieldOffset,length);
        } 
        
        return physicalOffset;
    }
    
    /**
     * Any failure is caught. With assertions enabled it becomes an AssertionError. For a missing
     * file the table is left empty, because loadXmlFile resets it before opening the file.
     */
    public void load() {
        try {
            loadXmlFile();
        } catch (Exception e) {
            assert false : e.getMessage();
        }
    }
    
    /**
     * Failures are rethrown unchecked, so the caller is told that the file was not written.
     */
    public void save() {
        try {
            saveXMLFile();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    public void destroy() {
    }
    
    private void initialize() {
        m_metaMap = new HashMap();
    }
    
    /*
     * Simple line-based format: "field:offset,physical,length,...", see loadFlatFile
     */
    private void saveFlatFile() throws Exception {
        // Writes to m_documentId itself, with no .xml suffix, so it never touches the XML file.
        FileOutputStream fos;
        fos = new FileOutputStream(m_documentId);
        
        OutputStreamWriter writer = new OutputStreamWriter(fos);
        
        Integer fieldNbr;
        Iterator itr = m_metaMap.keySet().iterator();
        SystemEntryValue entryValue;
        while (itr.hasNext()) {
            fieldNbr = (Integer) itr.next();
            entryValue = (SystemEntryValue)m_metaMap.get(fieldNbr);
            int fieldNumber = fieldNbr.intValue();
            // Example: field 3 with mappings (0, 100, 50) and (60, 300, 20) is written as the line
            // "3:0,100,50,60,300,20". The comma written between triples keeps the tokens in groups
            // of three for loadFlatFile.
            writer.write(String.valueOf((fieldNumber)));
            writer.write(FIELD_DELIM);
            int listSize = entryValue.m_fieldOffsetList.size();
            for (int idx=0; idx < listSize; idx++ ) {
                int fieldOffset = ((Integer)entryValue.m_fieldOffsetList.get(idx)).intValue();
                int physicalOffset = ((Integer)entryValue.m_physicalOffsetList.get(idx)).intValue();
                int length = ((Integer)entryValue.m_lengthList.get(idx)).intValue();
                if (idx > 0)
                    writer.write(OFFSET_DELIM);
                writer.write(String.valueOf((fieldOffset)));
                writer.write(OFFSET_DELIM);
                writer.write(String.valueOf((physicalOffset)));
                writer.write(OFFSET_DELIM);
                writer.write(String.valueOf((length)));
            }
            writer.write("\n");
        }
        writer.flush();
        
    }

    /**
     * The finally block closes the stream even when a write fails. On the normal path the writer
     * has been flushed before the close.
     */
    private void saveXMLFile() throws Exception {
        FileOutputStream fos;
        fos = new FileOutputStream(m_documentId + ".xml");
        try {
        OutputStreamWriter writer = new OutputStreamWriter(fos);
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        
        writer.write("<MetaData>\n");
        Integer fieldNbr;
        // HashMap order is unspecified, so Field elements may be written in a different order from
        // one save to the next. Loading does not depend on that order.
        Iterator itr = m_metaMap.keySet().iterator();
        SystemEntryValue entryValue;
        while (itr.hasNext()) {
            fieldNbr = (Integer) itr.next();
            entryValue = (SystemEntryValue)m_metaMap.get(fieldNbr);
            int fieldNumber = fieldNbr.intValue();
            writer.write("\t<Field number=\"");
            writer.write(String.valueOf((fieldNumber)));
            writer.write("\">\n");
            int listSize = entryValue.m_fieldOffsetList.size();
            for (int idx=0; idx < listSize; idx++ ) {

                // Each mapping becomes one Values element with LogicalOffset, PhysicalOffset and
                // Length children, written in list order.
                writer.write("\t\t<Values>\n");

                int logicalOffset = 
                    ((Integer)entryValue.m_fieldOffsetList.get(idx)).intValue();
                
                int physicalOffset = 
                    ((Integer)entryValue.m_physicalOffsetList.get(idx)).intValue();
                
                int length = 
                    ((Integer)entryValue.m_lengthList.get(idx)).intValue();
                
                writer.write("\t\t\t<LogicalOffset>");
                writer.write(String.valueOf((logicalOffset)));
                writer.write("</LogicalOffset>\n");
                
                writer.write("\t\t\t<PhysicalOffset>");
                writer.write(String.valueOf((physicalOffset)));
                writer.write("</PhysicalOffset>\n");

                writer.write("\t\t\t<Length>");
                writer.write(String.valueOf((length)));
                writer.write("</Length>\n");

                writer.write("\t\t</Values>\n");
            }
            writer.write("\t</Field>\n");
        }
        writer.write("</MetaData>");
        writer.flush();
        } finally {
            fos.close();
        }
        
    }

    
    private void loadXmlFile() throws Exception {
        initialize();
        // The stream is closed in the finally block before the parsed fields are walked, so a
        // parse failure does not leave it open.
        FileInputStream fin = new FileInputStream(m_documentId + ".xml");
        MetaData md;
        try {
            md = MetaData.unmarshalMetaData(new InputStreamReader(fin));
        } finally {
            fin.close();
        }
        
        Field[] fields = md.getField();
        Field field;
        Values[] vals;
        for (int j=0; j<fields.length; j++) {
            field = fields[j];
            Integer MKey = new Integer(field.getNumber());
            SystemEntryValue semv = new SystemEntryValue();
            
            vals = field.getValues();
            for (int k=0; k < vals.length; k++) {
                // Values are appended in document order, which keeps SystemEntryValue's
                // earliest-duplicate rule intact after a round trip.
                semv.putPhysicalOffset(
                    vals[k].getLogicalOffset(),
                    vals[k].getPhysicalOffset(),
                    vals[k].getLength());
            }
            
            // A repeated Field number replaces the entry built earlier for that number.
            m_metaMap.put(MKey,semv);
        }
        
    }
    /*
     * Reads the line-based format written by saveFlatFile
     */
    private void loadFlatFile() throws Exception {
        initialize();
        FileReader fin = new FileReader(m_documentId);
        BufferedReader reader = new BufferedReader(fin);
        String line = null;
        while ((line = reader.readLine()) != null) {
            int delim = line.indexOf(FIELD_DELIM);
            // A line without ':' makes delim -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException. A non-numeric key throws NumberFormatException.
            String skey = line.substring(0,delim);
            Integer MKey = new Integer (Integer.parseInt(skey));
            SystemEntryValue semv = new SystemEntryValue();
            StringTokenizer tkn = new StringTokenizer(line.substring(delim+1),
                                        OFFSET_DELIM);
            int totalTkns = tkn.countTokens();
            // Reads three tokens per step, so a token count not divisible by three runs out of
            // tokens and throws NoSuchElementException.
            for (int j = 0; j < totalTkns; j += 3) {
                String sfieldOffset = tkn.nextToken();
                String sphysicalOffset = tkn.nextToken();
                String slength = tkn.nextToken();
                semv.putPhysicalOffset(
                    Integer.parseInt(sfieldOffset), 
                    Integer.parseInt(sphysicalOffset), 
                    Integer.parseInt(slength));
            }
            m_metaMap.put(MKey,semv);
        }
    }

}
