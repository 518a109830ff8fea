/*
 * Turns a query's result rows into XML in two ways. serialize validates its arguments through
 * prepareSerialize, walks the reader from the start and returns the root of a new DOM document
 * with one element per row and one child per column. The streaming path has a required order.
 * prepareSerialize stores the query and reader and records whether a plan was requested.
 * onSerialize then picks a response serializer from the reader's return format and writes through
 * the given StAX writer. Afterwards the completion action fires, and a results action, when set,
 * receives the same XML as a string captured through XmlWriterWithLog.
 */
package com.telletix.data.serialization.xml;

import com.telletix.data.ArgumentNullException;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.serialization.IDataSerializer;
import com.telletix.data.swql.ExpressionKind;
import com.telletix.data.swql.IColumnExpression;
import com.telletix.data.swql.IQueryExpr;
import com.telletix.data.swql.ISelectStatement;
import com.telletix.data.swql.ISourceExpression;
import com.telletix.data.swql.IWithClause;
import com.telletix.data.util.Action;
import com.telletix.data.util.DateTimeHelper;
import com.telletix.data.util.Func;
import com.telletix.data.util.IterableUtils;

import java.io.StringWriter;
import java.time.ZonedDateTime;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An implementation of IDataSerializer that serializes data into XML
 * representation.
 */
public class XmlSerializer implements IDataSerializer {
	private IQueryExpr _query;
	private IQueryResultReader _reader;
	/**
	 * Set by the DOM path in serialize; tracks whether the reader is still positioned on a row.
	 */
	private boolean _queryHasResults;
	/**
	 * Set by prepareSerialize and passed to whichever response serializer getSerializer builds.
	 */
	private boolean _includeQueryPlan;

	private static final Logger _log = LoggerFactory
			.getLogger(XmlSerializer.class);

	/*
	 * Represents an action to receive serialized XML in the SerializeComplete
	 * event args, instead of the regular stream writer.
	 */
	private Action<String> serializeCompleteWithResultsAction;

	/*
	 * Action used to raise an event to the outer that serialization is
	 * complete.
	 */
	private Action<?> serializeCompleteAction;

	/**
	 * Element, because serialize returns the root of the DOM tree it builds.
	 */
	@Override
	public Class<?> getDataType() {
		return Element.class;
	}

	@Override
	public Object serialize(IQueryExpr query, ISchema schema,
			IQueryResultReader reader) throws Throwable {
		// Called first for its null checks and to store the query and reader used below.
		prepareSerialize(query, schema, reader);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		Element root = document.createElement(XmlSerializerNames.QueryResult);
		document.appendChild(root);

		// Only the first select statement is used. Each row element is named after the alias of
		// its first FROM source, and each value element after the select column alias at the same
		// index as the reader field.
		ISelectStatement selectStatement = IterableUtils.first(_query.getSelectStatements());
		String alias = IterableUtils.first(selectStatement.getFromClause().getSources()).getAlias();
		List<IColumnExpression> columns = IterableUtils.toList(selectStatement
				.getSelectClause().getColumns());
		_reader.beginEnumeration();
		_queryHasResults = _reader.moveNext();
		while (_queryHasResults) {
			Element child = document.createElement(alias);
			root.appendChild(child);

			for (int index = 0; index < _reader.getFieldCount(); index++) {
				String name = columns.get(index).getAlias();
				Object value = _reader.get(index);

				Element nameElement = document.createElement(name);
				child.appendChild(nameElement);
				String xmlValue;
				// Null and DBNull give empty text, and ZonedDateTime fields use the round-trip
				// format. Other values use toString with trailing whitespace removed, so "abc  "
				// becomes "abc".
				if (value == null || value == DBNull.Value)
					xmlValue = "";
				else if (_reader.getFieldType(index) == ZonedDateTime.class) {
					ZonedDateTime date = (ZonedDateTime) value;
					xmlValue = DateTimeHelper.toRoundTripFormat(date);
				} else
					xmlValue = StringUtils.trimTrailingWhitespace(value.toString());

				nameElement.setTextContent(xmlValue);
			}

			_queryHasResults = _reader.moveNext();
		}
		return root;
	}

	@Override
	public void prepareSerialize(IQueryExpr query, ISchema schema,
			IQueryResultReader reader) {
		if (query == null)
			throw new ArgumentNullException("query");
		if (schema == null)
			throw new ArgumentNullException("schema");
		if (reader == null)
			throw new ArgumentNullException("reader");

		this._query = query;
		this._reader = reader;

		// determine if caller requested to include query plan
		_includeQueryPlan = IterableUtils.any(IterableUtils.first(query.getSelectStatements()).getWiths(), new Func<IWithClause, Boolean>() {

			@Override
			public Boolean process(IWithClause item) {
				return item.getExpressionKind() == ExpressionKind.WithQueryPlan;
			}

		});
	}

	/**
	 * Raw results use the simple per-row layout and Auto uses the strict auto layout; any other
	 * format throws. The reader must be an IDetailedQueryResultReader.
	 */
	private XmlResponseSerializer getSerializer() {
		IDetailedQueryResultReader advancedReader = (IDetailedQueryResultReader)_reader;
		switch (advancedReader.getReturnFormat()) {
		case Raw:
			return new XmlResponseSerializerSimple(_reader, _includeQueryPlan);
		case Auto:
			return new XmlResponseSerializerAutoStrict(_reader, _includeQueryPlan);
		default:
			throw new UnsupportedOperationException(String.format("Unsupported query return format %s", advancedReader.getReturnFormat()));

		}
	}

	@Override
	public void onSerialize(XMLStreamWriter outerWriter) throws Throwable {

		try {
			if (outerWriter == null)
				throw new ArgumentNullException("writer");

			// Enforces the call order: prepareSerialize sets _reader, so calling onSerialize
			// before it fails here.
			if (_reader == null)
				throw new UnsupportedOperationException("PrepareSerialize has not been called");

			XmlResponseSerializer serializer = getSerializer();
			
			// capture the output only in debug mode or when a listener wants the results
			if (_log.isDebugEnabled() || serializeCompleteWithResultsAction != null) {
				StringWriter logWriter = new StringWriter();
				XmlWriterWithLog xmlWriterWithLog = new XmlWriterWithLog(outerWriter, logWriter);
				serializer.serialize(xmlWriterWithLog);

				// inform listeners that serialization is finished
				FireSerializeComplete();

				if(serializeCompleteWithResultsAction != null)
					serializeCompleteWithResultsAction.invoke(logWriter.toString());

				if (_log.isTraceEnabled())
					_log.trace(logWriter.toString());
			} else {

				serializer.serialize(outerWriter);
				FireSerializeComplete();
			}
		} catch (Exception ex) {
			// log the error and pass it on to the caller
			_log.error("Error serializing query results \n{}\n{}", _query, ex.toString());
			throw ex;
		}
	}

	private void FireSerializeComplete() {

		// The completion listener is invoked with null as its argument, and only when one has been
		// set.
		if(getSerializeComplete() != null) {
			// notify the listener that serialization has finished
			serializeCompleteAction.invoke(null);
		}
	}

	@Override
	public Action<String> getSerializeCompleteWithResults() {
		return this.serializeCompleteWithResultsAction;
	}


	@Override
	public void setSerializeCompleteWithResults(Action<String> value) {
		this.serializeCompleteWithResultsAction = value;
	}


	@Override
	public Action<?> getSerializeComplete() {
		return this.serializeCompleteAction;
	}


	@Override
	public void setSerializeComplete(Action<?> value) {
		this.serializeCompleteAction = value;
	}
}
