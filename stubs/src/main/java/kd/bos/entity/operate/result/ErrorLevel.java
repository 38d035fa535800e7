// Stand-in of the platform's message level.
package kd.bos.entity.operate.result;

public enum ErrorLevel {
    Warning, Error, FatalError
}
