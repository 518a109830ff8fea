/*
 * Base class that stores a node's static type. Subclasses supply evaluate(tuple), and the typed
 * overload converts that result with TypeHelper.changeType.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.IToople;
import com.telletix.data.util.TypeHelper;
import com.telletix.data.util.TypeInformation;

/**
 * Base of the expression nodes. A missing value is {@link DBNull#Value}; a typed evaluation returns null for it.
 */
public abstract class Expression implements IExpression {

	protected static final TypeInformation BooleanType = new TypeInformation(Boolean.class);
	protected static final TypeInformation ObjectType = new TypeInformation(Object.class);

	private final TypeInformation type;

	protected Expression(TypeInformation type) {
		this.type = type;
	}

	@Override
	public TypeInformation getType() {
		return type;
	}

	@Override
	public Object evaluate(IToople tuple, Class<?> requiredType) {
		Object value = evaluate(tuple);
		return isNull(value) ? null : TypeHelper.changeType(value, requiredType);
	}

	public static boolean isNull(Object value) {
		// Java null and DBNull.Value both count as missing, so every node that calls this treats
		// them alike.
		return value == null || value == DBNull.Value;
	}
}
