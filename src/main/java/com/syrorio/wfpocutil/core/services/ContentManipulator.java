/*
 * Declares a service that takes a JSON array of instructions and a resource resolver, and returns
 * a JSON array.
 */
package com.syrorio.wfpocutil.core.services;

import javax.json.JsonArray;

import org.apache.sling.api.resource.ResourceResolver;

public interface ContentManipulator {
	
	public JsonArray performInstructions(JsonArray instructions,ResourceResolver rResolver);

}
