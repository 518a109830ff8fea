/*
 * Registers verbs under a case-insensitive entity.verb key. On lookup it resolves the named
 * code-behind bean from the Spring context and then the method by name. setApplicationContext must
 * be called before any lookup can succeed.
 */
package com.telletix.data.verb;

import com.telletix.data.ArgumentException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;

/**
 * Verbs registered by entity and verb name, served by a public method of a code-behind bean.
 */
public class VerbCache implements IVerbCache {

	private final Map<String, String[]> verbs = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);
	private ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void registerVerb(String entity, String verb, String methodName, String codeBehind) {
		// A second registration of the same entity and verb replaces the first; the array holds
		// the method name and then the bean name.
		verbs.put(entity + "." + verb, new String[] { methodName, codeBehind });
	}

	@Override
	public VerbExecutorContext getVerbContext(String entity, String verb) {
		String[] registration = verbs.get(entity + "." + verb);
		if (registration == null)
			throw new ArgumentException(String.format("Entity '%s' does not have a verb '%s'", entity, verb));
		if (applicationContext == null || !applicationContext.containsBean(registration[1]))
			throw new ArgumentException(String.format("Code-behind '%s' of verb %s.%s not found", registration[1], entity, verb));

		Object bean = applicationContext.getBean(registration[1]);
		// getMethods covers public methods, inherited ones included, and the first method with a
		// matching name wins, so overloads are not told apart by their parameters.
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(registration[0]))
				return new VerbExecutorContext(bean, method);
		}
		throw new ArgumentException(String.format("Method '%s' of verb %s.%s not found on '%s'",
			registration[0], entity, verb, registration[1]));
	}

	@Override
	public Class<?>[] getParameters(String entity, String verb) {
		// Resolves the full context on every call, so the same errors apply as for getVerbContext.
		return getVerbContext(entity, verb).getParameterTypes();
	}
}
