/*
 * Registry of functions keyed by upper-cased name, so lookups ignore case. It starts with SUM, and
 * adding a function with an existing name replaces it. Unknown names look up as null.
 */
package de.cyrelin.codicalc.model.func;

import java.util.Enumeration;
import java.util.Hashtable;

public class FunctionManagerImpl implements FunctionManager {

	protected Hashtable functions = new Hashtable();


    public FunctionManagerImpl() {
        addFunction(new SumFunction());
    }


	public Function getFunction(String name) {
        return (Function) functions.get(name.toUpperCase());
	}


	public Enumeration getFunctions() {
		return functions.elements();
	}


    public void addFunction(Function f) {
        functions.put(f.getName().toUpperCase(), f);
    }



}
