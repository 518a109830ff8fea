package com.telletix.data.swql.parsetree;

import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.INavigationProperty;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IPropertyReference;
import com.telletix.data.query.IToople;
import com.telletix.data.query.expressions.Expression;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IQueryExpressionVisitorOfT;
import com.telletix.data.swql.IColumnExpression;
import com.telletix.data.util.TypeInformation;

import java.util.Collections;
import java.util.List;

/**
 * A property path such as e.Properties.Name, or a column of the select list computed by an expression.
 * A path reads its value from the row slot the query plan gives it; the computed Uri of an entity is a path
 * without property whose value the plan supplies.
 */
public class ColumnExpression extends Expression implements IColumnExpression, IPropertyReference {

	private final String text;
	private final IProperty property;
	private final List<INavigationProperty> navigation;
	private final IEntityType entityType;
	private String alias;
	private IExpression value;
	private int ordinal = -1;

	/** A path; property null for the entity's Uri. */
	ColumnExpression(String text, IProperty property, List<INavigationProperty> navigation, IEntityType entityType) {
		super(new TypeInformation(property == null ? "System.String" : property.getTypeName()));
		this.text = text;
		this.property = property;
		this.navigation = navigation;
		this.entityType = entityType;
		this.alias = property == null ? "Uri" : property.getName();
	}

	/** A computed column of the select list. */
	ColumnExpression(IExpression value, String alias) {
		super(value.getType());
		this.text = value.toString();
		this.property = null;
		this.navigation = Collections.emptyList();
		this.entityType = null;
		this.alias = alias;
		this.value = value;
	}

	@Override
	public <T> T accept(IQueryExpressionVisitorOfT<T> visitor) {
		return visitor.visit((com.telletix.data.query.expressions.IColumnExpression) this);
	}

	@Override
	public Object evaluate(IToople tuple) {
		return value != null ? value.evaluate(tuple) : tuple.get(ordinal);
	}

	@Override
	public IPropertyReference getPropertyRef() {
		return this;
	}

	@Override
	public IProperty getProperty() {
		return property;
	}

	@Override
	public String getName() {
		return property != null ? property.getName() : alias;
	}

	@Override
	public String getOutputName() {
		return alias;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	/** The navigation properties that lead from the queried entity to the property's entity. */
	public List<INavigationProperty> getNavigation() {
		return navigation;
	}

	/** The entity that holds the property; null for a computed column. */
	public IEntityType getEntityType() {
		return entityType;
	}

	/** True for the computed Uri of the path's entity. */
	public boolean isUri() {
		return property == null && entityType != null;
	}

	public void setValue(IExpression value) {
		this.value = value;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public String toString() {
		return text;
	}
}
