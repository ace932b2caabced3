package com.drabenix.xml.io;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullOutputStream;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * The server writes its descriptors by marshalling them with Castor (SAX1 events) into an output
 * sequence: the text written declares every prefix it uses (xsi included, which queries have
 * predeclared), so the descriptor reads back.
 */
@SuppressWarnings("deprecation")
public class OutputSequenceDocumentHandlerTest {
	private static final String TIG = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	@Test
	public void aMarshalledDescriptorDeclaresThePrefixesItUses() throws Exception {
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		OutputSequence output = new OutputSequenceSerializer(NullOutputStream.getInstance(), text);
		// the events Castor's marshaller sends for a descriptor with a typed storage element
		DocumentHandler handler = new OutputSequenceDocumentHandler(output);
		AttributeListImpl attributes = new AttributeListImpl();
		attributes.addAttribute("xmlns", "CDATA", TIG);
		handler.startElement("collection-descriptor", attributes);
		attributes.clear();
		attributes.addAttribute("xmlns:xsi", "CDATA", XSI);
		attributes.addAttribute("compression", "CDATA", "0");
		attributes.addAttribute("xsi:type", "CDATA", "tlx-storage-data");
		handler.startElement("storage-data", attributes);
		handler.endElement("storage-data");
		handler.endElement("collection-descriptor");
		output.setComplete();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.toString())))
			.getDocumentElement();
		Element storage = (Element) root.getElementsByTagNameNS(TIG, "storage-data").item(0);
		assertEquals("tlx-storage-data", storage.getAttributeNS(XSI, "type"));
	}
}
