// Stand-in of the platform's amount field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    public AmountProp(String name, int scale) {
        super(name, scale);
    }
}
