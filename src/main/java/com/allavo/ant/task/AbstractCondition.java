/*
 * Base for conditions that holds a settable failure message with a default, leaving the validation
 * test itself to each subclass.
 */
package com.allavo.ant.task;

public abstract class AbstractCondition implements Condition {

    private String message = "Conndition is not met";

    @Override
    abstract public boolean validate(Object condition);

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
