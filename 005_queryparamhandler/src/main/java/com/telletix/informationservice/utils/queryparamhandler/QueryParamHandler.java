package com.telletix.informationservice.utils.queryparamhandler;

import com.telletix.data.query.expressions.ComparisonKind;

/**
 * Provider is responsible for known properties mapping to query parameters
 *
 */
@SuppressWarnings("WeakerAccess")
public interface QueryParamHandler<T>
{
    /**
     * For property name in predicate, should return proper param property or {@code null} to mark it unknown
     */
    T decodeProperty(String property);

    /**
     * Tests whether the property is a query parameter property handled by this handler
     */
    boolean isParamProperty(T property);

    /**
     * Handle property check (e.g. it should set param property value, which will be used for filtering)
     */
    boolean handleParamExpression(T property, ComparisonKind operator, Object value);
}
