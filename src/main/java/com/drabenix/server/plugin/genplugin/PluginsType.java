/*
 * Holds an ordered list of plugin name strings and moves it to and from XML through Castor, which
 * finds its field layout through the matching descriptor class. All reads and writes go straight
 * to one ArrayList, so duplicates and insertion order are kept. Both clone methods copy by
 * marshalling this object into a Castor unmarshal handler and returning the object that handler
 * rebuilds, so the copy shares no list with the original.
 */
package com.drabenix.server.plugin.genplugin;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

public class PluginsType implements java.io.Serializable {
	/**
	 * Raw list whose elements every accessor casts back to String.
	 */
	private ArrayList _pluginList;

	public PluginsType() {
		super();
		_pluginList = new ArrayList();
	}

	public void addPlugin(String vPlugin) throws java.lang.IndexOutOfBoundsException {
		_pluginList.add(vPlugin);
	}

	public void addPlugin(int index, String vPlugin) throws java.lang.IndexOutOfBoundsException {
		_pluginList.add(index, vPlugin);
	}

	public void clearPlugin() {
		_pluginList.clear();
	}

	public java.lang.Object clone() {
		java.lang.Object retObj = null;
		// Castor resolves the class through this object's own class loader here;
		// clone(ClassLoader) differs only in using the caller's loader.
		Unmarshaller unmar = new Unmarshaller(this.getClass(), this.getClass().getClassLoader());
		UnmarshalHandler handler = unmar.createHandler();
		try {
			this.marshal(new org.exolab.castor.mapping.UnmarshallingContentHandler(handler));
		} catch (Exception e) {
			e.printStackTrace();
		}
		retObj = handler.getObject();
		return retObj;
	}

	public java.lang.Object clone(ClassLoader loader) {
		java.lang.Object retObj = null;
		Unmarshaller unmar = new Unmarshaller(this.getClass(), loader);
		UnmarshalHandler handler = unmar.createHandler();
		try {
			this.marshal(new org.exolab.castor.mapping.UnmarshallingContentHandler(handler));
		} catch (Exception e) {
			e.printStackTrace();
		}
		retObj = handler.getObject();
		return retObj;
	}

	public java.util.Enumeration enumeratePlugin() {
		return new org.exolab.castor.util.IteratorEnumeration(_pluginList.iterator());
	}

	public boolean equals(java.lang.Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof PluginsType) {
			PluginsType temp = (PluginsType) obj;
			// Lists compare element by element in order, so [a, b] and [b, a] are not equal.
			if (this._pluginList != null) {
				if (temp._pluginList == null)
					return false;
				else if (!(this._pluginList.equals(temp._pluginList)))
					return false;
			} else if (temp._pluginList != null)
				return false;
			return true;
		}
		return false;
	}

	public java.lang.String getPlugin(int index) throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index > _pluginList.size()) {
			throw new IndexOutOfBoundsException();
		}
		return (String) _pluginList.get(index);
	}

	/**
	 * Copies into a fresh array, so changing the returned array leaves the list untouched; an
	 * empty list gives a zero-length array.
	 */
	public java.lang.String[] getPlugin() {
		int size = _pluginList.size();
		java.lang.String[] mArray = new java.lang.String[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (String) _pluginList.get(index);
		}
		return mArray;
	}

	public int getPluginCount() {
		return _pluginList.size();
	}

	/**
	 * Turns a ValidationException from validate into false; no other exception is caught here.
	 */
	public boolean isValid() {
		try {
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, out);
	}

	public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, handler);
	}

	/**
	 * ArrayList.remove drops only the first equal entry, so with [a, a] one call leaves [a].
	 */
	public boolean removePlugin(String vPlugin) {
		boolean removed = _pluginList.remove(vPlugin);
		return removed;
	}

	public void setPlugin(int index, String vPlugin) throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index > _pluginList.size()) {
			throw new IndexOutOfBoundsException();
		}
		_pluginList.set(index, vPlugin);
	}

	public void setPlugin(java.lang.String[] vPluginArray) {
		//-- copy array
		_pluginList.clear();
		for (int i = 0; i < vPluginArray.length; i++) {
			_pluginList.add(vPluginArray[i]);
		}
	}

	/**
	 * Static entry point for reading; the Castor unmarshaller builds the instance and fills it
	 * through the descriptor's handler, one addPlugin call per plugin element.
	 */
	public static PluginsType unmarshalPluginsType(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		return (PluginsType) Unmarshaller.unmarshal(PluginsType.class, reader);
	}

	public void validate() throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
