/*
 * A singly linked chain built once from a list and walked link by link through getProcessor and
 * getNext. PrepareAndRunTask consumes it one processor at a time.
 */
package com.apptimize;

import java.util.List;

/**
 * An immutable chain of the processors a config goes through before it is applied; an empty chain is null.
 */
final class PreprocessorList<T> {
    private final T processor;
    private final PreprocessorList<T> next;

    private PreprocessorList(T processor, PreprocessorList<T> next) {
        this.processor = processor;
        this.next = next;
    }

    static <T> PreprocessorList<T> of(List<T> processors) {
        PreprocessorList<T> head = null;
        // Building from the end keeps the list's order: for [a, b, c] the head holds a, then b,
        // then c, whose next is null. An empty list leaves head null.
        for (int i = processors.size() - 1; i >= 0; i--) {
            head = new PreprocessorList<>(processors.get(i), head);
        }
        return head;
    }

    T getProcessor() {
        return processor;
    }

    PreprocessorList<T> getNext() {
        return next;
    }
}
