/*
 * Reads and checks the fields of one JSON instruction. notBlank decides whether a field counts as
 * given, and the check methods build on it to return an error message or the literal "success".
 * getName and getTitle then pick the node name and title, each falling back to the other field,
 * while pathCheck and titleToName turn a parent folder and a title into parts of the new node's
 * path.
 */
package com.syrorio.wfpocutil.core;

import com.day.cq.commons.jcr.JcrUtil;

import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that read and check the fields of a ContentAPI instruction.
 */
public class InstructionHelper {

    /**
     * True when key is present and not JSON null; a string must also not be blank. Numbers,
     * booleans, arrays and objects count as present.
     */
    public static boolean notBlank(JsonObject joInstruction, String key){
        // containsKey must come first, because JsonObject.isNull throws on a key that is absent. A
        // key mapped to JSON null counts as not given.
        if(!joInstruction.containsKey(key) || joInstruction.isNull(key))
            return false;
        // getString would throw on a number or a boolean, so only strings get the blank check: "
        // " is not given, while 0 and false are.
        if(joInstruction.get(key).getValueType() == JsonValue.ValueType.STRING)
            return StringUtils.isNotBlank(joInstruction.getString(key));
        return true;
    }

    //the path without a trailing "/", so callers can append "/" + name
    public static String pathCheck(String path){
        // Only one slash is removed: "/content/site/en/" gives "/content/site/en", and "a//" gives
        // "a/".
        return StringUtils.removeEnd(path, "/");
    }

    //a valid JCR node name from a title, "My New Page" gives "my-new-page"
    public static String titleToName(String title){
        return JcrUtil.createValidName(title, JcrUtil.HYPHEN_LABEL_CHAR_MAPPING);
    }

    public static String getName(JsonObject joInstruction){
        if(notBlank(joInstruction, "name"))
            return joInstruction.getString("name");
        // Needs a name or a title, which both check methods require; with neither, getString
        // throws.
        return titleToName(joInstruction.getString("title"));
    }

    public static String getTitle(JsonObject joInstruction){
        if(notBlank(joInstruction, "title"))
            return joInstruction.getString("title");
        // The name is returned as typed, not turned back into words, so name "files" alone gives
        // title "files".
        return joInstruction.getString("name");
    }

    //page, xf and cf creation need a parentFolder, a templatePath and a name or title
    public static String checkCreateElements(JsonObject joInstruction){
        // Groups are checked in order and only the first failing group is reported, so an
        // instruction lacking both parentFolder and name gets only this first message.
        if(!notBlank(joInstruction, "parentFolder") || !notBlank(joInstruction, "templatePath"))
            return "Missing parentFolder or templatePath for create.";
        if(!notBlank(joInstruction, "name") && !notBlank(joInstruction, "title"))
            return "Missing name or title for create.";
        return "success";
    }

    //a copy needs a sourcePath, a parentFolder and a name or title
    public static String checkCopyElements(JsonObject joInstruction){
        if(!notBlank(joInstruction, "sourcePath") || !notBlank(joInstruction, "parentFolder"))
            return "Missing sourcePath or parentFolder for copy.";
        if(!notBlank(joInstruction, "name") && !notBlank(joInstruction, "title"))
            return "Missing name or title for copy.";
        return "success";
    }
}
