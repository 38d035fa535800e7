// Stand-in of the platform's message box answers, with their codes. The OK of an OK/Cancel
// box is answered as Yes.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
