// Stand-in of the platform's entry of entity metadata.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {

    public EntryEntity(String key) {
        super(key);
    }
}
