// Stand-in of the platform's base data form plug-in base.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
