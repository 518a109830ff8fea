/*
 * Returns, out of the set of operations asked for, those the caller may perform. There is one
 * overload for an entity type, one for a property and one for a verb, and each takes and gives an
 * EnumSet.
 */
package com.telletix.data.query;

import com.telletix.data.entity.schemamodel.AccessControlOperation;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IEntityVerb;
import com.telletix.data.entity.schemamodel.IProperty;

import java.util.EnumSet;

/**
 * Tells which of the asked operations the caller may perform.
 */
public interface IAccessControlResolver {
	EnumSet<AccessControlOperation> resolveAccess(IEntityType entity, EnumSet<AccessControlOperation> operations);

	EnumSet<AccessControlOperation> resolveAccess(IProperty property, EnumSet<AccessControlOperation> operations);

	EnumSet<AccessControlOperation> resolveAccess(IEntityVerb verb, EnumSet<AccessControlOperation> operations);
}
