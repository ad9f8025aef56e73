/*
 * Builds content fragments from a model's dialog fields; only the few calls answered below work,
 * and the rest throw.
 */
package com.syrorio.wfpocutil.host;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.ContentFragmentException;
import com.adobe.cq.dam.cfm.DataType;
import com.adobe.cq.dam.cfm.FragmentData;
import com.adobe.cq.dam.cfm.FragmentTemplate;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for AEM's content fragment creation: a content fragment model's jcr:content (with the
 * fields under model/cq:dialog/content/items) adapts to a FragmentTemplate whose
 * createFragment(parent, name, title) creates the fragment as a dam:Asset in the layout that AEM
 * Mocks' ContentFragment reads (jcr:content with contentFragment and jcr:title, data with cq:model
 * and master holding the element values, metadata). The ContentFragment it returns writes
 * metadata, and its elements give a FragmentData with the field's DataType, whose value
 * ContentElement.setValue stores into data/master.
 */
class FragmentTemplateStandIn {
    private static final Logger log = LoggerFactory.getLogger(FragmentTemplateStandIn.class);

    static FragmentTemplate adapt(Resource modelContent) {
        Resource fields = modelContent.getChild("model/cq:dialog/content/items");
        return fields == null ? null : Proxies.of(FragmentTemplate.class, (method, args) -> {
            if (!method.equals("createFragment")) {
                throw Proxies.unsupported(method);
            }
            return createFragment(modelContent, fields, (Resource) args[0], (String) args[1], (String) args[2]);
        });
    }

    private static ContentFragment createFragment(Resource modelContent, Resource fields, Resource parent, String name, String title)
            throws ContentFragmentException {
        ResourceResolver resolver = parent.getResourceResolver();
        try {
            Resource asset = resolver.create(parent, name, props("jcr:primaryType", "dam:Asset"));
            Resource content = resolver.create(asset, "jcr:content",
                    props("jcr:primaryType", "dam:AssetContent", "contentFragment", true, "jcr:title", title));
            Resource data = resolver.create(content, "data", props("cq:model", modelContent.getParent().getPath()));
            Resource master = resolver.create(data, "master", props());
            Resource metadata = resolver.create(content, "metadata", props());
            log.info("content fragment " + asset.getPath() + " created from model " + modelContent.getParent().getPath());
            // The fragment answers only setMetaData and getElement; other ContentFragment calls,
            // such as getTitle or getElements, throw here, unlike AEM.
            return Proxies.of(ContentFragment.class, (method, args) -> {
                switch (method) {
                    case "setMetaData":
                        return metadata.adaptTo(ModifiableValueMap.class).put((String) args[0], args[1]);
                    case "getElement":
                        return element(fields, master, (String) args[0]);
                    default:
                        throw Proxies.unsupported(method);
                }
            });
        } catch (PersistenceException e) {
            throw new ContentFragmentException("Unable to create content fragment " + name, e);
        }
    }

    // the element of the model field with that name, null when the model has none
    private static ContentElement element(Resource fields, Resource master, String name) {
        for (Resource field : fields.getChildren()) {
            if (name.equals(field.getValueMap().get("name", String.class))) {
                DataType dataType = dataType(field.getValueMap().get("valueType", "string"));
                return Proxies.of(ContentElement.class, (method, args) -> {
                    switch (method) {
                        case "getName":
                            return name;
                        case "getValue":
                            // Each call returns a new, empty FragmentData, so a value stored
                            // earlier is never read back. AEM's getValue reflects the element's
                            // current content.
                            return fragmentData(dataType);
                        case "setValue":
                            // Only the value is written into master; the content type set on the
                            // FragmentData is dropped, whereas AEM keeps a text element's content
                            // type.
                            return master.adaptTo(ModifiableValueMap.class).put(name, ((FragmentData) args[0]).getValue());
                        default:
                            throw Proxies.unsupported(method);
                    }
                });
            }
        }
        return null;
    }

    private static FragmentData fragmentData(DataType dataType) {
        Map<String, Object> state = new HashMap<>();
        return Proxies.of(FragmentData.class, (method, args) -> {
            switch (method) {
                case "getDataType":
                    return dataType;
                case "setValue":
                    return state.put("value", args[0]);
                case "getValue":
                    return state.get("value");
                case "setContentType":
                    return state.put("contentType", args[0]);
                case "getContentType":
                    return state.get("contentType");
                default:
                    throw Proxies.unsupported(method);
            }
        });
    }

    // "string/multiline[]": value type "string", semantic type "multiline", multi-valued
    private static DataType dataType(String typeString) {
        String single = StringUtils.removeEnd(typeString, "[]");
        return Proxies.of(DataType.class, (method, args) -> {
            switch (method) {
                case "getTypeString":
                    return typeString;
                case "getValueType":
                    return StringUtils.substringBefore(single, "/");
                case "getSemanticType":
                    return single.contains("/") ? StringUtils.substringAfter(single, "/") : null;
                case "isMultiValue":
                    return typeString.endsWith("[]");
                default:
                    throw Proxies.unsupported(method);
            }
        });
    }

    private static Map<String, Object> props(Object... keysAndValues) {
        Map<String, Object> props = new HashMap<>();
        props.put("jcr:primaryType", "nt:unstructured");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return props;
    }
}
