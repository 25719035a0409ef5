package com.misarel.fsm.lib.algorithm.util;

/** Interface for class with Program Rate and Pop Up Factor
 */
public interface RatesParam 
{

    /**
     * Gives access to the rate tables the implementing class uses.
     */
    public ProgramRate		getProgramRate();
    
}
