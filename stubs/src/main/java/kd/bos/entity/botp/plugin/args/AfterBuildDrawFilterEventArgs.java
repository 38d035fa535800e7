// Stand-in of the platform's push event when it builds the filter of the source bills that the
// target may draw: the target bill and the plug-in's filter.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AfterBuildDrawFilterEventArgs {

    private final DynamicObject targetDataEntity;
    private QFilter plugFilter;

    public AfterBuildDrawFilterEventArgs(DynamicObject targetDataEntity) {
        this.targetDataEntity = targetDataEntity;
    }

    public DynamicObject getTargetDataEntity() {
        return targetDataEntity;
    }

    public QFilter getPlugFilter() {
        return plugFilter;
    }

    public void setPlugFilter(QFilter plugFilter) {
        this.plugFilter = plugFilter;
    }
}
