/*
 * Callback that takes an exception of type T and returns a result of type R.
 */
package com.telletix.informationservice.changebroker.util;

public  interface ExceptionHandlerActionEvent<T, R> {

    R recordException(T exception);

}
