/*
 * Answers only resolveAssociatedContentFlat; every other ContentFragmentManager method throws
 * here, unlike AEM.
 */
package com.syrorio.wfpocutil.host;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.ContentFragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;

/**
 * Stand-in for AEM's ContentFragmentManager: resolveAssociatedContentFlat(fragment) returns the
 * resources whose paths are listed under the fragment's jcr:content/associated (in any property
 * of that node or of its children, as AEM's collection layout keeps them), an empty list when
 * there are none.
 */
class ContentFragmentManagerStandIn {

    static ContentFragmentManager create() {
        return Proxies.of(ContentFragmentManager.class, (method, args) -> {
            if (!method.equals("resolveAssociatedContentFlat")) {
                throw Proxies.unsupported(method);
            }
            Resource associated = ((ContentFragment) args[0]).adaptTo(Resource.class).getChild("jcr:content/associated");
            List<Resource> resources = new ArrayList<>();
            if (associated != null) {
                collect(associated, resources);
            }
            return resources;
        });
    }

    private static void collect(Resource resource, List<Resource> resources) {
        for (Object value : resource.getValueMap().values()) {
            for (Object path : value instanceof Object[] ? (Object[]) value : new Object[] {value}) {
                // Values that are not absolute paths, or that name no resource, are skipped
                // silently.
                Resource listed = path.toString().startsWith("/") ? resource.getResourceResolver().getResource(path.toString()) : null;
                if (listed != null) {
                    resources.add(listed);
                }
            }
        }
        for (Resource child : resource.getChildren()) {
            collect(child, resources);
        }
    }
}
