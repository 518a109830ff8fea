package com.telletix.data.verb;

import com.telletix.data.ArgumentException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes the method that serves a verb on its bean with the given arguments.
 */
public class VerbExecutorContext {

	private final Object target;
	private final Method method;
	private Object[] parameters = new Object[0];

	public VerbExecutorContext(Object target, Method method) {
		this.target = target;
		this.method = method;
	}

	public Class<?>[] getParameterTypes() {
		return method.getParameterTypes();
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	/**
	 * @throws InvocationTargetException with the method's own exception as its cause
	 */
	public Object invoke() throws IllegalAccessException, InvocationTargetException {
		if (parameters.length != method.getParameterCount())
			throw new ArgumentException(String.format("Verb method %s takes %d arguments, %d given.",
				method.getName(), method.getParameterCount(), parameters.length));
		return method.invoke(target, parameters);
	}
}
