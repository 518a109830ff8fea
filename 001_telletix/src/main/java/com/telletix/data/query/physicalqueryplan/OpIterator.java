package com.telletix.data.query.physicalqueryplan;

import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.IToople;
import com.telletix.data.query.ToopleFactory;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator of a scan operator. {@link #calcNext()} fills {@link #tuple} with the next row, or sets it to null
 * when there are no more rows. The same tuple is returned for every row.
 */
public abstract class OpIterator implements Iterator<IToople> {

	protected IToople tuple;
	private boolean initialized;
	private boolean calculated;

	public OpIterator(IToople tuple) {
		this.tuple = tuple;
	}

	public OpIterator(FieldMetadata[] fields) {
		this(ToopleFactory.makeToople(fields));
	}

	protected abstract void init();

	protected abstract void calcNext();

	@Override
	public boolean hasNext() {
		if (!initialized) {
			init();
			initialized = true;
		}
		if (!calculated && tuple != null) {
			calcNext();
			calculated = true;
		}
		return tuple != null;
	}

	@Override
	public IToople next() {
		if (!hasNext())
			throw new NoSuchElementException();
		calculated = false;
		return tuple;
	}
}
