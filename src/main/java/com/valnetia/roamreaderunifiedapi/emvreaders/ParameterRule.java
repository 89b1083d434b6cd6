/*
 * Holds a Parameter and its flag, both set once by the constructor and only read back through the
 * getters; unlike KeyValuePair, a null parameter is accepted as given.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

/**
 * Pairs a parameter with an enabled flag.
 */
final class ParameterRule {
	private Parameter parameter;
	private boolean enabled;

	public ParameterRule(Parameter aParameter, boolean aEnabled) {
		parameter = aParameter;
		enabled = aEnabled;
	}

	/********************************************************************
	 * GETTERS
	 */

	public final Parameter getParameter() {
		return parameter;
	}

	public final boolean getEnabled() {
		return enabled;
	}
}
