// Stand-in of the foundation library's options of the property picker: the entity whose
// properties are offered, the form and plug-in told of the choice under the key, and which
// properties are offered (see SelectEntityPropHelper).
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.HashMap;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;

public class SelectEntityPropParam {

    final String entityNumber;
    final IFormView view;
    final IFormPlugin plugin;
    final String key;
    boolean multiSelect;
    boolean includeRefProp;
    boolean includeEntryEntityAsKeyPrefix;
    String selectNodeType = "leafNode";
    boolean includePKField;
    HashMap<Boolean, List<String>> defProps = new HashMap<>();
    boolean includeEntity;
    boolean includeHead = true;
    EntityPropTypeEnum[] propTypes;
    List<String> defEntryProps;

    private SelectEntityPropParam(String entityNumber, IFormView view, IFormPlugin plugin, String key) {
        this.entityNumber = entityNumber;
        this.view = view;
        this.plugin = plugin;
        this.key = key;
    }

    public static SelectEntityPropParam build(String entityNumber, IFormView view, IFormPlugin plugin, String key) {
        return new SelectEntityPropParam(entityNumber, view, plugin, key);
    }

    public SelectEntityPropParam setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        return this;
    }

    /** Whether the fields of referenced records are offered too (the stand-in offers none). */
    public SelectEntityPropParam setIncludeRefProp(boolean includeRefProp) {
        this.includeRefProp = includeRefProp;
        return this;
    }

    public SelectEntityPropParam setIncludeEntryEntityAsKeyPrefix(boolean prefix) {
        this.includeEntryEntityAsKeyPrefix = prefix;
        return this;
    }

    /** "leafNode": fields only; "noLeafNode": whole entries may be picked as well. */
    public SelectEntityPropParam setSelectNodeType(String selectNodeType) {
        this.selectNodeType = selectNodeType;
        return this;
    }

    public SelectEntityPropParam setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
        return this;
    }

    /**
     * Under true the only properties offered, under false the properties never offered; when
     * both are given, the properties under false are left out of all the others.
     */
    public void setDefProps(HashMap<Boolean, List<String>> defProps) {
        this.defProps = defProps;
    }

    public void setIncludeEntity(boolean includeEntity) {
        this.includeEntity = includeEntity;
    }

    public void setIncludeHead(boolean includeHead) {
        this.includeHead = includeHead;
    }

    public void setPropTypes(EntityPropTypeEnum[] propTypes) {
        this.propTypes = propTypes;
    }

    /** The only entries whose fields are offered. */
    public void setDefEntryProps(List<String> defEntryProps) {
        this.defEntryProps = defEntryProps;
    }
}
