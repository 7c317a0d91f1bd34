package de.cyrelin.codicalc.model.func;

import java.util.Enumeration;

/**
 * Gives access to the available functions by name.
 * The functions are looked up during parsing time.
 */
public interface FunctionManager {

    /**
     * Returns null when no function has this name.
     */
    public Function getFunction(String name);

    public Enumeration getFunctions();

}
