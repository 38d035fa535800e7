// Stand-in of the platform's triple: three values, equal when all three are equal.
package kd.bos.dataentity;

import java.util.Objects;

public class ThreeTuple<A, B, C> {

    public final A item1;
    public final B item2;
    public final C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ThreeTuple)) {
            return false;
        }
        ThreeTuple<?, ?, ?> that = (ThreeTuple<?, ?, ?>) other;
        return Objects.equals(item1, that.item1) && Objects.equals(item2, that.item2) && Objects.equals(item3, that.item3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2, item3);
    }
}
