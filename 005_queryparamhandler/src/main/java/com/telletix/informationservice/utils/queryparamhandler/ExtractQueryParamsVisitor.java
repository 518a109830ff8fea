package com.telletix.informationservice.utils.queryparamhandler;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.data.query.expressions.IAggregateExpression;
import com.telletix.data.query.expressions.IArithmeticExpression;
import com.telletix.data.query.expressions.IColumnExpression;
import com.telletix.data.query.expressions.IComparisonExpression;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IExpressionListExpression;
import com.telletix.data.query.expressions.IFieldExpression;
import com.telletix.data.query.expressions.IFunctionExpression;
import com.telletix.data.query.expressions.IIsAExpression;
import com.telletix.data.query.expressions.ILogicalExpression;
import com.telletix.data.query.expressions.INullExpression;
import com.telletix.data.query.expressions.IParameterExpression;
import com.telletix.data.query.expressions.IQueryExpressionVisitorOfT;
import com.telletix.data.query.expressions.IScalarExpression;
import com.telletix.data.query.expressions.ISearchedCaseExpression;
import com.telletix.data.query.expressions.ISimpleCaseExpression;
import com.telletix.data.query.expressions.ITextExpression;
import com.telletix.data.query.expressions.IUnaryExpression;
import com.telletix.data.query.expressions.IWhenClause;
import com.telletix.data.query.expressions.LogicalConnector;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query parameters extraction visitor.
 * It visits all expression tree nodes, extracts parameters of given query and calls proper callbacks.
 * <p/>
 * Main limitation of this visitor is that it could only convert predicates using one column type to one column property
 * and also using constant value. Also it converts calls only if {@link ComparisonKind} predicates are involved:
 * <li>Equal  -&gt; Equal</li>
 * <li>Greater  -&gt; Greater</li>
 * <li>GreaterOrEqual  -&gt; GreaterOrEqual</li>
 * <li>Lower  -&gt; Lower</li>
 * <li>LowerOrEqual  -&gt; LowerOrEqual</li>
 * <li>NotEqual  -&gt; NotEqual</li>
 * <li>NotGreater  -&gt; LowerOrEqual</li>
 * <li>NotLower  -&gt; GreaterOrEqual</li>
 * <li>In (values)  -&gt; Equal (value) or NotEqual (value)</li>
 * These filters are handled:
 * <ul>
 * <li>ComparisonExpression - expressions performing comparison of some column property and scalar value</li>
 * <li>UnaryExpression - expressions using IsNull or IsNotNull on some column property</li>
 * </ul>
 * Unsupported filter can be addressed by overriding {@link #handleUnsupported(IExpression)} method, this unsupported
 * filter will be removed or replaced as needed by method result.
 */
@SuppressWarnings("WeakerAccess")
public class ExtractQueryParamsVisitor<T> implements IQueryExpressionVisitorOfT<IExpression>
{
    private static final Logger logger = LoggerFactory.getLogger(ExtractQueryParamsVisitor.class);

    protected final QueryParamHandler<T> handler;
    protected final QueryExpressionFactory queryExpressionFactory;

    public ExtractQueryParamsVisitor(QueryParamHandler<T> handler, QueryExpressionFactory queryExpressionFactory)
    {
        this.handler = handler;
        this.queryExpressionFactory = queryExpressionFactory;
    }

    @Override
    public IExpression visit(ILogicalExpression expr)
    {
        logger.trace("LogicalExpression: {}", expr);

        // Only And trees are split into parts; any other connector throws instead of going through
        // handleUnsupported.
        if (expr.getConnector() != LogicalConnector.And)
        {
            throw new UnsupportedOperationException("Logical connector " + expr.getConnector() + " not supported.");
        }

        // Both operands are always visited, so the handler receives parameters from each side. A
        // fully handled side returns null and is dropped. The And is rebuilt only when both sides
        // leave something, and null means the whole subtree was consumed.
        IExpression remainingLeft = expr.getLeftOperand().accept(this);
        IExpression remainingRight = expr.getRightOperand().accept(this);

        if (remainingLeft != null)
        {
            if (remainingRight != null)
            {
                return queryExpressionFactory.makeLogicalExpression(LogicalConnector.And, remainingLeft,
                        remainingRight);
            }

            return remainingLeft;
        }

        return remainingRight;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public IExpression visit(IComparisonExpression expr)
    {
        logger.trace("ComparisonExpression: {}", expr);

        IExpression left = expr.getLeftOperand();
        IExpression right = expr.getRightOperand();
        ComparisonKind operator = expr.getOperator();

        // Negated forms are normalised before the operand swap, so the inversion switch below
        // needs only the four basic ordering kinds. For example, `5 NotLower col` becomes
        // GreaterOrEqual, is then swapped to LowerOrEqual, and reads `col <= 5`.
        if (operator == ComparisonKind.NotLower)
        {
            operator = ComparisonKind.GreaterOrEqual;
        }
        else if (operator == ComparisonKind.NotGreater)
        {
            operator = ComparisonKind.LowerOrEqual;
        }

        IColumnExpression column;
        IExpression other;
        if (left instanceof IColumnExpression)
        {
            // left is column expression, right is value expression
            column = (IColumnExpression) left;
            other = right;
        }
        else if (right instanceof IColumnExpression)
        {
            // right is column expression, left is value expression
            column = (IColumnExpression) right;
            other = left;

            // need to invert operators...
            switch (operator)
            {
                case Greater:
                    operator = ComparisonKind.Lower;
                    break;
                case GreaterOrEqual:
                    operator = ComparisonKind.LowerOrEqual;
                    break;
                case Lower:
                    operator = ComparisonKind.Greater;
                    break;
                case LowerOrEqual:
                    operator = ComparisonKind.GreaterOrEqual;
                    break;
                default:
                    // other operators are not affected by swapping operands
                    break;
            }

        }
        else
        {
            // neither left nor right is column expression
            return handleUnsupported(expr);
        }

        // The value side must not be a column; a column-to-column comparison cannot be turned into
        // a constant parameter.
        if (other instanceof IColumnExpression)
        {
            // column compared to another column is not supported
            return handleUnsupported(expr);
        }

        String propertyName = column.getPropertyRef().getProperty().getName();
        TypeInformation columnType = column.getPropertyRef().getType();
        // The column's CLR type is the conversion target for constants, so the handler receives
        // values already in the column's type.
        Class<?> requiredType = columnType.getClrType();
        T property = handler.decodeProperty(propertyName);
        // An unknown property throws rather than staying in the remaining filter. decodeProperty
        // must therefore recognise every column that can appear here.
        if (property == null)
        {
            throw new IllegalStateException("Internal error: Unknown property: " + propertyName);
        }

        // This check comes before value evaluation, so predicates on non-param properties are
        // returned untouched even when their value side is not constant.
        if (!handler.isParamProperty(property))
        {
            return handleNonParamPropertyExpr(expr);
        }

        Object value = null;
        // If any list item is not constant, the whole predicate is unsupported; a partial list is
        // never passed to the handler.
        if (other instanceof IExpressionListExpression)
        {
            // value list of an IN / NOT IN predicate
            IExpressionListExpression listExpression = (IExpressionListExpression) other;
            List<Object> listValues = new ArrayList<Object>();
            for (IExpression e : listExpression.getExpressions())
            {
                AtomicBoolean processedRef = new AtomicBoolean();
                Object itemValue = DataProviderQueryUtils.evaluateConstantExpression(e, requiredType, processedRef);
                if (!processedRef.get())
                {
                    return handleUnsupported(expr);
                }
                listValues.add(itemValue);
            }

            // A one-item list collapses to a scalar: `In (5)` becomes Equal 5, and any other
            // operator becomes NotEqual 5. Empty and multi-item lists are passed as a List with
            // the operator unchanged.
            if (listValues.size() == 1)
            {
                if (operator == ComparisonKind.In)
                {
                    operator = ComparisonKind.Equal;
                }
                else
                {
                    operator = ComparisonKind.NotEqual;
                }

                value = listValues.get(0);
            }
            else
            {
                value = listValues;
            }
        }
        else
        {
            // simple value
            AtomicBoolean processedRef = new AtomicBoolean();
            // The value may be null even when processedRef is true, if the constant itself
            // evaluates to null.
            value = DataProviderQueryUtils.evaluateConstantExpression(other, requiredType, processedRef);
            if (!processedRef.get())
            {
                return handleUnsupported(expr);
            }
        }

        // A true result means the handler consumed the predicate. Returning null removes it from
        // the remaining filter, so the handler must apply it itself.
        if (handler.handleParamExpression(property, operator, value))
        {
            handleProcessed(expr);
            return null;
        }

        // unprocessed parameter part stays in the remaining expression
        return handleIgnored(expr);
    }

    @Override
    public IExpression visit(IUnaryExpression expr)
    {
        logger.trace("UnaryExpression: {}", expr);

        IExpression operand = expr.getOperand();
        if (!(operand instanceof IColumnExpression))
        {
            // check if operand is column expression
            return handleUnsupported(expr);
        }

        IColumnExpression column = (IColumnExpression) operand;
        String propertyName = column.getPropertyRef().getProperty().getName();
        T property = handler.decodeProperty(propertyName);
        if (property == null)
        {
            throw new IllegalStateException("Internal error: Unknown property: " + propertyName);
        }

        if (!handler.isParamProperty(property))
        {
            return handleNonParamPropertyExpr(expr);
        }

        boolean isNull;
        switch (expr.getOperator())
        {
            case IsNull:
                isNull = true;
                break;
            case IsNotNull:
                isNull = false;
                break;
            default:
                // only IsNull and IsNotNull are supported
                return handleUnsupported(expr);
        }

        // IsNull maps to Equal with a null value and IsNotNull to NotEqual with null, the same
        // shape as comparing with a constant that evaluates to null.
        if (handler.handleParamExpression(property, isNull ? ComparisonKind.Equal : ComparisonKind.NotEqual, null))
        {
            handleProcessed(expr);
            return null;
        }

        // unprocessed parameter part stays in the remaining expression
        return handleIgnored(expr);
    }

    /**
     * Arithmetic expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IArithmeticExpression expr)
    {
        return handleUnsupported(expr);
    }
    /**
     * Function expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IFunctionExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Column expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IColumnExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Base expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IExpression expr)
    {
        // Catch-all for node types without their own overload. A bare node of any type handled by
        // these overloads is returned as it is and stays in the remaining filter.
        return handleUnsupported(expr);
    }

    /**
     * IsA expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IIsAExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Null expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(INullExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Scalar expression is not supported by this visitor.
     */
    @Override
    public <SType> IExpression visit(IScalarExpression<SType> expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Text expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(ITextExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Aggregate expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IAggregateExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Expression list expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IExpressionListExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Parameter expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IParameterExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Searched Case expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(ISearchedCaseExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Simple Case expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(ISimpleCaseExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * WhenClause expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IWhenClause expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Field expression is not supported by this visitor.
     */
    @Override
    public IExpression visit(IFieldExpression expr)
    {
        return handleUnsupported(expr);
    }

    /**
     * Handler for unprocessed parts of query, method or method return value can be override for safe check or logging
     */
    protected IExpression handleIgnored(IExpression expr)
    {
        logger.debug("Ignored expression: {}", expr);
        // The return value becomes the remaining filter for this node. Returning expr keeps it,
        // null drops it, and another expression replaces it. The same holds for the other handle
        // methods.
        return expr;
    }

    /**
     * Handler for processed parts of query, method or method return value can be override for safe check or logging
     */
    protected void handleProcessed(IExpression expr)
    {
        logger.debug("Processed expression: {}", expr);
        return;
    }

    /**
     * Handler for parts of query on non-param properties, method or method return value can be override for safe
     * check or logging
     */
    protected IExpression handleNonParamPropertyExpr(IExpression expr)
    {
        logger.debug("Non-param property expression: {}", expr);
        return expr;
    }

    /**
     * Handler for unsupported parts of query, method or method return value can be override for safe check or logging
     */
    protected IExpression handleUnsupported(IExpression expr)
    {
        // Overriding this with a null return silently drops filter parts the handler never saw.
        logger.debug("Unsupported expression ({}): {}", expr.getClass().getSimpleName(), expr);
        return expr;
    }
}
