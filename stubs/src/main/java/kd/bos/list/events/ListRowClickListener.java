// Stand-in of the platform's listener of clicks on list rows; the project implements none of
// its methods.
package kd.bos.list.events;

public interface ListRowClickListener {
}
