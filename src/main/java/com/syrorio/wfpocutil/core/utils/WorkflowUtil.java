/*
 * Provides static helpers for Granite workflow steps. They parse the step's PROCESS_ARGS setting
 * into a key/value map, and read a property from a step map with a fallback to the workflow's own
 * metadata. They also merge values into the workflow metadata and persist them. updateWorkflowMap
 * ends by calling saveChanges, which commits only pending resolver changes.
 */
package com.syrorio.wfpocutil.core.utils;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This is a class for common workflow helper functions.
 *
 */
public class WorkflowUtil {
    private static final Logger LOG = LoggerFactory.getLogger(WorkflowUtil.class);

    /**
     * A method to save changes to the resource resolver, using this method will ensure that
     * persistence errors have a place to be handled.
     */
    public static void saveChanges(@NotNull ResourceResolver resourceResolver) {
        // Commits only when something is pending. On failure it logs the error, then revert
        // discards the pending changes and refresh reloads stored state. The exception is not
        // rethrown, so callers cannot tell the save failed.
        if (resourceResolver.hasChanges()) {
            try {
                resourceResolver.commit();
            } catch (PersistenceException persistenceException) {
                LOG.error("Could not save metadata to workflow", persistenceException);
                resourceResolver.revert();
                resourceResolver.refresh();
            }
        }
    }

    /**
     * Retrieves the value of a property from process args of the metaData object.
     *
     * @param metaDataArgs The metaDataArgs object.
     * @param propertyKey The property key to look for in the process args.
     * @return The value of the property from process args, or null if not found.
     */
    public static String getWorkflowProcessArg(MetaDataMap metaDataArgs, String propertyKey) {
        // Get the mapped process args
        Map<String, String> argsMap = getWorkflowProcessArgs(metaDataArgs);

        // If there is a process args and it contains the required property key, return the value
        if (argsMap != null && !argsMap.isEmpty() && argsMap.containsKey(propertyKey)) {
            return argsMap.getOrDefault(propertyKey, null);
        }

        // This is reached when there are no args or the key is absent. A key written with no
        // value, such as "mode=", was dropped by the parser and so also gives null.
        return null;
    }

    /**
     * Processes a metaData object to collate the process args found into a Map object. Returns an empty map if
     * there are no process args present on the <i>metaData</i> object.
     *
     * @param metaDataArgs The metaData object.
     * @return A Map with the properties from process args included, or an empty map if none.
     */
    public static Map<String, String> getWorkflowProcessArgs(MetaDataMap metaDataArgs) {
        // Given "a=1, b=2,flag", the comma split and trim give "a=1", "b=2" and "flag". Splitting
        // on '=' gives [a,1], [b,2] and [flag], and flag is dropped, so the result is {a=1, b=2}.
        // In "k=v=w" only "v" is kept, and a repeated key makes toMap throw IllegalStateException.
        if (metaDataArgs.containsKey("PROCESS_ARGS")) {
            // Get the arguments string
            final String argumentsString = metaDataArgs.get("PROCESS_ARGS", "");

            // Transform string into an array
            final String[] arguments = StringUtils.split(argumentsString, ",");

            // In case there are <prop>=<val> args, add those to a Map
            return Arrays.stream(arguments)
                    .map(String::trim)
                    .map((s) -> s.split("="))
                    .filter((s) -> s.length > 1)
                    .collect(Collectors.toMap(s -> s[0], s -> s[1]));
        }
        // No relevant arguments
        return Collections.emptyMap();
    }

    /**
     * Follows work item, then workflow, then workflow data, and returns null if any of them is
     * missing.
     */
    public static MetaDataMap getWorkflowMetaDataMap(WorkItem workItem) {
        Workflow workflow = workItem != null ? workItem.getWorkflow() : null;
        WorkflowData workflowData = workflow != null ? workflow.getWorkflowData() : null;
        return workflowData != null ? workflowData.getMetaDataMap() : null;
    }

    /**
     * <p>
     *     Gets property value from the given metaDataMap. If that value is blank, the workflow's
     *     metadata map is checked instead.
     * </p>
     * @param metaDataMap metaDataMap that should hold the value
     * @param propertyName name to lookup in the metaDataMap
     */
    public static String getWfPropertyFromMap(WorkItem workItem, MetaDataMap metaDataMap, String propertyName) {
        // The step map is read first. Only a blank value (null, empty or whitespace) falls back to
        // the workflow's map, whose value may itself be null. For example, "  " in the step map
        // and "x" in the workflow map gives "x".
        final String wfPropertyValue = metaDataMap.get(propertyName, String.class);
        LOG.debug("WorkflowUtil#getWfPropertyFromMap property name: {}, value straight from metadata map: {}", propertyName, wfPropertyValue);
        final MetaDataMap wfMap = getWorkflowMetaDataMap(workItem);
        if (StringUtils.isBlank(wfPropertyValue) && wfMap != null) {
            final String propertyValueFromWorkflowMap = wfMap.get(propertyName, String.class);
            LOG.debug("WorkflowUtil#getWfPropertyFromMap property name: {}, value from processed metadata map: {}", propertyName, propertyValueFromWorkflowMap);
            return propertyValueFromWorkflowMap;
        }
        return wfPropertyValue;
    }

    /**
     * <p>
     *     Adds a given map to the workflow map.
     * </p>
     * @param resourceResolver resource resolver used to save metadata map changes to the workflow
     * @param workItem Work item used to get properties from.
     */
    public static void updateWorkflowMap(ResourceResolver resourceResolver, WorkItem workItem, WorkflowSession workflowSession, Map<String, String> wfParameterMap) {
        final MetaDataMap wfMetaDataMap = getWorkflowMetaDataMap(workItem);
        if (wfMetaDataMap != null) {
            // Existing keys in the workflow metadata are overwritten, and wfParameterMap must not
            // be null once a metadata map is found.
            wfParameterMap.forEach(wfMetaDataMap::put);

            final Workflow workflow = workItem != null ? workItem.getWorkflow() : null;
            final WorkflowData workflowData = workflow != null ? workflow.getWorkflowData() : null;
            if (workflow != null && workflowData != null) {
                // Saves the changed metadata on the workflow itself.
                workflowSession.updateWorkflowData(workflow, workflowData);
            }
        }

        // Save any parameters found just in case
        final ResourceResolver resolver = resourceResolver != null ? resourceResolver : workflowSession.adaptTo(ResourceResolver.class);
        if (resolver != null) {
            saveChanges(resolver);
        }
    }
}
