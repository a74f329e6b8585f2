package com.sytezo.frameworks.services;

/**
 * A task run for a FuryJobService job.
 */
public interface IFuryJobServiceTask {
    boolean cancel(boolean bWithFinishCall);
}
