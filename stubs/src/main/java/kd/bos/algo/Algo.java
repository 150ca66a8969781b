// Stand-in for the host platform's data-set engine entry: a named environment.
package kd.bos.algo;

import kd.bos.algo.env.Environment;

public class Algo implements Environment {
    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    @Override
    public String getName() {
        return name;
    }
}
