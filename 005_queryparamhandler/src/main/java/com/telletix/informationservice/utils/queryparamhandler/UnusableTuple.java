/*
 * Stands in as the row passed to expression evaluation when a value must be computed without any
 * data: every tuple method throws TupleUsedException.
 * DataProviderQueryUtils.evaluateConstantExpression hands the shared instance to evaluate and
 * catches that exception, so an expression that tries to read, write or copy a row is reported as
 * not constant (null, with processed left false), while scalar, parameter or arithmetic values
 * that never touch the tuple evaluate normally.
 */
package com.telletix.informationservice.utils.queryparamhandler;

import com.telletix.data.query.IToople;
import com.telletix.data.util.TypeInformation;

import java.util.UUID;

public class UnusableTuple implements IToople
{
    /**
     * Unchecked, so it can pass out of evaluate through code that declares no checked exceptions
     * and reach the catch in DataProviderQueryUtils.
     */
    public static class TupleUsedException extends RuntimeException {
        private static final long serialVersionUID = -3738182615123170794L;
    }

    /**
     * The class has no fields, so this one instance serves every evaluation and no new tuple is
     * built per call.
     */
    private static final UnusableTuple instance = new UnusableTuple();
    public static UnusableTuple getInstance()
    {
        return instance;
    }

    /**
     * Each accessor throws instead of returning a default, because a returned 0, null or false
     * would be taken as a real constant and passed on as a filter value.
     */
    @Override
    public int getFieldCount() {
        throw new TupleUsedException();
    }

    @Override
    public String getName(int i) {
        throw new TupleUsedException();
    }

    @Override
    public int getOrdinal(String name) {
        throw new TupleUsedException();
    }

    @Override
    public TypeInformation getTypeInformation(int i) {
        throw new TupleUsedException();
    }

    @Override
    public Object get(int i) {
        throw new TupleUsedException();
    }

    @Override
    public Object get(String name) {
        throw new TupleUsedException();
    }

    @Override
    public void set(int i, Object val) {
        throw new TupleUsedException();
    }

    @Override
    public IToople copy() {
        throw new TupleUsedException();
    }

    @Override
    public void copyValuesFrom(IToople values) {
        throw new TupleUsedException();
    }

    @Override
    public void resetValues() {
        throw new TupleUsedException();
    }

    @Override
    public boolean isDBNull(int i) {
        throw new TupleUsedException();
    }

    @Override
    public int getValues(Object[] outValues) {
        throw new TupleUsedException();
    }

    @Override
    public String getString(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public long getInt64(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public int getInt32(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public short getInt16(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public UUID getGuid(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public float getFloat(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public Class<?> getFieldType(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public double getDouble(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public long getChars(int ord, long fieldoffset, char[] buffer, int bufferoffset,
            int length) {
        throw new TupleUsedException();
    }

    @Override
    public char getChar(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public long getBytes(int ord, long fieldOffset, byte[] buffer, int bufferoffset,
            int length) {
        throw new TupleUsedException();
    }

    @Override
    public byte getByte(int ord) {
        throw new TupleUsedException();
    }

    @Override
    public boolean getBoolean(int ord) {
        throw new TupleUsedException();
    }

    /**
     * Throws too, so cloning fails the same way as copy() rather than producing a second unusable
     * tuple.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new TupleUsedException();
    }

}
