/*
 * Accumulates a running total and a count of additions under a name; ordering uses the total
 * alone, so equal totals with different counts compare as equal.
 */
package com.quadarix.core;

final class Tally implements Comparable<Tally> {

    private final String name;
    private int          total;
    private int          count;

    Tally( final String routeType ) {
        this.name = routeType;
    }

    /**
     * Adding 5 then 3 leaves total 8 and count 2.
     */
    final void add( int total ) {
        this.total += total;
        ++this.count;
    }

    final String getName() {
        return this.name;
    }

    final int getCount() {
        return this.count;
    }

    @Override
    public final int compareTo( Tally o ) {
        int t1 = this.total;
        int t2 = o.total;

        if ( t1 != t2 ) {
            return ( t1 < t2 ? -1 : 1 );
        } else {
            return 0;
        }
    }
}
