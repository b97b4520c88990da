/*
 * Wraps one UpdateRequest in a mutable holder; the constructor and setter store the given
 * reference without copying it.
 */
package com.huawei.android.pushagent.model.update;

public class UpdateRequestRules {
    private UpdateRequest rules;

    public UpdateRequestRules(UpdateRequest updaterules) {
        this.rules = updaterules;
    }

    public UpdateRequest getRules() {
        return this.rules;
    }

    public void setRules(UpdateRequest rules) {
        this.rules = rules;
    }
}
