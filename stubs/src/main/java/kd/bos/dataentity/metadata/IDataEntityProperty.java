// Stand-in of the platform's property interface: the members the project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();
}
