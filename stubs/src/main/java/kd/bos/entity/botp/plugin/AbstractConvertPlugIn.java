// Stand-in of the platform's convert (push) plug-in base: the events host.Push raises.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;
    private OperateOption option;

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Called by the host before the events. */
    public void setContext(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }
}
