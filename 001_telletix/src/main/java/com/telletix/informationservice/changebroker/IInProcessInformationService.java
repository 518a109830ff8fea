/*
 * Gives in-process access to the information service: queries, with optional named parameters,
 * that return a result reader, plus create, read, update and delete of entities addressed by URI,
 * singly or in bulk.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.query.IQueryResultReader;

import java.util.Map;

public interface IInProcessInformationService {
    IQueryResultReader query(String query) throws Throwable;
    IQueryResultReader query(String query, Map<String, Object> parameters) throws Throwable;

    String create(String entityType, Map<String, Object> properties) throws Throwable;
    Map<String, Object> read(String uri) throws Throwable;
    void update(String uri, Map<String, Object> properties) throws Throwable;
    void bulkUpdate(String[] uris, Map<String, Object> properties) throws Throwable;
    void delete(String uri) throws Throwable;
    void bulkDelete(String[] uris) throws Throwable;
}
