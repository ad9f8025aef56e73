/*
 * Builds zip archives in memory for the two HTMLtoZIP operations. pageToZip renders a resource
 * through Sling with a synthetic GET request and scans the HTML for origref markers. It renders
 * each referenced path the same way and packs the results through createZip. cfToZip instead fills
 * a stored HTML template with a content fragment's title, description and one table per master and
 * variation, then zips that single page. Both use the injected request factory and processor, and
 * return null when the page cannot be rendered, the path holds no content fragment, or an
 * IOException is caught.
 */
package com.syrorio.wfpocutil.core.services.impl;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.ContentVariation;
import com.adobe.cq.dam.cfm.VariationDef;
import com.syrorio.wfpocutil.core.services.HTMLtoZIP;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.day.cq.wcm.api.WCMMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service=HTMLtoZIP.class)
public class HTMLtoZIPImpl implements HTMLtoZIP{

	/**
	 * Creates the synthetic request and response objects used by getURLContentAsBytes.
	 */
	@Reference
	private RequestResponseFactory requestResponseFactory;
	/**
	 * Runs those synthetic requests inside Sling, so pages and assets are rendered without an HTTP
	 * round trip.
	 */
	@Reference
	private SlingRequestProcessor requestProcessor;
	
	private static final Logger log = LoggerFactory.getLogger(HTMLtoZIP.class);
	
	//1 Create string url to the resource
    //2 RequestResponseFactory class has logic to make a dummy request
    //3 Ask SlingRequestProcessor to process this dummy request
    @Override
    public byte[] pageToZip(String resourcePath,String selectors, String extension, String suffix,ResourceResolver resolver) {
    	// Null parts become empty strings so the path concatenation below never inserts the text
    	// null.
    	if(selectors == null) {
    		selectors = "";
    	}
    	if(extension == null) {
    		extension = "";
    	}
    	if(suffix == null) {
    		suffix = "";
    	}
    	// Selectors get a leading dot and lose one trailing dot, so pdf. becomes .pdf; an empty
    	// string stays empty.
    	if(selectors.length() > 0) {
    		if(!selectors.startsWith(".")) {
    			selectors = "." + selectors;
    		}
    		if(selectors.endsWith(".")) {
    			selectors = selectors.substring(0, selectors.length()-1);
    		}
    	}
    	// The extension gets a leading dot, so html and .html give the same path.
    	if(extension.length() > 0) {
    		if(!extension.startsWith(".")) {
    			extension = "." + extension;
    		}
    	}
    	// The suffix is appended unchanged; for example /content/a with pdf. and html gives
    	// /content/a.pdf.html.
    	String requestPath = resourcePath + selectors + extension + suffix; //+selectors+extension(html)+suffix(js,png,etc)
    	byte[] baHTML = getURLContentAsBytes(requestPath,resolver);
    	// A page that fails to render gives no zip.
    	if(baHTML == null) {
    		return null;
    	}
    	// The page is rendered as UTF-8, and the zip entry is written as UTF-8.
    	String html = new String(baHTML, StandardCharsets.UTF_8);
    	
        // The stream is rebuilt from the decoded string, so index.html holds the same text that is
        // scanned below.
        InputStream isHTML = IOUtils.toInputStream(html,"UTF-8");
        ArrayList<String> resources = new ArrayList<String>();
        int i = html.indexOf("origref");
        //param data-asset-id="origref" data-asset-class="jpg" data-asset-path="/content/dam/&gt; data-additional-attributes="{}" data-asset-title="leadspace.jpg"
        while(i > 0 && i < html.length()) {
        	// The value starts 9 characters past the match, which skips the 7-letter origref plus
        	// two more characters, and runs up to the next double quote.
        	String resref = html.substring(i+9, html.indexOf("\"",i+9));
        	// A repeated reference is zipped only once.
        	if(!resources.contains(resref)) {
        		resources.add(resref);
        	}
        	// Searching from i+1 moves past the current match.
        	i = html.indexOf("origref",i+1);
        }
        return createZip(isHTML,resources,resolver);
    }

