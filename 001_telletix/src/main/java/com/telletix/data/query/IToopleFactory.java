package com.telletix.data.query;

/**
 * Makes the rows that scan operators fill.
 */
public interface IToopleFactory {
}
