/*
 * A condition that passes unless the downloaded text contains the configured text, so an empty
 * download always passes.
 */
package com.allavo.ant.task;

/**
 * Fails the build when the downloaded text contains text.
 */
public class FailIfFound extends AbstractCondition {

    /**
     * Set from the text attribute and searched for as a plain substring.
     */
    private String text;

    /**
     * Returns false when the downloaded text, which is null for an empty file, contains text.
     */
    @Override
    public boolean validate(Object condition) {
        return condition == null || !condition.toString().contains(text);
    }

    public void setText(String text) {
        this.text = text;
    }
}
