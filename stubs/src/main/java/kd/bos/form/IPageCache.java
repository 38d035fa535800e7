// Stand-in of the platform's page cache: texts kept for one page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
