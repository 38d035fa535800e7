// Stand-in of the platform's listener told before a reference field opens the record it holds.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent event);
}
