// Stand-in of the platform's decimal field: defaults to zero and keeps its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    private final int scale;
    private String controlPropName;
    private LocaleString displayName;

    /** A decimal field added at run time, named by setName. */
    public DecimalProp() {
        this(null, 10);
    }

    public DecimalProp(String name, int scale) {
        super(name, BigDecimal.class);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The currency field that the amount is kept in. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
