package com.df.main;

/**
 * Stand-in, as DfFilterModule: the class name that the loader filters derive from the jarfile
 * "DfFilterJNew.jar" when they split it at "DfFilterJ".
 */
public class DfFilterModuleNew extends DfFilterModule {
}
