package com.pelveno.export;

/**
 * Visitor interface for elements.
 */
public interface ElementVisitor {
    /**
     * Receives one element at a time; its type field tells the subclasses apart.
     */
    void visit(DrawElement element);
}
