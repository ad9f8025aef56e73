/**
 * Marks the models package with OSGi semantic version 1.0 so it can be exported.
 */
@Version("1.0")
package com.syrorio.wfpocutil.core.models;

import org.osgi.annotation.versioning.Version;
