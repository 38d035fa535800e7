// Stand-in of the foundation library's formula context: holds the entity the formula reads.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
