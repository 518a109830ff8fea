package com.telletix.data.swql;

/**
 * RETURN JSON|XML AUTO|RAW.
 */
public interface IReturnClause {
	ReturnFormat getFormat();
}
