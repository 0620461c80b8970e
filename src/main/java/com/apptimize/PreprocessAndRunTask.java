/*
 * Runs one step of a preprocessor chain: with no list it runs the completion callback on the
 * calling thread; otherwise the list's head processor prepares from cache with a callback that
 * RequestEngine.wrapCallback builds from the metadata, the rest of the list and the completion
 * callback.
 */
package com.apptimize;

final class PreprocessAndRunTask implements Runnable {

    final PreprocessorList preprocessors;
    final Runnable completionCallback;
    final ConfigPayload metaData;

    PreprocessAndRunTask(PreprocessorList preprocessors, Runnable completionCallback, ConfigPayload metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (preprocessors == null) {
            completionCallback.run();
        } else {
            ((Processor) preprocessors.getProcessor()).prepareFromCache(metaData, RequestEngine.wrapCallback(metaData, preprocessors.getNext(), completionCallback));
        }
    }
}
