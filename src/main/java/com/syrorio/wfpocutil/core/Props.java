/*
 * Keeps the POC status, project ID and request ID of a page or an asset as string properties on a
 * child node. Pages use jcr:content and assets use jcr:content/metadata. Every public method picks
 * the child path and the property name and hands them to setProp or getProp, so pages and assets
 * share one write path and one read path.
 */
package com.syrorio.wfpocutil.core;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;

/**
 * Reads and writes the POC values of a page (on its jcr:content) and of an asset (on its
 * jcr:content/metadata). Nothing is committed here; callers commit.
 */
public class Props {

    /**
     * These paths are relative to the resource passed in; the asset path goes two levels down.
     */
    private static final String PAGE_PROPS = "jcr:content";
    private static final String ASSET_PROPS = "jcr:content/metadata";
    private static final String STATUS = "pocstatus";
    private static final String PROJID = "projID";
    private static final String REQID = "reqID";

    public static void updatePageStatus(String status, Resource resource){
        setProp(resource, PAGE_PROPS, STATUS, status);
    }

    public static void updateAssetStatus(String status, Resource resource){
        setProp(resource, ASSET_PROPS, STATUS, status);
    }

    public static void addProjIDPage(String projID, Resource resource){
        setProp(resource, PAGE_PROPS, PROJID, projID);
    }

    public static void addProjIDAsset(String projID, Resource resource){
        setProp(resource, ASSET_PROPS, PROJID, projID);
    }

    public static void addPageReqID(String reqID, Resource resource){
        setProp(resource, PAGE_PROPS, REQID, reqID);
    }

    public static void addAssetReqID(String reqID, Resource resource){
        setProp(resource, ASSET_PROPS, REQID, reqID);
    }

    public static String getPageProjID(Resource resource){
        return getProp(resource, PAGE_PROPS, PROJID);
    }

    public static String getAssetProjID(Resource resource){
        return getProp(resource, ASSET_PROPS, PROJID);
    }

    public static String getPageReqID(Resource resource){
        return getProp(resource, PAGE_PROPS, REQID);
    }

    public static String getAssetReqID(Resource resource){
        return getProp(resource, ASSET_PROPS, REQID);
    }

    //the DAM folder where a page's zip is saved
    public static String getAssetPath(Resource resource){
        return getProp(resource, PAGE_PROPS, "assetPath");
    }

    private static void setProp(Resource resource, String propsPath, String name, String value){
        // put replaces any earlier value stored under the same name.
        resource.getChild(propsPath).adaptTo(ModifiableValueMap.class).put(name, value);
    }

    //"" when the value is not there
    private static String getProp(Resource resource, String propsPath, String name){
        Resource props = resource.getChild(propsPath);
        // A missing child node gives "" just as a missing property does, so callers cannot tell
        // the two cases apart.
        return props != null ? props.getValueMap().get(name, "") : "";
    }
}
