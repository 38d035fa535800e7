// Stand-in of the platform's log: the levels the project writes.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(Throwable e);
}
