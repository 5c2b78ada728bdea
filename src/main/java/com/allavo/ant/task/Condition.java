/*
 * A test on an object, paired with the message reported when the test fails.
 */
package com.allavo.ant.task;

public interface Condition {

    boolean validate(Object condition);

    String getMessage();
}
