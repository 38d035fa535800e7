// Stand-in of the platform's multi-language text: there is one language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
