package com.quadarix.core;

/**
 * FlagHolder is responsible for changing and check flags presented as int.
 * <p>
 */
final class FlagHolder{
    private int flags = 0;

    /**
     * Remove flag.
     * @param flag Flag which will be removed.
     */
    final void clearFlags(int flag){
        // Clears only the given bits, e.g. flags 0x201 with flag 0x200 gives 0x001.
        flags = ~flag & flags;
    }

    /**
     * Add flag.
     * @param flag Flag which will be added.
     */
    final void addFlags(int flag){
        // Sets the given bits and leaves the others as they are.
        flags = flag | flags;
    }

    /**
     * Has terminating flag.
     * @return true if the terminating flag (0x200) is set and false in other case.
     */
    final boolean hasTerminatingFlag(){
        return (flags&QuadaRix.FLAG_TERMINATING_INSTANCE) != 0;
    }

}
