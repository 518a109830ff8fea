package com.telletix.data.query.expressions;

import com.telletix.data.entity.schemamodel.IPropertyReference;

/**
 * A reference to a property of the queried entity.
 */
public interface IColumnExpression extends IExpression {
	IPropertyReference getPropertyRef();
}
