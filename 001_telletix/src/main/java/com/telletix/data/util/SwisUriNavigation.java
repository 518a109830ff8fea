package com.telletix.data.util;

/**
 * A navigation step of a {@link SwisUri}: the navigation property, its key filter and the next step.
 */
public class SwisUriNavigation {

	private final String navigationProperty;
	private final SwisUriFilter filter;
	private SwisUriNavigation navigation;

	public SwisUriNavigation(String navigationProperty, SwisUriFilter filter) {
		this.navigationProperty = navigationProperty;
		this.filter = filter;
	}

	public String getNavigationProperty() {
		return navigationProperty;
	}

	public SwisUriFilter getFilter() {
		return filter;
	}

	public SwisUriNavigation getNavigation() {
		return navigation;
	}

	public void setNavigation(SwisUriNavigation navigation) {
		this.navigation = navigation;
	}
}
