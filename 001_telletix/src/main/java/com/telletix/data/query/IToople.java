/*
 * A row whose fields are read by position or by name, with getters that return a field as a given
 * Java type and bulk copies for chars and bytes. Expressions evaluate against it, and resetValues
 * and isDBNull deal with the missing-value marker.
 */
package com.telletix.data.query;

import com.telletix.data.util.TypeInformation;

import java.util.UUID;

/**
 * A row of values.
 */
public interface IToople {
	int getFieldCount();

	String getName(int i);

	int getOrdinal(String name);

	TypeInformation getTypeInformation(int i);

	Object get(int i);

	Object get(String name);

	void set(int i, Object val);

	IToople copy();

	void copyValuesFrom(IToople values);

	void resetValues();

	boolean isDBNull(int i);

	int getValues(Object[] outValues);

	String getString(int ord);

	long getInt64(int ord);

	int getInt32(int ord);

	short getInt16(int ord);

	UUID getGuid(int ord);

	float getFloat(int ord);

	Class<?> getFieldType(int ord);

	double getDouble(int ord);

	long getChars(int ord, long fieldoffset, char[] buffer, int bufferoffset, int length);

	char getChar(int ord);

	long getBytes(int ord, long fieldOffset, byte[] buffer, int bufferoffset, int length);

	byte getByte(int ord);

	boolean getBoolean(int ord);
}
