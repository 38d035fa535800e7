// Stand-in of the foundation library's bill list plug-in base.
package kd.tmc.fbp.formplugin.list;

public class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}
