// Stand-in of the foundation library's base data list plug-in base.
package kd.tmc.fbp.formplugin.list;

public class AbstractTmcDataBaseList extends AbstractTmcListPlugin {
}
