/*
 * Lists the two data formats, XML and JSON.
 */
package com.telletix.informationservice.changebroker;

public enum DataFormat {

    Xml,
    Json
}
