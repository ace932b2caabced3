/*
 * Stores one processing instruction into a NodeBuffer, reads it back through newSequence, and
 * checks that its name is the target both through getNodeName and through the item type, and that
 * it serializes unchanged.
 */
package com.drabenix.xquery.io;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSQName;

import org.junit.Test;

/** The items a NodeBuffer reads back. */
public class NodeBufferTest {

	@Test
	public void aProcessingInstructionItemIsNamedByItsTarget() throws TLException {
		NodeBuffer buffer = new NodeBuffer();
		// Target "go" and content "now"; the name checks below see only the target.
		buffer.storePI(1, new CharString("go"), new CharString("now"), 0, new CharString(" "), true);
		buffer.setComplete();
		InputSequence sequence = buffer.newSequence();
		sequence.next();

		XSQName name = new XSQName();
		sequence.getNodeName(name);
		assertEquals("go", name.toString());
		assertEquals("go", sequence.getItemType().getNodeName().getLocalName().toString());

		UnsyncStringBuffer text = new UnsyncStringBuffer();
		OutputSequenceSerializer serializer = new OutputSequenceSerializer(null, text);
		// Serializing the read-back item gives the target and content again, as <?go now?>.
		sequence.store(0, serializer, 0);
		serializer.setComplete();
		assertEquals("<?go now?>", text.toString());
	}
}
