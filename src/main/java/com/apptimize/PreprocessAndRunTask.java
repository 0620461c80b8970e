package com.apptimize;

final class PreprocessAndRunTask implements Runnable {

    final PreprocessorList preprocessors;
    final Runnable completionCallback;
    final MetaData metaData;

    PreprocessAndRunTask(PreprocessorList preprocessors, Runnable completionCallback, MetaData metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (preprocessors == null) {
            completionCallback.run();
        } else {
            ((Processor) preprocessors.getProcessor()).process(metaData, RequestEngine.wrapCallback(metaData, preprocessors.getNext(), completionCallback));
        }
    }
}
