/**
 * Declares the servlets package and exports it at OSGi version 1.0.
 */
@Version("1.0")
package com.syrorio.wfpocutil.core.servlets;

import org.osgi.annotation.versioning.Version;
