// Stand-in of the foundation library's formula context: the entity the formula reads.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);
}
