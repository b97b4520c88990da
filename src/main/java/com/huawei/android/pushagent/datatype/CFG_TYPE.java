package com.huawei.android.pushagent.datatype;

/**
 * One config item: its name, the class of its value (Boolean or String) and the value. Values
 * arrive as text (from the config screen or the SWITCH broadcast) and are converted to itemClass.
 */
public class CFG_TYPE {
    public String itemName;
    public Class itemClass;
    public Object itemValue;

    public CFG_TYPE(String itemName, Class itemClass, String itemValue) {
        this.itemName = itemName;
        this.itemClass = itemClass;
        setItemValue(itemValue);
    }

    public void setItemValue(String value) {
        if (Boolean.class == this.itemClass) {
            this.itemValue = Boolean.valueOf(value);
        } else {
            this.itemValue = value;
        }
    }

    public String toString() {
        return this.itemName + "=" + this.itemValue + "(" + (this.itemClass == null ? null : this.itemClass.getSimpleName()) + ")";
    }
}
