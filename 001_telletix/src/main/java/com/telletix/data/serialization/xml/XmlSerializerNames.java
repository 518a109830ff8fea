/*
 * Holds the element and attribute names shared by the XML serializers, plus a namespace constant.
 * Being abstract with a private constructor, it cannot be instantiated.
 */
package com.telletix.data.serialization.xml;

public abstract class XmlSerializerNames {
	/** IS 2.0 name space name constant. */
	public static final String IS20Namespace =  "http://schemas.telletix.com/2007/08/informationservice";
	public static final String Column = "column";
	public static final String DefaultValue = "defaultValue";
	public static final String Dynamic = "dynamic";
	public static final String Entity = "entity";
	public static final String EntitySet = "entitySet";
	public static final String Name = "name";
	public static final String Ordinal = "ordinal";
	public static final String Property = "property";
	public static final String Resultset = "resultset";
	public static final String Template = "template";
	public static final String Type = "type";
	public static final String Data = "data";
	public static final String QueryResult ="queryResult";
	/**
	 * Names each child element written for an array-typed column value.
	 */
	public static final String Item = "item";

	private XmlSerializerNames() {
		// making constructor private to prevent instances of this class
	}
}
