package com.telletix.informationservice.utils.queryparamhandler;

import com.telletix.data.query.expressions.IArithmeticExpression;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IParameterExpression;
import com.telletix.data.query.expressions.IScalarExpression;
import com.telletix.data.query.expressions.IUnaryExpression;
import com.telletix.data.query.expressions.UnaryOperator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DataProvider query utils
 */
public final class DataProviderQueryUtils {

    private DataProviderQueryUtils() {
    }

    /**
     * Evaluates given {@code expr} and returns converted result (if possible). Sets {@code processed} to
     * {@code true} only if returned result is fully processed.
     *
     * @param expr expression to evaluate
     * @param requiredType expected class of result
     * @param processed set to {@code true} when the expression was evaluated
     * @return processed object or {@code null} (also when processing couldn't be fully done)
     */
    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public static <S> S evaluateConstantExpression(IExpression expr, Class<S> requiredType, AtomicBoolean processed) {
        // Reset first so every early return, including the caught-exception paths and the final
        // fall-through, reports "not processed".
        processed.set(false);

        if (expr instanceof IScalarExpression || expr instanceof IParameterExpression || expr instanceof IArithmeticExpression) {
            try {
                // Evaluation gets a row that throws on any access, so only expressions that never
                // read row data produce a value. One that touches a column ends in the catch with
                // null and processed left false.
                S result = (S) expr.evaluate(UnusableTuple.getInstance(), requiredType);
                processed.set(true);
                return result;
            } catch (UnusableTuple.TupleUsedException ignored) {
                return null;
            }
        }

        if (expr instanceof IUnaryExpression) {
            IUnaryExpression unaryExpr = (IUnaryExpression) expr;
            UnaryOperator operator = unaryExpr.getOperator();

            // only Negate and BitwizeNot are evaluated
            if (operator == UnaryOperator.Negate || operator == UnaryOperator.BitwizeNot) {
                try {
                    S result = (S) unaryExpr.evaluate(UnusableTuple.getInstance(), requiredType);
                    processed.set(true);
                    return result;
                } catch (UnusableTuple.TupleUsedException ignored) {
                    return null;
                }
            }
        }

        // Other unary operators and other expression types are never evaluated, so the caller sees
        // them as non-constant.
        return null;
    }
}
