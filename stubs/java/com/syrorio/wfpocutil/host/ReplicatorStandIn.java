/*
 * Replicates to two fixed agents and sends nothing, whereas AEM replicates through the agents
 * configured on the instance.
 */
package com.syrorio.wfpocutil.host;

import com.day.cq.replication.Agent;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.ReplicationOptions;
import com.day.cq.replication.Replicator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for AEM's Replicator with the agents "publish" and "preview". replicate(session, type,
 * path, options) goes to each agent that the options' AgentFilter includes: it prints the action,
 * path and agent and records them on the path's jcr:content as AEM does (cq:lastReplicated,
 * cq:lastReplicationAction, cq:lastReplicatedBy; for an agent other than publish, with "_" and
 * its id after each name). Sending content to another server is not rebuilt.
 */
class ReplicatorStandIn {
    private static final Logger log = LoggerFactory.getLogger(ReplicatorStandIn.class);

    static Replicator create() {
        List<Agent> agents = Arrays.asList(agent("publish"), agent("preview"));
        return Proxies.of(Replicator.class, (method, args) -> {
            // Only the four-argument call with a single path works; the replicate overloads
            // without options or with several paths throw here, while AEM's Replicator supports
            // them.
            if (!method.equals("replicate") || args.length != 4 || !(args[2] instanceof String)) {
                throw Proxies.unsupported(method);
            }
            Session session = (Session) args[0];
            ReplicationActionType type = (ReplicationActionType) args[1];
            String path = (String) args[2];
            ReplicationOptions options = (ReplicationOptions) args[3];
            for (Agent agent : agents) {
                if (options.getFilter() == null || options.getFilter().isIncluded(agent)) {
                    log.info("replicate: " + type.getName() + " " + path + " to agent " + agent.getId());
                    if (session.nodeExists(path + "/jcr:content")) {
                        Node content = session.getNode(path + "/jcr:content");
                        String suffix = agent.getId().equals("publish") ? "" : "_" + agent.getId();
                        content.setProperty("cq:lastReplicated" + suffix, Calendar.getInstance());
                        content.setProperty("cq:lastReplicationAction" + suffix, type.getName());
                        content.setProperty("cq:lastReplicatedBy" + suffix, session.getUserID());
                        session.save();
                    }
                }
            }
            return null;
        });
    }

    private static Agent agent(String id) {
        return Proxies.of(Agent.class, (method, args) -> {
            if (method.equals("getId")) {
                return id;
            }
            throw Proxies.unsupported(method);
        });
    }
}
