// Stand-in for the host platform's data-set engine environment.
package kd.bos.algo.env;

public interface Environment {

    String getName();
}
