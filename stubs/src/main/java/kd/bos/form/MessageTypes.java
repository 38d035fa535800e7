// Stand-in of the platform's kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
