package jaltenix.css.remote;

import jaltenix.css.remote.lifecycle.RemoteExecutionLifecycle;

/**
 * Creates the lifecycle that carries out a remote execution plan.
 */
public final class RemoteExecutionLifecycleFactory {

    private RemoteExecutionLifecycleFactory() {
    }

    /**
     * @param pPlan the plan
     * @return a lifecycle for the plan's endpoint
     */
    public static RemoteExecutionLifecycle createRemoteExecutionLifecycle(RemoteExecutionPlan pPlan) {
        return new RemoteExecutionLifecycle(pPlan);
    }
}
