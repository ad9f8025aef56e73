package com.syrorio.wfpocutil.core.services;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Both methods return a zip archive as bytes, built from content read through the caller's
 * resolver.
 */
public interface HTMLtoZIP {

	/**
	 * Based on ResourcePath make an HTML then grab the resources it references
	 */
	public byte[] pageToZip(String resourcePath,String selectors, String extension, String suffix,ResourceResolver rresolver);
	
	/**
	 * Based on ResourcePath fill an HTML template with the content fragment's
	 * title, description and one table for the master and each variation
	 */
	public byte[] cfToZip(String resourcePath,String selectors, String extension, String suffix,ResourceResolver rresolver);
	
}
