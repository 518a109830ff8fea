/*
 * A table scan that takes a tuple factory and column list like any other scan, but always returns
 * an empty iterator, so any query over it produces no rows.
 */
package com.telletix.informationservice.indications;

import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.util.IterableUtils;

import java.util.Iterator;

/**
 * Scan operator for indications; yields no rows
 */
public class IndicationsScanOp
	extends TableScan {
	
	protected IndicationsScanOp(IToopleFactory factory, Iterable<IProperty> columns) {
		super(factory, columns);
	}

	@Override
	public Iterator<IToople> iterator() {
		return IterableUtils.empty().iterator();
	}
}
