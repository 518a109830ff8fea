package com.telletix.data.swql;

/**
 * Parses SWQL text.
 */
public interface ISwqlParser {
}
