/*
 * Writes a query result to the response as UTF-8 JSON. The view owns the reader and closes it
 * after rendering, even when serialization throws.
 */
package com.telletix.informationservice.service;

import com.telletix.data.query.IDetailedQueryResultReader;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.serialization.json.JsonSerializer;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Renders a query result as JSON through {@link JsonSerializer}.
 * 
 */
public class JSONView implements View {

	private final IQueryResultReader reader;

	public JSONView(IQueryResultReader reader) {
		this.reader = reader;
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType(getContentType());
		response.setCharacterEncoding("UTF-8");
		try {
			// beginEnumeration has to run before serialization. The cast needs an
			// IDetailedQueryResultReader; any other reader throws ClassCastException, and the
			// finally block still closes it.
			reader.beginEnumeration();
			JsonSerializer.serializeData(response.getWriter(), (IDetailedQueryResultReader) reader);
		} finally {
			reader.close();
		}
	}
}
