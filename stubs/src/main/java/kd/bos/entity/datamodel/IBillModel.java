// Stand-in of the platform's data model of a bill or base data form: it can load a stored
// record in place of the one shown.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    void load(Object pk);
}
