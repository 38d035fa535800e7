// Stand-in of the platform's form plug-in type: what a close or confirm callback is sent to.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
