// Stand-in of the platform's message level under the package the project imports; an operation
// message takes it as the host's level of the same name.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
