// Stand-in of the platform's kinds of pooled task: the ones the project starts.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FBD_ADD_SUBSCRIBE_LOG
}
