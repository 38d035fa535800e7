// Stand-in of the foundation library's relations of a compare rule between a source and a target
// field; only DIFF takes an extra value, the largest difference allowed.
package kd.tmc.fbp.common.compare.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public enum CompareRuleEnum {
    EQUAL("equal", "等于"),
    CONTAINS("contains", "包含"),
    DIFF("diff", "差额不超过");

    private final String value;
    private final String name;

    CompareRuleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The relation with that value; null for null or an unknown value. */
    public static CompareRuleEnum fromVal(String value) {
        for (CompareRuleEnum rule : values()) {
            if (rule.value.equals(value)) {
                return rule;
            }
        }
        return null;
    }

    public static List<ComboItem> transToComboItems() {
        List<ComboItem> items = new ArrayList<>();
        for (CompareRuleEnum rule : values()) {
            items.add(new ComboItem(new LocaleString(rule.name), rule.value));
        }
        return items;
    }
}
