/*
 * Runs each command at once on the calling thread. Modes 0 and 1 take the same path, and the
 * shared directInstance uses mode 1.
 */
package tasks;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public final int mode;
    public static final DirectExecutor directInstance = new DirectExecutor(1);

    public DirectExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public void execute(Runnable command) {
        switch (mode) {
            case 0: {
                command.run();
                break;
            }
            default: {
                command.run();
            }
        }
    }
}
