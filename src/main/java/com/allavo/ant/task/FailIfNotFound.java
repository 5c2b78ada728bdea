/*
 * Inverts the parent's check, so it passes only when the text is present and always fails on an
 * empty download.
 */
package com.allavo.ant.task;

/**
 * Fails the build when the downloaded text does not contain text.
 */
public class FailIfNotFound extends FailIfFound {

    /**
     * Returns false when the downloaded text does not contain text.
     */
    @Override
    public boolean validate(Object condition) {
        return !super.validate(condition);
    }
}
