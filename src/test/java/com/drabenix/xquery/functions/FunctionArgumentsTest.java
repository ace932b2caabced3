package com.drabenix.xquery.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drabenix.error.TLException;
import com.drabenix.server.admin.AdminFacade;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.ItemSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceStream;
import com.drabenix.xquery.module.BuiltInModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Arguments reach the server's functions as they read them: a sequence positioned on its first
 * item (AdminFacade.accumulate reads the current item, then calls next()) whose storeAll stores
 * that item, an empty sequence whose current value is empty; an overload is chosen by the types
 * of the values (create-user takes a string or a base64 password); a call its module has begun is
 * ended even when an argument fails to convert.
 */
public class FunctionArgumentsTest {

	public static String password(XSString password) {
		return "text";
	}

	public static String password(XSBase64Binary password) {
		return "base64";
	}

	/** Serializes each item in turn, as Schedule.getSchedule reads its policies. */
	public static String serializeEach(InputSequence policies) throws Exception {
		StringBuilder text = new StringBuilder();
		do {
			InputSequenceStream stream = new InputSequenceStream();
			stream.serialize(policies, true);
			text.append(new String(stream.readAllBytes(), "UTF-8")).append(';');
		} while (policies.next());
		return text.toString();
	}

	/** A module counting the calls it has begun and not yet ended. */
	public static final class CountingModule extends BuiltInModule {
		int m_open;

		public CountingModule() {
			super(new CharString("urn:test"), new java.io.ByteArrayInputStream("<module/>".getBytes()));
		}

		@Override
		public Object begin(com.drabenix.xquery.QueryRuntime runtime, String prefix, QName function) {
			return Integer.valueOf(++m_open);
		}

		@Override
		public void end(Object context) {
			m_open--;
		}

		public static String twice(Object context, Integer value) {
			return value.toString() + value;
		}
	}

	private static Object call(Class<?> implementor, String method, Object argument) throws Exception {
		FunctionDescriptor function = new FunctionDescriptor();
		function.setName(null, new QName("urn:test", method));
		function.setImplementor(implementor);
		function.setImplementation(method);
		return function.invoke(null, new Object[] { argument }, null);
	}

	private static ItemSequence items(String... values) {
		List<Object> items = new ArrayList<Object>();
		for (String value : values)
			items.add(Atomic.of(value));
		return new ItemSequence(items);
	}

	@Test
	public void sequencesArePositionedOnTheirFirstItem() throws Exception {
		assertArrayEquals(new String[] { "a", "b" }, (String[]) call(AdminFacade.class, "accumulate", items("a", "b")));
		assertArrayEquals(new String[] { "a" }, (String[]) call(AdminFacade.class, "accumulate", new XSString("a")));
		assertArrayEquals(new String[0], (String[]) call(AdminFacade.class, "accumulate", null));
		assertEquals("a;b;", call(getClass(), "serializeEach", items("a", "b")));
	}

	@Test
	public void overloadsAreChosenByTheTypesOfTheValues() throws Exception {
		XSBase64Binary base64 = new XSBase64Binary();
		base64.attach("QUJD");
		assertEquals("base64", call(getClass(), "password", base64));
		assertEquals("text", call(getClass(), "password", new XSString("secret")));
	}

	@Test
	public void aBegunCallIsEndedWhenAnArgumentFailsToConvert() throws Exception {
		CountingModule module = new CountingModule();
		FunctionDescriptor function = new FunctionDescriptor();
		function.setName(null, new QName("urn:test", "twice"));
		function.setImplementor(CountingModule.class);
		function.setImplementation("twice");
		function.setModule(module);
		try {
			function.invoke(null, new Object[] { new XSString("1") }, null);
			fail("converted");
		} catch (TLException e) {
			assertEquals(0, module.m_open);
		}
	}
}
