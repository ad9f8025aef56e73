/*
 * The returned RolloutConfig answers only getPath and getTitle, and its other methods throw here,
 * unlike AEM's.
 */
package com.syrorio.wfpocutil.host;

import com.day.cq.wcm.msm.api.RolloutConfig;
import com.day.cq.wcm.msm.api.RolloutConfigManager;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Stand-in for AEM's MSM RolloutConfigManager: getRolloutConfig(path) returns the rollout config
 * for a node that exists at path (the host ships those under /libs/msm/wcm/rolloutconfigs), null
 * otherwise.
 */
class RolloutConfigManagerStandIn {

    static RolloutConfigManager create(ResourceResolver resolver) {
        return Proxies.of(RolloutConfigManager.class, (method, args) -> {
            if (!method.equals("getRolloutConfig")) {
                throw Proxies.unsupported(method);
            }
            Resource config = resolver.getResource((String) args[0]);
            return config == null ? null : Proxies.of(RolloutConfig.class, (m, a) -> {
                switch (m) {
                    case "getPath":
                        return config.getPath();
                    case "getTitle":
                        return config.getValueMap().get("jcr:title", config.getName());
                    default:
                        throw Proxies.unsupported(m);
                }
            });
        });
    }
}
