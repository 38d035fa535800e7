// Stand-in of the foundation library's constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
