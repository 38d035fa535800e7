// Stand-in of the platform's event when a callback the form asked of the client comes back.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
