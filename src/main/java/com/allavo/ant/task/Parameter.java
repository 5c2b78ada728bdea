/*
 * Holds one name and value pair set from build-file attributes and renders it as a query fragment
 * for ConditionalGet to append to its url.
 */
package com.allavo.ant.task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.tools.ant.BuildException;

/**
 * A nested parameter of ConditionalGet, added to the query of its url.
 */
public class Parameter {

    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns name=value, with the value URL-encoded as UTF-8.
     */
    @Override
    public String toString() {
        try {
            // Only the value is encoded, the name goes in as written: value 'a b&c' under name q
            // gives 'q=a+b%26c'.
            return name + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an Ant build failure.
            throw new BuildException(e);
        }
    }
}