	@Override
	public byte[] cfToZip(String resourcePath, String selectors, String extension, String suffix,
			ResourceResolver resolver) {
		// The template sits at a fixed repository path, and its jcr:content child is read as the
		// file's binary stream.
		Resource resHtmlTemplate = resolver.getResource("/content/pdfservcs/jcr:content/cftemplate.html");
		InputStream is = resHtmlTemplate.getChild("jcr:content").adaptTo(InputStream.class);
		Resource resCF = resolver.getResource(resourcePath);
		ContentFragment cf = resCF != null ? resCF.adaptTo(ContentFragment.class) : null;
		// A path that is no content fragment gives no zip.
		if(cf == null) {
			return null;
		}
		// Keys are Master plus each variation name; each value is an unclosed table that gains
		// rows as elements are read.
		HashMap<String,String> tables = new HashMap<String,String>();
		byte[] zip = null;
		try {
			String htmlTemplate = IOUtils.toString(is, "UTF-8");
			htmlTemplate = htmlTemplate.replace("{{title}}", cf.getTitle());
			htmlTemplate = htmlTemplate.replace("{{description}}", cf.getDescription());			
		
			//Master table entry
			tables.put("Master","<table>\n"
					+ "\t\t<tr><td style=\"\" colspan=\"2\">Master</td></tr>");
	        Iterator<VariationDef> vit = cf.listAllVariations();
	        if(vit != null) {
	        	while(vit.hasNext()) {
	        		VariationDef vd = vit.next();
	        		tables.put(vd.getName(),"<table>\n"
	        				+ "\t\t<tr><td style=\"\" colspan=\"2\">"+vd.getTitle()+"</td></tr>");
	        	}
	        }
	        
	        //Each field's entry
	        Iterator<ContentElement> cit = cf.getElements();
	        if(cit != null) {
	        	while(cit.hasNext()) {
	        		// Each element adds one row to every table: its master content to Master, and
	        		// its variation content to each other table, or an empty cell when the element
	        		// has no such variation. For example, variation v1 and elements a and b give
	        		// Master and v1 tables with two rows each below the title row.
	        		ContentElement ce = cit.next();
	        		String newHTML = tables.get("Master")+
					"<tr><td>"+ce.getTitle()+"</td><td>"+ce.getContent()+"</td></tr>";
					tables.put("Master", newHTML);
					for(String key : tables.keySet()) {
						// The case-insensitive check keeps the master table out of the variation
						// lookup.
						if(!key.equalsIgnoreCase("master")) {
							ContentVariation cv = ce.getVariation(key);
							String cvContent = "";
							if(cv != null) {
								cvContent = cv.getContent();
							}
							newHTML = tables.get(key)+
									"<tr><td>"+ce.getTitle()+"</td><td>"+cvContent+"</td></tr>";
									tables.put(key, newHTML);
						}
					}
	        	}
	        }
	        
			// Tables are closed here and joined in HashMap iteration order, which is not the order
			// they were added.
			StringBuilder sb = new StringBuilder();
			for(String key : tables.keySet()) {
				sb.append(tables.get(key)+"</table>");
			}
			htmlTemplate = htmlTemplate.replace("{{tables}}", sb.toString());
			InputStream isHTML = IOUtils.toInputStream(htmlTemplate,"UTF-8");
			// Passing null resources makes the zip hold only index.html.
			zip = createZip(isHTML,null,resolver);
		}catch (IOException e) {
			// On failure zip stays null, so the caller receives null.
			log.error("Error!",e);
		}
		return zip;
	}
    
    
    /**
     * Renders a path in-process as a GET request with WCM mode disabled and returns the response
     * body, or null if processing throws.
     */
    private byte[] getURLContentAsBytes(String url,ResourceResolver resolver) {
    	byte[] retVal = null;
    	HttpServletRequest req= requestResponseFactory.createRequest("GET",url);
    	WCMMode.DISABLED.toRequest(req);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpServletResponse resp = requestResponseFactory.createResponse(out);
        try {
            requestProcessor.processRequest(req, resp, resolver);
            retVal = out.toByteArray();
            out.close();
        } catch (Exception e) {
        	log.error("Error!",e);
        }
        return retVal;
    }
    
    /**
     * Writes index.html first, then each resource under the resource folder; a resource that is
     * external or fails to render is logged and skipped.
     */
    private byte[] createZip(InputStream html, ArrayList<String> resources,ResourceResolver resolver) {
    	byte[] baRetVal = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(baos);
        addZipEntry(html,zout,"index.html");
        if(resources != null && resources.size() > 0) {
        	for(String resource : resources) {
        		String resName = getResourceName(resource);
        		InputStream resIS = getResourceIS(resource,resolver);
        		if(resName != null && resIS != null) {
        			addZipEntry(resIS,zout,resName);
        		}else {
        			log.info("null res so not adding to entry");
        		}
        	}
        }
        try {
        	// finish writes the zip's central directory, so the bytes must be taken after it or
        	// the archive would be incomplete.
        	zout.finish();
        	baRetVal = baos.toByteArray();
        	zout.close();
        	baos.close();
        } catch (IOException e) {
        	log.error("Error!",e);
        }

    	return baRetVal;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes the entry and the
     * input stream; an IOException is only logged.
     */
    private void addZipEntry(InputStream is,ZipOutputStream zout,String name) {
    	log.info("adding zip entry: " + name);
    	try {
	        ZipEntry zipEntry = new ZipEntry(name);
	        zout.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			while ((length = is.read(bytes)) >= 0) {
				zout.write(bytes, 0, length);
			}
			zout.closeEntry();
			is.close();
    	} catch (IOException e) {
    		log.error("Error!",e);
    	}
    }
    
    /**
     * Zip names keep only the last path segment, so /content/dam/x/leadspace.jpg becomes
     * resource/leadspace.jpg, while anything starting with http gets null.
     */
    private String getResourceName(String resource) {
    	if(resource.startsWith("http")) {
    		return null; //external resources are not added to the zip
    	}else if(!resource.contains("/")) {
    		return "resource/" + resource;
    	}else {
    		return "resource/" + resource.substring(resource.lastIndexOf("/")+1);
    	}
    }
    
    /**
     * Wraps the rendered bytes in a stream and passes null through when rendering failed.
     */
    private InputStream getResourceIS(String resource,ResourceResolver resolver) {
    	byte[] results = getURLContentAsBytes(resource,resolver);
    	if(results == null) {
    		return null;
    	}
    	return new ByteArrayInputStream(results);
    }
}
