package com.telletix.data.swql;

/**
 * Makes SWQL parse tree nodes.
 */
public interface ISwqlExpressionFactory {
}
