/*
 * Starts a processor chain on a config. The head processor prepares the config, and its
 * completion, wrapped by RequestEngine with the rest of the chain, carries the work on to the next
 * link and finally to the task.
 */
package com.apptimize;

/**
 * Lets each processor prepare a newly received config, then runs the task.
 */
final class PrepareAndRunTask implements Runnable {
    private final PreprocessorList<Processor> processors;
    private final Runnable task;
    private final ConfigPayload config;

    PrepareAndRunTask(PreprocessorList<Processor> processors, Runnable task, ConfigPayload config) {
        this.processors = processors;
        this.task = task;
        this.config = config;
    }

    @Override
    public void run() {
        // A null chain is the empty chain that PreprocessorList.of gives for no processors, so the
        // task runs at once.
        if (processors == null) {
            task.run();
        } else {
            processors.getProcessor().prepare(config, RequestEngine.wrapTask(config, processors.getNext(), task));
        }
    }
}
