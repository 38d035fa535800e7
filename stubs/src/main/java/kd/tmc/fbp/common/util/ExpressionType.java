// Stand-in of the foundation library's kinds of expression built over a field tree.
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    Condition
}
