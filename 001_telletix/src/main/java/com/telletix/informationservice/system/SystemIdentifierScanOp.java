/*
 * Turns a list of system identifiers into rows, one per identifier, filling only the requested
 * columns. The constructor maps each column name to a PropertyID once, so iteration switches on an
 * enum instead of comparing names for every row. Names are matched case-sensitively, and any
 * unrecognised column gets DBNull. Each call to iterator builds all rows eagerly into a fresh
 * list.
 */
package com.telletix.informationservice.system;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.query.ToopleFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Implements System.SystemIdentifier scan operation
 */
public class SystemIdentifierScanOp
	extends TableScan {
	
	enum PropertyID{
		Identifier,
		IsLocal,
		Unknown,
	}
	
	private final PropertyID[] propertyIDs;
	private final List<SystemIdentifier> systemIdentifiers;
	
	protected SystemIdentifierScanOp(IToopleFactory toopleFactory, IProperty[] columns, List<SystemIdentifier> systemIdentifiers){
		super(toopleFactory, columns);
		if (systemIdentifiers == null)
			throw new ArgumentNullException("systemIdentifiers");
		
		this.systemIdentifiers = systemIdentifiers;
		
		// Slot i of this array describes column i and is written to tuple position i.
		this.propertyIDs = new PropertyID[columns.length];		
		
		for (int i = 0; i < columns.length; i++){
			String propertyName = columns[i].getName();
			// StringUtils.equals accepts null, so a null column name matches neither branch and
			// becomes Unknown.
			if (StringUtils.equals(propertyName, "Identifier"))
				this.propertyIDs[i] = PropertyID.Identifier;
			else if (StringUtils.equals(propertyName, "IsLocal"))
				this.propertyIDs[i] = PropertyID.IsLocal;
			else
				this.propertyIDs[i] = PropertyID.Unknown;
		}
	}

	@Override
	public Iterator<IToople> iterator() {
		List<IToople> tuples = new ArrayList<IToople>();
		
		for (SystemIdentifier systemIdentifier : this.systemIdentifiers){
			// A new tuple per identifier, so rows never share values.
			IToople tuple = ToopleFactory.makeToople(getFieldMetadata());
			
			for (int i = 0; i < this.propertyIDs.length; i++){
				Object value;
				
				switch (this.propertyIDs[i]){
					case Identifier:
						value = systemIdentifier.getIdentifier();
						break;

					case IsLocal:
						value = systemIdentifier.isLocal();
						break;
					
					default:
						value = DBNull.Value;
						break;
				}
				
				tuple.set(i, value);
			}
			
			tuples.add(tuple);
		}
		
		// Example: two identifiers with columns [IsLocal, Name] give two rows such as [true,
		// DBNull] and [false, DBNull], because Name maps to Unknown.
		return tuples.iterator();
	}
}
