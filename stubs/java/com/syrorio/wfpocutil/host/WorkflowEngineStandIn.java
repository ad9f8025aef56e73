/*
 * Runs a started workflow's process steps at once on the calling thread, inside startWorkflow or
 * complete, whereas AEM queues workflow steps and runs them in the background; nothing is stored
 * under /var/workflow, so instances exist only in this object.
 */
package com.syrorio.wfpocutil.host;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Route;
import com.adobe.granite.workflow.exec.Status;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.metadata.SimpleMetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Session;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.wrappers.ResourceResolverWrapper;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for AEM's workflow engine (Granite workflow), handed out as the WorkflowSession that a
 * resolver adapts to. A model is content: its child nodes are the steps, in order. A step with a
 * "process" property runs the registered WorkflowProcess whose process.label equals it, with the
 * step's other properties as its arguments; a step without one is a participant step, where the
 * workflow waits with one ACTIVE work item until it is completed. The session adapts to its own
 * resolver (see sessionResolver) and the JCR session. Workflows live in memory.
 */
class WorkflowEngineStandIn {
    private static final Logger log = LoggerFactory.getLogger(WorkflowEngineStandIn.class);

    private final BundleContext bundleContext;
    private final Map<String, Instance> workflows = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    WorkflowEngineStandIn(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    // what a resolver adapts to
    WorkflowSession session(ResourceResolver resolver) {
        WorkflowSession[] session = new WorkflowSession[1];
        ResourceResolver own = sessionResolver(resolver);
        session[0] = Proxies.of(WorkflowSession.class, (method, args) -> sessionCall(session[0], resolver, own, method, args));
        return session[0];
    }

    private Object sessionCall(WorkflowSession session, ResourceResolver resolver, ResourceResolver own, String method, Object[] args) throws Exception {
        switch (method) {
            case "getModel":
                return model(resolver, (String) args[0]);
            case "newWorkflowData":
                return data((String) args[0], args[1]);
            case "startWorkflow":
                return start(session, resolver, (WorkflowModel) args[0], (WorkflowData) args[1]).workflow;
            case "getWorkflow":
                return instance((String) args[0]).workflow;
            case "updateWorkflowData":
                instance(((Workflow) args[0]).getId()).data = (WorkflowData) args[1];
                return null;
            case "getRoutes":
                // There is always exactly one route, named next, whatever the model holds; in AEM
                // the routes come from the model's transitions.
                return Collections.singletonList(Proxies.of(Route.class, (m, a) -> {
                    if (m.equals("getId") || m.equals("getName")) {
                        return "next";
                    }
                    throw Proxies.unsupported(m);
                }));
            case "complete":
                // The route argument of complete is ignored and the next step in order always
                // follows, whereas AEM follows the chosen route.
                complete(session, (WorkItem) args[0]);
                return null;
            case "adaptTo":
                return args[0] == ResourceResolver.class ? own : args[0] == Session.class ? resolver.adaptTo(Session.class) : null;
            // Other session methods, such as terminateWorkflow, throw here, unlike AEM's workflow
            // session.
            default:
                throw Proxies.unsupported(method);
        }
    }

    // the session's own resolver: as in AEM, a step that closes it closes it for the engine and the later steps,
    // which then fail; the host's resolver stays open
    private static ResourceResolver sessionResolver(ResourceResolver resolver) {
        AtomicBoolean closed = new AtomicBoolean();
        return new ResourceResolverWrapper(resolver) {
            @Override
            public void close() {
                closed.set(true);
            }

            @Override
            public Resource getResource(String path) {
                checkOpen();
                return super.getResource(path);
            }

            @Override
            public <T> T adaptTo(Class<T> type) {
                checkOpen();
                return super.adaptTo(type);
            }

            @Override
            public void commit() throws PersistenceException {
                checkOpen();
                super.commit();
            }

            private void checkOpen() {
                if (closed.get()) {
                    throw new IllegalStateException("Resource resolver is already closed.");
                }
            }
        };
    }

    private WorkflowModel model(ResourceResolver resolver, String path) throws WorkflowException {
        steps(resolver, path);
        return Proxies.of(WorkflowModel.class, (method, args) -> {
            if (method.equals("getId")) {
                return path;
            }
            throw Proxies.unsupported(method);
        });
    }

    // the model's steps, read from its child nodes
    private List<Map<String, Object>> steps(ResourceResolver resolver, String path) throws WorkflowException {
        Resource model = resolver.getResource(path);
        if (model == null) {
            throw new WorkflowException("No workflow model at " + path);
        }
        List<Map<String, Object>> steps = new ArrayList<>();
        for (Resource step : model.getChildren()) {
            steps.add(new HashMap<>(step.getValueMap()));
        }
        return steps;
    }

    private WorkflowData data(String payloadType, Object payload) {
        MetaDataMap metaData = new SimpleMetaDataMap();
        return Proxies.of(WorkflowData.class, (method, args) -> {
            switch (method) {
                case "getPayloadType":
                    return payloadType;
                case "getPayload":
                    return payload;
                case "getMetaDataMap":
                    return metaData;
                default:
                    throw Proxies.unsupported(method);
            }
        });
    }

    private Instance start(WorkflowSession session, ResourceResolver resolver, WorkflowModel model, WorkflowData data) throws WorkflowException {
        // The id looks like an instance path, but no node is written; in AEM, instances are stored
        // as nodes under /var/workflow/instances.
        Instance instance = new Instance("/var/workflow/instances/" + counter.incrementAndGet(), data);
        instance.steps.addAll(steps(resolver, model.getId()));
        workflows.put(instance.id, instance);
        log.info("workflow " + instance.id + " started: model " + model.getId() + ", " + data.getPayloadType()
                + " payload " + data.getPayload() + ", metadata " + new HashMap<>(data.getMetaDataMap()));
        run(instance, session);
        return instance;
    }

    private Instance instance(String id) throws WorkflowException {
        Instance instance = id == null ? null : workflows.get(id);
        if (instance == null) {
            throw new WorkflowException("No workflow with id " + id);
        }
        return instance;
    }

    private void complete(WorkflowSession session, WorkItem workItem) throws WorkflowException {
        Instance instance = instance(workItem.getWorkflow().getId());
        for (Item item : instance.items) {
            if (item.workItem == workItem) {
                item.status = Status.COMPLETE;
            }
        }
        log.info("workflow " + instance.id + ": " + workItem.getId() + " completed");
        run(instance, session);
    }

    // runs the steps from the current one until a participant step or the end
    private void run(Instance instance, WorkflowSession session) {
        while (instance.next < instance.steps.size()) {
            Map<String, Object> step = instance.steps.get(instance.next++);
            Item item = new Item(instance, instance.id + "/workItems/" + instance.next);
            instance.items.add(item);
            Object label = step.get("process");
            if (label == null) {
                // No assignee or inbox entry is made, and the item just waits for complete,
                // whereas AEM assigns the work item to the step's participant.
                log.info("workflow " + instance.id + " waits at participant step " + instance.next + ", work item " + item.id);
                return;
            }
            MetaDataMap args = new SimpleMetaDataMap();
            step.forEach((name, value) -> {
                if (!name.equals("process") && !name.contains(":")) {
                    args.put(name, String.valueOf(value));
                }
            });
            log.info("workflow " + instance.id + " runs step " + instance.next + ": " + label + " " + new HashMap<>(args));
            try {
                process(label.toString()).execute(item.workItem, session, args);
            } catch (Exception e) {
                // A failing process step is only logged, and the workflow goes on to the next
                // step; AEM retries a failing process step and then leaves the workflow stalled at
                // a failure item.
                log.error("workflow " + instance.id + ": step " + label + " failed", e);
            }
            item.status = Status.COMPLETE;
        }
        instance.state = "COMPLETED";
        log.info("workflow " + instance.id + " completed, metadata " + new HashMap<>(instance.data.getMetaDataMap()));
    }

    private WorkflowProcess process(String label) throws InvalidSyntaxException, WorkflowException {
        for (ServiceReference<WorkflowProcess> ref : bundleContext.getServiceReferences(WorkflowProcess.class, null)) {
            if (label.equals(ref.getProperty("process.label"))) {
                return bundleContext.getService(ref);
            }
        }
        throw new WorkflowException("No WorkflowProcess with process.label " + label);
    }

    private static final class Instance {
        final String id;
        final List<Map<String, Object>> steps = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        volatile WorkflowData data;
        volatile String state = "RUNNING";
        int next;
        final Workflow workflow;

        Instance(String id, WorkflowData data) {
            this.id = id;
            this.data = data;
            this.workflow = Proxies.of(Workflow.class, (method, args) -> {
                switch (method) {
                    case "getId":
                        return id;
                    case "getState":
                        return state;
                    case "getWorkflowData":
                        return this.data;
                    case "getWorkItems":
                        List<WorkItem> workItems = new ArrayList<>();
                        items.forEach(item -> workItems.add(item.workItem));
                        return workItems;
                    default:
                        throw Proxies.unsupported(method);
                }
            });
        }
    }

    private static final class Item {
        final String id;
        volatile Status status = Status.ACTIVE;
        final WorkItem workItem;

        Item(Instance instance, String id) {
            this.id = id;
            this.workItem = Proxies.of(WorkItem.class, (method, args) -> {
                switch (method) {
                    case "getId":
                        return id;
                    case "getStatus":
                        return status;
                    case "getWorkflow":
                        return instance.workflow;
                    case "getWorkflowData":
                        return instance.data;
                    default:
                        throw Proxies.unsupported(method);
                }
            });
        }
    }
}
