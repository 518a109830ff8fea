/*
 * Looks up a data provider by bean name in the Spring application context, which is handed in
 * after construction, and answers null instead of throwing when no matching provider exists.
 */
package com.telletix.informationservice;

import com.telletix.data.query.IDataProvider;
import com.telletix.data.query.IDataProviderFactory;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Finds data providers among the beans of the application by bean name.
 */
@Component
public class DataProviderFactory implements IDataProviderFactory, ApplicationContextAware {

	private ApplicationContext applicationContext;

	@Override
	public IDataProvider getDataProvider(String typeName) {
		// Null comes back before the context is set, for a null name, or when no bean has that
		// name, so callers must check for null.
		if (applicationContext == null || typeName == null || !applicationContext.containsBean(typeName))
			return null;
		Object bean = applicationContext.getBean(typeName);
		return bean instanceof IDataProvider ? (IDataProvider) bean : null;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}
