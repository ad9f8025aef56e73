/*
 * Writes the live-copy markers for one pair of pages, and every other manager call fails here.
 */
package com.syrorio.wfpocutil.host;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.msm.api.RolloutConfig;

import java.util.Arrays;

import javax.jcr.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for AEM's MSM LiveRelationshipManager: establishRelationship(source, target, deep,
 * autoSave, configs) records the relationship the way AEM stores it on the live copy's
 * jcr:content: the mixin cq:LiveRelationship and a child cq:LiveSyncConfig with cq:master,
 * cq:isDeep and cq:rolloutConfigs, saved when autoSave is set. Rolling content out is not rebuilt.
 */
class LiveRelationshipManagerStandIn {
    private static final Logger log = LoggerFactory.getLogger(LiveRelationshipManagerStandIn.class);

    static LiveRelationshipManager create() {
        return Proxies.of(LiveRelationshipManager.class, (method, args) -> {
            // Any method other than the Page form of establishRelationship throws
            // UnsupportedOperationException here, whereas AEM's manager implements them.
            if (!method.equals("establishRelationship") || !(args[0] instanceof Page)) {
                throw Proxies.unsupported(method);
            }
            Page source = (Page) args[0];
            Page target = (Page) args[1];
            String[] configs = Arrays.stream((RolloutConfig[]) args[4]).map(RolloutConfig::getPath).toArray(String[]::new);
            Node content = target.getContentResource().adaptTo(Node.class);
            content.addMixin("cq:LiveRelationship");
            Node syncConfig = content.addNode("cq:LiveSyncConfig", "cq:LiveCopy");
            syncConfig.setProperty("cq:master", source.getPath());
            syncConfig.setProperty("cq:isDeep", (Boolean) args[2]);
            syncConfig.setProperty("cq:rolloutConfigs", configs);
            if ((Boolean) args[3]) {
                content.getSession().save();
            }
            log.info("live relationship: " + target.getPath() + " is a live copy of " + source.getPath() + " with " + Arrays.toString(configs));
            return null;
        });
    }
}
