/*
 * Represents one parsed SELECT over a single entity. By returning itself, it serves as its own
 * query, select clause, FROM clause, source and RETURN clause. The parser fills its lists and
 * calls its setters while parsing; consumers read it through the swql interfaces, which each see
 * exactly one statement and one source.
 */
package com.telletix.data.swql.parsetree;

import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.ExpressionKind;
import com.telletix.data.swql.IColumnExpression;
import com.telletix.data.swql.IFromClause;
import com.telletix.data.swql.IQueryExpr;
import com.telletix.data.swql.IReturnClause;
import com.telletix.data.swql.ISelectClause;
import com.telletix.data.swql.ISelectStatement;
import com.telletix.data.swql.ISourceExpression;
import com.telletix.data.swql.IWithClause;
import com.telletix.data.swql.ReturnFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed SELECT statement of one entity. It is its own query, select list, FROM clause, source and RETURN clause.
 */
public class SelectStatement
	implements IQueryExpr, ISelectStatement, ISelectClause, IFromClause, ISourceExpression, IReturnClause {

	private final IEntityType entityType;
	private final String alias;
	private final int top;
	/**
	 * The output columns, in select-list order. references collects every resolved property path,
	 * including the paths in WHERE and ORDER BY.
	 */
	private final List<IColumnExpression> columns = new ArrayList<IColumnExpression>();
	private final List<ColumnExpression> references = new ArrayList<ColumnExpression>();
	/**
	 * The LinkedHashMap keeps ORDER BY keys in query order; each value is true for DESC.
	 */
	private final Map<IExpression, Boolean> orderBy = new LinkedHashMap<IExpression, Boolean>();
	private IExpression where;
	private ReturnFormat format;
	/**
	 * Set only by setWithQueryPlan; getWiths turns it into a single WITH QUERYPLAN clause.
	 */
	private boolean withQueryPlan;

	SelectStatement(IEntityType entityType, String alias, int top) {
		this.entityType = entityType;
		this.alias = alias;
		this.top = top;
	}

	@Override
	public Iterable<ISelectStatement> getSelectStatements() {
		// A query here is always a one-element list holding this statement.
		return Collections.<ISelectStatement>singletonList(this);
	}

	@Override
	public ISelectClause getSelectClause() {
		return this;
	}

	/** The columns of the select list, in order. */
	@Override
	public List<IColumnExpression> getColumns() {
		return columns;
	}

	@Override
	public IFromClause getFromClause() {
		return this;
	}

	@Override
	public Iterable<ISourceExpression> getSources() {
		return Collections.<ISourceExpression>singletonList(this);
	}

	/** The alias of the FROM clause, else the entity's short name. */
	@Override
	public String getAlias() {
		// resolve in SwqlParser compares the first part of a path to this value, ignoring case.
		return alias != null ? alias : entityType.getName();
	}

	public IEntityType getEntityType() {
		return entityType;
	}

	/** TOP n, or -1. */
	public int getTop() {
		return top;
	}

	/** Every property path of the statement. */
	public List<ColumnExpression> getReferences() {
		return references;
	}

	/** ORDER BY expressions, each with true for DESC. */
	public Map<IExpression, Boolean> getOrderBy() {
		return orderBy;
	}

	@Override
	public IExpression getWhere() {
		return where;
	}

	void setWhere(IExpression where) {
		this.where = where;
	}

	@Override
	public IReturnClause getReturn() {
		// Null when no RETURN clause was parsed, because format is set only through setFormat.
		return format == null ? null : this;
	}

	@Override
	public ReturnFormat getFormat() {
		return format;
	}

	void setFormat(ReturnFormat format) {
		this.format = format;
	}

	@Override
	public Iterable<IWithClause> getWiths() {
		// The clause is a lambda of IWithClause that yields WithQueryPlan; without WITH QUERYPLAN
		// the result is an empty list, not null.
		return withQueryPlan ? Collections.<IWithClause>singletonList(() -> ExpressionKind.WithQueryPlan)
			: Collections.<IWithClause>emptyList();
	}

	void setWithQueryPlan() {
		withQueryPlan = true;
	}
}
