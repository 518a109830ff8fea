/*
 * Holds one row's values in an array parallel to a FieldMetadata array; copies share that metadata
 * but get their own value array. An empty field holds DBNull.Value, which set also stores in place
 * of null. The typed value getters cast or convert the stored object, so they throw on DBNull.
 */
package com.telletix.data.query;

import com.telletix.data.util.TypeInformation;

import java.util.Arrays;
import java.util.UUID;

/**
 * A row of values described by {@link FieldMetadata}.
 */
public class Toople implements IToople {

	private final FieldMetadata[] fields;
	private final Object[] values;

	public Toople(FieldMetadata[] fields) {
		this.fields = fields;
		this.values = new Object[fields.length];
		// Starts every field as DBNull.Value rather than null, so isDBNull is true for each new
		// field.
		resetValues();
	}

	@Override
	public int getFieldCount() {
		return fields.length;
	}

	@Override
	public String getName(int i) {
		return fields[i].getName();
	}

	@Override
	public int getOrdinal(String name) {
		for (int i = 0; i < fields.length; i++) {
			// The first case-insensitive match wins, so a later field with a duplicate name cannot
			// be found by name; -1 means no match.
			if (fields[i].getName().equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	@Override
	public TypeInformation getTypeInformation(int i) {
		return fields[i].getFieldType();
	}

	@Override
	public Object get(int i) {
		return values[i];
	}

	@Override
	public Object get(String name) {
		int i = getOrdinal(name);
		// An unknown name yields Java null, while a known but empty field yields DBNull.Value.
		return i < 0 ? null : values[i];
	}

	@Override
	public void set(int i, Object val) {
		// null becomes DBNull.Value, so isDBNull and the expression null checks see one marker.
		values[i] = val == null ? DBNull.Value : val;
	}

	@Override
	public IToople copy() {
		Toople copy = new Toople(fields);
		copy.copyValuesFrom(this);
		return copy;
	}

	@Override
	public void copyValuesFrom(IToople other) {
		// Reads by position only, so the other row must have at least as many fields; names are
		// not matched.
		for (int i = 0; i < values.length; i++)
			values[i] = other.get(i);
	}

	@Override
	public void resetValues() {
		Arrays.fill(values, DBNull.Value);
	}

	@Override
	public boolean isDBNull(int i) {
		return values[i] == DBNull.Value;
	}

	@Override
	public int getValues(Object[] outValues) {
		// Copies as many values as fit: with 5 fields and a 3-slot array, the first 3 are copied
		// and 3 is returned.
		int n = Math.min(outValues.length, values.length);
		System.arraycopy(values, 0, outValues, 0, n);
		return n;
	}

	@Override
	public String getString(int ord) {
		return (String) values[ord];
	}

	@Override
	public long getInt64(int ord) {
		return ((Number) values[ord]).longValue();
	}

	@Override
	public int getInt32(int ord) {
		return ((Number) values[ord]).intValue();
	}

	@Override
	public short getInt16(int ord) {
		return ((Number) values[ord]).shortValue();
	}

	@Override
	public UUID getGuid(int ord) {
		return (UUID) values[ord];
	}

	@Override
	public float getFloat(int ord) {
		return ((Number) values[ord]).floatValue();
	}

	@Override
	public Class<?> getFieldType(int ord) {
		return fields[ord].getFieldType().getClrType();
	}

	@Override
	public double getDouble(int ord) {
		return ((Number) values[ord]).doubleValue();
	}

	@Override
	public long getChars(int ord, long fieldoffset, char[] buffer, int bufferoffset, int length) {
		String s = getString(ord);
		// Copies at most what remains after the offset: a 10-char string read from offset 7 with
		// length 5 gives n = 3.
		int n = (int) Math.min(length, s.length() - fieldoffset);
		s.getChars((int) fieldoffset, (int) fieldoffset + n, buffer, bufferoffset);
		return n;
	}

	@Override
	public char getChar(int ord) {
		return (Character) values[ord];
	}

	@Override
	public long getBytes(int ord, long fieldOffset, byte[] buffer, int bufferoffset, int length) {
		byte[] bytes = (byte[]) values[ord];
		int n = (int) Math.min(length, bytes.length - fieldOffset);
		System.arraycopy(bytes, (int) fieldOffset, buffer, bufferoffset, n);
		return n;
	}

	@Override
	public byte getByte(int ord) {
		return ((Number) values[ord]).byteValue();
	}

	@Override
	public boolean getBoolean(int ord) {
		return (Boolean) values[ord];
	}
}
