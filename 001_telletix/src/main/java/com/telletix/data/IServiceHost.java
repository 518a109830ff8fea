package com.telletix.data;

/**
 * Gives access to the services of the information service by their type.
 */
public interface IServiceHost {
	<S> S getServiceType(Class<S> clazz);
}
