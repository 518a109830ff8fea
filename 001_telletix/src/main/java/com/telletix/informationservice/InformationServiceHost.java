package com.telletix.informationservice;

import com.telletix.data.ArgumentException;
import com.telletix.data.ArgumentNullException;
import com.telletix.data.IServiceHost;
import com.telletix.data.util.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Service registry keyed by Class. A stored value is either the implementation itself or a
 * Callback that produces it on each lookup.
 */
public class InformationServiceHost implements IServiceHost {

	private final Map<Class<?>, Object> services = new HashMap<>();


	public <SType> SType getServiceType(Class<SType> clazz) {
		// An unregistered type yields null, not an exception.
		Object serviceImplementation = services.get(clazz);
		if (serviceImplementation == null)
			return null;
		// Any stored Callback is invoked, including an object registered through add() that
		// happens to implement Callback.
		if (serviceImplementation instanceof Callback<?>)
			serviceImplementation = ((Callback<?>) serviceImplementation).invoke();
		return (SType) serviceImplementation;
	}


	public <SType> void add(Class<SType> clazz, Object serviceImplementation) {
		if (serviceImplementation == null)
			throw new ArgumentNullException("serviceImplementation");
		// For example, registering a plain Object under an interface it does not implement throws
		// ArgumentException.
		if (!clazz.isAssignableFrom(serviceImplementation.getClass()))
			throw new ArgumentException("Service Object does not implement indicated interface.");
		// A second registration for the same class replaces the first.
		services.put(clazz, serviceImplementation);
	}

	/**
	 * Registers service implementation under its own runtime class.
	 * 
	 * @param serviceImplementation
	 *            Service implementation to register.
	 */

	public void add(Object serviceImplementation) {
		if (serviceImplementation == null)
			throw new ArgumentNullException("serviceImplementation");

		// Keyed by the exact runtime class, so a lookup by one of its interfaces or superclasses
		// does not find it.
		services.put(serviceImplementation.getClass(), serviceImplementation);
	}

	/**
	 * Registers a callback that supplies the service implementation each time the service is looked up.
	 * 
	 * @param clazz
	 *            Service type to register the provider for.
	 * @param serviceImplementationProvider
	 *            Callback returning the service implementation.
	 */

	public <SType> void addProvider(Class<SType> clazz, Callback<SType> serviceImplementationProvider) {
		if (serviceImplementationProvider == null)
			throw new ArgumentNullException("serviceImplementation");
		// Unlike add(), nothing checks the type here. The callback's result is cast unchecked at
		// lookup time.
		services.put(clazz, serviceImplementationProvider);
	}
}
