/*
 * Bindings for delivery. DefaultSubscriberProxy maps Soap1_1 to SOAP "1.1" and all others to
 * "1.2".
 */
package com.telletix.informationservice.changebroker;

public enum TransportBinding {
    NetTcp,
    WsHttp,
    Http,
    Soap1_1,
    Soap1_2
}
